/*
 * Deletes each selected file on the camera through the shared per-file loop of
 * ManipulateImageOnPhoneLoader.
 */
package jp.co.dradania.exilimconnect.camera;

import android.content.Context;

import java.util.List;

public class DeleteImageOnPhoneLoader extends ManipulateImageOnPhoneLoader {

    public DeleteImageOnPhoneLoader(Context inContext, List<CameraService.FileInfo> inFileInfos, ProgressCallback inProgressCallback, CancelCallback inCancelCallback) {
        super(inContext, inFileInfos, inProgressCallback, inCancelCallback);
    }

    @Override
    protected int loadEach(CameraService inCameraService, CameraService.FileInfo inFileInfo, int inIndex, int inTotal) {
        // Mapping -9 to 0 makes the loop count the file and go on; any other non-zero code ends
        // the run with an error.
        int theResp = inCameraService.deleteImage(inFileInfo.name);
        // -9 is treated as success as well
        if (theResp == 0 || theResp == -9) {
            theResp = 0;
        }
        return theResp;
    }
}
