/*
 * Turns one flat array of swing measurements into grouped results: the first 210 values become
 * 1-based scalar parameters and any further values are kept as graph samples. The constructor does
 * everything in one pass, filling the public inner objects for speed, angles, movement and rhythm,
 * then scoring five parameters. The two banding helpers share one pattern: ordered thresholds
 * whose direction is chosen by comparing the first threshold with the last.
 */
package ca.com.quaneza;

import java.math.BigDecimal;

public class GolfSwingParam {
    /**
     * Number of scalar values at the head of the input; the rest are graph samples.
     */
    private static final int ANALYZED_PARAM_NUM = 210;

    /**
     * Club types index club_pow in the constructor, so only 0 to 12 apply there.
     */
    public static final int CLUB_TYPE_1W = 0;
    public static final int CLUB_TYPE_3W = 1;
    public static final int CLUB_TYPE_5W = 2;
    public static final int CLUB_TYPE_3I = 3;
    public static final int CLUB_TYPE_4I = 4;
    public static final int CLUB_TYPE_5I = 5;
    public static final int CLUB_TYPE_6I = 6;
    public static final int CLUB_TYPE_7I = 7;
    public static final int CLUB_TYPE_8I = 8;
    public static final int CLUB_TYPE_9I = 9;
    public static final int CLUB_TYPE_PW = 10;
    public static final int CLUB_TYPE_AW = 11;
    public static final int CLUB_TYPE_SW = 12;

    /**
     * Only FEMALE lowers the carry estimate, by a factor of 0.8; UNDEF and MALE both use 1.0.
     */
    public static final int GENDER_TYPE_UNDEF = 0;
    public static final int GENDER_TYPE_MALE = 1;
    public static final int GENDER_TYPE_FEMALE = 2;

    /**
     * Indexed from 1: param[n] holds dat[n-1] and slot 0 stays unused.
     */
    double param[] = new double[211];

    public RotationSpeed rotationSpeed;
    public Angle angle;
    public Movement movement;
    public Rhythm rhythm;
    public Evaluation evaluation;

    /**
     * Needs at least 210 values or the copy loop throws; a negative club_type throws at club_pow,
     * while values above 12 fall back to 0.
     */
    public GolfSwingParam(double[] dat, int club_type, int gender_type)
    {
        rotationSpeed = new RotationSpeed();
        angle = new Angle();
        movement = new Movement();
        rhythm = new Rhythm();
        evaluation = new Evaluation();
        
        for ( int i = 0; i < ANALYZED_PARAM_NUM; i++ ) param[i+1] = dat[i];
        
        rotationSpeed.speed = param[33];
        // Double division, so a zero param[128] yields infinity or NaN rather than an exception.
        rotationSpeed.time = param[33] / param[128] *
                1000.0;
        double club_pow[] = {0.0, 2.0, 3.0, 4.0, 5.0, 6.0, 7.0, 8.0, 9.0, 10.0, 11.0, 12.0, 13.0};
        if ( club_type > 12 ) club_type = 0;
        double sex_factor = (gender_type == GENDER_TYPE_FEMALE) ? 0.8 : 1.0;
        double hs = param[33];
        // Only half of a negative param[36] is applied. Example: param[33] 500, param[39] 10 and
        // param[36] -4 give 508, while param[36] +4 gives 506.
        if ( param[36] < 0.0)
            hs += param[39] + param[36]/2.0;
        else
            hs += param[39] - param[36];
        double dur_sec = param[128];
        double club_pow_value = club_pow[club_type];
        // Weighted roots of hs and dur_sec minus 11 per club_pow step, scaled by sex_factor and
        // 0.9. Example: hs 400, dur_sec 3, club 0, male gives (200*0.7 + 9*0.3)*0.9 = 128.43; a
        // negative hs gives NaN.
        rotationSpeed.potentialCarry = ((Math.sqrt(100.0*(hs))*.7+Math.sqrt(27.0*dur_sec)*.3 - 11.0*club_pow_value)*sex_factor)*0.9;
        
        // With exactly 210 inputs this array is empty.
        rotationSpeed.graphData = new double[dat.length-ANALYZED_PARAM_NUM];
        for(int i=0; i<(dat.length-ANALYZED_PARAM_NUM); i++){
        	rotationSpeed.graphData[i] = dat[i+ANALYZED_PARAM_NUM];
        }
        
        // The three axes arrive as forward, horizon, rotation per phase, hence the out-of-order
        // indexes; front rotation is fixed at 0.0 rather than read.
        angle.addressForward = param[1];
        angle.addressRotation = param[3];
        angle.addressHorizon = param[2];
        angle.topForward = param[4];
        angle.topRotation = param[6];
        angle.topHorizon = param[5];
        angle.frontForward = param[7];
        angle.frontRotation = 0.0;
        angle.frontHorizon = param[8];
        angle.finishForward = param[19];
        angle.finishRotation = param[21];
        angle.finishHorizon = param[20];
        angle.minForward = param[65];
        angle.mintRotation = param[71];
        angle.minHorizon = param[68];
        angle.maxForward = param[64];
        angle.maxtRotation = param[70];
        angle.maxHorizon = param[67];
        angle.widthForward = param[66];
        angle.widthRotation = param[72];
        angle.widthHorizon = param[69];
        // Movement values come in groups of three per phase, ordered lr, fb, ud; the falling lr
        // thresholds and rising ud and fb thresholds select getMovementLev's direction.
        movement.lrAddressTop = param[196];
        movement.lrTopFront = param[199];
        movement.lrFrontFinish = param[202];
        movement.lrAddressTopLev = getMovementLev(movement.lrAddressTop, 10.8, 8.75, 4.65, 2.6);
        movement.lrTopFrontLev = getMovementLev(movement.lrTopFront, 4.2, 1.8, -3.0, -5.4);
        movement.lrFrontFinishLev = getMovementLev(movement.lrFrontFinish, 2.6, -0.3, -6.1, -9.0);
        movement.udAddressTop = param[198];
        movement.udTopFront = param[201];
        movement.udFrontFinish = param[204];
        movement.udAddressTopLev = getMovementLev(movement.udAddressTop, -3.5, -2.55, -0.65, 0.3);
        movement.udTopFrontLev = getMovementLev(movement.udTopFront, -1.2, -0.15, 1.95, 3.0);
        movement.udFrontFinishLev = getMovementLev(movement.udFrontFinish, -3.4, -1.6, 2.0, 3.8);
        movement.fbAddressTop = param[197];
        movement.fbTopFront = param[200];
        movement.fbFrontFinish = param[203];
        movement.fbAddressTopLev = getMovementLev(movement.fbAddressTop, -0.2, 1.95, 6.25, 8.4);
        movement.fbTopFrontLev = getMovementLev(movement.fbTopFront, -12.4, -10.45, -6.55, -4.6);
        movement.fbFrontFinishLev = getMovementLev(movement.fbFrontFinish, 3.2, 5.55, 10.25, 12.6);

        // The three ratios are percentages of this total and sum to 100; a zero total gives NaN.
        double addr2finish_time = param[135] + param[138] + param[139];
        rhythm.timeAddressTop = param[135];
        rhythm.ratioAddressTop = param[135] * 100.0 / addr2finish_time;
        rhythm.timeTopFront = param[138];
        rhythm.ratioTopFront = param[138] * 100.0 / addr2finish_time;
        rhythm.timeFrontFinish = param[139];
        rhythm.ratioFrontFinish = param[139] * 100.0 / addr2finish_time;
        rhythm.swingTotal = addr2finish_time;
        int speedScore = getScore(param[33], 600.0, 550.0, 450.0, 350.0, 250.0);
        evaluation.speed = speedScore;
        // Uses the same param[33]/param[128] ratio as time; the thresholds rise, so lower ratios
        // score higher.
        int timeScore = getScore(param[33]/param[128], 0.20, 0.25, 0.30, 0.40, 0.50);
        evaluation.time = timeScore;
        int rhythmScore = 0;
        // Two scales meet at 900: from 900 to 1100 scores 20 and longer times lose points, while
        // below 900 shorter times lose points. Example: 700 falls in the lower scale and scores
        // 10.
        if (param[135] >= 900.0) rhythmScore = getScore(param[135], 1100.0, 1300.0, 1500.0, 1700.0, 1900.0);
        else rhythmScore = getScore(param[135], 900.0, 800.0, 700.0, 600.0, 500.0);
        evaluation.rhythm = rhythmScore;
        int topAngleScore = getScore(param[6], -55.0, -60.0, -70.0, -80.0, -90.0);
        evaluation.topAngle = topAngleScore;
        int rotationAngleScore = getScore(param[72], 160.0, 150.0, 140.0, 130.0, 120.0);
        evaluation.rotationAngle = rotationAngleScore;
        // Five scores of at most 20 each, so the total lies between 0 and 100.
        evaluation.totalSocre = speedScore + timeScore + rhythmScore + topAngleScore + rotationAngleScore;
        evaluation.potentialCarry = rotationSpeed.potentialCarry;
    }

    /**
     * Works from the exact binary value of the double, so 2.675 rounds to 2.67 at two decimals;
     * NaN or infinity throws NumberFormatException.
     */
    public double getRoundValue(double value, int decimals)
    {
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(decimals, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Bands value into 0 to 4. Rising thresholds use <, so a value equal to a threshold moves up a
     * band; falling ones use >=. Example: 6.0 against 10.8, 8.75, 4.65, 2.6 first passes >= 4.65,
     * giving 2.
     */
    private int getMovementLev(double value, double th0, double th1, double th2, double th3)
    {
        if ( th0 < th3 ) {
            if ( value < th0 ) return 0;
            else if ( value < th1 ) return 1;
            else if ( value < th2 ) return 2;
            else if ( value < th3 ) return 3;
            else return 4;
        }
        else {
            if ( value >= th0 ) return 0;
            else if ( value >= th1 ) return 1;
            else if ( value >= th2 ) return 2;
            else if ( value >= th3 ) return 3;
            else return 4;
        }
    }

    /**
     * Past th0 scores 20, past th4 scores 0, and each gap between thresholds spans 5 points by
     * linear interpolation, truncated by the cast; equal ends count as rising. Example: 500
     * against 600, 550, 450, 350, 250 gives 10 + 50/20 = 12.5, so 12.
     */
    private int getScore(double value, double th0, double th1, double th2, double th3, double th4)
    {
        int score = 0;
        if ( th0 > th4 )
        {
            if ( value >= th0 ) return 20;
            else if ( value >= th1 ) score = (int) (15 + (value - th1)/((th0 - th1)/5.0) );
            else if ( value >= th2 ) score = (int) (10 + (value - th2)/((th1 - th2)/5.0) );
            else if ( value >= th3 ) score = (int) (5 + (value - th3)/((th2 - th3)/5.0) );
            else if ( value >= th4 ) score = (int) (0 + (value - th4)/((th3 - th4)/5.0) );
        }
        else {
            if ( value <= th0 ) return 20;
            else if ( value <= th1 ) score = (int) (15 + (th1 - value)/((th1 - th0)/5.0) );
            else if ( value <= th2 ) score = (int) (10 + (th2 - value)/((th2 - th1)/5.0) );
            else if ( value <= th3 ) score = (int) (5 + (th3 - value)/((th3 - th2)/5.0) );
            else if ( value <= th4 ) score = (int) (0 + (th4 - value)/((th4 - th3)/5.0) );
        }
        return score;
    }

    public class RotationSpeed
    {
        public double speed;
        public double time;
        public double potentialCarry;
        public double[] graphData;
    }
    public class Angle
    {
        public double addressForward;
        public double addressRotation;
        public double addressHorizon;
        public double topForward;
        public double topRotation;
        public double topHorizon;
        public double frontForward;
        public double frontRotation;
        public double frontHorizon;
        public double finishForward;
        public double finishRotation;
        public double finishHorizon;
        public double minForward;
        public double mintRotation;
        public double minHorizon;
        public double maxForward;
        public double maxtRotation;
        public double maxHorizon;
        public double widthForward;
        public double widthRotation;
        public double widthHorizon;
    }
    public class Movement
    {
        public double lrAddressTop;
        public double lrTopFront;
        public double lrFrontFinish;
        public double udAddressTop;
        public double udTopFront;
        public double udFrontFinish;
        public double fbAddressTop;
        public double fbTopFront;
        public double fbFrontFinish;
        public int lrAddressTopLev;
        public int lrTopFrontLev;
        public int lrFrontFinishLev;
        public int udAddressTopLev;
        public int udTopFrontLev;
        public int udFrontFinishLev;
        public int fbAddressTopLev;
        public int fbTopFrontLev;
        public int fbFrontFinishLev;
    }
    public class Rhythm
    {
        public double timeAddressTop;
        public double ratioAddressTop;
        public double timeTopFront;
        public double ratioTopFront;
        public double timeFrontFinish;
        public double ratioFrontFinish;
        public double swingTotal;
    }
    public class Evaluation
    {
        /**
         * A copy of the carry estimate, not a 0 to 20 score like the other fields.
         */
        public double potentialCarry;
        public int speed;
        public int time;
        public int rhythm;
        public int topAngle;
        public int rotationAngle;
        public int totalSocre;
    }
}
