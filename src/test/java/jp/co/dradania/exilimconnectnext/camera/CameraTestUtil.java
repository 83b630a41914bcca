package jp.co.dradania.exilimconnectnext.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;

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

import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import standin.wifi.StandInWiFiCamera;

/**
 * Helpers of the camera tests: local broadcasts, waiting on the main looper, a folder of images, the
 * stand-in camera that the app's setting points at.
 */
public class CameraTestUtil {
    /** Collects the local broadcasts of these actions. */
    public static List<Intent> listen(Context context, String... actions) {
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
    public static void await(BooleanSupplier condition) throws InterruptedException {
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
    public static File imageFolder(File parent, int n) throws Exception {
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

    /** The stand-in Wi-Fi camera serving n images, at the app's camera address setting (127.0.0.1 and its port). */
    public static StandInWiFiCamera cameraAtSetting(Context context, File parent, int images) throws Exception {
        StandInWiFiCamera camera = new StandInWiFiCamera(imageFolder(parent, images), 0);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(AppPreferences.KEY_CAMERA_ADDRESS, "127.0.0.1")
                .putString(AppPreferences.KEY_CAMERA_PORT, String.valueOf(camera.getPort())).commit();
        return camera;
    }
}
