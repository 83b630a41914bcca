/*
 * Shows a logo that fades in over one second, then opens MainActivity and closes itself. If the
 * App reports that MainActivity was already shown, the logo is skipped and the activity finishes
 * after 100 ms. The delayed launch Runnable is kept in a field so onDestroy can remove it and
 * MainActivity is not started after the splash is gone.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;

public class SplashActivity extends Activity {

    private App mApp;

    /**
     * Created on the main thread, so posted Runnables run on the UI thread.
     */
    private Handler mHandler = new Handler();

    private Runnable mSplash = new splashHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApp = App.getApp(this);

        // remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Must come after requestWindowFeature, which Android only accepts before content is set.
        setContentView(R.layout.activity_splash);

        if (mApp.didShowMainActivity()) {
            // Show nothing and close soon.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 100);
        } else {
            // set logo image
            ImageView iv = (ImageView) findViewById(R.id.imageLogo);

            // logo animation
            AlphaAnimation anime = new AlphaAnimation(0, 1);
            anime.setDuration(1000);
            iv.startAnimation(anime);

            // The delay matches the 1000 ms fade, so MainActivity opens as the logo reaches full
            // opacity.
            mHandler.postDelayed(mSplash, 1000);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_a01_1);
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending launch if the splash is destroyed early.
        mHandler.removeCallbacks(mSplash);
        super.onDestroy();
    }

    // Back key is ignored while the splash is shown.
    @Override
    public void onBackPressed() {
    }

    /**
     * Uses the application context to start MainActivity, then finishes so the splash is not left
     * in the back stack.
     */
    class splashHandler implements Runnable {
        @Override
        public void run() {
            Intent intent = new Intent(getApplication(), MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

}
