/*
 * Draws a five-axis radar chart on a dark pentagon: a filled background with spokes and grid rings
 * at 75, 50 and 25 percent, the polygon of the values given to setDataArray, and five text labels
 * beside the vertices. The layout is defined in a 350 by 305 virtual space. Each onDraw rescales
 * it to the view's width and height, recomputing the ratios, graph rectangle, centre and radius
 * before any point is placed. getX and getY map an axis index and a value onto that geometry, so
 * every drawing step depends on setupParameter having run earlier in the same pass. The GolfResult
 * list from the base class is not used here.
 */
package jp.co.dradania.exilimconnectnext.golf.view.view.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.Locale;

import jp.co.dradania.exilimconnectnext.R;

public class PentagonRadarChartAdaptor extends GraphView.GraphAdaptor {
    private final static int NUMBER_OF_POINTS = 5;

    /**
     * Every layout coordinate below is multiplied by width/350 or height/305 to reach view pixels.
     */
    private final static float VIRTUAL_WIDTH = 350;
    private final static float VIRTUAL_HEIGHT = 305;

    private final static int LINE_COLOR        = 0xFFD9245D;
    private final static int FRAME_COLOR       = 0xFF292C44;
    private final static int BORDER_COLOR      = 0xFFD4D4D4;
    private final static int LINE_BACKGROUND_COLOR = 0x7FD9245D;


    private final static int MIN_VALUE = 0;
    /**
     * A value equal to this reaches the full radius; it is used both for the outer pentagon and to
     * scale the data.
     */
    private final static int MAX_VALUE = 20;

    /**
     * Index i is drawn on axis i, counting clockwise from the top.
     */
    private int[] dataArray;

    private Paint linePaint;
    private Path linePath;

    private Paint lineBackgroundPaint;
    private Paint backgroundPaint;
    private Path backgroundPath;

    private Paint textPaint;

    private int deltaDegree;

    private float radius;
    private float centerY;

    private float centerX;
    private float ratioWidth;
    private float ratioHeight;
    private RectF graphRect;

    public PentagonRadarChartAdaptor() {
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePath = new Path();

        lineBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPath = new Path();

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setColor(Color.WHITE);
    }

    /**
     * This hook does nothing, so setDataList has no effect on the chart.
     */
    @Override
    void onUpdateDataList() {

    }

    @Override
    void onDraw(Context context, Canvas canvas, int width, int height) {

        ratioWidth = width / VIRTUAL_WIDTH;
        ratioHeight = height / VIRTUAL_HEIGHT;
        // The graph square spans virtual x 80–280 and y 50–250, and both the background and the
        // value polygon are clipped to it.
        graphRect = new RectF(ratioWidth * 80, ratioHeight * 50, ratioWidth * 280, ratioHeight * 250);

        setupParameter();

        drawGraphBackground(context, canvas);

        drawGraphChart(context, canvas);

        drawGraphLabel(context, canvas);
    }

    private void setupParameter() {
        // 相邻两个顶点之间的角度
        deltaDegree = 360 / NUMBER_OF_POINTS;

        centerX = graphRect.centerX();
        centerY = graphRect.centerY();

        // 计算最大的半径
        radius = 100 * ratioWidth;
    }

    private float getX(int index, int data) {
        // 360度を5区画。12時から5つの位置に描写する。
        return (float) Math.round((Math.cos(Math.toRadians(deltaDegree * index - 90)) * data / MAX_VALUE * radius) + centerX);
    }

    private float getY(int index, int data) {
        // 360度を5区画。12時から5つの位置に描写する。
        return (float) Math.round((Math.sin(Math.toRadians(deltaDegree * index - 90)) * data / MAX_VALUE * radius) + centerY);
    }

    private void drawGraphBackground(Context context, Canvas canvas) {
        canvas.save();

        canvas.clipRect(graphRect);

        backgroundPaint.reset();
        backgroundPaint.setAntiAlias(true);

        // 塗りつぶし
        backgroundPaint.setColor(FRAME_COLOR);
        backgroundPaint.setStyle(Paint.Style.FILL);

        backgroundPath.reset();
        // Starting at the last vertex and then visiting 0 to 4 closes the pentagon back where it
        // began.
        backgroundPath.moveTo(getX(NUMBER_OF_POINTS - 1, MAX_VALUE), getY(NUMBER_OF_POINTS - 1, MAX_VALUE));
        for (int i = 0; i < NUMBER_OF_POINTS; i++) {
            backgroundPath.lineTo(getX(i, MAX_VALUE), getY(i, MAX_VALUE));
        }

        // The fill is drawn first so that the spokes, border and grid appear over it.
        canvas.drawPath(backgroundPath, backgroundPaint);

        // 放射線
        backgroundPaint.setColor(BORDER_COLOR);
        backgroundPaint.setStrokeWidth(1);

        // 放射線を描く
        for (int i = 0; i < NUMBER_OF_POINTS; i++) {
            // drawLine strokes the line even though the paint's style is still FILL.
            canvas.drawLine(centerX, centerY, getX(i, MAX_VALUE), getY(i, MAX_VALUE), backgroundPaint);
        }

        // ボーダー
        backgroundPaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(backgroundPath, backgroundPaint);

        // グリット 75%
        backgroundPath.reset();
        // (int)(20 × 0.75) is 15; the rings below use 10 and 5.
        backgroundPath.moveTo(getX(NUMBER_OF_POINTS - 1, (int) (MAX_VALUE * 0.75)), getY(NUMBER_OF_POINTS - 1, (int) (MAX_VALUE * 0.75)));
        for (int i = 0; i < NUMBER_OF_POINTS; i++) {
            backgroundPath.lineTo(getX(i, (int) (MAX_VALUE * 0.75)), getY(i, (int) (MAX_VALUE * 0.75)));
        }

        canvas.drawPath(backgroundPath, backgroundPaint);

        // グリット 50%
        backgroundPath.reset();
        backgroundPath.moveTo(getX(NUMBER_OF_POINTS - 1, (int) (MAX_VALUE * 0.5)), getY(NUMBER_OF_POINTS - 1, (int) (MAX_VALUE * 0.5)));
        for (int i = 0; i < NUMBER_OF_POINTS; i++) {
            backgroundPath.lineTo(getX(i, (int) (MAX_VALUE * 0.5)), getY(i, (int) (MAX_VALUE * 0.5)));
        }
        canvas.drawPath(backgroundPath, backgroundPaint);

        // グリット 25%
        backgroundPath.reset();
        backgroundPath.moveTo(getX(NUMBER_OF_POINTS - 1, (int) (MAX_VALUE * 0.25)), getY(NUMBER_OF_POINTS - 1, (int) (MAX_VALUE * 0.25)));
        for (int i = 0; i < NUMBER_OF_POINTS; i++) {
            backgroundPath.lineTo(getX(i, (int) (MAX_VALUE * 0.25)), getY(i, (int) (MAX_VALUE * 0.25)));
        }
        canvas.drawPath(backgroundPath, backgroundPaint);

        canvas.restore();
    }

    private void drawGraphChart(Context context, Canvas canvas) {
        // A null or empty array draws nothing. Otherwise indexes 0 to 4 are read, so the array
        // needs at least five entries.
        if (dataArray != null && dataArray.length > 0) {
            canvas.save();

            canvas.clipRect(graphRect);

            // 像素密度
            float density = (ratioWidth + ratioHeight) / 2;

            linePaint.reset();
            linePaint.setAntiAlias(true);

            linePaint.setStrokeWidth(1.5f * density);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeJoin(Paint.Join.ROUND);

            linePaint.setColor(LINE_COLOR);

            lineBackgroundPaint.reset();
            lineBackgroundPaint.setAntiAlias(true);

            lineBackgroundPaint.setStyle(Paint.Style.FILL);
            lineBackgroundPaint.setStrokeJoin(Paint.Join.ROUND);
            lineBackgroundPaint.setColor(LINE_BACKGROUND_COLOR);

            linePath.reset();
            linePath.moveTo(getX(0, dataArray[0]), getY(0, dataArray[0]));

            for (int i = 0; i < NUMBER_OF_POINTS; i++) {
                // p runs 1, 2, 3, 4, 0, so the path ends back at vertex 0 and closes.
                int p = (i + 1) % NUMBER_OF_POINTS;

                linePath.lineTo(getX(p, dataArray[p]), getY(p, dataArray[p]));
            }

            // The translucent fill is drawn first and the outline on top. Values are not clamped,
            // so anything above 20 reaches past the outer pentagon and is cut off by the clip.
            canvas.drawPath(linePath, lineBackgroundPaint);
            canvas.drawPath(linePath, linePaint);

            canvas.restore();
        }
    }

    private void drawGraphLabel(Context context, Canvas canvas) {
        float density = (ratioWidth + ratioHeight) / 2;

        float textSize = density * 12;

        textPaint.reset();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSize);

        Locale locale = Locale.getDefault();
        // The Japan locale, language plus country, is replaced by the language-only Japanese
        // locale before it is set as the text locale.
        if (locale.equals(Locale.JAPAN)) {
            locale = Locale.JAPANESE;
        }
        textPaint.setTextLocale(locale);


        // The labels sit beside the vertices, clockwise from the top: speed above vertex 0, time
        // right of vertex 1, rhythm below right, top angle below left, and longitudinal rotation
        // at left. With a rect size of 0, each x,y pair is the anchor point itself.
        drawTextBottomCenter(canvas, ratioWidth * 180, ratioHeight * 50, 0, 0, context.getString(R.string.label_speed), textPaint);
        drawTextBottomLeft(canvas, ratioWidth * 280, ratioHeight * 120, 0, 0, context.getString(R.string.label_time), textPaint);
        drawTextTopLeft(canvas, ratioWidth * 230, ratioHeight * 235, 0, 0, context.getString(R.string.label_rhythm), textPaint);
        drawTextTopRight(canvas, ratioWidth * 130, ratioHeight * 235, 0, 0, context.getString(R.string.label_top_angle), textPaint);
        drawTextBottomRight(canvas, ratioWidth * 80, ratioHeight * 120, 0, 0, context.getString(R.string.label_longitudinal_rotation_angle), textPaint);
    }

    public void setDataArray(int[] dataArray) {
        // Only the reference is stored; the chart shows the new values at the next draw.
        this.dataArray = dataArray;
    }
}
