package jp.co.dradania.exilimconnectnext.ui;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.camera.CameraTestUtil;
import jp.co.dradania.exilimconnectnext.camera.params.AppMode;
import standin.wifi.StandInWiFiCamera;

/**
 * Test helper: the stand-in camera serving IMG_1.JPG ... IMG_n.JPG, and App connected to it as
 * the app connects, in the app mode asked for, through its camera address setting (127.0.0.1 and
 * the stand-in's port).
 */
final class ConnectedStandInCamera {
    final App app = (App) RuntimeEnvironment.getApplication();
    final StandInWiFiCamera camera;
    final CameraManager manager;

    /**
     * The app asks for appMode; mode and type as the camera answers connect: "push" with a transfer
     * type, "web", or "live".
     */
    ConnectedStandInCamera(File parent, int images, AppMode appMode, String mode, String type) throws Exception {
        camera = CameraTestUtil.cameraAtSetting(app, parent, images);
        camera.setConnectAnswer(mode, type);
        app.startToConnectOrSaveAppMode(appMode);
        CameraTestUtil.await(() -> app.firstCameraManager() != null && app.firstCameraManager().isConnected());
        manager = app.firstCameraManager();
    }

    Intent intent(Class<?> screen) {
        return new Intent(app, screen).putExtra("ADDRESS", manager.getCameraAddressInfo());
    }

    void close() {
        manager.cleanup();
        camera.stop();
    }

    /**
     * Holds the push's own thread (a push writes its rows on it) at the first change of the table
     * after which a row matches the selection, until release().
     */
    static final class Hold extends ContentObserver {
        private final Uri mTable;
        private final String mSelection;
        private final CountDownLatch mReached = new CountDownLatch(1);
        private final CountDownLatch mRelease = new CountDownLatch(1);

        Hold(Uri table, String selection) {
            super(null);
            mTable = table;
            mSelection = selection;
            RuntimeEnvironment.getApplication().getContentResolver().registerContentObserver(table, true, this);
        }

        @Override
        public void onChange(boolean selfChange) {
            if (mReached.getCount() == 0 || Looper.getMainLooper().isCurrentThread()) {
                return;
            }
            try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(mTable, null, mSelection, null, null)) {
                if (c.getCount() == 0) {
                    return;
                }
            }
            mReached.countDown();
            try {
                mRelease.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        void awaitReached() throws InterruptedException {
            CameraTestUtil.await(() -> mReached.getCount() == 0);
        }

        void release() {
            mRelease.countDown();
        }
    }
}
