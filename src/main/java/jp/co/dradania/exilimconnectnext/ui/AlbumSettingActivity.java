/*
 * Settings screen for automatic sorting into a scene album: a switch stores the on/off preference,
 * and a list loaded from SceneAlbumApi.ALBUMS_URI lets the user pick the target album, whose ID is
 * stored in AppPreferences. onCreate sets up the adapter and starts loader 0 only when the album
 * API authorizes and is available; otherwise the list gets an empty-view message and reloads do
 * nothing. The loader callbacks fill the adapter, restore the stored selection and refresh the
 * options menu, and the list stays enabled only while the switch preference is on. Turning the
 * switch on requires at least one connected Bluetooth LE device; without one, the switch is forced
 * back off.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.ActionBar;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleCursorAdapter.ViewBinder;
import android.widget.Switch;
import android.widget.TextView;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.BluetoothLeClient.ConnectionState;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.scene.SceneAlbumApi;
import jp.co.dradania.exilimconnectnext.scene.SceneAlbumApi.Album;
import jp.co.dradania.exilimconnectnext.scene.SceneSelectAlbumPanel;
import jp.co.dradania.exilimconnectnext.scene.SceneSelectAlbumPanel.AlbumSelectedListener;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;

public class AlbumSettingActivity extends ListActivity
		implements OnCheckedChangeListener, OnClickListener, ViewBinder, LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = AlbumSettingActivity.class.getSimpleName();

	private App mApplicationContext;
	private Switch mSwitch;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album_setting);
		ActionBar ab = getActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
		}

		mApplicationContext = App.getApp(this);

		mSwitch = (Switch) findViewById(R.id.sceneAutoSortingSwitch);
		// The switch starts from the stored preference, and the listener is attached afterwards,
		// so this initial setChecked does not run onCheckedChanged().
		mSwitch.setChecked(AppPreferences.getAutoSortingToSceneAlbumID(this));
		mSwitch.setOnCheckedChangeListener(this);
		View reloadButton = findViewById(R.id.reloadlButton);
		// This flag also gates loading below: when the button is disabled, the list is never set
		// up.
		reloadButton.setEnabled(SceneAlbumApi.isAvailable());
		reloadButton.setOnClickListener(this);

		// ensureAuthorized() is evaluated first, so it runs on every create, even when the API is
		// unavailable.
		if (mApplicationContext.getSceneAlbumApi().ensureAuthorized() && reloadButton.isEnabled()) {
			String[] from = {
					MediaStore.Images.Media._ID,
					MediaStore.Images.ImageColumns.DISPLAY_NAME,
			};
			// Both columns bind to the same TextView: setViewValue() uses _ID to set the text
			// colour and DISPLAY_NAME to set the text, so each row shows the name in a colour that
			// follows the switch.
			int[] to = {
					R.id.albumNameTextView,
					R.id.albumNameTextView
			};
			// The cursor starts as null; onLoadFinished() swaps in the loaded one.
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.album_item, null, from, to, 0);
			adapter.setViewBinder(this);
			setListAdapter(adapter);

			ListView lv = getListView();
			lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			// Loader id 0 is the same id that reloadAlbumInfos() restarts.
			getLoaderManager().initLoader(0, null, this);
		} else {
			// Fixed message shown in the list's empty view when albums cannot be loaded.
			setupEmptyView("\u30a2\u30eb\u30d0\u30e0\u60c5\u5831\u3092\u53d6\u5f97\u3067\u304d\u307e\u305b\u3093\u3002");
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_k01_1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.status, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.create_new_scene_album);
		if (item != null) {
			// Creating a new album is offered only while the album API reports it is available;
			// onLoadFinished() calls invalidateOptionsMenu() so this is checked again.
			item.setEnabled(SceneAlbumApi.isAvailable());
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.create_new_scene_album:
			showNewSceneAlbumAlert();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		final String name = cursor.getColumnName(columnIndex);
		// Returning true for the handled columns stops SimpleCursorAdapter's own binding;
		// returning false for any other column lets it bind as usual.
		switch (name) {
		case MediaStore.Images.ImageColumns.DISPLAY_NAME:
			((TextView)view).setText(cursor.getString(columnIndex));
			break;
		case MediaStore.Images.ImageColumns._ID:
			// The text is black while the switch is on and light grey while it is off;
			// onCheckedChanged() calls invalidateViews() so rows are recoloured when it flips.
			boolean isChecked = mSwitch.isChecked();
			((TextView)view).setTextColor(isChecked ? Color.BLACK : Color.LTGRAY);
			break;
		default:
			return false;
		}
		return true;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(this, SceneAlbumApi.ALBUMS_URI, null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		((SimpleCursorAdapter)getListAdapter()).swapCursor(data);
		// The list accepts clicks only while automatic sorting is enabled in preferences.
		getListView().setEnabled(AppPreferences.getAutoSortingToSceneAlbumID(this));
		invalidateOptionsMenu();	// onPrepareOptionsMenuを呼ぶ
		long selAlbumID = AppPreferences.getSelectedAlbumID(this);
		// -1 means no album has been chosen; otherwise the row whose adapter item ID equals the
		// stored ID is checked.
		if (selAlbumID != -1) {
			int pos = positionWithAlbumID(selAlbumID);
			getListView().setItemChecked(pos, true);
		}
		if (data.getCount() == 0) {
			setupEmptyView("");
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		((SimpleCursorAdapter)getListAdapter()).swapCursor(null);
		getListView().setEnabled(AppPreferences.getAutoSortingToSceneAlbumID(this));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The clicked row's item ID, taken from the cursor's _id column, becomes the stored
		// selection unless it equals Long.MIN_VALUE.
		if (id != Long.MIN_VALUE) {
			AppPreferences.setSelectedAlbumID(id, this);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			// 有効にしようとした時の確認
			boolean connected = false;
			// One device in the CONNECTED state is enough, and the loop stops at the first one
			// found.
			for (String address : mApplicationContext.getBleAddressList()) {
				ConnectionState connectionState = mApplicationContext.getConnectionState(address);
				if (connectionState == ConnectionState.CONNECTED) {
					connected = true;
					break;
				}
			}
			if (connected) {
				final long selAlbumID = AppPreferences.getSelectedAlbumID(this);
				// Without a stored album the switch still turns on; the user is only warned to
				// pick one.
				if (selAlbumID == -1) {
					AlertUtil.warningAlert(this, R.string.scene_settings, R.string.select_album_for_auto_sorting);
				}
			} else {
				AlertUtil.warningAlert(this, R.string.scene_settings, R.string.make_paring_with_camera);

				// Forcing the local flag off makes the code below uncheck the switch and store
				// false.
				isChecked = false;
			}
		}
		if (!isChecked) {
			// If the switch was on, unchecking it fires onCheckedChanged() again with false, which
			// only repeats the store below.
			buttonView.setChecked(false);
		}
		AppPreferences.setAutoSortingToSceneAlbumID(isChecked, this);
		getListView().setEnabled(isChecked);
		// Redraws the rows so setViewValue() applies the new colour.
		getListView().invalidateViews();
	}


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.reloadlButton:
				reloadAlbumInfos();
				break;
		}
	}


	private void showNewSceneAlbumAlert() {
		new SceneSelectAlbumPanel(this).showNewAlbumAlert(
			new AlbumSelectedListener() {
				@Override
				public void onAlbumSelected(Album album) {
					// Requeries after a new album is created, so the new album appears in the
					// list.
					reloadAlbumInfos();
				}
			}
		);
	}

	private void reloadAlbumInfos() {
		// Without an adapter (set up only in onCreate) there is nothing to load into.
		if (getListAdapter() == null) {
			return;
		}
		getLoaderManager().restartLoader(0, null, this);
	}

	/**
	 * Linear scan for the first adapter position whose item ID matches: for IDs 5, 9 and 12 and
	 * albumID 9 it returns 1, and it returns -1 when nothing matches.
	 */
	private int positionWithAlbumID(long albumID) {
		int result = -1;
		final int count = getListAdapter().getCount();
		for (int i=0; i<count; i++) {
			if (getListAdapter().getItemId(i) == albumID) {
				result = i;
				break;
			}
		}
		return result;
	}
	private void setupEmptyView(CharSequence message) {
		// The empty view must be a TextView for this cast; a list without an empty view is left
		// unchanged.
		TextView emptyView = (TextView)getListView().getEmptyView();
		if (emptyView != null) {
			emptyView.setText(message);
		}
	}
}
