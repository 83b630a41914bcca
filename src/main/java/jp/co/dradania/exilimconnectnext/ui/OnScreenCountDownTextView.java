/*
 * A TextView that sets its own text size on every draw so the text scales with the view, using
 * three tenths of its shorter side.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class OnScreenCountDownTextView extends TextView {
	
	private static final String TAG = "OnScreenCountDownTextView";
	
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
		// 短辺の3割の大きさで文字を描く
		float pixel = Math.min(getWidth(), getHeight());
		// The size is in raw pixels, not scaled units: a 200 by 300 pixel view gives 0.3 × 200 =
		// 60 px text.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (pixel * 0.3));
		super.onDraw(canvas);
	}
}
