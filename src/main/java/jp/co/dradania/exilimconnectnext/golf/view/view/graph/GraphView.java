/*
 * Draws a chart by handing its canvas and current size to a pluggable GraphAdaptor, which
 * subclasses extend to render one chart type. The view holds no drawing state of its own. Each
 * onDraw pass forwards getWidth and getHeight, so an adaptor works out its layout from those
 * values on every frame. The abstract adaptor carries a GolfResult list and two offsets for
 * subclasses to read. It also supplies helpers for fitting a text size to a rectangle, anchoring
 * text to points or rectangles, drawing dashed vertical lines and joining the rims of two circles.
 */
package jp.co.dradania.exilimconnectnext.golf.view.view.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jp.co.dradania.exilimconnectnext.golf.model.GolfResult;

public class GraphView extends View {

    private GraphAdaptor graphAdaptor;

    public GraphView(Context context) {
        super(context);
    }

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GraphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With no adaptor set, only the base View drawing runs.
        if (graphAdaptor != null) {
            graphAdaptor.onDraw(getContext(), canvas, getWidth(), getHeight());
        }
    }

    /**
     * 表示するグラフをセット
     * @param graphAdaptor
     */
    public void setGraphAdaptor(GraphAdaptor graphAdaptor) {
        // Only the reference is stored; this method does not request a repaint, so the new adaptor
        // is used at the view's next onDraw.
        this.graphAdaptor = graphAdaptor;
    }

    /**
     * Subclasses implement onUpdateDataList and the four-argument onDraw; both are
     * package-private, so a concrete adaptor must sit in this package.
     */
    public abstract static class GraphAdaptor {
        protected float offsetX;
        protected float offsetY;
        protected List<GolfResult> dataList = new ArrayList<>();

        /**
         * The offsets are stored in the protected fields for the subclass to read, then control
         * passes to the four-argument onDraw. GraphView itself calls the four-argument form, which
         * leaves the offsets unchanged.
         */
        public void onDraw(Context context, Canvas canvas, int width, int height, float offsetX, float offsetY) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;

            onDraw(context, canvas, width, height);
        }

        public void setDataList(List<GolfResult> dataList) {
            // The list is kept by reference, and the subclass hook runs right after the
            // assignment, so the hook already sees the new list.
            this.dataList = dataList;

            onUpdateDataList();
        }

        abstract void onUpdateDataList();

        abstract void onDraw(Context context, Canvas canvas, int width, int height);

        /**
         * 100から1ずつ小さくして、矩形に収まる文字の大きさを求める。収まらなければ0
         * @param parentRectF
         * @param content
         * @param paint
         * @return
         */
        protected float measureFitTextSize(RectF parentRectF, String content, Paint paint) {
            float limitHeight = parentRectF.height();
            float limitWidth = parentRectF.width();
            float deltaSize = 100;
            float textSize = 0;

            // The text is measured on a copy, so changing its size does not alter the caller's
            // paint.
            Paint workPaint = new Paint(paint);

            Rect rect = new Rect();

            // Sizes are tried from 100 down in steps of 1, and the first whose text bounds fit
            // both the height and the width wins. For example, if sizes 100 to 38 are too big and
            // 37 fits, 37 is returned; if even size 1 does not fit, the loop ends and 0 is
            // returned.
            while (deltaSize > 0) {
                workPaint.setTextSize(deltaSize);

                workPaint.getTextBounds(content, 0, content.length(), rect);
                if (limitHeight >= rect.height() && limitWidth >= rect.width()) {
                    textSize = deltaSize;
                    break;
                }

                deltaSize -= 1;
            }

            return textSize;
        }

        /**
         * 指定した位置から指定した位置までY軸と平行に破線を描く
         *
         * @param startY
         * @param endY
         * @param canvas
         */
        protected void drawDashPathLineY(Canvas canvas, float x, float startY, float endY, float deltaY, Paint paint) {
            // The range is cut into deltaY steps, and only even-numbered steps are drawn, giving
            // alternating dashes and gaps. For example, startY 0, endY 25 and deltaY 10 draw 0–10
            // and 20–30, so the last dash can pass endY. deltaY must be positive, or startY never
            // grows past endY.
            int i = 0;
            while (startY <= endY) {
                if (i % 2 == 0) {
                    canvas.drawLine(x, startY, x, startY + deltaY, paint);
                }

                startY += deltaY;
                i++;
            }
        }

        /**
         * 二つの円の縁どうしを結ぶ線を引く
         * @param canvas
         * @param x1
         * @param y1
         * @param x2
         * @param y2
         * @param circleRadius
         * @param paint
         */
        protected void drawLineBetweenCircle(Canvas canvas,
                                             Paint paint, float x1,
                                             float y1, float x2,
                                             float y2, float circleRadius) {

            // Each end is moved from its centre by circleRadius along the line toward the other
            // centre. For example, centres (0,0) and (10,0) with radius 2 give angle1 0 and angle2
            // π, so the line runs from (2,0) to (8,0).
            double angle1 = Math.atan2((y2 -y1), (x2 - x1));
            double sx1 = x1 + Math.cos(angle1) * circleRadius;
            double sy1 = y1 + Math.sin(angle1) * circleRadius;

            double angle2 = Math.atan2((y1 -y2), (x1 - x2));
            double sx2 = x2 + Math.cos(angle2) * circleRadius;
            double sy2 = y2 + Math.sin(angle2) * circleRadius;

            canvas.drawLine((float) sx1, (float) sy1, (float) sx2, (float) sy2, paint);
        }

        /**
         * 矩形の中心に描く
         * @param canvas
         * @param x
         * @param y
         * @param rectWidth
         * @param rectHeight
         * @param text
         * @param paint
         */
        protected void drawTextCenter(Canvas canvas, float x, float y,
                                      float rectWidth, float rectHeight,
                                      String text, Paint paint) {
            // 矩形の縦方向の中心位置
            float baseY = y + rectHeight / 2;
            // The text is centred horizontally by subtracting half its measured width. Vertically,
            // the baseline is shifted by minus half of ascent plus descent, since ascent is
            // negative. For example, ascent -10 and descent 3 put the baseline 3.5 below the
            // rectangle's middle.
            canvas.drawText(text, x + rectWidth / 2 - paint.measureText(text) / 2, baseY - (paint.ascent() + paint.descent()) / 2, paint);
        }

        protected void drawTextCenterRight(Canvas canvas, float x, float y,
                                           float rectWidth, float rectHeight,
                                           String text, Paint paint) {
            // 矩形の縦方向の中心位置
            float baseY = y + rectHeight / 2;
            // The text ends at the rectangle's right edge, x plus rectWidth, and is centred
            // vertically as in drawTextCenter.
            canvas.drawText(text, x + rectWidth -  paint.measureText(text), baseY - (paint.ascent() + paint.descent()) / 2, paint);
        }

        protected void drawTextCenterLeft(Canvas canvas, float x, float y,
                                          float rectWidth, float rectHeight,
                                          String text, Paint paint) {
            // 矩形の縦方向の中心位置
            float baseY = y + rectHeight / 2;
            canvas.drawText(text, x, baseY - (paint.ascent() + paint.descent()) / 2, paint);
        }

        protected void drawTextTopLeft(Canvas canvas, float x, float y,
                                      float rectWidth, float rectHeight,
                                      String text, Paint paint) {
            // Subtracting ascent plus descent moves the baseline below y, by 7 for ascent -10 and
            // descent 3; rectWidth and rectHeight are not used.
            canvas.drawText(text, x, y - (paint.ascent() + paint.descent()), paint);
        }

        protected void drawTextTopRight(Canvas canvas, float x, float y,
                                       float rectWidth, float rectHeight,
                                       String text, Paint paint) {
            // Here x is the right end of the text, not the left edge of a rectangle.
            canvas.drawText(text, x - paint.measureText(text), y - (paint.ascent() + paint.descent()), paint);
        }

        protected void drawTextTop(Canvas canvas, float x, float y,
                                        float rectWidth, float rectHeight,
                                        String text, Paint paint) {
            canvas.drawText(text, x + rectWidth / 2 - paint.measureText(text) / 2, y - (paint.ascent() + paint.descent()), paint);
        }

        protected void drawTextBottomLeft(Canvas canvas, float x, float y,
                                       float rectWidth, float rectHeight,
                                       String text, Paint paint) {
            // y is used directly as the baseline, and the rectangle size is ignored.
            canvas.drawText(text, x, y, paint);
        }

        protected void drawTextBottomRight(Canvas canvas, float x, float y,
                                        float rectWidth, float rectHeight,
                                        String text, Paint paint) {
            // x is where the text ends, with y as the baseline.
            canvas.drawText(text, x - paint.measureText(text), y, paint);
        }

        protected void drawTextBottomCenter(Canvas canvas, float x, float y,
                                           float rectWidth, float rectHeight,
                                           String text, Paint paint) {
            // When rectWidth is 0, as the radar chart passes, the text is centred on x.
            canvas.drawText(text, x + rectWidth / 2 - paint.measureText(text) / 2, y, paint);
        }

        protected void drawTextOnXLineRight(Canvas canvas, float x, float y,
                                            float rectWidth, float rectHeight,
                                            String text, Paint paint) {
            // x is the right end of the text and y its vertical middle, computed as in
            // drawTextCenter.
            canvas.drawText(text, x - paint.measureText(text), y - (paint.ascent() + paint.descent()) / 2, paint);
        }

        protected void drawTextOnYLineTop(Canvas canvas, float x, float y,
                                            float rectWidth, float rectHeight,
                                            String text, Paint paint) {
            // The text is centred horizontally on x, with the baseline lowered as in
            // drawTextTopLeft.
            canvas.drawText(text, x - paint.measureText(text) / 2, y - (paint.ascent() + paint.descent()), paint);
        }
    }
}
