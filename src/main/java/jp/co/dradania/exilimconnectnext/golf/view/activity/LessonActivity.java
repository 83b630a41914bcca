/*
 * Shows a lesson web page in a full-screen WebView with an up arrow in the action bar. onCreate
 * wires a WebViewClient, clears the WebView cache and history, turns on JavaScript and loads a URL
 * taken from a string resource. When a page finishes loading, the client hides the progress view
 * and sets the activity title from the page. Each onResume sends a screen-view hit through the
 * analytics sender.
 */
package jp.co.dradania.exilimconnectnext.golf.view.activity;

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

public class LessonActivity extends Activity {

    private static final String TAG = LessonActivity.class.getSimpleName();

    private App mApplicationContext;
    
    protected WebView mWebView;
    /**
     * Looked up by id in onCreate and may be null if the layout has no such view, which is why the
     * page callback checks it before hiding it.
     */
    protected View mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate:");

        setContentView(R.layout.activity_questionnaires);
        
        final ActionBar bar = getActionBar();
        // getActionBar returns null when the theme has no action bar, so the up arrow is only
        // enabled when a bar exists.
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
        
        mApplicationContext = App.getApp(this);
        

        mWebView = (WebView) findViewById(R.id.webView);
        mProgressBar = findViewById(R.id.progressBar);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                Log.d(TAG, "onPageFinished: " + url);

                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }

                // Turns off the window's indeterminate progress indicator that onPageStarted
                // turned on, so the two callbacks work as a pair.
                setProgressBarIndeterminateVisibility(false);
                
                // Uses the page's own title when it has a non-empty one; otherwise the fixed
                // lesson label is shown. An untitled page therefore never leaves a stale title
                // from an earlier page.
                if (view.getTitle() != null && !view.getTitle().isEmpty()) {
                    setTitle(view.getTitle());
                } else {
                    setTitle(R.string.label_lesson);
                }

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                Log.d(TAG, "onPageStarted: " + url);

                setProgressBarIndeterminateVisibility(true);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                Log.w(TAG, "onReceivedError(" + errorCode + ", " + description + ", " + failingUrl + ")");

            }
        });


        /* Lessonメニュー URL */
        /* ゴルフ用 */
        final String lesson_url = getString(R.string.lesson_url_golf);

        /* Cache Clear */
        mWebView.clearCache(true);
        // Together with clearCache(true), this means the page is fetched again instead of served
        // from earlier cached files, and back navigation starts with no history.
        mWebView.clearHistory();

        /* JavaScript Enable */
        mWebView.getSettings().setJavaScriptEnabled(true);

        /* URL open */
        mWebView.loadUrl(lesson_url);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to the foreground, not only on first creation, so one visit can
        // send several screen hits.
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_z01_1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // ActionBar menu
        switch (item.getItemId()) {
            // The home id is the up arrow enabled in onCreate; finishing the activity returns to
            // the previous screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
