/*
 * Runs one camera operation per file in a background loader; subclasses supply the operation
 * through loadEach. Before each file it polls the optional cancel callback and posts a progress
 * update to the main thread, then stops at the first non-zero response. The result string counts
 * the files handled, an error is attached when a file fails, and mIsComplete is set however the
 * loop ended.
 */
package jp.co.dradania.exilimconnect.camera;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.security.InvalidParameterException;
import java.util.List;

import jp.co.dradania.exilimconnect.app.RemoteApp;
import jp.co.dradania.exilimconnect.async.ReactiveAsyncLoader;
import jp.co.dradania.exilimconnect.async.ReactiveAsyncResult;

public abstract class ManipulateImageOnPhoneLoader extends ReactiveAsyncLoader<String> {
    public static interface CancelCallback {
        boolean isCancel();
    }

    public static interface ProgressCallback {
        void onProgressUpdate(CameraService.FileInfo inFileInfos, int inIndex, int inTotal);
    }

    private boolean mIsComplete;
    private CancelCallback mCancelCallback;
    private ProgressCallback mProgressCallback;
    private List<CameraService.FileInfo> mFileInfos;

    public ManipulateImageOnPhoneLoader(Context inContext, List<CameraService.FileInfo> inFileInfos, ProgressCallback inProgressCallback, CancelCallback inCancelCallback) {
        super(inContext);
        this.mFileInfos = inFileInfos;
        this.mProgressCallback = inProgressCallback;
        this.mCancelCallback = inCancelCallback;

        // The check runs after the fields are assigned, but a null list still makes the
        // constructor throw.
        if (this.mFileInfos == null) {
            throw new InvalidParameterException("filePaths is null");
        }
    }

    @Override
    public boolean isComplete() {
        return this.mIsComplete;
    }

    @Override
    public ReactiveAsyncResult<String> loadInBackground() {
        ReactiveAsyncResult<String> r = new ReactiveAsyncResult<String>();
        // The loader's context must be the RemoteApp object, or the cast throws.
        RemoteApp theApp = (RemoteApp)getContext();
        CameraService theCameraService = theApp.getCameraService();

        // The index is 1-based and advances only on success, so after the decrement below it
        // equals the files done. Example: with 3 files and the second failing, it goes 1 to 2,
        // stays at 2 and ends as 1, giving "1 image manipulated." plus the error. A cancel before
        // the first file gives 0.
        int theIndex = 1;
        int theTotal = mFileInfos.size();
        for(final CameraService.FileInfo theFileInfo : mFileInfos) {
            if (invokeCancelCallback()) break;
            invokeProgressCallback(theFileInfo, theIndex, theTotal);

            int theResp = loadEach(theCameraService, theFileInfo, theIndex, theTotal);
            if (theResp == 0) {
                theIndex++;
            } else {
                r.setError(new IllegalStateException(String.format("Fail to manipulate %s, resp=%d", theFileInfo.name, theResp)));
                break;
            }
        }

        theIndex--;
        r.setResult(String.format("%d image manipulated.", theIndex));
        mIsComplete = true;
        return r;
    }

    protected abstract int loadEach(CameraService inCameraService, CameraService.FileInfo inFileInfo, int inIndex, int inTotal);

    protected void invokeProgressCallback(final CameraService.FileInfo inFileInfo, final int inIndex, final int inTotal) {
        if (mProgressCallback != null) {
            // Posted, not awaited, so the callback may run after the next file has started or
            // after the loop has ended.
            runOnMainThread(new Runnable(){
                public void run() {
                    mProgressCallback.onProgressUpdate(inFileInfo, inIndex, inTotal);
                }
            });
        }
    }

    protected boolean invokeCancelCallback() {
        return (mCancelCallback != null) ? mCancelCallback.isCancel() : false;
    }

    private void runOnMainThread(Runnable inRunnable) {
        // A Handler on the main looper lets this background thread post without a Looper of its
        // own.
        Handler theHandler = new Handler(Looper.getMainLooper());
        theHandler.post(inRunnable);
    }
}
