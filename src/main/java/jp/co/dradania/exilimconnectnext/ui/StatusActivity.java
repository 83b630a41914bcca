/*
 * Shows two lists filled by loaders: connection statuses in a separate ListView and operation
 * history as the activity's main list. onCreate gives each SimpleCursorAdapter its own ViewBinder
 * and starts loaders 0 and 1. The shared loader callbacks send each cursor to the adapter that
 * matches the loader id. The delete button is enabled only while history has rows. After
 * confirmation it asks the operation history manager to remove all history, and the list changes
 * only when the history loader delivers a new cursor.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.Date;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.BluetoothLeClient;
import jp.co.dradania.exilimconnectnext.app.ConnectionStatusMgr;
import jp.co.dradania.exilimconnectnext.app.ConnectionStatusProvider;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.app.OperationHistoryProvider;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;

public class StatusActivity extends ListActivity implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The two ids tell the loaders apart inside the shared LoaderCallbacks methods.
     */
    private static final int LOADER_ID_STATUS = 0;
    private static final int LOADER_ID_HISTORY = 1;

    private static final String TAG = StatusActivity.class.getSimpleName();
    private App mApplicationContext;

    private ListView mStatusList;
    private View mDeleteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);

        mApplicationContext = App.getApp(this);

        mDeleteButton = findViewById(R.id.deleteHistoryButton);
        mDeleteButton.setOnClickListener(this);

        // Connection status
        String[] from = { "type", "name" };
        // Column "type" goes to the title view and "name" to the status view. StatusViewBinder
        // overrides both.
        int[] to = { R.id.title, R.id.status };

        // Starts with no cursor. The loader supplies one later through swapCursor. Flags 0 turns
        // off the adapter's own requery, which the loader handles instead.
        SimpleCursorAdapter sca = new SimpleCursorAdapter(this, R.layout.item_connection_status,
                null, from, to, 0);
        sca.setViewBinder(new StatusViewBinder());

        mStatusList = (ListView) findViewById(R.id.status_list);
        mStatusList.setAdapter(sca);
        // initLoader reuses an existing loader with this id, for example after a configuration
        // change, instead of querying again.
        getLoaderManager().initLoader(LOADER_ID_STATUS, null, this);

        // Operation history
        String[] operationHistoryFrom = new String[] {
                "date",
                "type"
        };

        int[] operationHistoryTo = new int[] { R.id.dateTextView, R.id.eventTextView };
        SimpleCursorAdapter operationHistoryAdapter = new SimpleCursorAdapter(this,
                R.layout.history_item, null, operationHistoryFrom, operationHistoryTo, 0);

        operationHistoryAdapter.setViewBinder(new HistoryViewBinder());

        // ListActivity's own list shows the history. The status list is a separate ListView found
        // by id above.
        setListAdapter(operationHistoryAdapter);
        getLoaderManager().initLoader(LOADER_ID_HISTORY, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_j04_1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // An unknown id returns null.
        CursorLoader cl = null;
        switch (id) {
            case LOADER_ID_STATUS:
                cl = new CursorLoader(this, ConnectionStatusProvider.Columns.CONTENT_URI, null,
                        null, null, "type DESC");
                break;
            case LOADER_ID_HISTORY:
                cl = new CursorLoader(this,
                        OperationHistoryProvider.OperationHistoryColumns.CONTENT_URI, null, null,
                        null, "date DESC");
                break;
            default:
                break;
        }
        return cl;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOADER_ID_STATUS:
                ((CursorAdapter) mStatusList.getAdapter()).swapCursor(data);
                break;
            case LOADER_ID_HISTORY:
                ((CursorAdapter) getListAdapter()).swapCursor(data);
                // Enabled only with at least one row. For example, a cursor with count 0 after
                // clearing disables the button.
                mDeleteButton.setEnabled(data.getCount() > 0);
                break;
            default:
                break;
        }
    }

    /**
     * Any loader that is not the status loader is treated as the history loader. Swapping in null
     * releases the cursor the loader is about to close.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == LOADER_ID_STATUS) {
            ((CursorAdapter) mStatusList.getAdapter()).swapCursor(null);
            return;
        }
        ((CursorAdapter) getListAdapter()).swapCursor(null);
    }

    @Override
    public void onClick(View v) {
        // The delete button is the only view registered with this listener.
        switch (v.getId()) {
            case R.id.deleteHistoryButton:
                confirmDeleteHistory();
                break;
        }
    }

    private void confirmDeleteHistory() {
        AlertUtil.showAlert(this, 0, R.string.delete_history, R.string.delete_history_message,
                R.string.delete_history_button_title, R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This activity does not update the list itself; the history loader has to
                        // deliver a fresh cursor.
                        mApplicationContext.getOperationHistoryMgr().removeAllOperationHistory();
                    }
                });
    }

    /***********************************************************************************************
     * StatusViewBinder
     *
     * @see android.widget.SimpleCursorAdapter.ViewBinder
     */
    class StatusViewBinder implements SimpleCursorAdapter.ViewBinder {

        /**
         * Returns true when it set the view itself. It returns false for any other column, so
         * SimpleCursorAdapter binds that column in its default way.
         */
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            String colName = cursor.getColumnName(columnIndex);
            boolean replaced = false;

            switch (colName) {
                case "type":
                    // Stays empty for a BLE row that is not at position 0. So a BLE row at
                    // position 0 shows the Bluetooth LE label, and a BLE row at position 2 shows a
                    // blank title.
                    String t = "";
                    switch (ConnectionStatusMgr.Type.fromInt(cursor.getInt(columnIndex))) {
                        case WIFI:
                            t = getString(R.string.wi_fi);
                            break;
                        case BLE:
                            if (cursor.getPosition() == 0) {
                                t = getString(R.string.bluetooth_le);
                            }
                            break;
                        default:
                            // Any type other than Wi-Fi or BLE is shown as "--".
                            t = "--";
                            break;
                    }
                    ((TextView) view).setText(t);
                    replaced = true;
                    break;
                case "name":
                    // Despite its name, this holds the "status" column of the row. For BLE it is
                    // decoded as a BluetoothLeClient.ConnectionState.
                    int type = cursor.getInt(cursor.getColumnIndex("status"));
                    String name = cursor.getString(columnIndex);
                    ConnectionStatusMgr.Type t2 = ConnectionStatusMgr.Type.fromInt(cursor
                            .getInt(cursor.getColumnIndex("type")));
                    int color = Color.BLACK;
                    switch (t2) {
                        case WIFI:
                            // A Wi-Fi row shows "not connected" when the name is empty or the
                            // status is 0.
                            if (name.isEmpty() || type == 0) {
                                name = getString(R.string.not_connectted);
                            }
                            break;
                        case BLE:
                            BluetoothLeClient.ConnectionState bleStatus = BluetoothLeClient.ConnectionState
                                    .fromInt(type);
                            switch (bleStatus) {
                                // Only the row at position 0 shows the "not connected" text, and
                                // later unpaired BLE rows show nothing, so the message appears
                                // once.
                                case NOT_PAIRING:
                                    if (cursor.getPosition() == 0)
                                        name = getString(R.string.not_connectted);
                                    else
                                        name = "";
                                    break;
                                // Connected BLE rows keep their name. Any other state leaves the
                                // name unchanged in black.
                                case CONNECTED:
                                    color = Color.DKGRAY;
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    final TextView tv = (TextView) view;
                    tv.setText(name);
                    // A connected BLE row is dark grey. Other rows are set back to black, since
                    // row views are recycled.
                    tv.setTextColor(color);
                    replaced = true;
                    break;
            }
            return replaced;
        }
    }

    /***********************************************************************************************
     * HistoryViewBinder
     *
     * @see android.widget.SimpleCursorAdapter.ViewBinder
     */
    class HistoryViewBinder implements SimpleCursorAdapter.ViewBinder {

        /**
         * Builds the date and event text for each history row. Returns true only for the "date"
         * and "type" columns, which it sets itself.
         */
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            String columnName = cursor.getColumnName(columnIndex);
            boolean replaced = false;

            switch (columnName) {
                case "date":
                    long time = cursor.getLong(columnIndex);
                    Date date = new Date(time);
                    java.text.DateFormat dateFormat = DateFormat.getLongDateFormat(StatusActivity.this);
                    StringBuilder builder = new StringBuilder(dateFormat.format(date));
                    // The locale's long date is followed by a space and the hours and minutes, all
                    // in one TextView.
                    builder.append(DateFormat.format(" kk:mm", date));
                    ((TextView) view).setText(builder);
                    replaced = true;
                    break;

                case "type":
                    // The image count comes from another column of the same row and is used only
                    // by the three receive types.
                    int numOfImages = cursor.getInt(cursor
                            .getColumnIndex("num_of_images"));
                    String typeString = cursor.getString(columnIndex);
                    // Stays -1 for any unrecognised type string, which leaves the row text empty.
                    int type = -1;

                    // The strings must match the stored values exactly. Any other value maps to
                    // -1.
                    switch (typeString) {
                        case "Paring":
                            type = 0;
                            break;
                        case "LiveView":
                            type = 1;
                            break;
                        case "ReceiveImage":
                            type = 2;
                            break;
                        case "AutoReceive":
                            type = 3;
                            break;
                        case "ReceiveInBrowser":
                            type = 4;
                            break;
                        default:
                            break;
                    }
                    String history = "";
                    switch (type) {
                        case 0:
                            history = getString(R.string.operation_history_paring);
                            break;
                        case 1:
                            history = getString(R.string.operation_history_live_view);
                            break;
                        case 2:
                            // numOfImages is passed as the format argument of the localized
                            // string.
                            history = String.format(getString(R.string.operation_history_receive_image),
                                    numOfImages);
                            break;
                        case 3:
                            history = String.format(getString(R.string.operation_history_auto_receive),
                                    numOfImages);
                            break;
                        case 4:
                            history = String.format(getString(R.string.operation_history_receive_in_browser),
                                    numOfImages);
                            break;
                        default:
                            break;
                    }
                    ((TextView) view).setText(history);
                    replaced = true;
                    break;

                // Simple Cursor Adapter default process.
                default:
                    break;

            }
            // false hands the column to the adapter's default binding.
            return replaced;
        }
    }

}
