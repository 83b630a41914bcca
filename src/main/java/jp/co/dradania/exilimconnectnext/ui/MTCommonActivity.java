/*
 * Base screen for MT views that listens to BLE broadcasts while in front and, on each one, checks
 * whether any MT unit is still connected, returning to MainActivity and ending remote capture if
 * none is. It reads a SWITCH_MODE byte from its intent, which toLiveView forwards and uses to
 * choose the next screen when no camera manager exists.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.BluetoothLeClient;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.camera.RemoteCaptureManager;
import jp.co.dradania.exilimconnectnext.camera.params.AppMode;
import jp.co.dradania.exilimconnectnext.golf.view.activity.MTMeasureActivity;
import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;

public class MTCommonActivity extends FragmentActivity {

	private static final String TAG = MTCommonActivity.class.getSimpleName();
	private BroadcastReceiverWithFilter mBleStatusReceiver = new BleStatusReceiver();
	public App mApp;
	/**
	 * Set true when a GATT-disconnected broadcast arrives and not reset by this class.
	 */
	protected boolean mIsGATTDisconnected;

	/**
	 * Read from the SWITCH_MODE extra, 0 when absent, and forwarded to the next screen; toLiveView
	 * overwrites it with 7 before opening MTMeasureActivity.
	 */
	public byte mSwitchMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = App.getApp(this);
		Intent intent = getIntent();
		mSwitchMode = intent.getByteExtra("SWITCH_MODE", (byte) 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mBleStatusReceiver.register(this);
	}

	@Override
	protected void onPause() {
		mBleStatusReceiver.unregister(this);
		super.onPause();
	}

	private class BleStatusReceiver extends BroadcastReceiverWithFilter {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every listed action runs the MT check, not only GATT disconnect, so e.g. a
			// SERVICE_CONNECTED broadcast with no connected MT unit also closes the screen.
			String action = intent.getAction();
			if (action.equals("jp.co.dradania.exilimconnect.ble.ACTION_GATT_DISCONNECTED")) {
				mIsGATTDisconnected = true;
			}
			checkedConnectMT();
		}

		@Override
		public IntentFilter filter() {
			return filterWithActions("jp.co.dradania.exilimconnect.ble.ACTION_GATT_DISCONNECTED",
					"jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_SSID_AND_PASSWORD",
					"jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_NO_SSID_AND_PASSWORD",
					"jp.co.dradania.exilimconnect.app.BluetoothLeClient.SERVICE_CONNECTED",
					"jp.co.dradania.exilimconnect.app.BluetoothLeClient.SERVICE_DISCONNECTED",
					"jp.co.dradania.exilimconnect.app.BluetoothLeClient.DEVICE_CONNECTED",
					"jp.co.dradania.exilimconnect.app.BluetoothLeClient.CANCEL_CONNECT");
		}
	}

	public String getAddress() {
		List<String> addresses = mApp.getMTBleAddressList();
		// Null when the MT list is null or empty, else its first entry.
		return addresses != null && !addresses.isEmpty() ? addresses.get(0) : null;
	}

	public void toLiveView() {
		// A known but unconnected camera is woken over BLE and connection started in LIVEVIEW
		// without leaving; a connected one opens MTRemoteCaptureActivity with its address; with no
		// camera, SWITCH_MODE 1 opens it without an address and any other value opens
		// MTMeasureActivity with 7.
		CameraManager cameraManager = mApp.firstCameraManager();
		if (cameraManager != null) {
			if (!cameraManager.isConnected()) {
				mApp.wakeupBleDevice(cameraManager.getCameraAddressInfo().getAddress(), 0);
				mApp.startToConnectOrSaveAppMode(AppMode.LIVEVIEW);
			} else {
				Intent theIntent = new Intent(this, MTRemoteCaptureActivity.class);
				theIntent.putExtra("SWITCH_MODE", mSwitchMode);
				theIntent.putExtra("ADDRESS", cameraManager.getCameraAddressInfo());
				theIntent.putExtra("FIRST", true);

				startActivity(theIntent);
				finish();
			}
		} else {
			if (mSwitchMode == 1) {
				Intent theIntent = new Intent(this, MTRemoteCaptureActivity.class);
				theIntent.putExtra("SWITCH_MODE", mSwitchMode);
				startActivity(theIntent);
				finish();
			} else {
				mSwitchMode = 7;
				Intent intent = new Intent(this, MTMeasureActivity.class);
				intent.putExtra("SWITCH_MODE", mSwitchMode);
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * MainActivityを最前面にして終了します。
	 */
	private void finishActivityToTop() {
		Log.d(TAG, "finishActivityToTop");

		Intent theIntent = new Intent(this, MainActivity.class);
		theIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(theIntent);

		CameraManager cameraManager = mApp.firstCameraManager();
		if (cameraManager != null) {
			// startRemoteCapture(false) runs for any camera manager; live view and capture are
			// ended, with disconnect requested, only when a RemoteCaptureManager exists.
			cameraManager.startRemoteCapture(false);
			RemoteCaptureManager remoteCapture = cameraManager.getRemoteCaptureManager();
			if (remoteCapture != null) {
				remoteCapture.setNeedDisconnect(true);
				remoteCapture.endLive();
				cameraManager.stopRemoteCapture();
				cameraManager.stopLookIn(true);
			}
		}
		this.finish();
	}

	private void checkedConnectMT() {
		// Outside the golf app the screen always closes; in it, the screen stays only while some
		// MT address reports CONNECTED.
		boolean isFinish = true;
		if (mApp.isGolfApp()) {
			List<String> addresses = mApp.getMTBleAddressList();
			for (String address : addresses) {
				if (mApp.getConnectionStateForMT(address) == BluetoothLeClient.ConnectionState.CONNECTED) {
					isFinish = false;
					break;
				}
			}
		}

		if (isFinish) {
			finishActivityToTop();
		}
	}
}
