/*
 * Shows the terms-of-use text and reports the user's decision through the activity result. If the
 * terms are not yet accepted, the action bar is replaced by a custom view with confirm and
 * not-confirm buttons, and the agreement version of the text is loaded. Confirm stores acceptance
 * in AppPreferences and returns RESULT_OK; the other button returns RESULT_CANCELED. If the terms
 * were already accepted, the result is set to OK at once and the plain text is shown for reading
 * only.
 */
package jp.co.dradania.exilimconnect.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.co.dradania.exilimconnect.R;
import jp.co.dradania.exilimconnect.app.AppPreferences;
import jp.co.dradania.exilimconnect.util.TextUtil;

/***********************************************************************************************************************
 * 利用規約画面用Activity
 **********************************************************************************************************************/
public class UsePolicyActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "UsePolicyActivity";

    /*******************************************************************************************************************
     * 機能	    :アプリケーション起動時処理の実行
     * 引数	    :inSavedInstanceState:保存インスタンス
     * 戻り値	  :なし
     ******************************************************************************************************************/
    @Override
    protected void onCreate(Bundle inSavedInstanceState) {
        super.onCreate(inSavedInstanceState);
        Log.i(TAG, "onCreate:");

        setContentView(R.layout.activity_use_policy);

        String  theString;

        if (!AppPreferences.getTermsOfUseAccepted(this)) {
            LayoutInflater  theInflater= (LayoutInflater) getActionBar().getThemedContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View theCustomActionBarView = theInflater.inflate(R.layout.actionbar_confirm_or_not, null);

            ActionBar   theActionBar = getActionBar();
            // The mask covers custom, title and home, and only custom is in the value, so the
            // custom view is shown and the title and home icon are hidden.
            theActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
            theActionBar.setCustomView(theCustomActionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

            Button  confirmButton = (Button) theCustomActionBarView.findViewById(R.id.confirm_button);
            confirmButton.setOnClickListener(this);
            Button  notConfirmButton = (Button) theCustomActionBarView.findViewById(R.id.not_confirm_button);
            notConfirmButton.setOnClickListener(this);

            // Both text resources are decoded as UTF-16; a different encoding in the raw file
            // would give garbled text.
            theString = TextUtil.readRawTextResource(R.raw.eul_agree, "UTF-16", this);

        } else {
            // The result is set before any user action, so leaving this screen by any route still
            // reports RESULT_OK.
            setResult(Activity.RESULT_OK);
            theString = TextUtil.readRawTextResource(R.raw.eul, "UTF-16", this);
        }

        TextView    theTextView = (TextView) findViewById(R.id.usePolicyTextView);
        // Text is set only when both the view and the loaded string are non-null; otherwise the
        // layout's own content stays.
        if ((theTextView != null) && (theString != null)) {
            theTextView.setText(theString);
        }
    }

    @Override
    public void onClick(View inView) {
        // Any click other than confirm cancels. In practice that is the not-confirm button, the
        // only other view given this listener.
        switch (inView.getId()) {
            case R.id.confirm_button:
                AppPreferences.setTermsOfUseAccepted(true, this);
                setResult(Activity.RESULT_OK);
                finish();
                break;
            default:
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem inItem) {
        boolean theResult = false;

        switch (inItem.getItemId()) {
            case android.R.id.home:
                // No result is set here. On the not-accepted path that leaves Activity's default,
                // RESULT_CANCELED, while the accepted path has already set OK.
                finish();
                theResult = true;
                break;
            default:
                theResult = super.onOptionsItemSelected(inItem);
                break;
        }

        return theResult;
    }
}
