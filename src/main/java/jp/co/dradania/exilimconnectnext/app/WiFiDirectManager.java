/*
 * Single process-wide instance that drives Wi-Fi Direct discovery, connection and disconnection
 * through WifiP2pManager. It republishes results as local broadcasts with
 * ACTION_WIFI_DIRECT_MANAGER. create() must run before instance(), and onCreate() registers the
 * receiver that feeds system Wi-Fi P2P events into the private handlers. A peers-changed event
 * leads to requestPeers and then onPeersAvailable, which refreshes mPeers and broadcasts
 * PEERS_AVAILABLE. A connected event stores the NetworkInfo and leads to requestConnectionInfo,
 * which ends in a CONNECTION_CHANGES broadcast. discoverPeers, connect and disconnect only log
 * whether their requests were accepted.
 */
package jp.co.dradania.exilimconnectnext.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;

/**
 * WiFi Direct関連機能を管理するクラス。
 */
public class WiFiDirectManager implements WifiP2pManager.PeerListListener, 
		WifiP2pManager.ConnectionInfoListener {
	
	private static final String TAG = WiFiDirectManager.class.getSimpleName();
	

	/** WiFi Direct管理からのイベント名 */
	public static final String ACTION_WIFI_DIRECT_MANAGER = "WIFI_DIRECT_MANAGER";
	
	/** ブロードキャストextraフィールドのキー。{@link Message}を格納 */
	public static final String EXTRA_MESSAGE = "MESSAGE";
	
	/** ブロードキャストextraフィールドのキー。Peerのリストを格納 */
	public static final String EXTRA_DEVICES = "DEVICES";
	
	/** ブロードキャストextraフィールドのキー。NetworkInfoを格納 */
	public static final String EXTRA_NETWORK_INFO = "networkInfo";

	
	/** コンテキスト */
	private final Context mContext;
	
	/** WiFi P2Pマネージャー */
	private WifiP2pManager mWifiP2pManager;

	/** WiFi P2Pチャネル オブジェクト */
	private WifiP2pManager.Channel mChannel;
	
	/** シングルトンインスタンス */
	private static WiFiDirectManager sInstance;
	
	/** WiFi P2Pがオンかオフか */
	private boolean mIsWifiP2pEnabled = false;
	
	/** 発見されたPeerのリスト */
	private ArrayList<WifiP2pDevice> mPeers = new ArrayList<WifiP2pDevice>();
	
	/**
	 * Created with the instance but not registered until onCreate(). onTerminate() unregisters it,
	 * so the two calls belong together.
	 */
	private BroadcastReceiverWithFilter mReceiver = new WifiP2pManagerReceiver();
	
	/** 接続中のNetworkInfo。切断時は<code>null</code> */
	private NetworkInfo mNetworkInfo;
	
	/**
	 * コンストラクター。Wi-Fi Direct利用
	 * @param context コンテキスト
	 */
	private WiFiDirectManager(final Context context) {
		mContext = context;
		
		mWifiP2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
		// Binding the channel to the main looper makes the listener callbacks run on the main
		// thread. The null argument means no ChannelListener is told if the channel is lost.
		mChannel = mWifiP2pManager.initialize(mContext, mContext.getMainLooper(), null);
	}
	
	/**
	 * インスタンス生成
	 * @param context コンテキスト
	 * @return 生成したインスタンス
	 */
	public static WiFiDirectManager create(final Context context) {
		// Only the first call builds the instance. Later calls return it and ignore their context
		// argument.
		if (sInstance == null) {
			sInstance = new WiFiDirectManager(context);
		}
		return instance();
	}
	
	/**
	 * 現在のインスタンス取得
	 * @return 現在のインスタンス
	 */
	public static WiFiDirectManager instance() {
		if (sInstance == null) {
			throw new IllegalStateException("No WiFiDirectManager yet constructed");
		}
		return sInstance;
	}
	
	/**
	 * コンテキスト
	 * @return コンテキスト
	 */
	private Context getContext() {
		return mContext;
	}
	
	/**
	 * Wifi P2Pが利用可能かどうかの状態
	 * @return WifiがEnabledなオンの時のみ<code>true</code>
	 */
	private boolean getIsWifiP2pEnabled() {
		return mIsWifiP2pEnabled;
	}
	
	/**
	 * Peerリスト取得
	 * @return Peerリスト
	 */
	public List<WifiP2pDevice> getPeers() {
		// Returns the live list, which onPeersAvailable clears and refills in place. Callers that
		// keep it see each refresh.
		return mPeers;
	}
	
    ////////////////////////////////////////////////////////////////
	// 状態遷移時の処理
    ////////////////////////////////////////////////////////////////
    
	/** 生成時 */
	public void onCreate() {
		Log.d(TAG, "onCreate");
		mReceiver.registerFormal(getContext());
	}

	/** 終了時 */
	public void onTerminate() {
		Log.d(TAG, "onTerminate");
		mReceiver.unregisterFormal(getContext());
	}
	
	/** 
	 * Wifi DirectでPeerを探索する。
	 */
	public void discoverPeers() {
		// onSuccess only means discovery has started. The peers arrive later through
		// WIFI_P2P_PEERS_CHANGED_ACTION, onPeersChanged and onPeersAvailable.
		mWifiP2pManager.discoverPeers(mChannel, new WifiP2pManager.ActionListener() {
					@Override
					public void onSuccess() {
						Log.d(TAG, "Discovery initiated.");
						// WifiP2pManager.PeerListListenerコールバックの onPeersAvailable(WifiP2pDeviceList pl)で
						// Peersが更新されたことを通知する
					}

					@Override
					public void onFailure(int reasonCode) {
						Log.w(TAG, "Discovery failed: "+reasonCode);
					}
				});

	}
	
	/**
	 * Wi-Fi Direct で接続開始
	 * @param device 接続先デバイス
	 */
	public void connect(WifiP2pDevice device) {
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = device.deviceAddress;
        // Push-button WPS setup, so no PIN is entered.
        config.wps.setup = WpsInfo.PBC;

        // The connection result arrives as WIFI_P2P_CONNECTION_CHANGED_ACTION, handled by
        // onConnectionChanged. These callbacks only log whether the request was accepted.
        mWifiP2pManager.connect(mChannel, config, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "WiFiDirectBroadcastReceiver will notify us. Ignore for now");
            }

            @Override
            public void onFailure(int reason) {
            	Log.w(TAG, "Connect failed. Retry. Reason :" + reason);
            }
        });
	}

	/**
	 * Wi-Fi Directのグループを削除して切断する。
	 */
	public void disconnect() {
		// Removing the group ends the connection. The resulting disconnect event reaches
		// onConnectionChanged, which clears mNetworkInfo.
		mWifiP2pManager.removeGroup(mChannel, new WifiP2pManager.ActionListener() {

			@Override
			public void onFailure(int reasonCode) {
				Log.w(TAG, "Disconnect failed. Reason :" + reasonCode);
			}

			@Override
			public void onSuccess() {
				Log.d(TAG, "removeGroup success");
			}

		});
	}
	
	
    ////////////////////////////////////////////////////////////////
	// Receiverイベントハンドラ
    ////////////////////////////////////////////////////////////////
	
	/** {@link WifiP2pManager.PeerListListener#onPeersAvailable(WifiP2pDeviceList)}イベント処理 */
	@Override
	public void onPeersAvailable(WifiP2pDeviceList peers) {
		Log.d(TAG, "onPeersAvailable("+peers+")");
		
		mPeers.clear();
		// Clearing first makes each report replace the list instead of adding to it, so peers that
		// vanished drop out.
		mPeers.addAll(peers.getDeviceList());
		// The broadcast carries the same mPeers list object that getPeers() returns.
		sendLocalBroadcast(new Intent(ACTION_WIFI_DIRECT_MANAGER)
				.putExtra(EXTRA_MESSAGE, Message.PEERS_AVAILABLE)
				.putParcelableArrayListExtra(EXTRA_DEVICES, mPeers));
	}
	
	/** {@link WifiP2pManager.ConnectionInfoListener#onConnectionInfoAvailable(WifiP2pInfo)}イベント処理 */
	@Override
	public void onConnectionInfoAvailable(WifiP2pInfo info) {
		Log.d(TAG, "onConnectionInfoAvailable("+info+")");
		
		// 接続中なら接続変化を通知する
		if (mNetworkInfo != null) {
			sendLocalBroadcast(new Intent(ACTION_WIFI_DIRECT_MANAGER)
					.putExtra(EXTRA_MESSAGE, Message.CONNECTION_CHANGES)
					.putExtra(EXTRA_NETWORK_INFO, mNetworkInfo));
			
		}
	}
	
	/**
	 * WiFi P2Pの状態変化時
	 * @param state WiFi P2Pの状態
	 */
	private void onStateChanged(int state) {
		Log.d(TAG, "onStateChanged(state: "+state+")");

		// Any other state counts as disabled, including the -1 read when the extra is missing.
		mIsWifiP2pEnabled = (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED);
	}

	/**
	 * 周囲のピア一覧の変更時
	 */
	private void onPeersChanged() {
		Log.d(TAG, "onPeersChanged()");

		if (mWifiP2pManager != null) {
			// Passing this as the PeerListListener routes the fresh list to onPeersAvailable.
			mWifiP2pManager.requestPeers(mChannel, this);
		}
	}

    /**
     * 接続状態の変化時
     * 
     * @param networkInfo ネットワーク情報
     */
	private void onConnectionChanged(NetworkInfo networkInfo) {
				
		Log.d(TAG, "onConnectionChanged("+networkInfo+")");
		
		if (mWifiP2pManager != null) {
			// ConnectionInfoListenerを通して、接続情報を取得する
			if (networkInfo.isConnected()) {
				// Stored before the request so that onConnectionInfoAvailable finds it and
				// includes it in the broadcast.
				this.mNetworkInfo = networkInfo;
				
				Log.d(TAG, "Will requestConnectionInfo");
				mWifiP2pManager.requestConnectionInfo(mChannel, this);
			} else {
				Log.d(TAG, "It's a disconnect");
				
				this.mNetworkInfo = null;
			}
		}
	}

	/**
	 * 自分のデバイス情報の変更時
	 * @param device デバイス情報
	 */
	private void onThisDeviceChanged(WifiP2pDevice device) {
		Log.d(TAG, "onThisDeviceChanged("+device+")");
	}
	
	
	////////////////////////////////////////////////////////////////
	// (BC)ブロードキャスト送信
	////////////////////////////////////////////////////////////////
	
	/**
	 * ローカルブロードキャストを送信する
	 * @param intent インテント
	 */
	private void sendLocalBroadcast(Intent intent) {
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
		localBroadcastManager.sendBroadcast(intent);
	}
	
	////////////////////////////////////////////////////////////////
	// メッセージ種別
	////////////////////////////////////////////////////////////////

	/**
	 * ブロードキャストで通知するメッセージ種別
	 */
	public enum Message {
		PEERS_AVAILABLE,
		CONNECTION_CHANGES,
	}
	
	
	////////////////////////////////////////////////////////////////
	// BroadcastReceiver
	////////////////////////////////////////////////////////////////

	/**
	 * WiFi P2Pイベントの受信
	 */
	private class WifiP2pManagerReceiver extends BroadcastReceiverWithFilter {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			switch (action) {
			///////////////////
			// イベント
			///////////////////
			
			// WiFi P2Pの有効/無効の変化
			case WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION:
				// -1 is not an ENABLED state, so a missing extra leaves P2P marked disabled.
				int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
				onStateChanged(state);
				break;
			case WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION:
				onPeersChanged();
				break;
			
			// Connectionの状態変化
			case WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION:
				NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
				onConnectionChanged(networkInfo);
				break;
			case WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION:
				WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
				onThisDeviceChanged(device);
				break;
				
			default:
				Log.w(TAG, "Unknown action: \""+action+"\"");
				break;
			}
		}

		@Override
		public IntentFilter filter() {
			// These four actions are the only ones registered, so the default branch in onReceive
			// only logs.
			return filterWithActions(
					WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION,
					WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION,
					WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION,
					WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION
					);
		}
	}
	
}
