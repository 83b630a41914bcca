/*
 * Shows a popup of image buttons from which the user picks one mode, and can chain popups into a
 * tree in which a button may own an inner selector that opens when that button is clicked. Arrays
 * indexed by button position hold view ids, values and drawables. The selected view id drives icon
 * highlighting and value lookup. When a leaf item is picked, its entries are copied up into each
 * ancestor's slot so the top selector reflects the choice. A static cancel flag lets a popup
 * closed without a choice roll its ancestors back to their previous selection.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class ModeSelector implements View.OnClickListener {
	/**
	 * Returned when no view id matches, and also used to clear a selection.
	 */
	public static final int NO_ID = -1;
	public static final int NO_VALUE = -1;
	/**
	 * This array and mValues, both drawable arrays and mButtonBackgroundIds are parallel, so index
	 * i of each describes the same item. The constructor keeps the caller's arrays rather than
	 * copying them, and updateParentModeSelectors rewrites them in place.
	 */
	protected int[] mImageButtonViewIds;
	/**
	 * Optional extra views that stand for the image button at the same index, so a click on one
	 * counts as a click on that button.
	 */
	protected int   []mClickableViewIds;
	protected int   []mValues;
	protected int   []mSelectedDrawableResIDs;
	protected int   []mNormalDrawableResIDs;
	protected int   []mButtonBackgroundIds;
	/**
	 * Selection before the last click, restored when an inner popup closes without a choice.
	 */
	protected int mPrevSelectedViewId;
	protected int mSelectedViewId;
	/**
	 * View that inner popups are shown over; it is set by the subclass and stays null otherwise.
	 */
	protected View mParent;

	protected OnDismissListener mDismissListener;
	protected OnFinallyListener mFinallyListener;
	/**
	 * Set by the parent's constructor, together with mInnerModeSelectorIndex, which is this
	 * selector's slot in the parent's inner array.
	 */
	protected ModeSelector mParentModeSelector;
	/**
	 * Index-aligned with mImageButtonViewIds, where a null entry makes that button a leaf.
	 */
	protected ModeSelector []mInnerModeSelector;
	protected Integer mInnerModeSelectorIndex;
	protected PopupWindow mPopupWindow;
	/**
	 * Holds only views that really are ImageButtons, in mImageButtonViewIds order.
	 */
	protected List<ImageButton> mImageButtons = new ArrayList<>();
	/**
	 * Index of the matched item, written by the value search in the subclass during
	 * initialisation.
	 */
	protected int mIndex;

	/**
	 * Marks that a click already ran the dismiss listener, so the next dismissal is a normal close
	 * rather than a cancel.
	 */
	protected boolean mIsCalledDismissListener;
	// Set while an inner selector is open; if it closes without a selection, parents restore their previous selection
	protected static boolean isUpdateCancel = false;

	public ModeSelector(
			Context context,
			int layoutId,
			int []buttonBackgroundIds,
			int []imageButtonViewIds,
			int []clickableViewIds,
			int []values,
			int []normalDrawableResIDs,
			int []selectedDrawableResIDs){
		this(context, layoutId, buttonBackgroundIds, imageButtonViewIds, clickableViewIds, values, normalDrawableResIDs, selectedDrawableResIDs, null);
	}

	public ModeSelector(
			Context context,
			int layoutId,
			int[] buttonBackgroundIds,
			int[] imageButtonViewIds,
			int[] clickableViewIds,
			int[] values,
			int[] normalDrawableResIDs,
			int[] selectedDrawableResIDs,
			ModeSelector[] innerModeSelector){
		mButtonBackgroundIds = buttonBackgroundIds;
		mImageButtonViewIds = imageButtonViewIds;
		mClickableViewIds = clickableViewIds;
		mValues = values;
		mNormalDrawableResIDs = normalDrawableResIDs;
		mSelectedDrawableResIDs = selectedDrawableResIDs;
		mInnerModeSelector = innerModeSelector;
		// Links each inner selector back to this one; null entries still advance i, so slots stay
		// aligned with the buttons.
		if(mInnerModeSelector!=null) {
			int i = 0;
			for(ModeSelector s : mInnerModeSelector) {
				if(s != null) {
					s.mParentModeSelector = this;
					s.mInnerModeSelectorIndex = i;
				}
				i++;
			}
		}

		mPopupWindow = new PopupWindow(context);
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mPopupWindow.setContentView(layoutInflater.inflate(layoutId, null));
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, android.R.color.transparent)));
		mPopupWindow.setTouchable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Only ImageButtons get the click listener and join mImageButtons; other views with these
		// ids are ignored.
		for(int imageButtonViewId : mImageButtonViewIds) {
			View view = mPopupWindow.getContentView().findViewById(imageButtonViewId);
			if(view instanceof ImageButton){
				view.setOnClickListener(this);
				mImageButtons.add((ImageButton) view);
			}
		}

		if(mClickableViewIds != null){
			for(int clickableViewId : mClickableViewIds) {
				View view = mPopupWindow.getContentView().findViewById(clickableViewId);
				if(view == null) continue;
				view.setOnClickListener(this);
			}
		}

		// After a click only the flag is cleared. If an inner popup was opened and then closed
		// without a pick, every ancestor gets its previous selection and icons back. The finally
		// listener runs in every case.
		mPopupWindow.setOnDismissListener(() -> {
			if(mIsCalledDismissListener) {
				mIsCalledDismissListener = false;
			} else if(isUpdateCancel &&!mIsCalledDismissListener){
				isUpdateCancel = false;
				ModeSelector parent = mParentModeSelector;
				while (parent != null){
					parent.mSelectedViewId = parent.mPrevSelectedViewId;
					parent.setSelectedViewId(parent.mSelectedViewId);
					parent = parent.mParentModeSelector;
				}
			}
			if(mFinallyListener!=null) mFinallyListener.onFinally();
		});
	}

	public void onClick(View v) {
		// The old selection is saved first so that a cancelled inner popup can restore it.
		mPrevSelectedViewId = mSelectedViewId;
		mSelectedViewId = v.getId();
		int index = indexWithImageButtonViewIds(v.getId());
		// A clickable view maps to the image button at the same index, for example a clickable id
		// at index 2 selects mImageButtonViewIds[2].
		if(mClickableViewIds != null && index == -1){
			index = indexWithClickableViewIds(v.getId());
			if(index != -1) mSelectedViewId = mImageButtonViewIds[index];
		}

		boolean isDismiss = false;
		// The listener decides whether this popup closes; the flag stops the dismiss handler from
		// treating that close as a cancel.
		if(mDismissListener != null){
			isDismiss = mDismissListener.onDismiss(this, mSelectedViewId);
			mIsCalledDismissListener = true;
		}

		// A button with an inner selector opens it and arms the cancel flag. A leaf button clears
		// the flag, clears selections in all inner trees, then pushes the choice up to its
		// ancestors or, at top level, fires the callback directly.
		if(mInnerModeSelector != null) {
			if(index != -1) {
				if(mInnerModeSelector[index] != null) {
					isUpdateCancel = true;
					mInnerModeSelector[index].show(mParent, Gravity.CENTER, 0, 0, true);
				} else {
					isUpdateCancel = false;
					resetSelectedViewIdInbyInnerModeSelectors(mInnerModeSelector);
					if(mParentModeSelector != null) {
						updateParentModeSelectors(this);
					} else {
						onUpdateParentModeSelector();
					}
				}
			}
		}else {
			// A selector without inner selectors treats every click as a final choice.
			if(mParentModeSelector != null) {
				isUpdateCancel = false;
				updateParentModeSelectors(this);
			} else {
				onUpdateParentModeSelector();
			}
		}
		// Dismissal comes last, after the listener and propagation have run.
		if(isDismiss){
			dismiss();
		}
	}

	public void setOnDismissListener(OnDismissListener dismissListener){
		mDismissListener = dismissListener;
	}

	public void setOnFinallyListener(OnFinallyListener listener) {
		mFinallyListener = listener;
	}

	/**
	 * A value that is not found leaves the selection unchanged.
	 */
	public void setSelectedViewIdWithValue(int value){
		int imageButtonViewId = imageButtonViewIdFromValue(value);
		if(imageButtonViewId != NO_ID) {
			setSelectedViewId(imageButtonViewId);
		}
	}

	public void setSelectedViewId(int viewId){
		mSelectedViewId = viewId;
		updateIcons(mSelectedViewId);
	}

	/**
	 * Maps the selection to its value by position, giving NO_VALUE when nothing is selected or
	 * there are no values.
	 */
	public int getSelectedValue(){
		if(mValues != null){
			int index = 0;
			for (int id : mImageButtonViewIds) {
				if(id == mSelectedViewId) {
					return mValues[index];
				}
				++index;
			}
		}
		return NO_VALUE;
	}

	/**
	 * Pins the popup to the top of the window, filled horizontally, at the anchor's vertical
	 * position in the window.
	 */
	public void show(View parent, View anchor){
		int []popupPos = new int[2];
		anchor.getLocationInWindow(popupPos);
		show(parent, Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, popupPos[1], true);
	}

	public void show(View parent, int gravity, int x, int y, boolean updateIcon){
		// Refreshes highlighting before showing, so that selection changes made while hidden
		// appear.
		if(updateIcon) updateIcons(mSelectedViewId);
		mPopupWindow.showAtLocation(parent, gravity, x, y);
	}

	public void dismiss(){
		mPopupWindow.dismiss();
	}

	public boolean isShown(){
		return mPopupWindow.getContentView().isShown();
	}

	public void setEnabled(boolean isEnabled){
		for(ImageButton b : mImageButtons) {
			b.setEnabled(isEnabled);
		}
	}

	/**
	 * An index out of range is ignored.
	 */
	public void setEnabledWithItemIndex(int index, boolean isEnabled){
		if(index >=0 && index<mImageButtons.size()) {
			ImageButton b = mImageButtons.get(index);
			if(b != null) b.setEnabled(isEnabled);
		}
	}

	public void setClickableWithItemIndex(int index, boolean isEnabled){
		if(mClickableViewIds != null){
			View view = mPopupWindow.getContentView().findViewById(mClickableViewIds[index]);
			if(view != null) view.setEnabled(isEnabled);
		}
	}

	/**
	 * The argument is passed to findViewById as a view id.
	 */
	public View getClickableWithItemIndex(int index){
		if(mPopupWindow != null){
			return mPopupWindow.getContentView().findViewById(index);
		}
		return null;
	}

	/**
	 * Each ImageButton gets its selected or normal drawable by position; an id no button has, such
	 * as NO_ID, shows every button as normal.
	 */
	protected void updateIcons(int selectedViewId){
		int index = 0;
		for(ImageButton b : mImageButtons) {
			b.setBackgroundResource((b.getId() == selectedViewId) ? mSelectedDrawableResIDs[index] : mNormalDrawableResIDs[index]);
			index++;
		}
	}

	// Copies the selected item of the given selector up through all of its ancestors
	protected void updateParentModeSelectors(ModeSelector updated){
		// For each ancestor, the slot it has selected (the one that opened the child) is
		// overwritten with the child's selected item. Example: a leaf picks index 1 with id X, and
		// its parent has slot 3 selected. Slot 3 takes X's data and button 3 gets id X, then the
		// grandparent copies from the parent's slot 3.
		ModeSelector parent = updated.mParentModeSelector;
		int childIndex = indexWithImageButtonViewIds(updated.mSelectedViewId);
		int parentIndex;

		ModeSelector p = null;
		ModeSelector child = updated;
		while(parent != null){
			parentIndex = parent.indexWithImageButtonViewIds(parent.mSelectedViewId);
			parent.mValues[parentIndex] = child.mValues[childIndex];
			parent.mNormalDrawableResIDs[parentIndex] = child.mNormalDrawableResIDs[childIndex];
			parent.mSelectedDrawableResIDs[parentIndex] = child.mSelectedDrawableResIDs[childIndex];
			parent.mButtonBackgroundIds[parentIndex] = child.mButtonBackgroundIds[childIndex];
			parent.mImageButtonViewIds[parentIndex] = child.mImageButtonViewIds[childIndex];
			// Renaming the real button keeps updateIcons and later id lookups matching the copied
			// id.
			parent.mImageButtons.get(parentIndex).setId(child.mImageButtonViewIds[childIndex]);
			parent.setSelectedViewId(child.mImageButtonViewIds[childIndex]);
			// Previous is set to the new id so that a later cancel restores this choice.
			parent.mPrevSelectedViewId = updated.mSelectedViewId;
			childIndex = parentIndex;
			child = parent;
			p = parent;
			parent = parent.mParentModeSelector;
		}

		// Only the topmost ancestor, or this selector when it has no parent, receives the update
		// callback.
		if(p != null) {
			p.onUpdateParentModeSelector();
		} else {
			onUpdateParentModeSelector();
		}
	}

	/**
	 * Hook that runs on the topmost selector once a selection settles; it does nothing here.
	 */
	protected void onUpdateParentModeSelector() {}

	/**
	 * Recursively clears the current and previous selection in every selector below the given
	 * ones, so only the new path stays highlighted.
	 */
	protected void resetSelectedViewIdInbyInnerModeSelectors(ModeSelector []selectors) {
		if(selectors != null) {
			for(ModeSelector s : selectors) {
				if(s != null) {
					s.mPrevSelectedViewId = NO_ID;
					s.setSelectedViewId(NO_ID);
					resetSelectedViewIdInbyInnerModeSelectors(s.mInnerModeSelector);
				}
			}
		}
	}

	/**
	 * True when the button with this id in m has an inner selector at the same index.
	 */
	public boolean isExistInnerModeSelector(ModeSelector m, int id) {
		int index = m.indexWithImageButtonViewIds(id);
		if(m.mInnerModeSelector != null && index != -1 && m.mInnerModeSelector[index] != null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the position of the id, or -1; mClickableViewIds must be non-null.
	 */
	protected int indexWithClickableViewIds(int id) {
		int index = 0;
		for (int a : mClickableViewIds) {
			if(a == id) return index;
			index ++;
		}
		return -1;
	}

	protected int indexWithImageButtonViewIds(int id) {
		int index = 0;
		for (int a : mImageButtonViewIds) {
			if(a == id) return index;
			index ++;
		}
		return -1;
	}

	/**
	 * The first matching value wins.
	 */
	protected int imageButtonViewIdFromValue(int value) {
		if(mValues != null){
			int index = 0;
			for(int i : mValues) {
				if(i == value) return mImageButtonViewIds[index];
				index++;
			}
		}
		return NO_ID;
	}


	public interface OnDismissListener{
		boolean onDismiss(ModeSelector popupDialogWithIcons, int viewId);
	}

	public interface OnFinallyListener{
	    void onFinally();
    }
}
