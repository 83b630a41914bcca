/*
 * Tests BVHManager end to end with a swing built in code. createBvhFileWithByte writes the BVH
 * file and returns a BvhResult with handedness and swing-point times. getGolfSwingParamFromBvhFile
 * reads that file back with the result and computes angles, speed, sway and rhythm. Right- and
 * left-handed swings must give the same parameters, and a still recording must fail.
 */
package ca.com.quaneza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The measurement's analysis: swing data -> BVH file and swing points -> swing parameters (native stand-in). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BVHManagerTest {

    /**
     * Swing data in the sensor's layout (stubs/native/BVH.c): still, backswing to -45 degrees while
     * swaying 6 cm back, downswing to +40, follow to +90, hold; forward tilt 30; frames at 200 Hz.
     */
    static byte[] swingData(boolean lefty, boolean swing) {
        // Each row holds a frame count, an end rotation in degrees and an end sway in cm; the
        // counts add up to 620 frames, or 3.1 s at 200 Hz.
        double[][] phases = { { 200, 0, 0 }, { 200, -45, -6 }, { 60, 40, 2 }, { 60, 90, 6 }, { 100, 90, 6 } };
        // 8 header bytes, then six little-endian 2-byte shorts per frame.
        ByteBuffer b = ByteBuffer.allocate(8 + 620 * 12).order(ByteOrder.LITTLE_ENDIAN);
        // The header's last byte is the lefty flag that BvhResult.isLefty reports.
        b.putShort((short) 2024).put(new byte[] { 5, 6, 7, 8, 9, (byte) (lefty ? 1 : 0) });
        // m mirrors a lefty's rotation and sway; it is 0 without a swing, so both stay flat.
        double r0 = 0, x0 = 0, m = (lefty ? -1 : 1) * (swing ? 1 : 0);
        for (double[] p : phases) {
            for (int i = 0; i < p[0]; i++) {
                // A cosine ease from the phase's start to its end that reaches exactly 1 on the
                // last frame. For the 200-frame backswing, i = 99 gives e = 0.5, so -22.5 degrees.
                double e = (1 - Math.cos(Math.PI * (i + 1) / p[0])) / 2;
                // Values are stored in hundredths: sway -6 cm becomes -600, 3000 is the 30 degree
                // forward tilt and rotation -45 becomes -4500.
                b.putShort((short) Math.round(m * (x0 + (p[2] - x0) * e) * 100)).putShort((short) 0).putShort((short) 0)
                        .putShort((short) 3000).putShort((short) 0).putShort((short) Math.round(m * (r0 + (p[1] - r0) * e) * 100));
            }
            // The next phase eases on from where this one ended.
            r0 = p[1];
            x0 = p[2];
        }
        return b.array();
    }

    @Test
    public void swingDataGivesBvhFileSwingPointsAndParameters() {
        BVHManager manager = new BVHManager(RuntimeEnvironment.getApplication());
        File bvh = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mtn.bvh");
        for (boolean lefty : new boolean[] { false, true }) {
            BvhResult result = manager.createBvhFileWithByte(swingData(lefty, true), bvh.getPath());
            assertEquals(0, result.getResult());
            assertEquals(lefty, result.isLefty());
            assertTrue(result.getStartPos() < result.getAddressTimeUs() && result.getAddressTimeUs() < result.getTopTimeUs()
                    && result.getTopTimeUs() < result.getDownTimeUs() && result.getDownTimeUs() < result.getImpactTimeUs()
                    && result.getImpactTimeUs() < result.getFollowTimeUs());

            GolfSwingParam param = manager.getGolfSwingParamFromBvhFile(bvh.getPath(), result,
                    GolfSwingParam.CLUB_TYPE_1W, GolfSwingParam.GENDER_TYPE_MALE);
            assertEquals(30, param.angle.addressForward, 0.01);
            assertEquals(-45, param.angle.topRotation, 0.01);
            // Width runs from the top's -45 to the follow's +90, which is 135.
            assertEquals(135, param.angle.widthRotation, 0.01);
            // the fastest turn of a 85 degree, 0.3 s cosine downswing: 85 * pi / 0.6
            assertEquals(445, param.rotationSpeed.speed, 5);
            assertEquals(6, param.movement.lrAddressTop, 0.3);
            // the 1 s backswing from its last frame under 10 deg/s
            assertEquals(955, param.rhythm.timeAddressTop, 20);
            // The rhythm times are in ms and the BvhResult times in microseconds, so multiplying
            // by 1000 makes them comparable within 1.
            assertEquals(result.getFollowTimeUs() - result.getTopTimeUs(), param.rhythm.timeTopFront * 1000 + param.rhythm.timeFrontFinish * 1000, 1);
        }
    }

    @Test
    public void dataWithoutSwingIsAMathError() {
        BVHManager manager = new BVHManager(RuntimeEnvironment.getApplication());
        File bvh = new File(RuntimeEnvironment.getApplication().getCacheDir(), "still.bvh");
        // With m = 0 every frame has zero rotation and sway, and the analysis reports result 3.
        assertEquals(3, manager.createBvhFileWithByte(swingData(false, false), bvh.getPath()).getResult());
    }
}
