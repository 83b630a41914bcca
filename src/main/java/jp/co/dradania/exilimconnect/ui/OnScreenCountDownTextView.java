/*
 * A TextView whose text size is recomputed on each draw as 30% of the smaller of its width and
 * height, so the countdown text scales with the view.
 */
package jp.co.dradania.exilimconnect.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Widget for showing the medium size of font for count down text on camera display.
 * 
 */
public class OnScreenCountDownTextView extends TextView {
    @SuppressWarnings("unused")
    private static final String TAG = OnScreenCountDownTextView.class.getSimpleName();

    public OnScreenCountDownTextView(Context context) {
        super(context);
    }

    public OnScreenCountDownTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnScreenCountDownTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        // For example, a 200 by 500 pixel view gets 60 pixel text, set in raw pixels so no density
        // scaling is applied.
        size = (float) (size * 0.3);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        super.onDraw(canvas);
    }
}
