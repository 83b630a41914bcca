/*
 * Toggles the read-only (protect) flag of a list of camera images by sending one request per file
 * in list order. Progress goes through the phase and per-row methods inherited from
 * ImagePushManager. start calls removeAll, records PREPARE_START with type PROTECT and a START row
 * per file, then calls protectImage for index 0. Each OK response updates the file's info and the
 * LookInManager, then requests the next index. A failed response or the end of the list calls
 * didComplete.
 */
package jp.co.dradania.exilimconnectnext.camera;

import java.util.List;

import jp.co.dradania.exilimconnectnext.camera.params.Cause;
import jp.co.dradania.exilimconnectnext.camera.params.ImageFileInfo;
import jp.co.dradania.exilimconnectnext.camera.params.ImagePushTransferType;
import jp.co.dradania.exilimconnectnext.http.HttpURLConnectionResponse;
import jp.co.dradania.exilimconnectnext.http.JsonHttpURLConnectionTask;
import jp.co.dradania.exilimconnectnext.util.HandlerUtil;

import org.json.JSONObject;

public class ImageProtectManager extends ImagePushManager {
	private static final String TAG = ImageProtectManager.class.getSimpleName();
	/**
	 * コンストラクタ
	 * @param cameraManager
	 */
	public ImageProtectManager(CameraManager cameraManager) {
		super(cameraManager);
	}

	@Override
	public void start(Client client, List<ImageFileInfo> fileInfos) {
		removeAll();
		
		insertPhase(Phase.PREPARE_START, ImagePushTransferType.PROTECT);
		
		// Rows are keyed by list position, so this index must match the inIndex that protectImage
		// later passes to update.
		int theIndex = 0;
		for (ImageFileInfo theFileInfo : fileInfos) {
			insert (theIndex, Phase.START, theFileInfo.getName());
			theIndex ++;
		}

		// Files are handled one at a time. Each OK response starts the next index, so only one
		// request is in flight. If nothing is sent, as with an empty list, the operation completes at once.
		if (!protectImage(fileInfos, 0)) {
			didComplete();
		}
	}

	@Override
	protected void cancelSelf() {
		HandlerUtil.postOnMainLooper(new Runnable() {
			@Override
			public void run() {
				didComplete();
			}});
	}
	
	/**
	 * プロテクトを行う。
	 * @param inFileInfos プロテクトするファイル名配列
	 * @param inIndex 何番目をプロテクトするか
	 * @return メッセージ送信の有無
	 *         false inIndexがデータの範囲外
	 *         true メッセージは送信済み
	 * @hide
	 */	
	private boolean protectImage(final List<ImageFileInfo> inFileInfos, final int inIndex) {
		// With a null list or an index past the end, nothing is sent and false tells the caller to
		// complete.
		if (inFileInfos != null && inIndex < inFileInfos.size()) {
			final ImageFileInfo theFileInfo = inFileInfos.get(inIndex);
			// When cancelled, no request is sent yet true is still returned, so completion is left
			// to cancelSelf.
			if (!isCancelled()) {
				// Progress is one-based: for the second of three files this reports 2 of 3.
				updatePhaseWithNumOfImages(ImagePushManager.Phase.IMAGE_OPEN, inIndex + 1, inFileInfos.size(),
						Cause.NORMAL, Error.SUCCEEDED);
				update (inIndex, Phase.IMAGE_OPEN, 0, 0);
				final String theImageFileName = theFileInfo.getName();
				final boolean isProtected = theFileInfo.isReadOnly();
				// The request asks for the opposite of the current flag, so a read-only file is
				// unprotected and a writable one protected.
				mCameraManager.getApi().protectImage (theImageFileName, !isProtected, new JsonHttpURLConnectionTask.CompletionHandler() {
					@Override
					public void onResponse(HttpURLConnectionResponse response,
							JSONObject jsonData, Exception exception) {
						if (HttpURLConnectionResponse.isOK(response)) {
							mNumOfImagesInReceived++;
							update (inIndex, Phase.IMAGE_CLOSE, 0, 0);
							// The local flag is flipped only after the camera answers OK, so it
							// follows the camera's state.
							theFileInfo.setIsReadOnly(!isProtected);
							mCameraManager.getLookInManager().updateWithFileInfo(theFileInfo);
							if (!protectImage(inFileInfos, inIndex + 1)) {
								didComplete();
							}
						} else {
							// A non-OK response ends the run, and files after inIndex are never
							// requested.
							didComplete();
						}
					}
				});
			}
			return true;
		} else {
			return false;
		}

	}
}
