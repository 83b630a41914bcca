package jp.co.dradania.exilimconnectnext.camera;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Shadows;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import jp.co.dradania.exilimconnectnext.app.GeoTagMgr;
import jp.co.dradania.exilimconnectnext.app.OperationHistoryMgr;
import jp.co.dradania.exilimconnectnext.scene.SceneAlbumApi;

/**
 * The application of the camera tests, in place of App (which needs the whole program): it keeps
 * what the camera layer hands to the application, and has the tests' helpers.
 */
public class CameraTestApp extends Application implements CameraManager.Host {
    final List<CameraManager> removed = new CopyOnWriteArrayList<>();
    final List<String> transcoded = new CopyOnWriteArrayList<>();
    int completedPushes;

    @Override
    public void removeCameraManager(CameraManager inCameraManager) {
        removed.add(inCameraManager);
    }

    @Override
    public void onCompleteImagePush() {
        completedPushes++;
    }

    @Override
    public boolean isGolfApp() {
        return false;
    }

    @Override
    public GeoTagMgr getGeoTagMgr() {
        return new GeoTagMgr(this, 10);
    }

    @Override
    public OperationHistoryMgr getOperationHistoryMgr() {
        return null;
    }

    @Override
    public SceneAlbumApi getSceneAlbumApi() {
        return null;
    }

    @Override
    public long getSceneAlbumIdForOneTimeShare() {
        return -1;
    }

    @Override
    public void setSceneAlbumIdForOneTimeShare(long inOneTimeShareSceneAlbumId) {
    }

    @Override
    public void transcode(String inPathToInFile) {
        transcoded.add(inPathToInFile);
    }

    /** Collects the local broadcasts of these actions. */
    static List<Intent> listen(Context context, String... actions) {
        final List<Intent> intents = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                intents.add(intent);
            }
        }, filter);
        return intents;
    }

    /** Runs the main looper (its clock too) until the condition holds or 15 s passed. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** A folder of n JPEG images, IMG_1.JPG ... */
    static File imageFolder(File parent, int n) throws Exception {
        File folder = new File(parent, "camera");
        folder.mkdirs();
        for (int i = 1; i <= n; i++) {
            BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = image.getGraphics();
            g.setColor(new Color(40 * i, 100, 200));
            g.fillRect(0, 0, 640, 480);
            ImageIO.write(image, "jpg", new File(folder, "IMG_" + i + ".JPG"));
        }
        return folder;
    }
}
