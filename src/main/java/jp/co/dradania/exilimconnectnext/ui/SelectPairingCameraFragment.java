/*
 * Shows a dialog listing the display names of paired cameras, lets the user pick one and hands the
 * matching address string to a listener. Callers create it with newInstance, chain setters that
 * write the title, message and cancel-button options into the arguments Bundle, attach listeners
 * and then call show. onCreateDialog reads those arguments back when the dialog is built. Picking
 * a row looks up the same position in the app's address list and passes that string to
 * OnItemSelectListener. The cancel button notifies OnCancelButtonListener and then dismisses; with
 * no selection listener, tapping a row only closes the dialog.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;

/**
 * ペアリング済みカメラを選択させるDialogFragment
 *
 */
public class SelectPairingCameraFragment extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener{

    private static final String TAG = SelectPairingCameraFragment.class.getSimpleName();

    /**
     * Sentinel for an unset title or message resource id. The getters return it when the key is
     * absent, and onCreateDialog then skips the matching setText/setTitle call.
     */
    private static final int DEFAULT_INT_VALUE = 0x0;

    /**
     * Sentinel for an unset title or message text. onCreateDialog compares against it with equals,
     * so a caller-supplied text equal to this exact string is treated as not set.
     */
    private static final String DEFAULT_STRING_VALUE = "DEFAULT_STRING_VALUE";

    private static final String KEY_DIALOG_TITLE = "DIALOG_TITLE";

    private static final String KEY_DIALOG_TITLE_STRING = "DIALOG_TITLE_STRING";

    private static final String KEY_DIALOG_MESSAGE = "DIALOG_MESSAGE";

    private static final String KEY_DIALOG_MESSAGE_STRING = "DIALOG_MESSAGE_STRING";

    /**
     * When this key is absent it reads as true; see getHasCancelButton.
     */
    private static final String KEY_HAS_CANCEL_BUTTON = "HAS_CANCEL_BUTTON";

    private TextView mMessage;

    private ListView mListView;

    private Button mCancelButton;

    /**
     * Listeners live only in these fields, not in the arguments Bundle, so they must be attached
     * to the same instance that is shown.
     */
    private OnItemSelectListener mOnItemSelectListener;
    private OnCancelButtonListener mOnCancelButtonListener;

    private App mApp;

    /**
     * Attaches an empty arguments Bundle. Every setter and getter below writes to or reads
     * getArguments() without a null check, so instances are meant to come from here rather than
     * from the bare constructor.
     */
    public static SelectPairingCameraFragment newInstance() {
        SelectPairingCameraFragment fragment = new SelectPairingCameraFragment();
        final Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle inSavedInstanceState) {
        // The style is set before super.onCreateDialog so that the dialog created there is built
        // with the app theme.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme);

        Dialog theDialog = super.onCreateDialog(inSavedInstanceState);
        theDialog.setContentView(R.layout.fragment_select_paring_camera);

        // Looks up the framework ids for the action bar title and Up icon by name. getIdentifier
        // returns 0 when no such id exists, and findViewById may then return null, which is why
        // both views are null-checked below.
        int theViewTitleId = getResources().getIdentifier("action_bar_title", "id", "android");
        int theViewBackId = getResources().getIdentifier("up", "id", "android");

        final TextView theTitleTextView = (TextView)theDialog.findViewById(theViewTitleId);
        final ImageView theTitleImageView = (ImageView)theDialog.findViewById(theViewBackId);

        final int theActionBarBackgroundColor = getResources().getColor(R.color.primary_material_light);
        // アクションバーの高さを取得
        int theActionBarHeight = 0;
        TypedValue theTypeValue = new TypedValue();
        // Resolves the theme's actionBarSize and converts it to pixels for the current display. If
        // the attribute does not resolve, the height stays 0 and the minimum-height calls below
        // add nothing.
        if (getActivity().getApplicationContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, theTypeValue, true)) {
            theActionBarHeight = TypedValue.complexToDimensionPixelSize(theTypeValue.data, getResources().getDisplayMetrics());
        }

        if (theTitleImageView != null) {
            theTitleImageView.setMinimumHeight(theActionBarHeight);
            // Tapping either the Up icon or the title closes the dialog.
            theTitleImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            theTitleImageView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View inV, MotionEvent inEvent) {
                    if (theTitleTextView != null) {
                        theTitleTextView.setBackgroundColor(theActionBarBackgroundColor);
                    }
                    theTitleImageView.setBackgroundColor(theActionBarBackgroundColor);
                    return false;
                }
            });
        }
        if (theTitleTextView != null) {
            // The right padding is 50 raw pixels, not dp.
            theTitleTextView.setPadding(0, 0, 50, 0);
            // add height space
            theTitleTextView.setMinHeight(theActionBarHeight);
            theTitleTextView.setGravity(Gravity.CENTER_VERTICAL);
            theTitleTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            theTitleTextView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View inV, MotionEvent inEvent) {
                    theTitleTextView.setBackgroundColor(theActionBarBackgroundColor);
                    if (theTitleImageView != null) {
                        theTitleImageView.setBackgroundColor(theActionBarBackgroundColor);
                    }
                    return false;
                }
            });
        }

        mMessage = (TextView)theDialog.findViewById(R.id.message_label);
        mListView = (ListView)theDialog.findViewById(R.id.camerasListView);
        mCancelButton = (Button)theDialog.findViewById(R.id.cancelButton);
        // With a cancel button (the default), back presses and outside touches no longer dismiss
        // the dialog, so the button is the way out. Without one, the button is hidden and the
        // dialog stays cancelable.
        if (this.getHasCancelButton()) {
            setCancelable(false);
            if (mCancelButton != null) {
                mCancelButton.setOnClickListener(this);
            }
        } else {
            if (mCancelButton != null) {
                mCancelButton.setVisibility(View.GONE);
            }
        }
        // The resource title is applied first and the text title second, so the text wins when
        // both are set; setTitle(R.string.x) plus setTitle("Foo") shows Foo. Messages are applied
        // in the same order.
        if (this.getTitle() != DEFAULT_INT_VALUE) {
            theDialog.setTitle(this.getTitle());
        }
        if (!this.getTitleString().equals(DEFAULT_STRING_VALUE)) {
            theDialog.setTitle(this.getTitleString());
        }
        if (this.getMessage() != DEFAULT_INT_VALUE) {
            mMessage.setText(this.getMessage());
        }
        if (!this.getMessageString().equals(DEFAULT_STRING_VALUE)) {
            mMessage.setText(this.getMessageString());
        }

        // Rows show getBleDisplayNameList in order. onItemClick maps a row position into
        // getBleAddressList, so the two lists are expected to line up index for index.
        mApp = App.getApp(getActivity());
        final List<String> theApplicationList = mApp.getBleDisplayNameList();
        mListView.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, theApplicationList));
        mListView.setOnItemClickListener(this);

        return theDialog;
    }


    @Override
    public void onClick(View v) {
        if (mOnCancelButtonListener != null) {
            mOnCancelButtonListener.onCancelButton(this);
        }
        dismiss();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mOnItemSelectListener != null) {
            final List<String> theApplicationList = mApp.getBleAddressList();
            final String theCameraName;
            if (theApplicationList != null) {
                theCameraName = theApplicationList.get(position);
            } else {
                theCameraName = null;
            }
            mOnItemSelectListener.onCameraSelect(this, theCameraName);
        } else {
            dismiss();
        }
    }


    /**
     * select paring camera alert
     *
     * @param inHolder Activity
     * @return dialog
     *
     */
    public SelectPairingCameraFragment show(Activity inHolder) {
        // The tag is the class's simple name, the same value as TAG.
        final String theTag = SelectPairingCameraFragment.class.getSimpleName();
        this.show(inHolder.getFragmentManager(), theTag);
        return this;
    }

    /**
     * set OnItemSelectListener
     *
     * @param inOnItemSelectListener to set OnItemSelectListener
     * @return dialog
     *
     */
    public SelectPairingCameraFragment setOnItemSelectListener(
            OnItemSelectListener inOnItemSelectListener) {
        mOnItemSelectListener = inOnItemSelectListener;
        return this;
    }

    /**
     * set OnCancelButtonListener
     *
     * @param inOnCancelButtonListener to set OnCancelButtonListener
     * @return dialog
     *
     */
    public SelectPairingCameraFragment setOnCancelButtonListener(
            OnCancelButtonListener inOnCancelButtonListener) {
        mOnCancelButtonListener = inOnCancelButtonListener;
        return this;
    }

    /**
     * setted title
     *
     * @param inTitle to set title
     * @return dialog
     *
     */
    public SelectPairingCameraFragment setTitle(int inTitle) {
        // These setters write into the arguments Bundle, which onCreateDialog reads once when the
        // dialog is built, so they take effect only if called before show.
        getArguments().putInt(KEY_DIALOG_TITLE, inTitle);
        return this;
    }

    /**
     * setted title
     *
     * @param inTitle to set title
     * @return dialog
     *
     */
    public SelectPairingCameraFragment setTitle(CharSequence inTitle) {
        getArguments().putCharSequence(KEY_DIALOG_TITLE_STRING, inTitle);
        return this;
    }

    /**
     * setted message
     *
     * @param inMessage to set message
     * @return dialog
     *
     */
    public SelectPairingCameraFragment setMessage(int inMessage) {
        getArguments().putInt(KEY_DIALOG_MESSAGE, inMessage);
        return this;
    }

    /**
     * setted message
     *
     * @param inMessage to set message
     * @return dialog
     *
     */
    public SelectPairingCameraFragment setMessage(CharSequence inMessage) {
        getArguments().putCharSequence(KEY_DIALOG_MESSAGE_STRING, inMessage);
        return this;
    }

    /**
     * has cancel button
     *
     * @param inHasCancelButton to set has cancel
     * @return dialog
     *
     */
    public SelectPairingCameraFragment setHasCancelButton(boolean inHasCancelButton) {
        getArguments().putBoolean(KEY_HAS_CANCEL_BUTTON, inHasCancelButton);
        return this;
    }

    private int getTitle() {
        return getArguments().getInt(KEY_DIALOG_TITLE, DEFAULT_INT_VALUE);
    }

    private CharSequence getTitleString() {
        return getArguments().getCharSequence(KEY_DIALOG_TITLE_STRING, DEFAULT_STRING_VALUE);
    }

    private int getMessage() {
        return getArguments().getInt(KEY_DIALOG_MESSAGE, DEFAULT_INT_VALUE);
    }

    private CharSequence getMessageString() {
        return getArguments().getCharSequence(KEY_DIALOG_MESSAGE_STRING, DEFAULT_STRING_VALUE);
    }

    private boolean getHasCancelButton() {
        // Defaults to true, so the cancel button is shown unless setHasCancelButton(false) was
        // called.
        return getArguments().getBoolean(KEY_HAS_CANCEL_BUTTON, true);
    }

    /**
     * listener for select camera
     * @see #setOnItemSelectListener
     */
    interface OnItemSelectListener {
        /**
         * 選択したカメラ名を通知するコールバックメソッド
         * @param inSelectPairingCameraFragment SelectPairingCameraFragment
         * @param inCameraName カメラ名(Bluetoothアドレス)
         */
        void onCameraSelect(SelectPairingCameraFragment inSelectPairingCameraFragment,
                            String inCameraName);
    }

    /**
     * listener for cancel button
     */
    interface OnCancelButtonListener {
        /**
         * cancel button call back method
         * @param inSelectPairingCameraFragment select paring camera
         */
        void onCancelButton(SelectPairingCameraFragment inSelectPairingCameraFragment);
    }
}
