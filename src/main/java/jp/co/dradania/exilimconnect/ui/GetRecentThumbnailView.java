/*
 * An ImageView that, before drawing, resizes an external ProgressBar to match the image as
 * displayed. The bar is made 80% of the image's shown width, with a top margin of 30% of its shown
 * height when it sits in a RelativeLayout. Callers assign mProgressBar; while it is null, the view
 * draws normally.
 */
package jp.co.dradania.exilimconnect.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class GetRecentThumbnailView extends ImageView {

    private static final String TAG = GetRecentThumbnailView.class.getSimpleName();

    public ProgressBar mProgressBar;

    public GetRecentThumbnailView(Context context) {
        super(context);
    }

    public GetRecentThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GetRecentThumbnailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isInEditMode() && mProgressBar != null) {
            ViewGroup.LayoutParams layoutParams = mProgressBar.getLayoutParams();
            boolean doLayout = false;
            // Assumes a drawable is set whenever mProgressBar is.
            Rect rect = getDrawable().getBounds();
            // Uses the fit-inside scale. For example, a 160x120 drawable in a 400x400 view gives
            // min(2.5, 3.33) = 2.5, so the width is 320 and the margin 90.
            float scale = Math.min((float) getWidth() / rect.width(), (float) getHeight() / rect.height());
            int width = (int) (rect.width() * scale * 0.8f);
            if (layoutParams.width != width) {
                layoutParams.width = width;
                doLayout = true;
            }
            if (layoutParams instanceof RelativeLayout.LayoutParams) {
                int margin = (int) (rect.height() * scale * 0.3f);
                if (((RelativeLayout.LayoutParams) layoutParams).topMargin != margin) {
                    ((RelativeLayout.LayoutParams) layoutParams).topMargin = margin;
                    doLayout = true;
                }
            }
            // Layout params are reapplied only when a value changed, since setLayoutParams
            // requests a new layout.
            if (doLayout) {
                mProgressBar.setLayoutParams(layoutParams);
            }
        }
        super.onDraw(canvas);
    }
}
