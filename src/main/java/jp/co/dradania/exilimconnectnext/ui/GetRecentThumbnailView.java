/*
 * ImageView that sizes and positions an attached ProgressBar from the scaled size of its drawable
 * each time it draws. The owner assigns mProgressBar; without one, or in the layout editor, the
 * view draws as a plain ImageView.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * 最新の画像の自動取得時にのみ使用するImageView
 *
 */
public class GetRecentThumbnailView extends ImageView {
    private static final String TAG = "GetRecentThumbnailView";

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
        if (!isInEditMode() && mProgressBar != null){
            ViewGroup.LayoutParams layoutParams = mProgressBar.getLayoutParams();
            boolean isRequestLayout = false;
            
            Rect bounds = getDrawable().getBounds();
            // The fit scale is the smaller of the two axis ratios; a 200x200 view showing a 100x50
            // drawable gives scale 2, a bar width of 160 and a top margin of 30.
            float scale = Math.min((float)getWidth()/(float)bounds.width(), (float)getHeight()/(float)bounds.height());
            // ProgressBar の幅をサムネイルの (横幅 * scale * 0.8)に設定
            int progressBarHeight = (int)(bounds.width() * scale * 0.8f);
            // The params change only when a value differs, because setLayoutParams triggers a new
            // layout, and drawing would otherwise trigger it again on every frame.
            if(layoutParams.width != progressBarHeight){
                layoutParams.width = progressBarHeight;
                isRequestLayout = true;
            }
            
            // The top margin is set only when the bar sits in a RelativeLayout.
            if(layoutParams instanceof RelativeLayout.LayoutParams){
                // ProgressBar の上マージンを (縦幅 * scale * 0.3)に設定
                int topMargin = (int)(bounds.height() * scale * 0.3f);
                RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams)layoutParams;
                if(relativeLayoutParams.topMargin != topMargin){
                    relativeLayoutParams.topMargin = topMargin;
                    isRequestLayout = true;
                }
            }
            if(isRequestLayout) mProgressBar.setLayoutParams(layoutParams);
        }
       
        super.onDraw(canvas);
    }
}
