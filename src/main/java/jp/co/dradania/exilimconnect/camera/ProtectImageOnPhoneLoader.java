/*
 * Toggles write protection of each selected file, asking the camera for the opposite of the file's
 * current read-only state.
 */
package jp.co.dradania.exilimconnect.camera;

import android.content.Context;

import java.util.List;

public class ProtectImageOnPhoneLoader extends ManipulateImageOnPhoneLoader {

    public ProtectImageOnPhoneLoader(Context inContext, List<CameraService.FileInfo> inFileInfos, ProgressCallback inProgressCallback, CancelCallback inCancelCallback) {
        super(inContext, inFileInfos, inProgressCallback, inCancelCallback);
    }

    @Override
    protected int loadEach(CameraService inCameraService, CameraService.FileInfo inFileInfo, int inIndex, int inTotal) {
        // A non-zero response stops the shared loop with an error.
        return inCameraService.protectImage(inFileInfo.name, !inFileInfo.isReadOnly());
    }

}
