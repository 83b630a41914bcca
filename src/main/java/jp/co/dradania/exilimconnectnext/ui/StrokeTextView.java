/*
 * A TextView that, when strokeFlag is set, draws its text again as an outline in strokeColor, then
 * filled in the current text color on top. The stroke settings are read only from XML attributes
 * in the two constructors that take attributes. The code-only constructor leaves Java defaults
 * (width 0, color 0, flag false), so no outline is drawn. The getters only expose these values.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import jp.co.dradania.exilimconnectnext.R;

public class StrokeTextView extends TextView {

    private float mStrokeWidth;
    private int mStrokeColor;
    private boolean mStrokeFlag;

    public StrokeTextView(Context context) {
        super(context);
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.StrokeTextView);
        // Without the attributes, the width is 0, the color is black and the flag is off.
        mStrokeWidth = arr.getDimension(R.styleable.StrokeTextView_strokeWidth, 0f);
        mStrokeColor = arr.getColor(R.styleable.StrokeTextView_strokeColor, Color.BLACK);
        mStrokeFlag = arr.getBoolean(R.styleable.StrokeTextView_strokeFlag, false);
        // The TypedArray must be recycled after reading so the framework can reuse it.
        arr.recycle();
    }

    public StrokeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // defStyle is passed as the default style attribute, so a theme style can supply the
        // stroke values.
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.StrokeTextView, defStyle,
                0);
        mStrokeWidth = arr.getDimension(R.styleable.StrokeTextView_strokeWidth, 0.0f);
        mStrokeColor = arr.getColor(R.styleable.StrokeTextView_strokeColor, Color.BLACK);
        mStrokeFlag = arr.getBoolean(R.styleable.StrokeTextView_strokeFlag, false);
        arr.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The normal text is drawn first, and both stroke passes paint over it.
        super.onDraw(canvas);

        if (mStrokeFlag) {
            Paint outStrokePaint = new Paint();
            outStrokePaint.setAntiAlias(true);
            outStrokePaint.setTextSize(getTextSize());
            outStrokePaint.setTextAlign(Paint.Align.LEFT);
            outStrokePaint.setStrokeWidth(mStrokeWidth);
            outStrokePaint.setColor(mStrokeColor);
            outStrokePaint.setStyle(Paint.Style.STROKE);
            // Drawn as a single line at x 0 with the baseline at the text size; for example, 24 px
            // text gets a baseline at y 24. Padding, gravity and line breaks from the normal
            // layout are not applied.
            canvas.drawText(getText().toString(), 0, getTextSize(), outStrokePaint);

            Paint inStrokePaint = new Paint();
            inStrokePaint.setAntiAlias(true);
            inStrokePaint.setStrokeWidth(mStrokeWidth);
            inStrokePaint.setTextAlign(Paint.Align.LEFT);
            inStrokePaint.setTextSize(getTextSize());
            inStrokePaint.setStyle(Paint.Style.FILL);
            inStrokePaint.setColor(getCurrentTextColor());
            // The fill is drawn after the outline and covers the inner half of the centered
            // stroke, so only the outer edge of the outline shows.
            canvas.drawText(getText().toString(), 0, getTextSize(), inStrokePaint);
        }

    }

    public float getStrokeWidth() {
        return mStrokeWidth;
    }

    public int getStrokeColor() {
        return mStrokeColor;
    }

    public boolean isStrokeFlag() {
        return mStrokeFlag;
    }

}
