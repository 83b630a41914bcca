package jp.co.dradania.exilimconnectnext.camera;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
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
 * stand-in camera that the app's setting points at, the row URIs of a provider.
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

    /**
     * Three rows put in through the table's URI with column 9007; then through their own URIs, with no
     * selection, the second set to 9008, the third deleted, the second read: each reaches its row only.
     */
    public static void assertRowUrisReachTheirRowOnly(ContentResolver resolver, Uri table, String column) {
        ContentValues values = new ContentValues();
        values.put(column, 9007);
        Uri[] rows = { resolver.insert(table, values), resolver.insert(table, values), resolver.insert(table, values) };
        values.put(column, 9008);
        resolver.update(rows[1], values, null, null);
        resolver.delete(rows[2], null, null);
        String[] ours = { rows[0].getLastPathSegment(), rows[1].getLastPathSegment(), rows[2].getLastPathSegment() };
        assertEquals("9007 9008 | 9008 ", column(resolver, table, column, "_id IN (?,?,?)", ours) + "| "
                + column(resolver, rows[1], column, null, null));
    }

    private static String column(ContentResolver resolver, Uri uri, String column, String selection, String[] selectionArgs) {
        StringBuilder out = new StringBuilder();
        try (Cursor c = resolver.query(uri, new String[] { column }, selection, selectionArgs, "_id ASC")) {
            while (c.moveToNext()) {
                out.append(c.getInt(0)).append(' ');
            }
        }
        return out.toString();
    }
}
