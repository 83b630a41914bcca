/*
 * Lists nearby Bluetooth LE devices whose names mark them as unpaired cameras, and lets the user
 * pick one to connect to. Scanning runs through the shared RemoteApp application object: onResume
 * registers a notification listener and, after a short delay, starts the scan service; onPause
 * cancels that delay, stops scanning and unregisters the listener. Scan results arrive through the
 * listener's onBleScan, are filtered by isCamera and replace the adapter's contents. Picking a
 * named device starts ConnectToCameraViaBleActivity with the BleDevice as an extra and closes this
 * screen; a nameless device instead brings up the prompt to enable Bluetooth.
 */
package jp.co.dradania.exilimconnect.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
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
import java.util.List;

import jp.co.dradania.exilimconnect.R;
import jp.co.dradania.exilimconnect.app.RemoteApp;
import jp.co.dradania.exilimconnect.bleservice.BleDevice;
import jp.co.dradania.exilimconnect.util.BleUtil;
import jp.co.dradania.exilimconnect.util.ByteArrayUtil;
import jp.co.dradania.exilimconnect.util.Util;

public class PairingActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
    private static final String TAG = PairingActivity.class.getSimpleName();
    
    /**
     * When true, each scanned device is listed using the debug row layout with RSSI and scan
     * record, isCamera accepts every device, and each scan result is logged.
     */
    private static boolean SHOW_DEBUG_INFO = false;
    /**
     * Listed device names must begin with this prefix, and the prefix is stripped from the name
     * shown in each row.
     */
    private static String CASIO_BLE_DEV_PREFIX = "EX-";
    /**
     * A name ending in this suffix, a single space, is left out of the list by isCamera.
     */
    private static String CASIO_BLE_DEV_PAIRED_SUFFIX = " ";
    
    private ProgressBar mActivityIndicator;
    private ListView mCamerasListView;
    private BleDevicesAdapter mBleDevicesAdapter;
    private RemoteApp mApplicationContext;
    private RemoteApp.NotificationListener mNotificationListener;
    private Button mScanButton;
    private Button mBluetoothSettingButton;
    
    /**
     * Holds the pending scan start scheduled in onResume, so onPause can cancel it if the screen
     * is left before it fires.
     */
    private Util.DelayedTask mDelayedResume = new Util.DelayedTask();
    
    /**
     * Delay in milliseconds between onResume and the automatic scan start.
     */
    private static final int RESUME_DELAY = 1500; //1.5sec
    /**
     * Request code passed when asking to enable Bluetooth; onActivityResult matches on it to
     * recognise the reply.
     */
    private static final int REQUESTCODE_ENABLE_BLE = 1234;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        
        // The application object is cast to RemoteApp, which owns the scan service state and the
        // notification listener registry used below.
        this.mApplicationContext = (RemoteApp)getApplicationContext();
        this.mNotificationListener = new NotificationListener();
        
        setContentView(R.layout.activity_pairing);
        
        // Set up back button in action bar.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Set up the camera list view.
        if (SHOW_DEBUG_INFO) {
            mBleDevicesAdapter =
                    new BleDevicesAdapter(this, R.layout.ble_device_debug_item, new ArrayList<BleDevice>());
        }
        else {
            mBleDevicesAdapter =
                    new BleDevicesAdapter(this, R.layout.ble_device_item, new ArrayList<BleDevice>());
        }
        mCamerasListView = (ListView)findViewById(R.id.camerasListView);
        mCamerasListView.setAdapter(mBleDevicesAdapter);
        mCamerasListView.setOnItemClickListener(this);
        // Set up activity indicator.
        mActivityIndicator = (ProgressBar)findViewById(R.id.paringActivityIndicator);
        
        // Set up buttons.
        mScanButton = (Button)findViewById(R.id.scanButton);
        mScanButton.setOnClickListener(this);
        // Both buttons stay disabled on an OS version without BLE support, matching the error that
        // onResume shows in that case.
        mScanButton.setEnabled(BleUtil.isAvalableWithOSVersion());
        
        mBluetoothSettingButton = (Button)findViewById(R.id.bluetoothSettingButton);
        mBluetoothSettingButton.setOnClickListener(this);
        mBluetoothSettingButton.setEnabled(BleUtil.isAvalableWithOSVersion());
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        
        // Registered here and removed in onPause, so scan and status callbacks reach this screen
        // only while it is resumed.
        mApplicationContext.addNotificationListener(mNotificationListener);
        
        // Check BLE state
        if (!BleUtil.isAvalableWithOSVersion()) {
            mApplicationContext.errorAlert(this, R.string.os_not_support_bluetooth_le);
            mActivityIndicator.setVisibility(View.INVISIBLE);
        }
        else if (!BleUtil.isAvalableWithHardware(this)) {
            mApplicationContext.errorAlert(this, R.string.hardware_not_support_bluetooth_le);
            mActivityIndicator.setVisibility(View.INVISIBLE);
        }else {
            // The scan starts after RESUME_DELAY; the inner runOnUiThread makes sure
            // startOrStopScan, which changes the button text and spinner, runs on the UI thread
            // whatever thread the delayed task fires on.
            mDelayedResume.start(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //Scan will start in this process.
                            startOrStopScan(true);
                        }
                    });
                }
            }, RESUME_DELAY);
        } 
    }
    
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        
        // Stop delayed resume process.
        mDelayedResume.cancelStart();
        
        // Stopping is skipped when BLE is unavailable by OS version or hardware, since onResume
        // never schedules a scan in those cases.
        if (BleUtil.isAvalableWithOSVersion() && BleUtil.isAvalableWithHardware(this)) {
            startOrStopScan(false);
        }
        
        mApplicationContext.removeNotificationListener(mNotificationListener);

        super.onPause();
    }
    
    @Override
    public void onBackPressed() {
        // Back simply finishes, the same as the action bar home button.
        finish();
    }
    
    @Override
    public void onItemClick(AdapterView<?> inParent, View inView, int inPosition, long inId) {
        BleDevicesAdapter theAdapter = (BleDevicesAdapter)inParent.getAdapter();
        BleDevice theBleDevice = theAdapter.getItem(inPosition);
        if (theBleDevice != null) {
            // A null name leads to the enable-Bluetooth prompt instead of a connection attempt.
            if (theBleDevice.getDevice().getName() != null) {
                Intent theIntent = new Intent(this, ConnectToCameraViaBleActivity.class);
                // BleDevice arrives as a Parcelable in scan results, so it travels as an extra
                // under this key, which the receiving activity has to read by the same name.
                theIntent.putExtra("ExtraSelectedBleDevice", theBleDevice);
                this.startActivity(theIntent);
                // Finishing removes the pairing screen from the back stack, so going back from the
                // connect screen does not return here.
                this.finish();
            }
            else {
                Log.w(TAG, "BluetoothDevice.getName() returns null.");
                BleUtil.showEnableBleActivity(PairingActivity.this, REQUESTCODE_ENABLE_BLE);
            }
        }
    }
    
    @Override
    public void onClick(View inView) {
        if (inView == mScanButton) {
            // Toggles scanning from the application's current scan state rather than from a flag
            // kept in this activity.
            startOrStopScan(!mApplicationContext.getIsBleScanServiceStarted());
        }
        else if (inView == mBluetoothSettingButton) {
            // Call Bluetooth Settings.
            startOrStopScan(false);
            Intent theIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivity(theIntent);
        }
    }
    
    /**
     * Action Bar item's selection callback method.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rResult = false;
        
        switch (item.getItemId()) {
        // Action Bar's back button behaves same as Navigation back button.
        case android.R.id.home:
            finish();
            rResult = true;
            break;
        
        default:
            rResult = super.onOptionsItemSelected(item);
        }
        
        return rResult;
    }
    
    /**
     * Called after startActivityForResult().
     */
    @Override
    protected void onActivityResult(int inRequestCode, int inResultCode, Intent inData) {
        Log.i(TAG, "onActivityResult(" + inRequestCode + ", " + inResultCode + ", " + inData + ")");
        
        switch (inRequestCode) {
        // Only the enable-Bluetooth reply is handled, and only by logging; no scan is restarted
        // from here.
        case REQUESTCODE_ENABLE_BLE:
            // BLE_ENABLE Request.
            switch (inResultCode) {
            case RESULT_OK:
                Log.i(TAG, "BLE will turn on..");
                break;
            case RESULT_CANCELED:
                Log.w(TAG, "User has rejected to turn on Bluetooth or an error has occurred");
                break;
            }
            break;
        }
    }
    
    //*********************************************************************************************
    // BLE
    //*********************************************************************************************

    protected class NotificationListener extends RemoteApp.NotificationListener {
        @Override
        public void onBleStatus(int inStatus) {
            // 1: BLE has to be enabled.
            if (inStatus == 1) {
                // Status 1 is the only status acted on; the prompt's outcome comes back through
                // onActivityResult with REQUESTCODE_ENABLE_BLE.
                Log.w(TAG, "Will show showEnableBleActivity.");
                // IMPORTANT : The constant is activity specific.
                BleUtil.showEnableBleActivity(PairingActivity.this, REQUESTCODE_ENABLE_BLE);
            }
        }

        @Override
        public void onBleScan(Parcelable[] inBleDevices) {
            // didBleScan replaces the list with this array, so the list shows only the devices of
            // the latest callback.
            didBleScan(inBleDevices);
        }
    }
    
    /**
     * Start and stop are each guarded by the application's scan state, so a repeated call in the
     * same direction does nothing and the button text and spinner change only on a real
     * transition.
     */
    private void startOrStopScan(boolean isStart) {
        if (isStart) {
            if (!mApplicationContext.getIsBleScanServiceStarted()) {
                mApplicationContext.startBleScanService();
                mScanButton.setText(R.string.stop_scan);
                mActivityIndicator.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (mApplicationContext.getIsBleScanServiceStarted()) {
                mApplicationContext.stopBleScanService();
                mScanButton.setText(R.string.scan);
                mActivityIndicator.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    private void didBleScan(Parcelable[] inBleDevices) {
        if (mBleDevicesAdapter != null) {
            // Clearing before re-adding keeps the list to the latest results; for example, with
            // debug info off, a callback holding devices named "EX-A", "EX-B " and null lists only
            // "EX-A".
            mBleDevicesAdapter.clear();
            
            for (Parcelable theParcelable : inBleDevices) {
                BleDevice theBleDevice = (BleDevice)theParcelable;
                if (isCamera(theBleDevice)) {
                    mBleDevicesAdapter.add(theBleDevice);
                }
            }
            mBleDevicesAdapter.notifyDataSetChanged();
        }

        for (Parcelable theParcelable : inBleDevices) {
            BleDevice theBleDevice = (BleDevice)theParcelable;
            if (SHOW_DEBUG_INFO) {
                Log.i(TAG, "BLeDevice: \"" + theBleDevice.getDevice().getName() + "\", rssi: "
                        + theBleDevice.getRssi() + ", deviceAddress: " + theBleDevice.getDeviceAddress());
            }
            else {
                if (theBleDevice.getDevice().getName() != null) {
                }
            }
        }
    }
    
    /**
     * Returns true for every device in debug mode; otherwise the name must be non-null, start with
     * the prefix and not end with the paired suffix, so "EX-A" passes while "EX-A " and "A" do
     * not.
     */
    private boolean isCamera(BleDevice inBleDevice) {
        boolean rResult = true;
        
        if (!SHOW_DEBUG_INFO) {
            String theDeviceName = inBleDevice.getDevice().getName();
            
            if (theDeviceName != null // Device name must not be null.
                    && theDeviceName.startsWith(CASIO_BLE_DEV_PREFIX) // Device name must start the PREFIX name.
                    ) {
                if (theDeviceName.endsWith(CASIO_BLE_DEV_PAIRED_SUFFIX)) {
                    rResult = false;
                }
            }
            else {
                rResult = false;
            }
        }
        
        return rResult;
    }
    
    //*********************************************************************************************
    // Classes
    //*********************************************************************************************
    
    static class ViewHolder
    {
        /**
         * Row views are looked up once per inflated row and cached in the row's tag, so recycled
         * rows skip the findViewById calls.
         */
        TextView bleDeviceNameTextview;
        TextView rssiTextview;
        TextView scanRecordTextview;
    }
 
    /**
     * BleDevice list adapter.
     */
    public class BleDevicesAdapter extends ArrayAdapter<BleDevice>
    {
        private LayoutInflater mLayoutInflater;
        private int mLayoutId;

        public BleDevicesAdapter(Context inContext, int inLayoutId, List<BleDevice> inObjects) {
            // The resource id 0 given to the superclass is not used for rows, because getView
            // inflates mLayoutId itself.
            super(inContext, 0, inObjects);
            mLayoutInflater =
                    (LayoutInflater)inContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mLayoutId = inLayoutId;
        }

        @Override
        public View getView( final int inPosition, View inConvertView, final ViewGroup inParent ) {
            ViewHolder theViewHolder;

            // A row is inflated only when the list has none to recycle; a recycled row already
            // carries its ViewHolder in its tag.
            if ( inConvertView == null ) {
                inConvertView = mLayoutInflater.inflate(mLayoutId, inParent, false);
                theViewHolder = new ViewHolder();
                
                theViewHolder.bleDeviceNameTextview = (TextView)inConvertView.findViewById(R.id.bleDeviceNameTextview);
                theViewHolder.rssiTextview = (TextView)inConvertView.findViewById(R.id.rssiTextview);
                theViewHolder.scanRecordTextview = (TextView)inConvertView.findViewById(R.id.scanRecordTextview);
                
                inConvertView.setTag(theViewHolder);
            } else {
                theViewHolder = (ViewHolder)inConvertView.getTag();
            }

            final BleDevice bleDevice = this.getItem( inPosition );
            
            String theName = bleDevice.getDevice().getName();
            if (theName == null) {
                // Null case
            } 
            else if (theName.startsWith(CASIO_BLE_DEV_PREFIX)) {
                // The prefix is stripped for display, so "EX-A" shows as "A"; other names are
                // shown unchanged and a null name shows the no_name string.
                theName = theName.substring(CASIO_BLE_DEV_PREFIX.length());
            } else  {
                // Not CASIO device case
            } 
            
            theViewHolder.bleDeviceNameTextview.setText((theName == null)? getString(R.string.no_name): theName);
            
            if (SHOW_DEBUG_INFO) {
                theViewHolder.rssiTextview.setText(Integer.toString(bleDevice.getRssi()));
                // The scan record bytes are shown as a hex string only in debug rows; in normal
                // mode the RSSI field is set empty and the scan record field is left as the layout
                // gives it.
                theViewHolder.scanRecordTextview.setText(ByteArrayUtil.getHexStringFromBytes(bleDevice.getScanRecord()));
            }else {
                theViewHolder.rssiTextview.setText("");
            }

            return inConvertView;
        }

    }

}
