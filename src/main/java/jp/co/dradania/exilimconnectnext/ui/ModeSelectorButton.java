/*
 * Ties a mode popup to an on-screen ImageButton that opens it. The button's background mirrors the
 * selected item through mButtonBackgroundIds. The parent view is handed to direct inner selectors
 * so they can show themselves. initModeSelectorWithValue searches the selector tree for a value
 * once, marks the path to it as selected, then copies the item up through the ancestors as a real
 * pick would.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

public class ModeSelectorButton extends ModeSelector{
	protected ImageButton mButton;
	/**
	 * Guards initModeSelectorWithValue so that it runs once per instance.
	 */
	protected boolean isInit = false;

	public ModeSelectorButton(
			Context context,
			View parent,
			ImageButton modeListButton,
			int []buttonBackgroundIds,
			int layoutId,
			int []imageButtonViewIds,
			int []values,
			int []normalDrawableResIDs,
			int []selectedDrawableResIDs){
		this(context, parent, modeListButton, buttonBackgroundIds, layoutId, imageButtonViewIds, null, values, normalDrawableResIDs, selectedDrawableResIDs, null);
	}

	/**
	 * This overload takes selected drawables before normal ones and forwards them by name.
	 */
	public ModeSelectorButton(
			Context context,
			View parent,
			ImageButton modeListButton,
			int []buttonBackgroundIds,
			int layoutId,
			int []imageButtonViewIds,
			int []clickableViewIds,
			int []values,
			int []selectedDrawableResIDs,
			int []normalDrawableResIDs){
		this(context, parent, modeListButton, buttonBackgroundIds, layoutId, imageButtonViewIds, clickableViewIds, values, normalDrawableResIDs, selectedDrawableResIDs, null);
	}

	public ModeSelectorButton(
			Context context,
			View parent,
			ImageButton modeListButton,
			int []buttonBackgroundIds,
			int layoutId,
			int []imageButtonViewIds,
			int []values,
			int []normalDrawableResIDs,
			int []selectedDrawableResIDs,
			ModeSelector []innerModeSelector){
		this(context, parent, modeListButton, buttonBackgroundIds, layoutId, imageButtonViewIds, null, values, normalDrawableResIDs, selectedDrawableResIDs, innerModeSelector);
	}

	public ModeSelectorButton(
			Context context,
			View parent,
			ImageButton modeListButton,
			int []buttonBackgroundIds,
			int layoutId,
			int []imageButtonViewIds,
			int []clickableViewIds,
			int []values,
			int []normalDrawableResIDs,
			int []selectedDrawableResIDs,
			ModeSelector []innerModeSelector){
		super(context, layoutId, buttonBackgroundIds, imageButtonViewIds, clickableViewIds, values, normalDrawableResIDs, selectedDrawableResIDs, innerModeSelector);
		// Inner selectors need this view when onClick shows them.
		mParent = parent;
		if(mInnerModeSelector != null) {
			for(ModeSelector m : mInnerModeSelector) {
				if(m != null) m.mParent = mParent;
			}
		}
		mButton = modeListButton;
		mButtonBackgroundIds = buttonBackgroundIds;
		// Tapping the button opens the popup at the button's own window position.
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(v.getId() == mButton.getId()) {
					ModeSelectorButton.this.show(parent, mButton);
				}
			}
		});
	}

	@Override
	protected void onUpdateParentModeSelector() {
		setBackgroundResourceForButton(mButtonBackgroundIds[indexWithImageButtonViewIds(mSelectedViewId)]);
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	@Override
	public void setEnabled(boolean isEnabled){
		// Disables only the trigger button, not the popup items.
		mButton.setEnabled(isEnabled);
	}

	/**
	 * Background and selection are both looked up from the value; a value that is not found leaves
	 * both unchanged.
	 */
	public void setValue(int value){
		setBackgroundResourceForButton(buttonBackgroundIdFromValue(value));
		setSelectedViewIdWithValue(value);
	}

	public void initModeSelectorWithValue(int value){
		if(!isInit) {
			isInit = true;
			List<ModeSelector> l = new ArrayList<>();
			// The search adds the selector owning the value to l and sets mIndex on the levels it
			// matches.
			int viewId = findImageButtonViewIdByValue(value, this, l);
			if(viewId != NO_ID) {
				// Walking up from the owner writes viewId into each level's mIndex slot and sets
				// the parent's mIndex to the child's slot. Example: value at index 2 of inner C,
				// which sits at slot 1 of top T. C's slot 2 and then T's slot 1 get viewId.
				// updateParentModeSelectors(C) then finds viewId at T's index 1 and copies C's
				// slot 2 data there.
				for(ModeSelector m : l) {
					resetSelectedViewIdInbyInnerModeSelectors(m.mInnerModeSelector);
					ModeSelector parent = m;
					while(parent != null){
						parent.mSelectedViewId = viewId;
						parent.mPrevSelectedViewId = viewId;
						parent.mImageButtonViewIds[parent.mIndex] = viewId;
						if(parent.mInnerModeSelectorIndex != null) {
							parent.mParentModeSelector.mIndex = parent.mInnerModeSelectorIndex;
						}
						parent = parent.mParentModeSelector;
					}
					m.updateParentModeSelectors(m);
				}
			}
		}
	}

	public void setBackgroundResourceForButton(int drawableResId){
		// A value of -1 means nothing was found and leaves the background as it is.
		if(drawableResId != -1) {
			mButton.setBackgroundResource(drawableResId);
		}
	}

	/**
	 * Returns the background for the first matching value, or -1 when none matches.
	 */
	private int buttonBackgroundIdFromValue(int value){
		if(mValues != null){
			int index = 0;
			for(int i : mValues) {
				if(i == value) return mButtonBackgroundIds[index];
				index++;
			}
		}
		return -1;
	}

	// Searches this selector and then its inner selectors for the value; the owning selector is added to the list
	private int findImageButtonViewIdByValue(int value, ModeSelector parentModeSelector, List<ModeSelector> l) {
		// Depth-first search that checks own values first, then each inner selector in order;
		// mIndex is written on every match.
		if(parentModeSelector != null) {
			for(int i = 0; i<parentModeSelector.mValues.length; i++) {
				if(parentModeSelector.mValues[i] == value) {
					parentModeSelector.mIndex = i;
					// A slot whose id is -1 does not end the search.
					if(parentModeSelector.mImageButtonViewIds[i] != -1) {
						l.add(parentModeSelector);
						return parentModeSelector.mImageButtonViewIds[i];
					}
				}
			}
			if(parentModeSelector.mInnerModeSelector != null) {
				for(ModeSelector m : parentModeSelector.mInnerModeSelector) {
					if(m !=null) {
						int viewId = findImageButtonViewIdByValue(value, m , l);
						if(viewId != NO_ID) {
							return viewId;
						}
					}
				}
			}
		}
		return NO_ID;
	}

}
