/*
 * Shows a splash screen with a logo that fades in over one second, then opens MainActivity and
 * closes itself. onCreate starts the fade and posts a delayed Runnable on a main-thread Handler.
 * The Runnable does the switch to MainActivity. onDestroy cancels the Runnable if it has not run
 * yet.
 */
package jp.co.dradania.exilimconnect.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import jp.co.dradania.exilimconnect.R;

/***********************************************************************************************************************
 * Splash画面用Activity
 **********************************************************************************************************************/
public class SplashActivity extends Activity {

    /**
     * Kept as fields so onDestroy can cancel the exact Runnable that onCreate posted.
     */
    private Handler mHandle;
    private Runnable mSplash;

    /*******************************************************************************************************************
     * 機能	    :アプリケーション起動時処理の実行
     * 引数	    :inSavedInstanceState:保存インスタンス
     * 戻り値	  :なし
     ******************************************************************************************************************/
    @Override
    protected void onCreate(Bundle inSavedInstanceState) {
        // requestWindowFeature must run before setContentView, because Android rejects feature
        // requests once content has been added.
        super.onCreate(inSavedInstanceState);

        // Activityのタイトルを非表示にする
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Xmlを読み込む。
        setContentView(R.layout.activity_splash);

        // Splash画面を表示
        ImageView theLogo = (ImageView) findViewById(R.id.imageLogo);

        // フェードイン
        AlphaAnimation theFeadinAnime = new AlphaAnimation(0f, 1f);
        // The 1000 ms fade matches the 1000 ms post delay below, so the logo is fully shown just
        // as the switch to MainActivity fires.
        theFeadinAnime.setDuration(1000);
        theLogo.startAnimation(theFeadinAnime);

        // ハンドル作成
        mHandle = new Handler();
        // One Runnable instance is shared by postDelayed and removeCallbacks; removeCallbacks only
        // cancels the same instance that was posted.
        mSplash = new splashHandler();
        // 1秒後にposted Runnableをキューの末尾に添える
        mHandle.postDelayed(mSplash, 1000);
    }

    @Override
    protected void onDestroy() {
        if (mHandle != null) {
            // If the activity is destroyed before the delay ends, this stops run() from starting
            // MainActivity from an activity that is already gone.
            mHandle.removeCallbacks(mSplash);
        }
        super.onDestroy();
    }

    /*******************************************************************************************************************
     * 機能	    :backキー無効の為、関数定義のみ
     * 引数	    :なし
     * 戻り値	  :なし
     ******************************************************************************************************************/
    @Override
    public void onBackPressed() {
        // 特に何もしない(backキーを押しても何もしない)
    }

    /********************************************************************************************************************
     * スプラッシュスレッド
     *******************************************************************************************************************/
    class splashHandler implements Runnable {
        /**
         * Runs on the main thread through the Handler made in onCreate. Because Back is ignored,
         * this always runs once the delay passes while the activity lives.
         */
        public void run() {
            // メイン画面へ遷移
            Intent intent = new Intent(getApplication(), MainActivity.class);
            startActivity(intent);
            // Finishing takes the splash off the back stack, so Back from MainActivity does not
            // return here.
            SplashActivity.this.finish();
        }
    }
}
