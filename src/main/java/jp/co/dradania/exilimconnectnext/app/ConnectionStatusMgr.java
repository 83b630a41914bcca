/*
 * Keeps a snapshot of Wi-Fi and BLE connection state in the ConnectionStatusProvider table. Each
 * refresh deletes every row of one Type and then inserts fresh rows, so provider observers see a
 * delete notification followed by insert notifications. start() registers the Wi-Fi receiver
 * always and the BLE receiver only when BleUtil reports OS and hardware support. It then takes an
 * initial snapshot of both. Later broadcasts trigger refreshes whose data is read from App, not
 * from the intents, and stop() unregisters both receivers.
 */
package jp.co.dradania.exilimconnectnext.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;

import jp.co.dradania.exilimconnectnext.util.BleUtil;
import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;

public class ConnectionStatusMgr {

	/**
	 * The int value is what is stored in the provider's TYPE column; fromInt maps any unknown
	 * value, such as 7, to NONE.
	 */
	public enum Type {
		NONE(0),
		WIFI(1),
		BLE(2);

		private final int mValue;
		private Type(int value) {
			mValue = value;
		}
		public int intValue() {
			return mValue;
		}
		public static Type fromInt(int value) {
			for (Type type : values()) {
				if (value == type.intValue()) {
					return type;
				}
			}
			return NONE;
		}
	}

	private static final String TAG = ConnectionStatusMgr.class.getSimpleName();

	private static final Uri CONTENT_URI =
			ConnectionStatusProvider.Columns.CONTENT_URI;

	private App mApplicationContext;
	/**
	 * Stays null when BLE is unavailable, which is why stop() checks it before unregistering.
	 */
	private BroadcastReceiverWithFilter mBLEActionReceiver;
	private BroadcastReceiverWithFilter mNetworkStateChangedReceiver
			= new NetworkStateChangedReceiver();

	public ConnectionStatusMgr(App applicationContext) {
		mApplicationContext = applicationContext;
	}

	private Context getContext() {
		return mApplicationContext;
	}

	public void start() {
		if (BleUtil.isAvalableWithOSVersion()
				&& BleUtil.isAvalableWithHardware(getContext())) {
			mBLEActionReceiver = new BLEActionReceiver();
			mBLEActionReceiver.register(getContext());
		}
		mNetworkStateChangedReceiver.registerFormal(getContext());

		// The initial refresh fills the table before any broadcast arrives.
		updateWiFiStatus();
		updateBleStatus();
	}

	public void stop() {
		mNetworkStateChangedReceiver.unregisterFormal(getContext());
		if (mBLEActionReceiver != null) {
			mBLEActionReceiver.unregister(getContext());
		}
	}

	private class BLEActionReceiver extends BroadcastReceiverWithFilter {
		@Override
		public IntentFilter filter() {
			// Any of these actions causes a full BLE refresh; the intent's contents are ignored.
			return filterWithActions(
					"jp.co.dradania.exilimconnect.ble.ACTION_GATT_DISCONNECTED",

					"jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_SSID_AND_PASSWORD",
					"jp.co.dradania.exilimconnect.app.BluetoothLeClient.ACTION_DELETE_PERIPHERAL_INFO",
					"jp.co.dradania.exilimconnect.app.BluetoothLeClient.DEVICE_CONNECTED"
					);
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			didChangedBleState();
		}
	}

	private class NetworkStateChangedReceiver extends BroadcastReceiverWithFilter {
		@Override
		public IntentFilter filter() {
			IntentFilter filter = new IntentFilter();
			filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
			filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			return filter;
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			switch (action) {
			case WifiManager.NETWORK_STATE_CHANGED_ACTION:
				NetworkInfo networkInfo =
						intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (networkInfo != null) {
					didChnagedNetworkState(networkInfo);
				}
				break;

			case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION:
				SupplicantState state =
						(SupplicantState)intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
				if (state != null) {
					didChnagedSupplicantState(state);
				}
				break;
			default:
				Log.w(TAG, "Unknown action: \"" + action + "\"");
				break;
			}
		}
	}

	private void didChangedBleState() {
		updateBleStatus();
	}

	private void didChnagedNetworkState(NetworkInfo networkInfo) {
		// Any Wi-Fi network state change triggers a refresh, so disconnect events also
		// replace the last Wi-Fi row.
		if (networkInfo.getTypeName().equals("WIFI")) {
			updateWiFiStatus();
		}
	}

	private void didChnagedSupplicantState(SupplicantState state) {
		// Wi-Fi status is taken from connectedSSID(), so do nothing here.
	}

	/**
	 * Rows pair display names with addresses by position, so the display-name list must be at
	 * least as long as the address list. Non-golf apps get a padding row when exactly one device
	 * is paired, or two padding rows when none are: one paired device gives two rows, and none
	 * gives two empty NOT_PAIRING rows. A golf app with none paired gets a single row.
	 */
	private void updateBleStatus() {
		removeWithType(Type.BLE);

		List<String> bleDisplayNameList = mApplicationContext.getBleDisplayNameList();
		if (bleDisplayNameList != null && bleDisplayNameList.size() > 0) {
			int index = 0;
			for (String address : mApplicationContext.getBleAddressList()) {
				BluetoothLeClient.ConnectionState connectionState =
						mApplicationContext.getConnectionState(address);
				insert(Type.BLE, bleDisplayNameList.get(index), connectionState.intValue());
				++index;
			}
			if (!mApplicationContext.isGolfApp()
					&& mApplicationContext.getBleAddressList().size() == 1) {
				insert(Type.BLE, "", BluetoothLeClient.ConnectionState.NOT_PAIRING.intValue());
			}

		// when unpairing
		} else {
			insert(Type.BLE, "",
					BluetoothLeClient.ConnectionState.NOT_PAIRING.intValue());
			if (!mApplicationContext.isGolfApp()) {
				insert(Type.BLE, "",
						BluetoothLeClient.ConnectionState.NOT_PAIRING.intValue());
			}
		}
	}

	private void updateWiFiStatus() {
		// Old Wi-Fi rows are removed first, so the table always ends with exactly one Wi-Fi row.
		removeWithType(Type.WIFI);
		final String connectedSsid = connectedSSID();
		if (connectedSsid != null) {
			insert(Type.WIFI, connectedSsid, 1);  // 1: on
		} else {
			insert(Type.WIFI, "", 0);  // 0: off
		}
	}

	/**
	 * Deletes all rows of the given type through the provider and returns the count; for BLE the
	 * argument becomes the string "2".
	 */
	private int removeWithType(Type type){
		final String whereClause = ConnectionStatusProvider.Columns.TYPE + "=?";
		final String[] whereArgs = new String[]{ String.valueOf(type.intValue()) };
		return getContext().getContentResolver().delete(CONTENT_URI, whereClause, whereArgs);
	}

	/**
	 * Treats null, "", "0x" and "unknown ssid" as not connected and returns null, which
	 * updateWiFiStatus turns into an empty-name row with status 0.
	 */
	private String connectedSSID() {
		String ssid = mApplicationContext.getConnectedSSID();
		if (ssid == null || ssid.equals("") || ssid.equals("0x")
				|| ssid.equals("unknown ssid")) {
			return null;
		}
		return ssid;
	}

	/**
	 * Writes one row through the provider, which assigns the _ID and notifies observers.
	 */
	public void insert(Type type, String name, int status) {
		ContentValues values = new ContentValues();
		values.put(ConnectionStatusProvider.Columns.TYPE, type.intValue());
		values.put(ConnectionStatusProvider.Columns.NAME, name);
		values.put(ConnectionStatusProvider.Columns.STATUS,status);

		getContext().getContentResolver().insert(CONTENT_URI, values);
	}
}
