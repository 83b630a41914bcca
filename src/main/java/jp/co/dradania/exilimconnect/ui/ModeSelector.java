package jp.co.dradania.exilimconnect.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * A class for mode selection popup.<br>
 * An instance must have a XML layout that provides images buttons and they are shown as popup.<br>
 * Those XML layout elements are determined as the constructor arguments.<br>
 * <p>
 * You can use an instance like as follows:<br>
 * - first, call {@link #setSelectedViewId} with a selected id of image button in popup to
 * initialize the value as selected,<br>
 * - Second, call {@link #show} to show popup,<br>
 * - Third, implement {@link ModeSelector.OnDismissListener} to know what view is selected after
 * called {@link #dismiss}.<br>
 * 
 */
public class ModeSelector implements View.OnClickListener {
    public static interface OnDismissListener {
        /**
         * Will be called when dismissed by touching one of image buttons. <br>
         * 
         * @param inModeSelector
         * @param inSelectedViewId
         *            selected image button's View ID then touched.
         * @return to dismiss the `ModeSelector` instance, return true, otherwise false.
         */
        public boolean onDismiss(ModeSelector inModeSelector, int inSelectedViewId);
    }

    /**
     * Holds only the ids that resolved to an ImageButton, in the order of mImageButtonViewIds. Its
     * indices match the drawable arrays only if every id resolved. A missing or non-ImageButton id
     * shifts the later buttons onto the wrong drawables in updateIcons and the wrong index in
     * setEnabledWithItemIndex.
     */
    private List<ImageButton> mImageButtons = new ArrayList<ImageButton>();
    private PopupWindow mPopupWindow;
    /**
     * These arrays are parallel: one index names the same item in the button ids, clickable ids,
     * values and both drawable arrays. They are kept as the caller passed them, so later changes
     * by the caller show here.
     */
    private int[] mImageButtonViewIds;
    private int[] mClickableViewIds;
    private int[] mValues;
    private int[] mNormalDrawableResIDs;
    private int[] mSelectedDrawableResIDs;
    private OnDismissListener mDismissListener;
    /**
     * Stays 0 until setSelectedViewId or a click sets it. An id that matches no button leaves
     * every icon normal and makes getSelectedValue return NO_VALUE.
     */
    private int mSelectedViewId;

    /**
     * indexWithClickableViewIds also returns this -1 as its "not found" index.
     */
    public static final int NO_ID = -1;
    public static final int NO_VALUE = -1;

    /**
     * Constructor. <br>
     * 
     * @param inContext
     * @param inLayoutResID
     *            XML layout ID.
     * @param inImageButtonViewIds
     *            image button's view id array in the XML layout.
     * @param inClickableViewIds
     *            the view IDs of views that can be pressed instead of image buttons. The indices
     *            of this argument will be treated same as `inImageButtonViewIds`. If you
     *            pass an icon label for an image button then you can intend the label can press
     *            instead of the image button, then put it here in the same index to the button's
     *            one. The views identified by this argument don't interactive in popup time but
     *            acts as image button touch event. For example, {@link OnDismissListener#onDismiss}
     *            will be called with the `inSelectedViewId` of an item view of
     *            `inImageButtonViewIds`. This argument can be null.
     * @param inValues
     *            the definitions for ModeSelector. ModeSelector has indices and this value array
     *            will be treated same as index. For example, it is used in `imageButtonViewIdFromValue`.
     * @param inNormalDrawableResIDs
     * @param inSelectedDrawableResIDs
     */
    public ModeSelector(Context inContext, int inLayoutResID, int[] inImageButtonViewIds,
            int[] inClickableViewIds, int[] inValues, int[] inNormalDrawableResIDs,
            int[] inSelectedDrawableResIDs)
    {
        mImageButtonViewIds = inImageButtonViewIds;
        mClickableViewIds = inClickableViewIds;
        mValues = inValues;
        mNormalDrawableResIDs = inNormalDrawableResIDs;
        mSelectedDrawableResIDs = inSelectedDrawableResIDs;

        mPopupWindow = new PopupWindow(inContext);

        // Layoutファイルから、PopupWindow表示時のViewを生成
        LayoutInflater theLayoutInflater = (LayoutInflater)inContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPopupWindow.setContentView(theLayoutInflater.inflate(inLayoutResID, null));

        // A background drawable is set so the outside-touch setting can dismiss the popup. A
        // transparent one leaves the layout's own look unchanged.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(inContext.getResources().getColor(
                android.R.color.transparent)));
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setWindowLayoutMode(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // setListener
        for (int theViewID : mImageButtonViewIds) {
            View theView = mPopupWindow.getContentView().findViewById(theViewID);
            if (theView instanceof ImageButton) {
                theView.setOnClickListener(this);
                mImageButtons.add((ImageButton)theView);
            }
        }
        // A clickable id missing from the layout is skipped, but it still holds its index. This
        // keeps the later entries paired with the button at the same index.
        if (mClickableViewIds != null) {
            for (int theViewID : mClickableViewIds) {
                View theView = mPopupWindow.getContentView().findViewById(theViewID);
                if (theView != null) {
                    theView.setOnClickListener(this);
                }
            }
        }
    }

    /**
     * Constructor, same as {@link #ModeSelector(Context, int, int[], int[], int[], int[], int[])}
     * except no `inClickableViewIds` argument.
     */
    public ModeSelector(Context inContext, int inLayoutResID, int[] inImageButtonViewIds,
            int[] inValues, int[] inNormalDrawableResIDs, int[] inSelectedDrawableResIDs)
    {
        this(inContext, inLayoutResID, inImageButtonViewIds, null, inValues, inNormalDrawableResIDs,
                inSelectedDrawableResIDs);
    }

    /**
     * No need to call this method dealing purpose, {@link ModeSelector} class uses this method
     * for managing image buttons.
     */
    @Override
    public void onClick(View v) {
        // Starts from the clicked id. A label click is then mapped to its button, so the listener
        // and getSelectedValue only ever see button ids. Example: buttons {B0, B1}, labels {L0,
        // L1}; a click on L1 selects B1.
        this.mSelectedViewId = v.getId();

        // Without clickable ids only the image buttons have this listener, so the clicked id is
        // already a button id.
        if (mClickableViewIds != null) {
            boolean isImageButtonHit = false;
            for (int theViewID : mImageButtonViewIds) {
                if (v.getId() == theViewID) {
                    isImageButtonHit = true;
                    break;
                }
            }
            if (!isImageButtonHit) {
                int theIndex = indexWithClickableViewIds(v.getId());
                if (theIndex != NO_ID) {
                    // mClickableViewIds must not be longer than mImageButtonViewIds, or a label
                    // past the end throws here.
                    this.mSelectedViewId = mImageButtonViewIds[theIndex];
                }
            }
        }

        // With no listener the popup always closes. If the listener returns false, the popup stays
        // open with the new selection stored, but the icons are not redrawn until
        // setSelectedViewId or show.
        boolean isDismiss = true;
        if (mDismissListener != null) {
            isDismiss = mDismissListener.onDismiss(this, mSelectedViewId);
        }

        if (isDismiss) {
            dismiss();
        }
    }

    /**
     * The listener will be called from {@link #onClick} when one of image buttons is pressed.
     * If no listener has been registered, the popup is always dismissed.
     * 
     * @param inListener
     */
    public void setOnDismissListener(OnDismissListener inListener) {
        mDismissListener = inListener;
    }

    /**
     * Set selection and updates images.
     * 
     * @param inValue
     */
    public void setSelectedViewIdWithValue(int inValue) {
        // A value not found in mValues leaves the current selection and icons unchanged.
        int theViewId = imageButtonViewIdFromValue(inValue);
        if (theViewId != NO_ID) {
            setSelectedViewId(theViewId);
        }
    }

    /**
     * Set selection and updates images.
     * 
     * @param inSelectedViewId
     *            View ID of an image button in popup dialog.
     */
    public void setSelectedViewId(int inSelectedViewId) {
        this.mSelectedViewId = inSelectedViewId;
        // Icons are redrawn at once, whether or not the popup is showing.
        updateIcons(mSelectedViewId);
    }

    /**
     * @return a value for selected image button.
     */
    public int getSelectedValue() {
        // Returns NO_VALUE when mValues is null or the selection is not a button id. mValues is
        // indexed by position in mImageButtonViewIds, so it must be at least as long up to the
        // selected button.
        int rValue = NO_VALUE;
        if (mValues != null) {
            int i = 0;
            for (int theViewID : mImageButtonViewIds) {
                if (theViewID == mSelectedViewId) {
                    rValue = mValues[i];
                    break;
                }
                i++;
            }
        }
        return rValue;
    }

    /**
     * Show the popup window.
     * The popup is placed at the top, filling the width, moved down to the Y location of
     * `inButton`.
     * 
     * @param inParent
     * @param inButton
     *            reference view to determine the highest Y location to show popup.
     */
    public void show(View inParent, View inButton) {
        int[] thePos = new int[2];
        // The button's Y in window coordinates becomes the offset from the top. So the popup's top
        // edge lines up with the button's top, and x 0 with FILL_HORIZONTAL spans the full width.
        inButton.getLocationInWindow(thePos);
        show(inParent, Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, thePos[1]);
    }

    /**
     * Show the popup window.
     * 
     * @param inParent
     * @see PopupWindow#showAtLocation
     */
    public void show(View inParent, int gravity, int x, int y) {
        // Refreshes icons first so a selection made while hidden shows correctly.
        updateIcons(mSelectedViewId);
        mPopupWindow.showAtLocation(inParent, gravity, x, y);
    }

    /**
     * @see PopupWindow#dismiss
     */
    public void dismiss() {
        mPopupWindow.dismiss();
    }

    /**
     * @return return true if the popup is shown, otherwise false.
     */
    public boolean isShown() {
        // True only while the content view is attached and visible.
        return mPopupWindow.getContentView().isShown();
    }

    /**
     * Update enablessState for all buttons.
     * 
     * @param inEnabled
     */
    public void setEnabled(boolean inEnabled) {
        for (ImageButton theButton : mImageButtons) {
            theButton.setEnabled(inEnabled);
        }
    }

    /**
     * Update enables state of specified button.
     * 
     * @param inItemIndex
     * @param inEnabled
     */
    public void setEnabledWithItemIndex(int inItemIndex, boolean inEnabled) {
        // The index counts only the buttons that resolved in the constructor. Out-of-range indices
        // are ignored.
        if (inItemIndex >= 0 && inItemIndex < mImageButtons.size()) {
            ImageButton theButton = mImageButtons.get(inItemIndex);
            if (theButton != null) {
                theButton.setEnabled(inEnabled);
            }
        }
    }

    /**
     * Select and update images for normal and selected.
     * 
     * @param inSelectedViewId
     */
    private void updateIcons(int inSelectedViewId) {
        int i = 0;
        for (ImageButton theButton : mImageButtons) {
            // Both drawable arrays must be at least as long as mImageButtons. Only the button
            // whose id equals the selection gets its selected drawable.
            theButton.setBackgroundResource(theButton.getId() == inSelectedViewId
                    ? mSelectedDrawableResIDs[i]
                    : mNormalDrawableResIDs[i]);
            i++;
        }
    }

    /**
     * @param inId
     * @return return an index of `inId` in `mClickableViewIds`.
     */
    private int indexWithClickableViewIds(int inId) {
        int rIndex = -1;
        int i = 0;
        for (int theViewID : mClickableViewIds) {
            if (theViewID == inId) {
                rIndex = i;
                break;
            }
            ++i;
        }
        return rIndex;
    }

    /**
     * @param inValue
     * @return return image button's view id for `inValue`.
     */
    private int imageButtonViewIdFromValue(int inValue) {
        // With duplicate values the first matching index wins.
        int rViewId = NO_ID;
        if (mValues != null) {
            int i = 0;
            for (int theValue : mValues) {
                if (theValue == inValue) {
                    rViewId = mImageButtonViewIds[i];
                    break;
                }
                i++;
            }
        }
        return rViewId;
    }
}
