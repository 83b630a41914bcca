/*
 * Shows the operations guide as a web page in a WebView, choosing the page address from the app
 * type reported by App. onCreate installs a WebViewClient that shows the window's indeterminate
 * progress indicator when a load starts. When the load finishes, the client hides both that
 * indicator and the layout's progress view and copies the page title into the activity title. It
 * then clears the WebView cache and history, enables JavaScript and loads the address. onResume
 * reports the screen view to GoogleAnalyticsSender, and the Up button finishes the activity.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;

/**
 * 操作ガイド表示用Activity
 *
 */
public class OperationsGuideActivity extends Activity {
	
	/** ログに出力する文字列 */
	private static final String TAG = OperationsGuideActivity.class.getSimpleName();
	
	/** アプリケーションコンテキスト **/
	private App mApplicationContext;
	
	/**	取説表示用WebView **/
	protected WebView mWebView;
	
	/**	プログレスバー	*/
	protected View mProgressBar;
	
	/** 
	 * onCreate.
	 * @param savedInstanceState savedInstanceState
	 */
	@Override
    protected void onCreate(/* @Nullable */Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate:");
		setContentView(R.layout.activity_operations_guide);
		
        // getActionBar returns null when the theme has no action bar, so the Up affordance handled
        // in onOptionsItemSelected is enabled only when one exists.
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        
        /* 変数初期化 */
        mApplicationContext = App.getApp(this);
        mWebView = (WebView) findViewById(R.id.webView);
        mProgressBar = findViewById(R.id.progressBar);
        
        // WebViewにページ読み込みを完了時のリスナを設定
        mWebView.setWebViewClient(new WebViewClient() {
            /**
			 * ページ読み込み終了した時.
			 * @param view view
			 * @param url url
			 */
			@Override
            public void onPageFinished(/* @Nullable */WebView view, /* @Nullable */String url) {
				Log.d(TAG, "onPageFinished: " + url);
				// The null check covers a layout without a progressBar view; nothing here shows
				// that view again once the first page has finished.
				if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
            	setProgressBarIndeterminateVisibility(false);
            	
            	// Webページ読み込み完了時はアクティビティタイトルにWebページのタイトルを設定する
                final String title = view.getTitle();
                // A missing or empty page title falls back to the fixed operations_guide string.
                if (title == null || title.isEmpty()) {
                    setTitle(R.string.operations_guide);
                } else {
                    setTitle(view.getTitle());
                }
            }
            
            /**
			 * ページ読み込み開始した時.
			 * @param view view
			 * @param url url
			 * @param favicon favicon
			 */
			@Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.d(TAG, "onPageStarted: " + url);
				setProgressBarIndeterminateVisibility(true);
            }
            
            /**
			 * ロードエラー受信時.
			 * @param view view
			 * @param errorCode errorCode
			 * @param description description
			 * @param failingUrl failingUrl
			 */
			@Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Load errors are only logged; the user sees no message from this code.
				Log.w(TAG, 
						"onReceivedError("+errorCode+", " + description  + ", " + failingUrl + ")");
            }
		});
		
		/**
		 * 機種別に取説読み出し先URLを設定する
		 */
        int strId = 0;
        // Each of the three known app types maps to its own manual address resource; any other
        // type leaves strId at 0.
        switch (mApplicationContext.getAppType()) {
        case NORMAL:
        	strId = R.string.manual_url;
        	break;
        	
        case BIZ:
        	strId = R.string.manual_url_biz;
        	break;
        	
        case GOLF:
        	strId = R.string.manual_url_golf;
        	break;
        	
        default:
        	break;
        }
        // If strId is still 0, getString throws Resources.NotFoundException, because 0 is not a
        // valid resource id.
        final String url = getString(strId);
        
        /**
         * WebViewのキャッシュを削除する
         */
        mWebView.clearCache(true);
        /**
         * WebViewの履歴を削除する
         */
        mWebView.clearHistory();
        /**
         * WebPageでJavaScriptを有効にする。
         */
        mWebView.getSettings().setJavaScriptEnabled(true);
        /**
         * 取説ページを読み込む
         */
        mWebView.loadUrl(url);
	}
	
	/**
	 * onResume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Sent on every resume, so coming back to this activity counts as another screen view.
		GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_z01_1);
	}

    /**
	 * onOptionsItemSelected.
	 * @param item item
	 * @return true or super.onOptionsItemSelected
	 */
	@Override
	public boolean onOptionsItemSelected(/* @Nullable */MenuItem item) {
        boolean ret;
        // Only the home (Up) item is handled here: finish closes the guide and true consumes the
        // event; other items go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                ret = true;
                break;
            default:
            	ret = super.onOptionsItemSelected(item);
        }
        return ret;
	}
    
}
