/*
 * Bound service that runs camera discovery while it is bound and reports the results as
 * broadcasts. onCreate builds a CameraServiceDiscoverer whose callbacks send ACTION_SERVICE_FOUND,
 * with name, address, port and info-map extras, or ACTION_SERVICE_LOST. onBind starts discovery
 * and onUnbind stops it. A ServiceInfoFilter, set by a client through the LocalBinder's service,
 * decides whether a found service is connectable; with no filter set, nothing is.
 */
package jp.co.dradania.exilimconnect.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.HashMap;

import javax.jmdns.ServiceInfo;

import jp.co.dradania.exilimconnect.camera.CameraServiceDiscoverer;

public class BonjourService extends Service {
	static private final String TAG = BonjourService.class.getSimpleName();

	static public final String ACTION_SERVICE_FOUND = "ACTION_SERVICE_FOUND";
	static public final String ACTION_SERVICE_LOST = "ACTION_SERVICE_LOST";
	static public final String EXTRA_NAME = "EXTRA_NAME";
	static public final String EXTRA_ADDRESS = "EXTRA_ADDRESS";
	static public final String EXTRA_PORT = "EXTRA_PORT";
	static public final String EXTRA_INFO = "EXTRA_INFO";

	static public interface ServiceInfoFilter {
		// 接続可能なサービスかどうか
		public boolean isConnectable(ServiceInfo inServiceInfo);
	}

	// Binder given to clients
	private final IBinder mBinder = new LocalBinder();

	// サービス発見用
	private CameraServiceDiscoverer mCameraServiceDiscoverer;
	private ServiceInfoFilter mServiceInfoFilter;


	/**
	 * Clients reach this instance through the binder, to set the filter or to call start and stop
	 * directly.
	 */
	public class LocalBinder extends Binder {
		public BonjourService getService() {
			// Return this instance of BonjourService so clients can call public methods
			return BonjourService.this;
		}
	}

	@Override
	public void onCreate() {
		mCameraServiceDiscoverer = new CameraServiceDiscoverer(this) {

			// サービスが発見された時はインテントでブロードキャストする
			@Override
			protected void onServiceFound(String inName, String inAddress, int inPort, HashMap<String, String> inInfo) {

				Intent theIntent = new Intent(ACTION_SERVICE_FOUND);

				theIntent.putExtra(EXTRA_NAME, inName);
				theIntent.putExtra(EXTRA_ADDRESS, inAddress);
				theIntent.putExtra(EXTRA_PORT, inPort);
				// HashMap is Serializable, so the info map travels as a serializable extra.
				theIntent.putExtra(EXTRA_INFO, inInfo);
				sendBroadcast(theIntent);
			}

			// サービスが見つからなくなった時はインテントでブロードキャストする
			@Override
			protected void onServiceLost() {
				sendBroadcast(new Intent(ACTION_SERVICE_LOST));
			}

			// 接続可能なサービスかどうかを問い合わせる
			@Override
			protected boolean isConnectableService(ServiceInfo inServiceInfo) {
				// Defaults to false, so until setServiceInfoFilter is called every discovered
				// service is rejected.
				boolean theResult = false;
				if (getServiceInfoFilter() != null) {
					theResult = getServiceInfoFilter().isConnectable(inServiceInfo);
				}
				return theResult;
			}
		};
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Discovery starts on bind rather than in onCreate, so a service that is only started
		// never searches.
		start();
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent inIntent) {
		// Android calls onUnbind once every client has unbound; stop passes false straight through
		// to the discoverer.
		stop();
		return super.onUnbind(inIntent);
	}

	@Override
	public int onStartCommand(Intent inIntent, int inFlags, int inStartId) {
        // A start request only logs; START_REDELIVER_INTENT asks the system to recreate a killed
        // service and deliver the last intent again.
        Log.i(TAG, "onStartCommand(" + inIntent + ", flags=" + inFlags + ", startId=" + inStartId + ")");

		//サービスが破棄された場合、システムが再作成する
		return START_REDELIVER_INTENT;
	}

	//******************************************************************************
	// アクセスメソッドの実装
	//******************************************************************************

	public ServiceInfoFilter getServiceInfoFilter() {
		return mServiceInfoFilter;
	}

	public void setServiceInfoFilter(ServiceInfoFilter inServiceInfoFilter) {
		// The filter can be replaced at any time, and isConnectableService reads it through the
		// getter on each check.
		mServiceInfoFilter = inServiceInfoFilter;
	}

	public void start() {
		mCameraServiceDiscoverer.start();
	}

	public void stop() {
		mCameraServiceDiscoverer.stop(false);
	}
}
