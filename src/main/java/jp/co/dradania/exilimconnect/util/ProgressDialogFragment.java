/*
 * Shows one ProgressDialog inside a DialogFragment registered under a fixed tag, removing any
 * fragment already under that tag first. The Builder collects the dialog settings, build() stores
 * the Builder itself in the fragment arguments, and onCreateDialog reads it back to create the
 * ProgressDialog, so a recreated fragment rebuilds the same dialog. The cancel listener is held in
 * a static field shared by every instance, not in the Builder, so it is not kept in the arguments;
 * dismissIfExists clears it. setProgress and setCancelButtonEnable need onCreateDialog to have run
 * first, because mProgressDialog is null before that.
 */
package jp.co.dradania.exilimconnect.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;

import java.io.Serializable;

public class ProgressDialogFragment extends DialogFragment {
	/**
	 * Serializable because build() puts this Builder into the fragment's argument Bundle, which is
	 * how onCreateDialog gets the settings back.
	 */
	public static class Builder implements Serializable {
		private static final long	serialVersionUID	= 1L;
		private CharSequence		mTitle;
		private CharSequence		mMessage;
		private int					mProgressStyle;
		private boolean				mIndeterminate;
		private int					mMax;
		private boolean				mCancelable;
		private boolean				mCanceButtonDisable;

		public Builder setTitle(CharSequence value) {
			mTitle = value;
			return this;
		}

		public Builder setMessage(CharSequence value) {
			mMessage = value;
			return this;
		}

		public Builder setProgressStyle(int value) {
			mProgressStyle = value;
			return this;
		}

		public Builder setMax(int value) {
			mMax = value;
			return this;
		}

		public Builder setIndeterminate(boolean value) {
			mIndeterminate = value;
			return this;
		}

		public Builder setCancelable(boolean value) {
			mCancelable = value;
			return this;
		}

		public Builder setCanceButtonDisable(boolean value) {
			mCanceButtonDisable = value;
			return this;
		}

		public Builder setOnCancelListener(DialogInterface.OnCancelListener value) {
			// Writes the shared static listener, not Builder state, so it applies to any dialog
			// created afterwards until dismissIfExists clears it.
			sCancelListener = value;
			return this;
		}

		public ProgressDialogFragment show(Activity activity) {
			// The old fragment is removed in its own transaction, committed before the new
			// fragment is shown under the same tag.
			FragmentTransaction theFragmentTransaction = activity.getFragmentManager().beginTransaction();
			Fragment thePrevDialogFragment = activity.getFragmentManager().findFragmentByTag(TAG_FOR_SHOW_FRAGMENT);

			if (thePrevDialogFragment != null) {
				theFragmentTransaction.remove(thePrevDialogFragment);
			}

			theFragmentTransaction.commit();

			ProgressDialogFragment theFragment = build();
			theFragment.show(activity.getFragmentManager(), TAG_FOR_SHOW_FRAGMENT);
			return theFragment;
		}

		public ProgressDialog create(Context context) {
			final ProgressDialog theProgressDialog = new ProgressDialog(context);

			if (mTitle != null) {
				theProgressDialog.setTitle(mTitle);
			}

			if (mMessage != null) {
				theProgressDialog.setMessage(mMessage);
			}

			theProgressDialog.setProgressStyle(mProgressStyle);
			theProgressDialog.setMax(mMax);
			theProgressDialog.setIndeterminate(mIndeterminate);
			theProgressDialog.setCancelable(mCancelable);

			if (sCancelListener != null) {
				// A Cancel button is added only when a listener is set, and a click forwards to
				// onCancel.
				theProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Checked again at click time because dismissIfExists may have set the
						// listener to null after the dialog was built.
						if (sCancelListener != null) {
							sCancelListener.onCancel(dialog);
						}
					}
				});
			}

			// The button only exists once the dialog is shown, so it is disabled from an
			// OnShowListener rather than here.
			if (mCanceButtonDisable) {

				theProgressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						Button theButton = theProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
						if (theButton != null) {
							theButton.setEnabled(!mCanceButtonDisable);
							// The flag is reset after the first show, so a later show of the same
							// dialog runs !false and re-enables the button.
							mCanceButtonDisable = false;
						}
					}

				});
			}

			return theProgressDialog;
		}

		public ProgressDialogFragment build() {
			Bundle theBundle = new Bundle();
			theBundle.putSerializable(KEY_BUILDER, this);

			ProgressDialogFragment theFragment = new ProgressDialogFragment();
			theFragment.setArguments(theBundle);
			// Makes the fragment non-cancelable, independent of the mCancelable value applied to
			// the dialog itself.
			theFragment.setCancelable(false);
			return theFragment;
		}
	}

	private static final String						KEY_BUILDER				= "builder";
	private static final String						TAG_FOR_SHOW_FRAGMENT	= "ProgressDialog";
	private ProgressDialog							mProgressDialog;
	private static DialogInterface.OnCancelListener	sCancelListener;

	@Override
	public Dialog onCreateDialog(Bundle inSavedInstanceState) {
		// On recreation the restored arguments still hold the Builder, so the dialog is rebuilt
		// with the same settings.
		Builder theBuilder = (Builder) getArguments().getSerializable(KEY_BUILDER);
		mProgressDialog = theBuilder.create(getActivity());
		return mProgressDialog;
	}

	public void setProgress(int inValue) {
		mProgressDialog.setProgress(inValue);
	}

	public void setCancelButtonEnable(boolean inEnable) {
		Button theButton = mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		if (theButton != null) {
			theButton.setEnabled(inEnable);
		}
	}

	public static ProgressDialogFragment findProgressDialogFragment(Activity activity) {
		// The cast relies on the tag being used only for this class, and a null activity returns
		// null.
		return activity != null ? (ProgressDialogFragment) activity.getFragmentManager().findFragmentByTag(TAG_FOR_SHOW_FRAGMENT) : null;
	}

	public static void dismissIfExists(Activity activity) {
		ProgressDialogFragment theFragment = findProgressDialogFragment(activity);
		if (theFragment != null) {
			try {
				// The listener is cleared and the Cancel button replaced with a no-op, so a click
				// during dismissal cannot fire the old callback.
				sCancelListener = null;
				ProgressDialog theDialog = (ProgressDialog) theFragment.getDialog();
				if (theDialog != null) {
					theDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Do nothing;
						}
					});
				}

				theFragment.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
