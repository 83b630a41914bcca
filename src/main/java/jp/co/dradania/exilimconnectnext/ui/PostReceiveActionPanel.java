/*
 * Offers actions for files just received, in a non-cancelable list dialog titled with the
 * transfer-complete text, whose entries depend on the Scene-launch preference and on SceneAlbumApi
 * availability. show builds ActionItemInfo entries, each pairing a menu string with a handler, and
 * a tap on a dialog row runs the entry whose index equals the row position. Each handler does its
 * work (album upload, launching the scene app, a share chooser) and then reports an ActionType to
 * the caller's listener on the UI thread. Helper.prepareItems reads the received files from
 * ImagePushProvider into the Image list that the constructor takes.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.camera.ImagePushProvider.ImagePushProviderColumns;
import jp.co.dradania.exilimconnectnext.ui.PostReceiveActionPanel.ActionItemInfo.ActionHandler;
import jp.co.dradania.exilimconnectnext.scene.SceneAlbumApi;
import jp.co.dradania.exilimconnectnext.scene.SceneAlbumApi.Album;
import jp.co.dradania.exilimconnectnext.scene.SceneLauncher;
import jp.co.dradania.exilimconnectnext.scene.SceneSelectAlbumPanel;
import jp.co.dradania.exilimconnectnext.scene.SceneSelectAlbumPanel.AlbumSelectedListener;
import jp.co.dradania.exilimconnectnext.util.MediaStoreUtil;

public class PostReceiveActionPanel
{
	private static final String TAG = PostReceiveActionPanel.class.getSimpleName();

	/**
	 * Files handled by the album and share actions; sendToOtherApplication treats null as nothing
	 * to send.
	 */
	private List<Image> mImages;
	private Activity mActivity;
	/**
	 * Chooses the label of the last entry: the quit-Wi-Fi text when true, otherwise cancel; either
	 * label reports CANCEL.
	 */
	private boolean mIsReturnToTop;
	/**
	 * The open dialog, kept so that dismiss can close it; a row tap or dismiss clears it, so a
	 * second dismiss does nothing.
	 */
	private AlertDialog mAlertDialog;
	private ArrayList<ActionItemInfo> mActionItemInfos = new ArrayList<ActionItemInfo>();
	private App mApplicationContext;

	public PostReceiveActionPanel(final List<Image> inImages, final Activity inContext, final boolean inIsReturnToTop)
	{
		mImages = inImages;
		mActivity = inContext;
		mApplicationContext = (App)mActivity.getApplicationContext();
		mIsReturnToTop = inIsReturnToTop;
	}

	public void show(final boolean inIsExistsFilesGeoTagSaved, final ActionSelectedListener inListener)
	{
		// Suffix added to the title when some saved files carry a geotag, giving "<transfer
		// complete> (<with geo tag>)".
		String theAdditionalText = inIsExistsFilesGeoTagSaved ? "(" + mActivity.getString(R.string.with_geo_tag) + ")" : null;
		// Indices are assigned in insertion order to match dialog row positions: with the
		// preference on and the album API unavailable, preview is 0, send is 1 and the last entry
		// is 2; with the preference off, send is 0.
		int theItemIndex = 0;
		boolean theIsLaunchSceneApplication = AppPreferences.getIsLaunchSceneApplication(mActivity);
		if (theIsLaunchSceneApplication)
		{
			// The album-share entry needs both the preference and the API, while the preview entry
			// needs only the preference.
			if (SceneAlbumApi.isAvailable())
				mActionItemInfos.add(new ActionItemInfo(theItemIndex++, R.string.share_photo_in_scene, new ActionHandler()
				{
					@Override
					public void onAction(final ActionSelectedListener inListener)
					{
						selectedShareByScene(inListener);
					}
				}));

			mActionItemInfos.add(new ActionItemInfo(theItemIndex++, R.string.preview_photo_in_scene, new ActionHandler()
			{
				@Override
				public void onAction(final ActionSelectedListener inListener)
				{
					selectedPreviewBySceneApp(inListener);
				}
			}));
		}

		mActionItemInfos.add(new ActionItemInfo(theItemIndex++, R.string.send_to_sns, new ActionHandler()
		{
			@Override
			public void onAction(final ActionSelectedListener inListener)
			{
				selectedSnedToSNS(inListener);
			}
		}));

		mActionItemInfos.add(new ActionItemInfo(theItemIndex++, (mIsReturnToTop ? R.string.quit_wi_fi : R.string.cancel), new ActionHandler()
		{
			@Override
			public void onAction(final ActionSelectedListener inListener)
			{
				selectedCancel(inListener);
			}
		}));

		ArrayList<String> theArrayList = new ArrayList<String>();
		for (ActionItemInfo theItem : mActionItemInfos)
			theArrayList.add(mActivity.getString(theItem.getMenuItemStrResID()));

		String theTitle = mActivity.getString(R.string.transfer_complete);
		if (theAdditionalText != null)
			theTitle += " " + theAdditionalText;

		// setCancelable(false) keeps back and outside taps from closing the dialog, so it ends
		// either with a row choice reported to the listener or silently through dismiss().
		mAlertDialog =
			new AlertDialog.Builder(mActivity).setTitle(theTitle).setCancelable(false)
				.setItems(theArrayList.toArray(new String[0]), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface inDialog, final int inWhichItem)
					{
						// The dialog is closed before the action runs, so any follow-up dialog
						// (album picker, install prompt, chooser) appears by itself.
						inDialog.dismiss();
						mAlertDialog = null;

						// Looks entries up by their stored index rather than list position; with
						// sequential indices the two agree, and a row with no match does nothing.
						for (ActionItemInfo theItem : mActionItemInfos)
						{
							if (inWhichItem == theItem.getIndex())
							{
								theItem.performAction(inListener);
								break;
							}
						}
					}
				}).show();
	}

	public void dismiss()
	{
		if (mAlertDialog != null)
		{
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}
	}

	/**
	 * With the scene app installed, an album picker opens and the chosen album receives every
	 * image; a null album adds nothing and reports CANCEL. Without the app, an install prompt is
	 * shown and SHARE_BY_SCENE is reported once that prompt is dismissed.
	 */
	private void selectedShareByScene(final ActionSelectedListener inListener)
	{
		if (SceneLauncher.isInstalled(mActivity))
		{
			SceneSelectAlbumPanel theSelectAlbumPanel = new SceneSelectAlbumPanel(mActivity);
			theSelectAlbumPanel.show(new AlbumSelectedListener()
			{
				@Override
				public void onAlbumSelected(final Album inAlbum)
				{
					addPhoto(mImages, inAlbum);

					invokeActionSelectedListener(inListener, ((inAlbum != null) ? ActionType.SHARE_BY_SCENE : ActionType.CANCEL));
				}
			});
		}
		else
		{
			SceneLauncher.showConfirmInstallAlert(true, mActivity, "casio_exc_st", new OnDismissListener()
			{
				@Override
				public void onDismiss(final DialogInterface inDialog)
				{
					invokeActionSelectedListener(inListener, ActionType.SHARE_BY_SCENE);
				}
			});
		}
	}

	/**
	 * The dismiss listener reports PREVIEW_BY_SCENE_BUT_APP_NOT_FOUND; separately, if the app is
	 * installed, PREVIEW_BY_SCENE is reported right after the launch call.
	 */
	private void selectedPreviewBySceneApp(final ActionSelectedListener inListener)
	{
		SceneLauncher.launchWithReferer(mActivity, "casio_exc_st", new OnDismissListener()
		{
			@Override
			public void onDismiss(final DialogInterface inDialog)
			{
				invokeActionSelectedListener(inListener, ActionType.PREVIEW_BY_SCENE_BUT_APP_NOT_FOUND);
			}
		});

		if (SceneLauncher.isInstalled(mActivity))
			invokeActionSelectedListener(inListener, ActionType.PREVIEW_BY_SCENE);
	}

	private void selectedSnedToSNS(final ActionSelectedListener inListener)
	{
		sendToOtherApplication(mImages);
		invokeActionSelectedListener(inListener, ActionType.SEND_TO_SNS);
	}

	private void selectedCancel(final ActionSelectedListener inListener)
	{
		invokeActionSelectedListener(inListener, ActionType.CANCEL);
	}

	/**
	 * runOnUiThread runs the callback at once when already on the UI thread and queues it
	 * otherwise, so the listener runs on the UI thread whichever thread the album or dialog
	 * callbacks use.
	 */
	private void invokeActionSelectedListener(final ActionSelectedListener inListener, final ActionType inActionType)
	{
		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				inListener.onActionSelected(inActionType);
			}
		});
	}

	/**
	 * Does nothing without an album or when the application holds no SceneAlbumApi; otherwise each
	 * image file is added in turn to the add-photo URI built from the album id.
	 */
	private void addPhoto(final List<Image> inImages, final Album inAlbum)
	{
		if (inAlbum != null)
		{
			SceneAlbumApi theAlbumApi = mApplicationContext.getSceneAlbumApi();
			if (theAlbumApi != null)
			{
				for (Image theImage : inImages)
				{
					theAlbumApi.addPhoto(SceneAlbumApi.createPhotoAddUri(inAlbum.id), new File(theImage.mLocalPath));
					Log.d(TAG, "\"" + theImage.mLocalPath + "\" add to \"" + inAlbum.name + "\" (id=" + inAlbum.id + ")");
				}
			}
		}
	}

	/**
	 * An empty list starts nothing; one file uses ACTION_SEND, several use ACTION_SEND_MULTIPLE,
	 * and the intent goes through a chooser titled with the send-to-SNS text. The read-permission
	 * flag lets the receiving app open content URIs.
	 */
	private void sendToOtherApplication(final List<Image> inImages)
	{
		if (inImages != null)
		{
			Intent theIntent = null;

			if (inImages.size() == 1)
			{
				// Share single one file.
				Image theImage = inImages.get(0);
				theIntent = new Intent(android.content.Intent.ACTION_SEND);

				if (theIntent != null)
				{
					theIntent.setType(theImage.mIsVideo ? "video/mp4" : "image/jpeg");
					theIntent.putExtra(Intent.EXTRA_SUBJECT, theImage.mFileName);
					theIntent.putExtra(Intent.EXTRA_STREAM, (theImage.mUri != null) ? theImage.mUri : Uri.fromFile(new File(theImage.mLocalPath)));
					theIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
			}
			else if (inImages.size() > 1)
			{
				// Multiple sharing
				ArrayList<Uri> theUriList = new ArrayList<Uri>();
				if (theUriList != null)
				{
					// Generate URI list for sharing and determination of MIME type
					boolean isAllJpeg = true;
					boolean isAllVideo = true;
					for (Image theImage : inImages)
					{
						Log.i(TAG, "LocalPath=\"" + theImage.mLocalPath + "\", Uri=\"" + theImage.mUri + "\"");
						theUriList.add((theImage.mUri != null) ? theImage.mUri : Uri.fromFile(new File(theImage.mLocalPath)));
						if (theImage.mIsVideo)
							isAllJpeg = false;
						else
							isAllVideo = false;
					}

					// Generate Intent
					theIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
					if (theIntent != null)
					{
						// MIME type
						String theMIMEType = "*/*";
						if (isAllJpeg)
							theMIMEType = "image/jpeg";
						else if (isAllVideo)
							theMIMEType = "video/mp4";
						Log.i(TAG, "MIMEType=\"" + theMIMEType + "\"");

						theIntent.setType(theMIMEType);
						theIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("%d files", inImages.size()));
						theIntent.putExtra(Intent.EXTRA_STREAM, theUriList);
						theIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
				}
			}

			if (theIntent != null)
				mActivity.startActivity(Intent.createChooser(theIntent, mActivity.getString(R.string.send_to_sns)));
		}
	}

	@SuppressWarnings("unused")
	private boolean canHandleIntent(final Activity inActivity, final Intent inIntent)
	{
		boolean theResult = true;

		if (inIntent != null)
		{
			List<ResolveInfo> theActivities = inActivity.getPackageManager().queryIntentActivities(inIntent, PackageManager.MATCH_DEFAULT_ONLY);

			if (theActivities.size() > 0)
			{
				if (theActivities.size() == 1)
				{
					theResult = true;
					for (ResolveInfo theResolveInfo : theActivities)
					{
						if (theResolveInfo.activityInfo.packageName.equals(inActivity.getApplication().getPackageName()))
						{
							theResult = false;
							break;
						}
					}
				}
			}
			else
				theResult = false;
		}
		else
			theResult = false;

		return theResult;
	}

	/**
	 * A received file: its path on the phone, its name, its MediaStore URI (null for a movie that
	 * goes to the transcoder) and whether it is a movie.
	 */
	public static class Image
	{
		public String mLocalPath;
		public String mFileName;
		public Uri mUri;
		public boolean mIsVideo;
	}

	/**
	 * Receives the list that Helper.prepareItems builds, which may be empty.
	 */
	public interface ItemsPreparedHandler
	{
		void onItemsPrepared(final List<Image> inImages);
	}

	public static class Helper
	{
		/**
		 * Collects the files of the last image push that reached the phone (the ImagePushProvider
		 * rows with a file path), in their list order, and hands them to the handler.
		 */
		public static void prepareItems(final ContentResolver inResolver, final Context inContext, final ItemsPreparedHandler inHandler)
		{
			List<Image> theImages = new ArrayList<Image>();
			Cursor theCursor = inResolver.query(ImagePushProviderColumns.CONTENT_URI, null,
					ImagePushProviderColumns.FILE_PATH + " IS NOT NULL", null, ImagePushProviderColumns.UI_INDEX + " ASC");
			// A null cursor skips the loop, yet the handler is still called, with an empty list.
			if (theCursor != null)
			{
				while (theCursor.moveToNext())
				{
					Image theImage = new Image();
					theImage.mLocalPath = theCursor.getString(theCursor.getColumnIndex(ImagePushProviderColumns.FILE_PATH));
					// The file name is the last path segment, so "dir/IMG1.JPG" gives "IMG1.JPG".
					theImage.mFileName = new File(theImage.mLocalPath).getName();
					String theUri = theCursor.getString(theCursor.getColumnIndex(ImagePushProviderColumns.URI));
					theImage.mUri = (theUri != null) ? Uri.parse(theUri) : null;
					// The movie flag comes from the row's MIME type through
					// MediaStoreUtil.isVideoType.
					theImage.mIsVideo = MediaStoreUtil.isVideoType(theCursor.getString(theCursor.getColumnIndex(ImagePushProviderColumns.MIME_TYPE)));
					theImages.add(theImage);
				}
				theCursor.close();
			}
			inHandler.onItemsPrepared(theImages);
		}
	}

	/**
	 * Outcome passed to ActionSelectedListener: CANCEL also covers the quit-Wi-Fi entry and an
	 * album share with no album, and SHARE_BY_SCENE also follows a dismissed install prompt.
	 */
	public static enum ActionType
	{
		CANCEL, SHARE_BY_SCENE, PREVIEW_BY_SCENE, PREVIEW_BY_SCENE_BUT_APP_NOT_FOUND, SEND_TO_SNS
	}

	public interface ActionSelectedListener
	{
		void onActionSelected(final ActionType inActionType);
	}

	/**
	 * One dialog entry: its row index, the string resource for its label, and the handler run when
	 * it is tapped.
	 */
	public static class ActionItemInfo
	{
		public interface ActionHandler
		{
			void onAction(final ActionSelectedListener inListener);
		}

		private int mMenuItemStrResID;
		private int mIndex;
		private ActionHandler mActionHandler;
		public ActionItemInfo(final int inIndex, final int inMenuItemStrResID, final ActionHandler inActionHandler)
		{
			mIndex = inIndex;
			mMenuItemStrResID = inMenuItemStrResID;
			mActionHandler = inActionHandler;
		}

		public int getIndex()
		{
			return mIndex;
		}

		public int getMenuItemStrResID()
		{
			return mMenuItemStrResID;
		}

		/**
		 * With a null handler a tap does nothing, and the listener is not told.
		 */
		public void performAction(final ActionSelectedListener inListener)
		{
			if (mActionHandler != null)
				mActionHandler.onAction(inListener);
		}
	}
}
