package jp.co.dradania.exilimconnectnext.ui;

import android.os.Bundle;

import jp.co.dradania.exilimconnectnext.app.App;

/**
 * The camera image browser of the golf app, opened while the MT sensor is connected. MainActivity
 * recognises it by name when it comes back to the top, so that it does not open the browser again
 * at once.
 */
public class MTMultiViewActivity extends MultiViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getApp(this).setPrevActivity(MTMultiViewActivity.class.getSimpleName());
    }
}
