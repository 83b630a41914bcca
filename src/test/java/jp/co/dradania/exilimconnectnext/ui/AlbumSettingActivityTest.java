package jp.co.dradania.exilimconnectnext.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.BluetoothLeClient;
import jp.co.dradania.exilimconnectnext.ble.BleDevice;
import jp.co.dradania.exilimconnectnext.camera.CameraTestUtil;
import jp.co.dradania.exilimconnectnext.ble.BluetoothLeService;
import standin.ble.StandInCamera;
import standin.scene.SceneAlbumProvider;

/** The SCENE album settings: the SCENE app's albums, auto-sorting, a new album. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AlbumSettingActivityTest.BluetoothApp.class)
public class AlbumSettingActivityTest {
    private static final String CAMERA = "00:11:22:33:44:55";

    /** App on a phone with Bluetooth LE on, whose Bluetooth service binds as on a phone. */
    public static class BluetoothApp extends App {
        @Override
        public void onCreate() {
            // These run before super.onCreate, so App already sees Bluetooth LE present and
            // enabled when it starts.
            shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            // A bindService for BluetoothLeService is answered with the binder of a service
            // Robolectric builds here, so the bind connects as it would on a phone.
            shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(new Intent(this, BluetoothLeService.class),
                    new ComponentName(this, BluetoothLeService.class),
                    Robolectric.buildService(BluetoothLeService.class).create().get().onBind(new Intent()));
            super.onCreate();
        }
    }

    /**
     * Reads the _display_name column of each cursor row the list's adapter holds, in list order.
     */
    private static List<String> albums(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            names.add(row.getString(row.getColumnIndexOrThrow("_display_name")));
        }
        return names;
    }

    @Test
    public void listsTheSceneAlbumsTogglesSortingAndCreatesAnAlbum() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        SceneAlbumProvider.install(app);
        app.getSceneAlbumApi().addAlbum("Trip");
        AlbumSettingActivity activity = Robolectric.buildActivity(AlbumSettingActivity.class).setup().get();
        // Idles the main looper so the album list's load reaches the ListView.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.getListView();
        assertEquals(Arrays.asList("Trip"), albums(list));

        // Auto-sorting needs a camera connected over Bluetooth; without one the switch stays off.
        Switch sorting = activity.findViewById(R.id.sceneAutoSortingSwitch);
        // With no connected camera, turning the switch on shows the pairing message and leaves the
        // switch off, the sorting preference false and the list disabled.
        sorting.setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.make_paring_with_camera),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(sorting.isChecked() || AppPreferences.getAutoSortingToSceneAlbumID(activity) || list.isEnabled());

        // A camera (the Bluetooth stand-in) is paired as the pairing screen does; auto-sorting then
        // turns on and an album is picked.
        StandInCamera camera = new StandInCamera(CAMERA, "EX-ZR1", "EXZR1-ssid", "secret");
        camera.powerOn();
        shadowOf(Looper.getMainLooper()).idle();    // it advertises its name
        // The connection completes outside this call, so the state is polled until it is
        // CONNECTED.
        app.connectToBleDevice(BleDevice.fromScanRecord(camera.getDevice(), new byte[0], -50), null, true);
        CameraTestUtil.await(() -> app.getConnectionState(CAMERA) == BluetoothLeClient.ConnectionState.CONNECTED);
        // With the camera connected, the same switch stays on, the preference is stored, and the
        // list is enabled for choosing the album.
        sorting.setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.select_album_for_auto_sorting),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(sorting.isChecked() && AppPreferences.getAutoSortingToSceneAlbumID(activity) && list.isEnabled());
        // Tapping the first row stores that row's id as the selected album.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertEquals(list.getItemIdAtPosition(0), AppPreferences.getSelectedAlbumID(activity));

        shadowOf(activity).clickMenuItem(R.id.create_new_scene_album);
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) name.findViewById(R.id.album_title)).setText("Golf");
        // The positive button creates the album named in the dialog; once the looper is idled, the
        // list shows Golf after Trip.
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Trip", "Golf"), albums(list));
    }
}
