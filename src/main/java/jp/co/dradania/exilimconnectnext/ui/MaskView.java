/*
 * Draws a faint dark overlay over a given rectangle, leaving a centred hole 36.25% of its width
 * and height. setThroughRect only stores the rectangle; nothing is drawn until a non-null one is
 * set and the next onDraw runs.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * 映像エリアを示すマスク用のView。
 */
public class MaskView extends SurfaceView {
    private RectF mThroughRect;

    public MaskView(Context context) {
        this(context, null);
    }

    public MaskView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaskView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 表示するエリア(実際の映像表示エリア)の設定
     *
     * @param rect 表示エリア
     */
    public void setThroughRect(RectF rect) {
        mThroughRect = rect;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mThroughRect != null) {
            drawMask(canvas);
        }
    }

    private void drawMask(Canvas canvas) {
        Paint paint = new Paint();
        // ARGB colour with alpha 0x1E (30 of 255), so the overlay is black at about 12% opacity.
        paint.setColor(0x1E000000);

        Path path = new Path();
        path.addRect(mThroughRect, Path.Direction.CW);

        // 中央に一定比率の四角を逆向きに加えて切り抜く
        float width = mThroughRect.width() * 0.3625f;
        float height = mThroughRect.height() * 0.3625f;
        float left = mThroughRect.left + (mThroughRect.width() - width) / 2;
        float top = mThroughRect.top + (mThroughRect.height() - height) / 2;
        float right = left + width;
        float bottom = top + height;
        // The inner rectangle winds the opposite way, so the default non-zero fill leaves it
        // empty. Example: a 400×300 rectangle at (0,0) gives a 145×108.75 hole at left 127.5, top
        // 95.625.
        path.addRect(left, top, right, bottom, Path.Direction.CCW);

        canvas.drawPath(path, paint);
    }

}
