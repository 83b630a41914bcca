/*
 * Lists stored geotags from GeoTagProvider and offers to delete all of them. onCreate builds a
 * cursor adapter with no cursor and starts loader 0. onCreateLoader queries every row sorted by
 * RcvTime descending, and onLoadFinished swaps the cursor in, logs every row, puts the count in
 * the title and refreshes the menu. setViewValue formats the two time columns, and
 * onPrepareOptionsMenu enables the delete-all item only while the adapter has rows. After
 * confirmation, the delete action calls the geotag manager held by App.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.GeoTagProvider;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;

/**
 * GeoTag 一覧画面です。
 *
 */
public class GeoTagListActivity extends ListActivity implements SimpleCursorAdapter.ViewBinder,
        LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = GeoTagListActivity.class.getSimpleName();

    private App mApplicationContext;

    /**
     * 初期化
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geo_tag_list);

        mApplicationContext = App.getApp(this);

        // Uses the list's empty view, when the layout has one, to show a message while there are
        // no rows.
        TextView mEmpty = (TextView)getListView().getEmptyView();
        if(mEmpty != null) {
            mEmpty.setText("現在、ジオタグはありません。");
        }

        // Columns and view IDs pair by position: RcvTime goes to rcv_time, ImageCaptureTime to
        // imageCaptureTime, Latitude to latitude and Longitude to longitude.
        String[] from = {"RcvTime",
                         "ImageCaptureTime",
                         "Latitude",
                         "Longitude"
                        };

        int[] to = {R.id.rcv_time, R.id.imageCaptureTime, R.id.latitude, R.id.longitude};
        // Starts with a null cursor; rows appear once onLoadFinished swaps in the loaded one.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.item_geotag, null, from, to, 0);
        adapter.setViewBinder(this);
        setListAdapter(adapter);
        // initLoader reuses an existing loader with ID 0 across configuration changes instead of
        // querying again.
        getLoaderManager().initLoader(0, null, this);
    }

    /*
     * (非 Javadoc)
     * @see android.app.ListActivity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_geo_tag_list, menu);
        return true;
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Runs again after each invalidateOptionsMenu from onLoadFinished, so the item follows the
        // current row count.
        for(int iIndex=0; iIndex<menu.size();iIndex++){
            MenuItem item = menu.getItem(iIndex);
            switch (item.getItemId()) {
            case R.id.remove_all_geotag:
                item.setEnabled(!getListAdapter().isEmpty()); // アダプタが空=ジオタグが無ければ無効
                break;
            default:
                break;
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {

        case R.id.remove_all_geotag:
            removeAllGeoTag();
            result = true;
            break;

        default:
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /*
     * (非 Javadoc)
     * @see android.widget.SimpleCursorAdapter.ViewBinder#setViewValue(android.view.View, android.database.Cursor, int)
     */
    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        // Returning false leaves Latitude and Longitude to the adapter's default text binding.
        boolean result = false;

        String name = cursor.getColumnName(columnIndex);
        switch (name) {
        case "RcvTime": {
            // RcvTime is read as milliseconds and formatted in the device's default time zone.
            long time = cursor.getLong(columnIndex);
            Date date = new Date(time);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            TextView tv = (TextView) view;
            tv.setText(sdf.format(date));

            result = true;
        } break;

        case "ImageCaptureTime": {
            // ImageCaptureTime is read as seconds, scaled to milliseconds and formatted in GMT
            // after the raw value; 86400 is shown as "86400, 1970/01/02 00:00:00".
            long unixTime = cursor.getLong(columnIndex);
            Date date = new Date(unixTime * 1000);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            TextView tv = (TextView) view;
            tv.setText(String.format("%d, %s", unixTime, sdf.format(date)));

            result = true;
        } break;

        default:
            break;
        }

        return result;
    }

    /*
     * (非 Javadoc)
     * @see android.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Null projection, selection and arguments select every column of every row.
        CursorLoader result = new CursorLoader(this,
                GeoTagProvider.GeoTagColumns.CONTENT_URI,
                null,
                null,
                null,
                "RcvTime DESC"); // 受信時間の降順

        return result;
    }

    /*
     * (非 Javadoc)
     * @see android.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.content.Loader, java.lang.Object)
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor inCursor) {
        ((SimpleCursorAdapter) getListAdapter()).swapCursor(inCursor);

        // DBの吐き出し
        if(inCursor.moveToFirst()) {
            // Writes every column of every row to the debug log as a string.
            do{
                for(int iIndex=0;iIndex<inCursor.getColumnCount();iIndex++){
                    Log.d(TAG, "["+iIndex+"] "+inCursor.getColumnName(iIndex)+": "+inCursor.getString(iIndex));
                }
            }while(inCursor.moveToNext());
        }else{
            Log.i(TAG,"Fail inCursor.moveToFirst()");
        }

        // The title shows the number of rows that were loaded.
        setTitle("ジオタグ一覧 (" + inCursor.getCount() + "個)");

        // ジオタグの有無をメニューに反映させるため、メニューを更新する
        invalidateOptionsMenu();
    }

    /*
     * (非 Javadoc)
     * @see android.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.content.Loader)
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        ((SimpleCursorAdapter) getListAdapter()).swapCursor(null);
    }

    /**
     * Deletion runs only after OK in the confirmation dialog; cancel does nothing.
     */
    private void removeAllGeoTag() {
        AlertUtil.showAlert(this,
                android.R.drawable.ic_dialog_alert,
                "ジオタグの削除",
                "全てのジオタグを削除してもよろしいですか?",
                android.R.string.ok,
                android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // When the manager is null, OK has no effect.
                        if(mApplicationContext.getGeoTagMgr() != null){
                            mApplicationContext.getGeoTagMgr().removeAll();
                        }
                    }
                });
    }
}
