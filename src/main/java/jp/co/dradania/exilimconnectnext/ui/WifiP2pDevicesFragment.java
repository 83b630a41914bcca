/*
 * Presents a dialog that discovers Wi-Fi Direct peers and connects to the one the user taps.
 * onCreateDialog registers an inner receiver, asks the WiFiDirectManager singleton to discover
 * peers and attaches an empty adapter. The manager's broadcasts then reach onWiFiDirectManager,
 * where a PEERS_AVAILABLE message replaces the list contents with the devices carried in the
 * intent. Tapping a row hands that device to the manager's connect and closes the dialog; Cancel
 * closes it without connecting.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.WiFiDirectManager;
import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;

/**
 * WiFiピアツーピア端末一覧用 Dialog Fragment
 */
public class WifiP2pDevicesFragment extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /** 本クラスのTag名 */
    private static final String TAG = WifiP2pDevicesFragment.class.getSimpleName();

    /** キャンセルボタン */
    private Button mCancelButton;
    /** リストView */
    private ListView mListView;
    /** 内部受信機 */
    private BroadcastReceiverWithFilter mReceiver = new WifiP2pManagerReceiver();

    /**
     * 本クラスインスタンスを取得
     *
     * @return DialogFragment インスタンス
     */
    public static WifiP2pDevicesFragment newInstance() {
        WifiP2pDevicesFragment f = new WifiP2pDevicesFragment();
        // The arguments bundle is empty, so getArguments returns a non-null bundle that holds no
        // entries.
        f.setArguments(new Bundle());
        return f;
    }

    /**
     * Style is set before super.onCreateDialog because the dialog takes its theme when it is
     * created. The receiver registered here is unregistered in dismissWithBlock, used by Cancel
     * and item clicks, or in onDestroyView when the dialog closes any other way.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // DialogFragment 共通スタイルの設定
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme);

        // Dialogの取得
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Viewの設定
        dialog.setContentView(R.layout.fragment_wifi_p2p_devices);

        // BroadcastReceiverの登録
        mReceiver.register(getActivity());

        // ListView と Cancel Button の設定
        mListView = (ListView)dialog.findViewById(R.id.devicesListView);
        mCancelButton = (Button)dialog.findViewById(R.id.cancelButton);
        if (mCancelButton != null) {
            mCancelButton.setOnClickListener(this);
        }
        // Discovery starts only when the list exists, so results that arrive later have an adapter
        // to fill.
        if (mListView != null) {
            // ピア検索を開始
            WiFiDirectManager.instance().discoverPeers();
            // ListViewのセットアップ
            ArrayList<WifiP2pDevice> list = new ArrayList<WifiP2pDevice>();
            // simple_list_item_1 provides the android.R.id.text1 view that the adapter's getView
            // fills with the device name.
            mListView.setAdapter(new WifiP2pDevicesAdapter(getActivity(), android.R.layout.simple_list_item_1, list));
            mListView.setOnItemClickListener(this);
        }

        return dialog;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the Cancel button is wired to this listener.
        if (id == R.id.cancelButton) {
            dismissWithBlock();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 接続先候補のピアを１つ取得
        ArrayAdapter<WifiP2pDevice> adapter = (ArrayAdapter) mListView.getAdapter();
        // The position indexes the adapter directly because the list has no header views; the
        // device comes from the last PEERS_AVAILABLE broadcast.
        WifiP2pDevice device = adapter.getItem(position);

        // WiFiピアツーピア接続
        WiFiDirectManager mg = WiFiDirectManager.instance();
        // The connect request goes to the shared manager, and the dialog closes at once without
        // waiting for the outcome.
        mg.connect(device);

        // 本画面を終了
        dismissWithBlock();
    }

    /**
     * 本Dialog を表示
     * @param activity Activity instance で利用
     * @return DialogFragment
     */
    public WifiP2pDevicesFragment show(Activity activity) {
        // Returns this so creation and display can be chained, e.g. newInstance().show(activity);
        // TAG is the fragment-manager tag.
        show(activity.getFragmentManager(), TAG);
        return this;
    }

    /** 画面を消して、受信機を解除 */
    private void dismissWithBlock() {
        // Because onDestroyView unregisters too, that later call finds the receiver already gone
        // after a dismissal from here.
        mReceiver.unregister(getActivity());
        dismiss();
    }

    @Override
    public void onDestroyView() {
        // LocalBroadcastManager ignores a receiver that is already unregistered.
        mReceiver.unregister(getActivity());
        super.onDestroyView();
    }

    /**
     * WiFiDiectManager経由の、受信データを処理
     *
     * @param message メッセージ
     * @param intent 受信したインテント
     */
    private void onWiFiDirectManager(WiFiDirectManager.Message message, Intent intent) {
        // The dialog ignores every message other than PEERS_AVAILABLE.
        switch (message) {
        case PEERS_AVAILABLE: // ピアを発見
            // 通知された deviceList を PeersList に適用
            ArrayList<WifiP2pDevice> deviceList =
                    intent.getParcelableArrayListExtra("DEVICES");
            ArrayAdapter<WifiP2pDevice> adapter = (ArrayAdapter)mListView.getAdapter();
            // Clear followed by addAll replaces the list with the latest snapshot rather than
            // merging: if 3 devices were shown and a broadcast lists 2, the list then shows just
            // those 2.
            adapter.clear();
            adapter.addAll(deviceList);
            break;
        }
    }

    /** WifiP2pManager による BroadcastReceiver */
    private class WifiP2pManagerReceiver extends BroadcastReceiverWithFilter {
        /**
         * このDialogで受信するBroadcastの Actionを記述して、
         * BroadcastReceiver.filter を設定
         */
        @Override
        public IntentFilter filter() {
            // The receiver subscribes to this one action, so the default branch in onReceive only
            // logs any other action that arrives.
            return filterWithActions(
                    "WIFI_DIRECT_MANAGER");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
            case "WIFI_DIRECT_MANAGER": // WiFiDiectManager
                // The manager's message type travels as the serializable extra "MESSAGE";
                // onWiFiDirectManager reads the peer data from the same intent.
                WiFiDirectManager.Message msg =
                        (WiFiDirectManager.Message)
                                intent.getSerializableExtra(
                                        "MESSAGE");
                onWiFiDirectManager(msg, intent);
                break;
            default: // Unknown
                Log.w(TAG, "Unknown action: \"" + action + "\"");
                break;
            }
        }
    }

    /** Device items */
    public class WifiP2pDevicesAdapter extends ArrayAdapter<WifiP2pDevice> {
        /** Layout inflater */
        private final LayoutInflater mLayoutInflater;
        /** Layout ID */
        private final int mLayoutId;

        /**
         * Constructor
         *
         * @param context Activity context
         * @param layoutId レイアウトID
         * @param list WifiP2pDevice のリスト
         */
        public WifiP2pDevicesAdapter(Context context,
                                     int layoutId,
                                     List<WifiP2pDevice> list) {
            // ArrayAdapter gets resource id 0 because getView below inflates mLayoutId itself and
            // never calls the superclass getView.
            super(context, 0, list);
            mLayoutInflater =
                    (LayoutInflater)
                            context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            mLayoutId = layoutId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when no recycled view is offered; its text1 view is cached in
            // a ViewHolder tag so reused rows skip findViewById.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(mLayoutId, parent, false);
                holder = new ViewHolder();
                holder.deviceNameTextView = (TextView) convertView.findViewById(android.R.id.text1);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            WifiP2pDevice device = getItem(position);
            // Rows show the device name only; the device address and status are not displayed.
            holder.deviceNameTextView.setText(device.deviceName);

            return convertView;
        }
    }

    /** ListView用 ViewHolder */
    static class ViewHolder {
        /** デバイス名TextView */
        TextView deviceNameTextView;
    }
}
