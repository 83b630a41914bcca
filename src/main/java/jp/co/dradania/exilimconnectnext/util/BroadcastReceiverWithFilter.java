/*
 * Lets a subclass declare the actions it receives in filter() and then register or unregister
 * itself, either through the app-local LocalBroadcastManager or through the Context. The two
 * routes are separate, so a receiver must be unregistered by the same route it was registered
 * with.
 */
package jp.co.dradania.exilimconnectnext.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * register / unregister をフィルターとまとめて記述できるようにしたクラス
 */
public abstract class BroadcastReceiverWithFilter extends BroadcastReceiver {

    public IntentFilter filterWithActions(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        return filter;
    }

    /**
     * 受信するActionのリスト
     *
     * @return フィルター
     */
    public abstract IntentFilter filter();

    /**
     * 登録
     */
    public void register(Context context) {
        // filter() is called on each registration, so a fresh filter is built every time.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter());
    }

    /**
     * 解除
     */
    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    /**
     * 登録(LocalBroadcastを使わない)
     */
    public void registerFormal(Context context) {
        context.registerReceiver(this, filter());
    }

    /**
     * 解除(LocalBroadcastを使わない)
     */
    public void unregisterFormal(Context context) {
        context.unregisterReceiver(this);
    }
}
