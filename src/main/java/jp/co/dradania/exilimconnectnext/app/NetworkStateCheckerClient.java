/*
 * Starts and stops NetworkStateCheckerService, and registers and unregisters a caller-supplied
 * receiver for its network-state broadcast. mIsStarted ties the two together: start only logs a
 * warning once started, and stop only logs a warning when not started. This way the receiver is
 * registered at most once through this client and is unregistered only after start registered it.
 */
package jp.co.dradania.exilimconnectnext.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import jp.co.dradania.exilimconnectnext.service.NetworkStateCheckerService;

/**
 * ネットワークの切断、再接続を検出するサービスを操作するためのクラス.
 */
public class NetworkStateCheckerClient {

    private static final String TAG = NetworkStateCheckerClient.class.getSimpleName();

    /**
     * このクラスを使用するコンテキスト.
     */
    private Context mContext;

    /**
     * ネットワークの切断、再接続を通知してくるブロードキャストレシーバ.
     */
    private BroadcastReceiver mBroadcastReceiver;

    /**
     * 開始済みかどうか.
     */
    private boolean mIsStarted;

    /**
     * コンストラクタ.
     *
     * @param context  コンテキスト
     * @param receiver ネットワークの再接続を通知してくるブロードキャストレシーバ
     */
    public NetworkStateCheckerClient(Context context, BroadcastReceiver receiver) {
        // Both are kept for the life of the client, so start and stop always act on this same
        // context and receiver.
        mContext = context;
        mBroadcastReceiver = receiver;
    }

    /**
     * サービスが開始済みかどうか判定する.
     *
     * @return サービス開始済みの場合はtrue、そうでない場合はfalse
     */
    public boolean isStarted() {
        return mIsStarted;
    }

    /**
     * 接続状態監視サービスを開始する.
     *
     * @return サービス開始要求を行った場合はtrue、すでにサービスが開始されている場合はfalse
     */
    public boolean start() {
        boolean result = false;
        if (!isStarted()) {
            // The receiver gets only broadcasts whose action equals this exact string, so it must
            // match the action the service sends.
            IntentFilter intentFilter = new IntentFilter("jp.co.dradania.exilimconnect.servic.NetworkStateCheckerService.action.NETWORK_STATE_CHANGED");
            // The receiver is registered before the service is started, so broadcasts the service
            // sends once it is running can already reach it.
            getContext().registerReceiver(mBroadcastReceiver, intentFilter);

            // The intent names the service class explicitly and is built from the application
            // context.
            Intent intent = new Intent(getContext().getApplicationContext(), NetworkStateCheckerService.class);
            getContext().startService(intent);

            mIsStarted = true;
            result = true;
        } else {
            Log.w(TAG, "Already started.");
        }
        return result;
    }

    /**
     * 接続状態監視サービスを停止する.
     */
    public void stop() {
        if (isStarted()) {
            // Unregistering a receiver that is not registered throws IllegalArgumentException; the
            // mIsStarted check prevents that for receivers registered by start.
            getContext().unregisterReceiver(mBroadcastReceiver);
            Intent intent = new Intent(getContext().getApplicationContext(), NetworkStateCheckerService.class);
            getContext().stopService(intent);
            // Cleared so that a later start registers the receiver and starts the service again.
            mIsStarted = false;
        } else {
            Log.w(TAG, "Already stopped.");
        }
    }

    /**
     * コンテキストを取得する.
     *
     * @return コンテキスト
     */
    private Context getContext() {
        return mContext;
    }
}
