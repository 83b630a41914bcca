/*
 * Lets the user pick a nearby camera over BLE to pair with. On resume it registers a receiver for
 * the scan service's broadcasts and, after a delay, starts the scan. On pause it cancels any
 * pending start, stops the scan and unregisters the receiver. Each detected device array is
 * filtered through isCamera and shown in the list by BleDevicesAdapter. Tapping a row picks an
 * optional stored address, either through a picker dialog or the first stored address, then hands
 * the device to ConnectToCameraViaBleActivity and finishes. Scan state lives in App, so the button
 * and indicator follow App's flag rather than keeping their own.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.BluetoothLeClient;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.ble.BleDevice;
import jp.co.dradania.exilimconnectnext.util.BleUtil;
import jp.co.dradania.exilimconnectnext.util.DelayedTask;

/**
 * Acts as the click listener for both the device list rows and the two buttons, telling the
 * buttons apart by view id in onClick.
 */
public class PairingActivity extends Activity implements AdapterView.OnItemClickListener, Button.OnClickListener
{
    private static final String TAG = PairingActivity.class.getSimpleName();

    private static String CASIO_BLE_DEV_PREFIX = "EX-";

    // Activity Request Code
    private static final int REQUESTCODE_ENABLE_BLE = 1234;
    private static final int REQUESTCODE_LOCATION_SOURCE_SETTINGS = 234;
    private static final int REQUESTCODE_ACCESS_COARSE_LOCATION = 123;

    /**
     * App owns the BLE scan state and the stored camera addresses and display names that this
     * screen reads.
     */
    private App mApplicationContext;
    private BroadcastReceiver mBroadcastReceiver;
    private ProgressBar mActivityIndicator;
    private Button mScanButton;
    /**
     * Holds the last array received from a DEVICE_DETECTED broadcast, so an identical array does
     * not rebuild the list.
     */
    private Parcelable[] mPrevDeviceArray;
    private BleDevicesAdapter mBleDevicesAdapter;

    /**
     * Delay handed to DelayedTask before the scan starts on resume.
     */
    private static final int RESUME_DELAY = 1500;
    /**
     * Keeps the pending scan start so that onPause can cancel it if the screen leaves before the
     * delay ends.
     */
    private DelayedTask mDelayedResume = new DelayedTask();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");

        setContentView(R.layout.activity_pairing);

        mApplicationContext = App.getApp(this);
        mBroadcastReceiver = new BleScanReceiver();

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);  // "up" button (left-directed chevron) available
        }

        mBleDevicesAdapter = new BleDevicesAdapter(this, R.layout.ble_device_item, new ArrayList<BleDevice>());
        ListView listView = (ListView)findViewById(R.id.camerasListView);
        listView.setAdapter(mBleDevicesAdapter);
        listView.setOnItemClickListener(this);

        mActivityIndicator = (ProgressBar)findViewById(R.id.paringActivityIndicator);

        mScanButton = (Button)findViewById(R.id.scanButton);
        mScanButton.setOnClickListener(this);
        // Both buttons are enabled only when BleUtil reports that the OS version supports BLE.
        mScanButton.setEnabled(BleUtil.isAvalableWithOSVersion());

        View bluetoothSettingButton = findViewById(R.id.bluetoothSettingButton);
        bluetoothSettingButton.setOnClickListener(this);
        bluetoothSettingButton.setEnabled(BleUtil.isAvalableWithOSVersion());

        // In the golf app, each stored address whose state is CONNECTED is disconnected before
        // pairing starts.
        if (mApplicationContext.isGolfApp()) {
            // 先にGATT切断する
            final List<String> addressList = mApplicationContext.getBleAddressList();
            for (String addr: addressList) {
                if (mApplicationContext.getConnectionState(addr) == BluetoothLeClient.ConnectionState.CONNECTED) {
                    mApplicationContext.stopConnectToPeripheral(addr, false);
                }
            }

        }
    }

    @Override protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // Registered here and unregistered in onPause, so the list only updates while the screen
        // is in front. The calls must stay paired, because unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        IntentFilter intentFilter = new IntentFilter("jp.co.dradania.exilimconnect.blescanservice.action.DEVICE_DETECTED");
        intentFilter.addAction("jp.co.dradania.exilimconnect.blescanservice.action.BLE_STATUS");
        registerReceiver(mBroadcastReceiver, intentFilter);

        // If BLE is missing from the OS or the hardware, the indicator is hidden and no scan is
        // scheduled.
        if(!BleUtil.isAvalableWithOSVersion()){
            mActivityIndicator.setVisibility(View.INVISIBLE);
        } else if (! BleUtil.isAvalableWithHardware(this)) {
            mActivityIndicator.setVisibility(View.INVISIBLE);
        } else {
            // The callback goes through runOnUiThread because startOrStopScan changes views,
            // whatever thread DelayedTask calls back on.
            mDelayedResume.start(() -> runOnUiThread(() -> startOrStopScan(true)), RESUME_DELAY);
        }

        // 画面表示のトラッキング
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_c01_1_android);
    }

    @Override protected void onPause() {
        Log.d(TAG, "onPause");
        // Cancelled first, so a pending start cannot fire after the scan below has been stopped.
        mDelayedResume.cancelStart();
        // Uses the same checks as onResume, so a stop is only tried where a scan could have
        // started.
        if(BleUtil.isAvalableWithOSVersion() && BleUtil.isAvalableWithHardware(this)){
            startOrStopScan(false);
        }
        unregisterReceiver(mBroadcastReceiver);
        super.onPause();
    }

    private class BleScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "jp.co.dradania.exilimconnect.blescanservice.action.DEVICE_DETECTED": {
                    // The extra carries BleDevice parcels, which didDetectDevices casts back.
                    Parcelable[] arrayBleDevices = intent.getParcelableArrayExtra("arrayBleDevices");
                    didDetectDevices(arrayBleDevices);
                }
                break;
                case "jp.co.dradania.exilimconnect.blescanservice.action.BLE_STATUS": {
                    // If the status extra is missing it defaults to 0, which didReceiveStatus
                    // ignores.
                    int status = intent.getIntExtra("jp.co.dradania.exilimconnect.blescanservice.extra.BLE_STATUS", 0);
                    didReceiveStatus(status);
                }
                break;
                default:
                    Log.w(TAG, "Unknown action=" + action);
            }
        }
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // 2台以上ある場合は接続先を選択する
        List<String> theNameList = mApplicationContext.getBleDisplayNameList();
        Log.w(TAG, "onItemClick: theNameList.size()=" + theNameList.size());
        // With two or more stored display names, the picker dialog chooses the address to pass on
        // and is dismissed after a selection. Otherwise, only the golf app with exactly one name
        // uses the first stored address. Any other case passes null, so no ADDRESS extra is sent.
        if (theNameList.size() >= 2) {
            GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_c01_6_android);
            SelectPairingCameraFragment.newInstance().setTitle(R.string.switching_camera_view_title).setMessage(R.string.switching_camera_view_message).setOnItemSelectListener((fragment, address) -> {
                didSelectBleDevice(parent, position, address);
                fragment.dismiss();
            }).show(this);
        } else {
            String address = null;
            if (mApplicationContext.isGolfApp() && theNameList.size() >= 1) {
                final List<String> addressList = mApplicationContext.getBleAddressList();
                address = addressList.get(0);
            }
            didSelectBleDevice(parent, position, address);
        }
    }

    @Override public void onClick(View view) {
        switch (view.getId()) {
            case R.id.scanButton: {
                // Toggles the scan from App's flag: while scanning, a tap stops it, and otherwise
                // it starts one.
                startOrStopScan(! mApplicationContext.isBleScanStarted());
            }
            break;
            case R.id.bluetoothSettingButton: {
                // The scan is stopped before the app leaves for the system Bluetooth settings
                // screen.
                startOrStopScan(false);
                final Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intent);
            }
            break;
        }
    }

    @Override public boolean onOptionsItemSelected (MenuItem item) {

        boolean select;

        switch (item.getItemId()) {
            // The up button finishes this activity instead of starting a parent activity.
            case android.R.id.home:     // "up" button clicked
                finish();
                select = true;
                break;
            default:
                select = super.onOptionsItemSelected(item);
                break;
        }
        return select;
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.v(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");

        // Only the enable-Bluetooth request is handled. On OK the screen waits for the adapter to
        // come up; on cancel it closes, since nothing can be scanned.
        if(requestCode == REQUESTCODE_ENABLE_BLE){
            switch (resultCode){
                case Activity.RESULT_OK:
                    Log.i(TAG,"BLE will turn on..");
                    // BLEが動作を開始するのを待つ
                    break;
                case Activity.RESULT_CANCELED:
                    Log.w(TAG, "User has rejected to turn on Bluetooth or an error has occurred");
                    finish();
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Each branch checks App's flag first, so a repeated call with the same argument does nothing
     * and the button text and indicator stay matched to the real scan state.
     */
    private void startOrStopScan(boolean onStart) {
        if (onStart) {
            if (! mApplicationContext.isBleScanStarted()) {
                mApplicationContext.startBleScan();
                mScanButton.setText(R.string.stop_scan);
                mActivityIndicator.setVisibility(View.VISIBLE);
            }
        } else {
            if (mApplicationContext.isBleScanStarted()) {
                mApplicationContext.stopBleScan();
                mScanButton.setText(R.string.scan);
                mActivityIndicator.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The list is rebuilt only when the array changes, with Arrays.equals comparing element by
     * element. For example, a previous null and a new array of three devices rebuild the list. The
     * same array again is skipped. A null array leaves the list as it is but resets the previous
     * array to null, so the next non-null array always rebuilds.
     */
    private void didDetectDevices(Parcelable[] bleDevices) {

        if (mBleDevicesAdapter != null) {
            boolean isUpdatedToList = false;
            if (mPrevDeviceArray != null && bleDevices != null) {
                isUpdatedToList = ! Arrays.equals(mPrevDeviceArray, bleDevices);
            } else if (mPrevDeviceArray == null && bleDevices != null) {
                isUpdatedToList = true;
            }
            if (isUpdatedToList) {
                mBleDevicesAdapter.clear();
                for (Parcelable parcel: bleDevices) {
                    BleDevice bleDevice = (BleDevice)parcel;
                    if (isCamera(bleDevice)) {
                        mBleDevicesAdapter.add(bleDevice);
                    }
                }
                mBleDevicesAdapter.notifyDataSetChanged();
            }
            mPrevDeviceArray = bleDevices;
        }

    }

    private void didReceiveStatus(int state) {
        // Status 1 opens the enable-Bluetooth prompt, and its result arrives in onActivityResult
        // under REQUESTCODE_ENABLE_BLE. Every other status is ignored.
        if(state == 1) {
            BleUtil.showEnableBleActivity(this, REQUESTCODE_ENABLE_BLE);
        }
    }

    /**
     * Keeps only devices whose name BluetoothLeClient classifies as EX or TR and that are not
     * already paired.
     */
    private boolean isCamera(BleDevice bleDevice) {
        String displayName = bleDevice.getDevice().getName();
        if (BluetoothLeClient.isEX(displayName) || BluetoothLeClient.isTR(displayName)) {
            // すでにペアリング済みのカメラは除去
            return ! BluetoothLeClient.isPaired(displayName);
        }
        return false;
    }

    /**
     * Reads the tapped device from the list's adapter. A device with no name opens the
     * enable-Bluetooth prompt instead of moving on. On success this activity finishes, so pressing
     * back does not return to the scan list.
     */
    private void didSelectBleDevice(AdapterView<?> parent, int position, String addressIfExist) {
        BleDevicesAdapter adapter = (BleDevicesAdapter)parent.getAdapter();
        BleDevice bleDevice = adapter.getItem(position);
        if (bleDevice != null) {
            if (bleDevice.getDevice().getName() != null) {
                Intent intent = new Intent(PairingActivity.this, ConnectToCameraViaBleActivity.class);
                intent.putExtra("SELECTED_BLE_DEVICE", bleDevice);
                if (addressIfExist != null) {
                    intent.putExtra("ADDRESS", addressIfExist);
                }
                startActivity(intent);
                finish();
            } else {
                BleUtil.showEnableBleActivity(PairingActivity.this, REQUESTCODE_ENABLE_BLE);
            }
        }
    }

    /**
     * The resource id passed to super is 0 because getView inflates mLayoutId itself.
     */
    public class BleDevicesAdapter extends ArrayAdapter<BleDevice>
    {
        private LayoutInflater mLayoutInflater;
        private int mLayoutId;

        public BleDevicesAdapter(Context context, int layoutId, List<BleDevice> bleDeviceList) {

            super(context, 0, bleDeviceList);

            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mLayoutId = layoutId;
        }
        @Override public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // A new row is inflated and its TextViews are cached in a ViewHolder tag, and recycled
            // rows reuse that holder without new findViewById calls.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(mLayoutId, parent, false);
                holder = new ViewHolder();
                holder.bleDeviceNameTextview = (TextView)convertView.findViewById(R.id.bleDeviceNameTextview);
                holder.rssiTextview = (TextView)convertView.findViewById(R.id.rssiTextview);
                holder.scanRecordTextview = (TextView)convertView.findViewById(R.id.scanRecordTextview);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            BleDevice bleDevice = getItem(position);

            // A null display name falls back to the no_name string. The RSSI field is cleared on
            // every bind, so a recycled row never shows stale text.
            String deviceName = BluetoothLeClient.deviceNameForDisplay(bleDevice.getDevice().getName());
            holder.bleDeviceNameTextview.setText((deviceName != null) ? deviceName : getString(R.string.no_name));
            holder.rssiTextview.setText("");

            return convertView;

        }
    }

    /**
     * Holds a row's TextViews so they are looked up once per inflated view.
     */
    static class ViewHolder
    {
        TextView bleDeviceNameTextview;
        TextView rssiTextview;
        TextView scanRecordTextview;
    }
}
