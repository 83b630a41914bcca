/*
 * Draws a fixed-scale line graph of speed over time for GraphView, laid out in a virtual 350 by
 * 240 space that is scaled to the view on each draw. onDraw first recomputes the scale ratios and
 * the plot rectangle, which every other draw method reads. It then paints in layer order: grid,
 * background images, data line with gradient fill, axis labels and unit labels. The speed axis
 * runs from -200 to 870 and the time axis from -100 to 3500. Samples come only from setYDataArray,
 * one per 5 time units.
 */
package jp.co.dradania.exilimconnectnext.golf.view.view.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import java.text.DecimalFormat;
import java.util.Locale;

import jp.co.dradania.exilimconnectnext.R;

public class FixedGraphAdaptor extends GraphView.GraphAdaptor {

    /**
     * Every coordinate below is written in this virtual space and multiplied by ratioWidth or
     * ratioHeight.
     */
    private static final float VIRTUAL_HEIGHT = 240.0f;
    private static final float VIRTUAL_WIDTH = 350.0f;

    /**
     * Time axis range; -100 to 3500 gives 3600 units across the 285-unit plot width, with grid
     * lines and labels every 500.
     */
    private static final int X_AXIS_DELTA_VALUE = 500;
    private static final int X_AXIS_MAX_VALUE = 3500;
    private static final int X_AXIS_MAX_VALUE_THRESHOLD = 3500;
    private static final int X_AXIS_MIN_VALUE = -100;
    private static final int X_AXIS_SAMPLING_FREQUENCY = 200;

    /**
     * Speed axis range; -200 to 870 gives 1070 units across the 165-unit plot height, with lines
     * every 100.
     */
    private static final int Y_AXIS_DELTA_VALUE = 100;
    private static final int Y_AXIS_MAX_VALUE = 870;
    private static final int Y_AXIS_MIN_VALUE = -200;
    /**
     * Added to each sample so that speed -200 maps to the bottom edge of the plot.
     */
    private static final int Y_AXIS_VALUE_OFFSET = -Y_AXIS_MIN_VALUE;

    private static final DecimalFormat SPEED_FORMAT = new DecimalFormat("0");
    /**
     * Used on time divided by 1000, so 500 prints as "0.5" and 1000 as "1".
     */
    private static final DecimalFormat TIME_FORMAT = new DecimalFormat("0.#");

    /**
     * These ratios and rects are only valid after onDraw has set them, so the draw helpers must
     * run from there.
     */
    private float ratioWidth;
    private float ratioHeight;
    private RectF graphRect;
    private RectF graphBackgroundRect;
    private Paint backgroundPaint;
    private Paint linePaint;
    private Path linePath;
    private Paint lineBackgroundPaint;
    private Path lineBackgroundPath;
    /**
     * Sample i is plotted at time 5 × (i + 1).
     */
    private double[] yDataArray;
    private Paint textPaint;

    public FixedGraphAdaptor() {
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePath = new Path();
        lineBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lineBackgroundPath = new Path();
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setColor(Color.WHITE);
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * The plot spans virtual x 60 to 335 and y 25 to 190. Later calls paint over earlier ones, so
     * this order keeps the line above the grid and the images.
     */
    @Override
    void onDraw(Context context, Canvas canvas, int viewWidth, int viewHeight) {
        ratioWidth = (float) viewWidth / VIRTUAL_WIDTH;
        ratioHeight = (float) viewHeight / VIRTUAL_HEIGHT;
        graphRect = new RectF(60.0f * ratioWidth, 25.0f * ratioHeight, 335.0f * ratioWidth, 190.0f * ratioHeight);
        graphBackgroundRect = new RectF(60.0f * ratioWidth, 25.0f * ratioHeight, 335.0f * ratioWidth, 190.0f * ratioHeight);
        drawGraphBackground(context, canvas);
        drawGraphImage(context, canvas);
        drawGraphLine(context, canvas);
        drawGraphAxisLabelX(context, canvas);
        drawGraphUnitLabelX(context, canvas);
        drawGraphAxisLabelY(context, canvas);
        drawGraphUnitLabelY(context, canvas);
    }

    private void drawGraphBackground(Context context, Canvas canvas) {
        canvas.save();
        canvas.clipRect(graphRect);
        // Stroke width is scaled by the mean of both ratios, so lines stay even when the view is
        // stretched.
        float ratio = (ratioWidth + ratioHeight) / 2.0f;
        backgroundPaint.reset();
        backgroundPaint.setStrokeWidth(1.0f * ratio);

        float startXTemp = 60.0f * ratioWidth;
        float startYTemp = 190.0f * ratioHeight;
        float stopXTemp = 325.0f * ratioWidth;
        float stopYTemp = 190.0f * ratioHeight;
        // Height per speed unit: 165 / 1070 ≈ 0.154 virtual units.
        float deltaYTemp = 165.0f * ratioHeight / (Y_AXIS_MIN_VALUE * (-1) + Y_AXIS_MAX_VALUE);
        for (int yValue = 0; yValue < Y_AXIS_MIN_VALUE * (-1) + Y_AXIS_MAX_VALUE; yValue++) {
            double dispValue = yValue + Y_AXIS_MIN_VALUE;
            // Selects speeds -200, -100, …, 800. The highest yValue used is 1000, so the test
            // against the maximum never excludes a line.
            if (yValue % Y_AXIS_DELTA_VALUE == 0 && dispValue < Y_AXIS_MAX_VALUE) {
                // Speed 0 (yValue 200, at y ≈ 190 − 200 × 0.154 ≈ 159.2 virtual) is drawn white as
                // the baseline.
                if (dispValue == 0.0d) {
                    backgroundPaint.setColor(Color.rgb(255, 255, 255));
                } else {
                    backgroundPaint.setColor(Color.rgb(104, 108, 133));
                }
                float startX = startXTemp;
                float startY = startYTemp - (((float) yValue) * deltaYTemp);
                float stopX = stopXTemp;
                float stopY = stopYTemp - (((float) yValue) * deltaYTemp);
                canvas.drawLine(startX, startY, stopX, stopY, backgroundPaint);
            }
        }

        float startXTemp2 = 60.0f * ratioWidth;
        float startYTemp2 = 190.0f * ratioHeight;
        float stopXTemp2 = 60.0f * ratioWidth;
        float stopYTemp2 = 25.0f * ratioHeight;
        // Width per time unit: 285 / 3600 ≈ 0.079 virtual units. xValue2 counts from the axis
        // minimum, so time t sits at 60 + (t + 100) × 0.079.
        float deltaXTemp = 285.0f * ratioWidth / (X_AXIS_MIN_VALUE * (-1) + X_AXIS_MAX_VALUE);
        int xValue2 = 0;
        for (int xValue = X_AXIS_MIN_VALUE; xValue < X_AXIS_MAX_VALUE; xValue++) {
            double dispValue = (double) xValue;
            // Draws vertical lines at 0, 500, …, 3000; negative times and 3500 itself are skipped.
            // They use the grey colour left from the last horizontal line.
            if (!(dispValue < 0.0d || dispValue >= ((double) X_AXIS_MAX_VALUE) || xValue % X_AXIS_DELTA_VALUE != 0)) {
                float startX2 = startXTemp2 + (((float) xValue2) * deltaXTemp);
                float startY2 = startYTemp2;
                float stopX2 = stopXTemp2 + (((float) xValue2) * deltaXTemp);
                float stopY2 = stopYTemp2;
                canvas.drawLine(startX2, startY2, stopX2, stopY2, backgroundPaint);
            }
            xValue2++;
        }
        // Undoes the clip, so later layers can draw outside the plot.
        canvas.restore();
    }

    private void drawGraphLine(Context context, Canvas canvas) {
        double[] data = this.yDataArray;
        if (data != null) {
            canvas.save();
            canvas.clipRect(graphRect);
            float ratioY = 190.0f * ratioHeight;
            float deltaY = 165.0f * ratioHeight / (Y_AXIS_MIN_VALUE * (-1) + Y_AXIS_MAX_VALUE);
            float deltaX = 285.0f * ratioWidth / (X_AXIS_MIN_VALUE * (-1) + X_AXIS_MAX_VALUE);
            linePaint.reset();
            linePaint.setAntiAlias(true);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setColor(Color.rgb(217, 36, 93));
            // The stroke is 2 virtual units wide, scaled like the grid stroke.
            linePaint.setStrokeWidth(((ratioWidth + ratioHeight) / 2.0f) * 2.0f);
            lineBackgroundPaint.reset();
            lineBackgroundPaint.setAntiAlias(true);
            lineBackgroundPaint.setStyle(Paint.Style.FILL);
            // Both points share one x, so the gradient is purely vertical: nearly transparent
            // (alpha 17) at the bottom and opaque at the top of the plot.
            LinearGradient gradient = new LinearGradient((60.0f * ratioWidth) + (deltaX / 2.0f), ratioY, (60.0f * ratioWidth) + (deltaX / 2.0f), 25.0f * ratioHeight, Color.argb(17, 217, 36, 93), Color.argb(255, 217, 36, 93), Shader.TileMode.CLAMP);
            lineBackgroundPaint.setShader(gradient);
            linePath.reset();
            lineBackgroundPath.reset();
            int pointIndex = 0;
            // Right edge used to close the filled area; stays at the graph edge until a second point is drawn
            float lastX = 325.0f * ratioWidth;
            float ratioX = 0.0f;
            for (int xValue = X_AXIS_MIN_VALUE; xValue < X_AXIS_MAX_VALUE; xValue++) {
                double[] yValues = this.yDataArray;
                // Stops once every sample is placed; samples past time 3495 (index 698) are never
                // reached.
                if (pointIndex > yValues.length - 1) {
                    break;
                }
                float dispValueX = (float) xValue;
                // Only times 5, 10, 15, … carry a sample. A sample of 0 at time 5 lands at x ≈ 60
                // + 105 × 0.079 ≈ 68.3 and y ≈ 159.2 virtual.
                if (dispValueX >= ((float) 1) && dispValueX % 5.0f == 0.0f) {
                    if (pointIndex == 0) {
                        linePath.moveTo((60.0f * ratioWidth) + (deltaX * ratioX), ratioY - (deltaY * ((float) (yValues[pointIndex] + ((double) Y_AXIS_VALUE_OFFSET)))));
                        // The fill outline starts on the bottom edge below the first sample, so
                        // the filled area reaches down to speed -200.
                        lineBackgroundPath.moveTo((60.0f * ratioWidth) + (deltaX * ratioX), ratioY);
                    } else {
                        lastX = (60.0f * ratioWidth) + (deltaX * ratioX);
                        linePath.lineTo(lastX, ratioY - (deltaY * ((float) (yValues[pointIndex] + ((double) Y_AXIS_VALUE_OFFSET)))));
                    }
                    // The fill outline follows every sample, including the first, so it traces the
                    // same curve as the stroke.
                    lineBackgroundPath.lineTo((60.0f * ratioWidth) + (deltaX * ratioX), ratioY - (deltaY * ((float) (yValues[pointIndex] + ((double) Y_AXIS_VALUE_OFFSET)))));
                    pointIndex++;
                }
                ratioX += 1.0f;
            }
            // Drops back to the bottom edge at the last sample's x, closing the area under the
            // curve.
            lineBackgroundPath.lineTo(lastX, ratioY);
            // Intersects with the plot clip already set, so the gradient rect only shows under the
            // curve and inside the plot.
            canvas.clipPath(lineBackgroundPath, Region.Op.INTERSECT);
            canvas.drawRect(graphBackgroundRect, lineBackgroundPaint);
            // The stroke is drawn after the fill, so it stays visible along the top of the
            // gradient.
            canvas.drawPath(linePath, linePaint);
            canvas.restore();
        }
    }

    private void drawGraphAxisLabelY(Context context, Canvas canvas) {
        // Labels are anchored at x 50, left of where the plot starts at 60.
        float x = 50.0f * ratioWidth;
        float startYTemp = 190.0f * ratioHeight;
        float startY = startYTemp;
        float deltaYTemp = 165.0f * ratioHeight / (Y_AXIS_MIN_VALUE * (-1) + Y_AXIS_MAX_VALUE);
        textPaint.reset();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(((ratioWidth + ratioHeight) / 2.0f) * 12.0f);
        Locale locale = Locale.getDefault();
        // Only the Japan locale is reduced to plain Japanese; any other default locale is passed
        // on as it is.
        if (locale.equals(Locale.JAPAN)) {
            locale = Locale.JAPANESE;
        }
        textPaint.setTextLocale(locale);
        for (int yValue = 0; yValue < Y_AXIS_MIN_VALUE * (-1) + Y_AXIS_MAX_VALUE; yValue++) {
            float dispValue = (float) (yValue + Y_AXIS_MIN_VALUE);
            // Uses the same selection as the horizontal grid, so labels -200 to 800 line up with
            // their lines.
            if (yValue % Y_AXIS_DELTA_VALUE == 0 && dispValue < ((float) Y_AXIS_MAX_VALUE)) {
                drawTextOnXLineRight(canvas, x, startY - (((float) yValue) * deltaYTemp), 0.0f, 0.0f, SPEED_FORMAT.format(dispValue), textPaint);
            }
        }
    }

    private void drawGraphUnitLabelY(Context context, Canvas canvas) {
        // Unit text is placed at the top left, level with the top of the plot.
        float x = 10.0f * ratioWidth;
        float y = 25.0f * ratioHeight;
        textPaint.reset();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(((ratioWidth + ratioHeight) / 2.0f) * 12.0f);
        Locale locale = Locale.getDefault();
        if (locale.equals(Locale.JAPAN)) {
            locale = Locale.JAPANESE;
        }
        textPaint.setTextLocale(locale);
        drawTextBottomLeft(canvas, x, y, 0.0f, 0.0f, context.getString(R.string.label_speed_and_unit_graph), textPaint);
    }

    private void drawGraphAxisLabelX(Context context, Canvas canvas) {
        float startXTemp = 60.0f * ratioWidth;
        float startX = startXTemp;
        // Time labels sit at y 200, just below the plot's bottom edge at 190.
        float y = 200.0f * ratioHeight;
        float deltaXTemp = 285.0f * ratioWidth / (X_AXIS_MIN_VALUE * (-1) + X_AXIS_MAX_VALUE);
        textPaint.reset();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(((ratioWidth + ratioHeight) / 2.0f) * 12.0f);
        Locale locale = Locale.getDefault();
        if (locale.equals(Locale.JAPAN)) {
            locale = Locale.JAPANESE;
        }
        textPaint.setTextLocale(locale);
        int xValue2 = 0;
        for (int xValue = X_AXIS_MIN_VALUE; xValue < X_AXIS_MAX_VALUE; xValue++) {
            float dispValue = (float) xValue;
            // Labels 0, 0.5, …, 3 fall at the same x values as the vertical grid lines.
            if (!(dispValue < 0.0f || dispValue >= ((float) X_AXIS_MAX_VALUE) || xValue % X_AXIS_DELTA_VALUE != 0)) {
                drawTextOnYLineTop(canvas, startX + (((float) xValue2) * deltaXTemp), y, 0.0f, 0.0f, TIME_FORMAT.format((double) (dispValue / 1000.0f)), textPaint);
            }
            xValue2++;
        }
    }

    private void drawGraphUnitLabelX(Context context, Canvas canvas) {
        // The time unit label sits at x 340, right of the plot edge at 335.
        float x = 340.0f * ratioWidth;
        float y = 200.0f * ratioHeight;
        textPaint.reset();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(((ratioWidth + ratioHeight) / 2.0f) * 12.0f);
        Locale locale = Locale.getDefault();
        if (locale.equals(Locale.JAPAN)) {
            locale = Locale.JAPANESE;
        }
        textPaint.setTextLocale(locale);
        drawTextTopRight(canvas, x, y, 0.0f, 0.0f, context.getString(R.string.label_time_and_unit_graph), textPaint);
    }

    // Draws the background images standing on the zero line of the speed axis
    private void drawGraphImage(Context context, Canvas canvas) {
        float startYTemp = 190.0f * ratioHeight;
        float startY = startYTemp;
        float deltaYTemp = 165.0f * ratioHeight / (Y_AXIS_MIN_VALUE * (-1) + Y_AXIS_MAX_VALUE);
        for (int yValue = 0; yValue < Y_AXIS_MIN_VALUE * (-1) + Y_AXIS_MAX_VALUE; yValue++) {
            float dispValue = (float) (yValue + Y_AXIS_MIN_VALUE);
            // Only the speed-0 line (yValue 200) matches, and the three images stand on it.
            if (yValue % Y_AXIS_DELTA_VALUE == 0 && dispValue < ((float) Y_AXIS_MAX_VALUE) && dispValue == 0.0f) {
                Drawable imgGraph1 = ContextCompat.getDrawable(context, R.drawable.img_bg_graph_1);
                int imgGraph1Width = imgGraph1.getIntrinsicWidth();
                int imgGraph1Height = imgGraph1.getIntrinsicHeight();
                // Only the position scales with the view; width and height stay at the drawable's
                // intrinsic size. Left edges are at virtual x 62, 142 and 230.
                imgGraph1.setBounds((int) (62.0f * ratioWidth), (int) (startY - (((float) yValue) * deltaYTemp)) - imgGraph1Height, (int) (62.0f * ratioWidth + imgGraph1Width), (int) (startY - (((float) yValue) * deltaYTemp)));
                imgGraph1.draw(canvas);
                Drawable imgGraph2 = ContextCompat.getDrawable(context, R.drawable.img_bg_graph_2);
                int imgGraph2Width = imgGraph2.getIntrinsicWidth();
                int imgGraph2Height = imgGraph2.getIntrinsicHeight();
                imgGraph2.setBounds((int) (142.0f * ratioWidth), (int) (startY - (((float) yValue) * deltaYTemp)) - imgGraph2Height, (int) (142.0f * ratioWidth + imgGraph2Width), (int) (startY - (((float) yValue) * deltaYTemp)));
                imgGraph2.draw(canvas);
                Drawable imgGraph3 = ContextCompat.getDrawable(context, R.drawable.img_bg_graph_3);
                int imgGraph3Width = imgGraph3.getIntrinsicWidth();
                int imgGraph3Height = imgGraph3.getIntrinsicHeight();
                imgGraph3.setBounds((int) (230.0f * ratioWidth), (int) (startY - (((float) yValue) * deltaYTemp)) - imgGraph3Height, (int) (230.0f * ratioWidth + imgGraph3Width), (int) (startY - (((float) yValue) * deltaYTemp)));
                imgGraph3.draw(canvas);
                // There is only one zero line, so the loop ends once the images are drawn.
                return;
            }
        }
    }

    /**
     * Keeps the caller's array reference; it is read on the next onDraw, so later changes to the
     * array also show then.
     */
    public void setYDataArray(double[] array) {
        this.yDataArray = array;
    }

    /**
     * Left empty; data reaches the drawing only through setYDataArray.
     */
    @Override
    void onUpdateDataList() {
    }
}
