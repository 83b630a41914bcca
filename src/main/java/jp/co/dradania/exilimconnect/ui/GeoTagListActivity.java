/*
 * Lists the geotags from the content provider, newest first, through a CursorLoader feeding a
 * SimpleCursorAdapter. Four columns map to views in the item layout, and setViewValue formats the
 * two time columns. Each loader result is swapped into the adapter, puts the row count in the
 * title and refreshes the menu, so "remove all" is enabled only while rows exist. Removal asks for
 * confirmation and then goes through the application's geotag manager.
 */
package jp.co.dradania.exilimconnect.ui;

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

import jp.co.dradania.exilimconnect.R;
import jp.co.dradania.exilimconnect.app.GeoTagProvider;
import jp.co.dradania.exilimconnect.app.RemoteApp;

public class GeoTagListActivity extends ListActivity
		implements SimpleCursorAdapter.ViewBinder,
		LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = GeoTagListActivity.class.getSimpleName();

	private RemoteApp mApplicationContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_geo_tag_list);

		mApplicationContext = (RemoteApp) getApplicationContext();

		// 一覧表示の空欄に表示する Widget への参照
		TextView theTextView = (TextView) getListView().getEmptyView();

		if (theTextView != null) {
			theTextView.setText("現在、ジオタグはありません。");
		}

		// Column names pair by index with the view ids in the adapter's array.
		String[] theColumnNames = new String[]{
				"RcvTime",
				"ImageCaptureTime",
				"Latitude",
				"Longitude"
		};

		// The adapter starts with no cursor; onLoadFinished supplies one.
		SimpleCursorAdapter theAdapter = new SimpleCursorAdapter(this,
				R.layout.item_geotag, null, theColumnNames,
				new int[]{
						R.id.rcv_time,
						R.id.imageCaptureTime,
						R.id.latitude,
						R.id.longitude},
				0);
		theAdapter.setViewBinder(this);
		setListAdapter(theAdapter);

		// 表示する View と Content Provider からのデータを CoursorLoader を介して関連付ける
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu inMenu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_geo_tag_list, inMenu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu inMenu) {
		for (int i = 0; i < inMenu.size(); i++) {
			MenuItem theMenuItem = inMenu.getItem(i);
			switch (theMenuItem.getItemId()) {
				case R.id.remove_all_geotag:
					// ジオタグが 1 個も存在しない場合は「全データ削除」ボタンを無効にする
					theMenuItem.setEnabled(!getListAdapter().isEmpty());
					break;
			}
		}

		return super.onPrepareOptionsMenu(inMenu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem inItem) {
		boolean theResult = true;

		switch (inItem.getItemId()) {
			case R.id.remove_all_geotag:
				removeAllGeoTag();
				break;

			default:
				theResult = super.onOptionsItemSelected(inItem);
				break;
		}

		return theResult;
	}

	@Override
	public boolean setViewValue(View inView, Cursor inCursor, int inColumnIndex) {
		// Returns true only for the two time columns; false lets the adapter bind latitude and
		// longitude as plain text.
		switch (inCursor.getColumnName(inColumnIndex)) {
			case "RcvTime": {
				// RcvTime is in milliseconds and is formatted in the device's default time zone.
				Date theDate = new Date(inCursor.getLong(inColumnIndex));
				SimpleDateFormat theDateFormatLocal = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				TextView theTextView = (TextView) inView;
				theTextView.setText(theDateFormatLocal.format(theDate));

				return true;    /* データのバインド処理を行った */
			}

			case "ImageCaptureTime": {
				long theValue = inCursor.getLong(inColumnIndex);
				// ImageCaptureTime is in seconds, and formatting in GMT shows its clock without a
				// local offset. For example, 86400 shows "86400, 1970/01/02 00:00:00".
				Date theDate = new Date(theValue * 1000L);

				SimpleDateFormat theDateFormatLocal = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				theDateFormatLocal.setTimeZone(TimeZone.getTimeZone("GMT"));
				TextView theTextView = (TextView) inView;
				theTextView.setText(String.format("%d, %s", theValue, theDateFormatLocal.format(theDate)));

				return true;    /* データのバインド処理を行った */
			}
		}

		return false;   /* データのバインド処理を行っていない */
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Requests all columns and all rows, sorted by RcvTime in descending order.
		return new CursorLoader(this,
				GeoTagProvider.GeoTagColumns.CONTENT_URI,
				null, null, null, "RcvTime DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> inLoader, Cursor inCursor) {
		// 表示する View と Content Provider のデータを関連付ける
		SimpleCursorAdapter theAdapter = (SimpleCursorAdapter) getListAdapter();
		theAdapter.swapCursor(inCursor);

		// ## デバッグ用出力 ##
		if (inCursor.moveToFirst()) {
			do {
				for (int i = 0; i < inCursor.getColumnCount(); i++) {
					Log.d(TAG, "[" + i + "] " + inCursor.getColumnName(i) + ": " + inCursor.getString(i));
				}
			} while (inCursor.moveToNext());
		} else {
			Log.i(TAG, "Fail inCursor.moveToFirst()");
		}

		// タイトルにジオタグの登録数を表示する
		setTitle("ジオタグ一覧 (" + inCursor.getCount() + "個)");

		// Triggers onPrepareOptionsMenu again so the remove-all item follows the new row count.
		invalidateOptionsMenu();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> inLoader) {
		// 表示する View と Content Provider のデータの関連付けを解除する
		SimpleCursorAdapter theAdapter = (SimpleCursorAdapter) getListAdapter();
		theAdapter.swapCursor(null);
	}

	/**
	 * 確認ダイアログを表示して全てのジオタグを削除する
	 */
	private void removeAllGeoTag() {
		mApplicationContext.showAlert(this,
				android.R.drawable.ic_dialog_alert,
				"ジオタグの削除", "全てのジオタグを削除してもよろしいですか?",
				android.R.string.ok, android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Removal happens only when the application has a geotag manager;
						// otherwise confirming does nothing.
						if (mApplicationContext.getGeoTagMgr() != null) {
							mApplicationContext.getGeoTagMgr().removeAll();
						}
					}
				});
	}
}
