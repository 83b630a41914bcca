/*
 * Draws capture guides over the camera live view: gray guide lines and a half-transparent human
 * silhouette, both fitted into the live-view rectangle given by setThroughRect. The setters only
 * store state, and onDraw reads it on the next draw. Each drawing method picks its layout from the
 * record mode and the orientation. The rectangle counts as landscape only when it is wider than
 * tall, so a square is treated as portrait. Only the six golf modes draw anything, because neither
 * switch has a default branch.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceView;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.camera.params.RecMode;

/**
 * ライブビュー上にガイド線を表示する
 */
public class GuideView extends SurfaceView {

	/** 線の幅 */
	final float LINE_STROKE_WIDTH = 2.0f;

	/** スルーの表示範囲 */
	private RectF mThroughRect;

	/** 撮影モード */
	private RecMode mRecMode;

	/** ガイド表示フラグ */
	private boolean mIsLineGuideVisibility;

	/** 人型形成ガイド表示フラグ */
	private boolean mIsHumanFormGuideVisibility;

	/** 左利きフラグ */
	private boolean mIsLefty;

	/** ミラーフラグ */
	private boolean mIsMirror;
	

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public GuideView(Context context, AttributeSet attrs, int defStyle) {
		// Both shorter constructors end here, so setup added here applies to views built from code
		// and from layout XML.
		super(context, attrs, defStyle);
	}

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 */
	public GuideView(Context context) {
		this(context, null);
	}

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 * @param attrs
	 */
	public GuideView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * 描画処理
	 * 
	 * @param canvas
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Without the rectangle there is no position or size, so both guides are skipped.
		if (mThroughRect == null) {
			return;
		}

		// ガイド線の表示
		if (mIsLineGuideVisibility) {
			// Lines are drawn before the silhouette, so when both are on, the silhouette is
			// painted over the lines.
			drawLineGuide(canvas);
		}

		// 人型形成ガイドの表示
		if (mIsHumanFormGuideVisibility) {
			drawHumanFormGuide(canvas);
		}
	}

	/**
	 * ガイド線を描画する
	 * 
	 * @param canvas
	 */
	private void drawLineGuide(Canvas canvas) {
		// Every position is a fraction of the rectangle offset by its left and top, so the guides
		// follow whatever rectangle the caller sets.
		float w = mThroughRect.width();
		float h = mThroughRect.height();
		boolean isHorizontal = (mThroughRect.width() > mThroughRect.height());
		// A new paint is made on each draw, giving 2-pixel gray strokes with no flags set.
		Paint paint = new Paint();
		paint.setStrokeWidth(LINE_STROKE_WIDTH);
		paint.setColor(Color.GRAY);
		
		float top = mThroughRect.top;
		float bottom;
		float left = mThroughRect.left;
		float right;
		
		// Each case draws vertical lines spanning the full height and two horizontal lines
		// spanning the full width. Top stays at the rectangle top until the first horizontal line,
		// since h * 0 adds nothing.
		switch (mRecMode) {
		// ゴルフOB・IB
		case GOLF_OB:
		case GOLF_IB:
			if (isHorizontal) { 
				// 横持ちの時 
				left += w * 0.375f;
				top += h * 0;
				right = left;
				bottom = top + h;
				canvas.drawLine(left, top, right, bottom, paint);
				
				left = mThroughRect.left + w * 0.625f;
				top += h * 0;
				right = left;
				bottom = top + h;				
				canvas.drawLine(left, top, right, bottom, paint);
				
				left = mThroughRect.left;
				// With top 0 and height 600, this line lands at y 144 and the next one at 600 *
				// 0.761 = 456.6, almost symmetric about the middle.
				top += h * 0.240f;
				right = left + w;
				bottom = top;			
				canvas.drawLine(left, top, right, bottom, paint);
				
				left = mThroughRect.left;
				top = mThroughRect.top + h * (1 - 0.239f);
				right = left + w;
				bottom = top;			
				canvas.drawLine(left, top, right, bottom, paint);
				
			} else  {
				// 縦持ちの時
				left += w * 0.333f;
				top += h * 0;
				right = left;
				bottom = top + h;
				canvas.drawLine(left, top, right, bottom, paint);
				
				left = mThroughRect.left + w * 0.666f;
				top += h * 0;
				right = left;
				bottom = top + h;				
				canvas.drawLine(left, top, right, bottom, paint);
				
				left = mThroughRect.left;
				// Portrait horizontals sit at 30.5% and 69.6% of the height, for example 488 and
				// 1113.6 for a height of 1600.
				top += h * 0.305f;
				right = left + w;
				bottom = top;			
				canvas.drawLine(left, top, right, bottom, paint);
				
				left = mThroughRect.left;
				top = mThroughRect.top + h * 0.696f;
				right = left + w;
				bottom = top;			
				canvas.drawLine(left, top, right, bottom, paint);
			}
			break;
		// ゴルフOF・IFの時
		case GOLF_OF:
		case GOLF_IF:
			if (isHorizontal) { 
				// 横持ちの時
				left += w * 0.5f;
				top += h * 0;
				right = left;
				bottom = top + h;
				canvas.drawLine(left, top, right, bottom, paint);
				
				left = mThroughRect.left;
				top += h * 0.240f;
				right = left + w;
				bottom = top;			
				canvas.drawLine(left, top, right, bottom, paint);
				
				left = mThroughRect.left;
				top = mThroughRect.top + h * (1 - 0.239f);
				right = left + w;
				bottom = top;			
				canvas.drawLine(left, top, right, bottom, paint);
				
			} else  {
				// 縦持ちの時
				left += w * 0.5f;
				top += h * 0;
				right = left;
				bottom = top + h;
				canvas.drawLine(left, top, right, bottom, paint);
				
				left = mThroughRect.left;
				top += h * 0.305f;
				right = left + w;
				bottom = top;			
				canvas.drawLine(left, top, right, bottom, paint);
				
				left = mThroughRect.left;
				top = mThroughRect.top + h * 0.696f;
				right = left + w;
				bottom = top;			
				canvas.drawLine(left, top, right, bottom, paint);
			}
			break;
			// ゴルフOF2・IF2の時
		case GOLF_OF2:
		case GOLF_IF2:
			if (isHorizontal) { 
				// 横持ちの時
				left += w * 0.5f;
				top += h * 0;
				right = left;
				bottom = top + h;
				canvas.drawLine(left, top, right, bottom, paint);
				
				left = mThroughRect.left;
				// This case moves the horizontals toward the edges, 4.2% from the top and 4.1%
				// from the bottom, so a height of 600 gives y 25.2 and 575.4.
				top += h * 0.042f;
				right = left + w;
				bottom = top;			
				canvas.drawLine(left, top, right, bottom, paint);
				
				left = mThroughRect.left;
				top = mThroughRect.top + h * (1 - 0.041f);
				right = left + w;
				bottom = top;			
				canvas.drawLine(left, top, right, bottom, paint);
				
			} else {
				// 縦持ちの時
				left += w * 0.5f;
				top += h * 0;
				right = left;
				bottom = top + h;
				canvas.drawLine(left, top, right, bottom, paint);
				
				left = mThroughRect.left;
				// Portrait places them 15.6% from each edge, for example 249.6 and 1350.4 for a
				// height of 1600.
				top += h * 0.156f;
				right = left + w;
				bottom = top;			
				canvas.drawLine(left, top, right, bottom, paint);
				
				left = mThroughRect.left;
				top = mThroughRect.top + h * (1 - 0.156f);
				right = left + w;
				bottom = top;
				canvas.drawLine(left, top, right, bottom, paint);
			}
			break;			
		}
	}

	/**
	 * 人型形成ガイドを描画する
	 * 
	 * @param canvas
	 */
	private void drawHumanFormGuide(Canvas canvas) {
		float w = mThroughRect.width();
		float h = mThroughRect.height();
		// This is the same orientation test as the line guide, so both guides switch layout
		// together.
		boolean isHorizontal = (mThroughRect.width() > mThroughRect.height());
		float x = mThroughRect.left;
		float y = mThroughRect.top;
		Paint paint = new Paint();
		// Alpha 130 out of 255 draws the silhouette at about half opacity, so the live view shows
		// through it.
		paint.setAlpha(130);
		
		Matrix matrix = new Matrix();
		// Scaling x by -1 mirrors the bitmap left to right, and this is applied only when
		// isReverse holds.
		matrix.preScale(-1, 1);
		
		// This is an exclusive or: the left-handed setting flips the figure, and a mirrored
		// display flips it back, so with both on the figure is drawn unflipped.
		final boolean isReverse = mIsLefty ^ mIsMirror; 
		
		switch (mRecMode) {
		// ゴルフOB・IBの時
		case GOLF_OB:
		case GOLF_IB:
			if (isHorizontal) {
				// The bitmap is decoded on every draw. It is flipped at its own size first, then
				// stretched to exactly the truncated rectangle size whatever its aspect ratio,
				// with filtering off.
				Bitmap ghb = BitmapFactory.decodeResource(getContext()
						.getResources(), R.drawable.guide_human_back_w);
				if(isReverse){
					ghb = Bitmap.createBitmap(ghb, 0, 0, ghb.getWidth(), ghb.getHeight(), matrix, false);
				}
				// Truncation example: a 1000.7 by 562.5 rectangle gives a 1000 by 562 bitmap.
				ghb = Bitmap.createScaledBitmap(ghb, (int)w, (int)h, false);
				x = (int)x;//ガイドがずれないようにint型に集約
				y = (int)y;
				canvas.drawBitmap(ghb, x, y, paint);
			} else {
				Bitmap ghb = BitmapFactory.decodeResource(getContext()
						.getResources(), R.drawable.guide_human_back_h);
				if(isReverse){
					ghb = Bitmap.createBitmap(ghb, 0, 0, ghb.getWidth(), ghb.getHeight(), matrix, false);
				}
				ghb = Bitmap.createScaledBitmap(ghb, (int)w, (int)h, false);
				x = (int)x;
				y = (int)y;
				canvas.drawBitmap(ghb, x, y, paint);
			}
			break;
			// ゴルフOF・IFの時
		case GOLF_OF:
		case GOLF_IF:
			// Which image is used is fixed by mode and orientation; only the flip depends on the
			// left-handed and mirror settings.
			if (isHorizontal) {
				Bitmap gh = BitmapFactory.decodeResource(getContext()
						.getResources(), R.drawable.guide_human_front_w);
				if(isReverse){
					gh = Bitmap.createBitmap(gh, 0, 0, gh.getWidth(), gh.getHeight(), matrix, false);
				}
				gh = Bitmap.createScaledBitmap(gh, (int)w, (int)h, false);
				x = (int)x;
				y = (int)y;
				canvas.drawBitmap(gh, x, y, paint);
			} else {
				Bitmap gh = BitmapFactory.decodeResource(getContext()
						.getResources(), R.drawable.guide_human_front_h);
				if(isReverse){
					gh = Bitmap.createBitmap(gh, 0, 0, gh.getWidth(), gh.getHeight(), matrix, false);
				}
				gh = Bitmap.createScaledBitmap(gh, (int)w, (int)h, false);
				x = (int)x;
				y = (int)y;
				canvas.drawBitmap(gh, x, y, paint);
			}
			break;
			// ゴルフOF2・IF2の時
	    case GOLF_OF2:
		case GOLF_IF2:
			if (isHorizontal) {
				Bitmap gh = BitmapFactory.decodeResource(getContext()
						.getResources(), R.drawable.guide_human_front_zoom_w);
				if(isReverse){
					gh = Bitmap.createBitmap(gh, 0, 0, gh.getWidth(), gh.getHeight(), matrix, false);
				}
				gh = Bitmap.createScaledBitmap(gh, (int)w, (int)h, false);
				x = (int)x;
				y = (int)y;
				canvas.drawBitmap(gh, x, y, paint);
			} else {
				Bitmap gh = BitmapFactory.decodeResource(getContext()
						.getResources(), R.drawable.guide_human_front_zoom_h);
				if(isReverse){
					gh = Bitmap.createBitmap(gh, 0, 0, gh.getWidth(), gh.getHeight(), matrix, false);
				}
				gh = Bitmap.createScaledBitmap(gh, (int)w, (int)h, false);
				x = (int)x;
				y = (int)y;
				canvas.drawBitmap(gh, x, y, paint);
			}
			break;		
		}
	}

	/**
	 * スルーの表示範囲を設定する
	 * 
	 * @param rect
	 */
	public void setThroughRect(RectF rect) {
		// The caller's object itself is kept, so later changes to it show on the next draw, and
		// null turns both guides off.
		mThroughRect = rect;
	}

	/**
	 * 記録モードをセットする
	 * 
	 * @param mode
	 */
	public void setRecMode(RecMode mode) {
		// A mode outside the six golf cases leaves both guides blank.
		mRecMode = mode;
	}

	/**
	 * ライン形式ガイド(ガイド線)の表示可否をセットする
	 * 
	 * @param visible
	 *            真:表示 偽:非表示
	 */
	public void setLineGuideVisibility(boolean visible) {
		// None of the setters requests a redraw, so a change appears on the next onDraw.
		mIsLineGuideVisibility = visible;
	}

	/**
	 * 人型形成ガイドの表示可否をセットする
	 * 
	 * @param visible
	 *            真:表示 偽:非表示
	 */
	public void setHumanFormGuideVisibility(boolean visible) {
		mIsHumanFormGuideVisibility = visible;
	}

	/**
	 * 左利きの設定を渡す
	 * 
	 * @param isLefty
	 */
	public void setLefty(boolean isLefty) {
		mIsLefty = isLefty;
	}

	/**
	 * ミラーの設定を渡す
	 * 
	 * @param isMirror
	 */
	public void setMirror(boolean isMirror) {
		mIsMirror = isMirror;
	}
}
