/*
 * Shows the terms-of-use text and, when the stored acceptance flag is unset, lets the user accept
 * or decline the terms, reporting the choice to the caller as the activity result. onCreate picks
 * one of two raw UTF-16 texts from that flag and swaps the product name for the app's label. When
 * the terms are not yet accepted, it also puts accept and decline buttons into the action bar.
 * onClick saves acceptance and returns RESULT_OK, or returns RESULT_CANCELED; leaving by the Home
 * item keeps whatever result was already set.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.util.PackageInfoUtil;
import jp.co.dradania.exilimconnectnext.util.TextUtil;

/**
 * 利用規約 表示・同意Activity
 */
public class UsePolicyActivity extends Activity implements View.OnClickListener {
    /** タグ */
    private static final String TAG = UsePolicyActivity.class.getSimpleName();

    /**
     * コンストラクタ
     */
    public UsePolicyActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate:");
        setContentView(R.layout.activity_use_policy);

        String str;
        // The flag decides both the text and whether buttons appear; once the terms are accepted,
        // the screen is read-only and the result is OK as soon as it opens.
        if (!AppPreferences.getTermsOfUseAccepted(this)) {
            // 規約にまだ同意していない場合
            // 規約同意表示用の ActionBar を構築
            LayoutInflater inflater =
                    (LayoutInflater)getActionBar()
                            .getThemedContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The inflater comes from the action bar's themed context, so the custom bar view
            // takes the action bar's theme rather than the activity's.
            View customView = inflater.inflate(
                    R.layout.actionbar_confirm_or_not, null);
            ActionBar actionBar = getActionBar();
            int displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
                    | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE;
            // With mask SHOW_CUSTOM|SHOW_HOME|SHOW_TITLE and value SHOW_CUSTOM, the custom view is
            // turned on and the home icon and title are turned off, so the two buttons have the
            // bar to themselves.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, displayOptions);
            actionBar.setCustomView(customView,
                    new ActionBar.LayoutParams(
                            ActionBar.LayoutParams.MATCH_PARENT,
                            ActionBar.LayoutParams.MATCH_PARENT));
            ((Button)customView.findViewById(R.id.confirm_button))
                    .setOnClickListener(this);
            ((Button)customView.findViewById(R.id.not_confirm_button))
                    .setOnClickListener(this);

            TextView view = (TextView) findViewById(R.id.usePolicyTextView);
            // Web URLs in the agreement text become tappable links; this is set only in the
            // not-yet-accepted branch.
            view.setAutoLinkMask(Linkify.WEB_URLS);
            str = TextUtil
                    .readRawTextResource(R.raw.eul_agree, "UTF-16", this);
        } else {
            // すでに同意している
            setResult(RESULT_OK);
            str = TextUtil
                    .readRawTextResource(R.raw.eul, "UTF-16", this);
        }

        String appName = PackageInfoUtil.getApplicationName(this);
        // Every occurrence of the literal product name is replaced, e.g. "EXILIM Connect terms"
        // becomes "<app label> terms".
        str = str.replace("EXILIM Connect", appName);
        TextView view = (TextView) findViewById(R.id.usePolicyTextView);
        if (view != null && str != null) {
            view.setText(str);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports the screen view on every resume, including returns from other screens.
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_g01_1_);
    }

    @Override
    public void onClick(View v) {
        // Only the two action-bar buttons use this listener, so any click that is not the confirm
        // button counts as declining.
        if (v.getId() == R.id.confirm_button) {
            // 規約同意
            AppPreferences.setTermsOfUseAccepted(true, this);
            setResult(RESULT_OK);
            finish();
        } else {
            // 規約に同意しない
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int id = item.getItemId();
        // Home just closes the screen; with no earlier setResult call the caller receives
        // RESULT_CANCELED, so a user who has not yet accepted and leaves this way is treated as
        // declining.
        if (id == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
