/*
 * Shows connection status and the operation history list. onCreate fills the Wi-Fi SSID and BLE
 * device name once, through updateStat, and starts a CursorLoader that queries the history
 * provider, newest first. The loader callbacks swap each delivered cursor into a
 * SimpleCursorAdapter. setViewValue turns the raw date and type columns into display text. The
 * delete button shows a confirmation alert whose listener removes all history records.
 */
package jp.co.dradania.exilimconnect.ui;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.Date;

import jp.co.dradania.exilimconnect.R;
import jp.co.dradania.exilimconnect.app.OperationHistoryProvider;
import jp.co.dradania.exilimconnect.app.RemoteApp;
import jp.co.dradania.exilimconnect.camera.CameraService;

public class StatusActivity extends Activity
   implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, SimpleCursorAdapter.ViewBinder {

    /** ログ用タグ */
    @SuppressWarnings("unused")
    private static final String TAG = StatusActivity.class.getSimpleName();

    /**
     * Prefix removed from a connected BLE device name before it is shown.
     */
    private static String CASIO_BLE_DEV_PREFIX =   new String("EX-");

    /** ListView */
    private ListView          mListView;
    /*** アプリケーションクラスインスタンス */
    private RemoteApp mApplicationContext;
    /** アダプター */
    private SimpleCursorAdapter mAdapter;
    /** Known Device SSID */
    private TextView mWifiStatus;
    /** Known Device Name */
    private TextView mBleStatus;

    /*******************************************************************************************************************
     * 機能	    :アプリケーション起動時処理の実行
     * 引数	    :inSavedInstanceState:保存インスタンス
     * 戻り値	  :なし
     ******************************************************************************************************************/
    @Override
    protected void onCreate(Bundle inSavedInstanceState) {
        super.onCreate(inSavedInstanceState);

        setContentView(R.layout.activity_status);

        // アプリケーションクラスインスタンスを取得
        mApplicationContext = (RemoteApp) getApplicationContext();

        // CursorAdapterの生成
        String[] from = {
                "date",
                "type"
        };
        // Each "from" column pairs by position with a "to" view: date to dateTextView, type to
        // eventTextView. setViewValue then overrides how both are rendered.
        int[] to = {
                R.id.dateTextView,
                R.id.eventTextView
        };
        // The cursor starts as null; rows appear only after onLoadFinished swaps in the loaded
        // cursor.
        mAdapter = new SimpleCursorAdapter(this, R.layout.history_item,  null, from, to, 0);
        mAdapter.setViewBinder(this);

        // Adapterの保存
        mListView = (ListView) findViewById(R.id.historyListView);
        mListView.setAdapter(mAdapter);

        // Layoutの取得
        mWifiStatus = (TextView) findViewById(R.id.wifiStatTextView);
        mBleStatus = (TextView) findViewById(R.id.bleStatTextView);
        // ClickListener
        View deleteButton = findViewById(R.id.deleteHistoryButton);
        deleteButton.setOnClickListener(this);

        // 表示更新
        updateStat();

        // Loaderの初期化 -> LoaderCallbacks でデータを受信
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onClick(View inView) {
        if (inView.getId() == R.id.deleteHistoryButton) {
            // The listener calls removeAllOperationHistory. It is handed to showAlert together
            // with the title, message and two button-label resources.
            mApplicationContext.showAlert(this, 0,
                    R.string.delete_history,
                    R.string.delete_history_message,
                    R.string.delete_history_button_title,
                    android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface inDialog, int inWhich) {
                            mApplicationContext.getOperationHistoryMgr().removeAllOperationHistory();
                        }});
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem inItem) {
        // The action bar home button closes this screen. Other items go to the default handling.
        switch (inItem.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(inItem);
    }

    // --------------------------------------------------
    // SimpleCursorAdapter.ViewBinder
    // --------------------------------------------------
    @Override
    public boolean setViewValue(View inView, Cursor inCursor, int inColumnIndex) {
        // Returning false for any other column lets SimpleCursorAdapter bind that column in its
        // default way.
        boolean theResult = false;

        // 1:日時カラム
        if (inColumnIndex == 1) {
            // Column 1 holds epoch milliseconds. The shown text is the locale's long date plus "
            // kk:mm", a two-digit hour and minute appended after a space.
            Date    theDate = new Date(inCursor.getLong(inColumnIndex));
            StringBuilder   theBuilder;

            theBuilder = new StringBuilder(DateFormat.getLongDateFormat(this).format(theDate));
            theBuilder.append(DateFormat.format(" kk:mm", theDate));

            TextView theTextView = (TextView) inView;
            theTextView.setText(theBuilder);

            theResult = true;

        // 2:種別カラム
        } else if (inColumnIndex == 2) {
            String  theEvent;

            // Column indexes 1 to 3 depend on the provider's column order, because the loader
            // passes a null projection, which returns every column.
            String theType = inCursor.getString(inColumnIndex);
            // 種別ごとの表示文字列（受信系は3番カラムの枚数を埋め込む）
            switch (theType) {
                case "Paring":
                    theEvent = getString(R.string.operation_history_paring);
                    break;
                case "LiveView":
                    theEvent = getString(R.string.operation_history_live_view);
                    break;
                case "ReceiveImage":
                    // The count in column 3 fills the format placeholder. For example, a
                    // ReceiveImage row holding 5 passes 5 into the operation_history_receive_image
                    // string.
                    theEvent = String.format(getString(R.string.operation_history_receive_image), inCursor.getInt(3));
                    break;
                case "AutoReceive":
                    theEvent = String.format(getString(R.string.operation_history_auto_receive), inCursor.getInt(3));
                    break;
				case "ReceiveInBrowser":
					theEvent = String.format(getString(R.string.operation_history_receive_in_browser), inCursor.getInt(3));
					break;
                default:
                    // An unknown type shows empty text. Because list item views are reused, this
                    // also clears any text left from an earlier row.
                    theEvent = "";
            }

            TextView    theTextView = (TextView) inView;
            theTextView.setText(theEvent);

            theResult = true;
        }

        return theResult;
    }

    // --------------------------------------------------
    // LoaderCallbacks implementation
    // --------------------------------------------------
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A null projection and null selection return every column of every row. "date DESC" puts
        // the newest entries first.
        return new CursorLoader(
                this,
                OperationHistoryProvider.OperationHistoryColumns.CONTENT_URI,
                null,
                null, null,
                "date DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Regist new cursor.
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Remove old cursor.
        mAdapter.swapCursor((Cursor) null);
    }

    // --------------------------------------------------
    // private method
    // --------------------------------------------------
    private void updateStat() {
        // Wi-Fi SSID
        CameraService   theCameraService = mApplicationContext.getCameraService();
        // The SSID is shown only when a camera service exists and the SSID is non-null and not "",
        // "0x" or "unknown ssid". Otherwise the not-connected text is shown.
        String          theSSID = mApplicationContext.getConnectedWifiSSID();
        if ((theCameraService != null) && (theSSID != null) && !theSSID.equals("") && !theSSID.equals("0x") && !theSSID.equals("unknown ssid")) {
            mWifiStatus.setText(theSSID);
        } else {
            mWifiStatus.setText(R.string.not_connectted);
        }

        // BLE Device Name（2:接続中）
        if (mApplicationContext.getConnectionState() == 2) {
            // Status runs only once, from onCreate, so these labels are not refreshed while the
            // screen stays open.
            String theName = mApplicationContext.getTargetBleDeviceName();
            // "EX-" prefix
            if (theName.startsWith(CASIO_BLE_DEV_PREFIX)) {
                // For example, "EX-ABC123" becomes "ABC123". A name without the prefix is shown
                // unchanged.
                theName = theName.substring(CASIO_BLE_DEV_PREFIX.length());
            }
            mBleStatus.setText(theName);
        } else {
            mBleStatus.setText(R.string.not_connectted);
        }
    }
}
