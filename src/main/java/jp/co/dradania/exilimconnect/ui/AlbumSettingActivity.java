/*
 * Settings screen for automatic sorting into a scene album: a switch turns sorting on or off and a
 * single-choice list picks the target album, and both are saved through AppPreferences. onCreate
 * restores the switch, fills the list through refreshAlbumsInfo from the application's
 * SceneAlbumApi, and checks the saved album. The switch stays on only when the camera connection
 * state is 2. Its state also enables the list and sets each row's text colour at draw time. A
 * refresh button and a menu item that creates a new album both reload the list.
 */
package jp.co.dradania.exilimconnect.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.dradania.exilimconnect.R;
import jp.co.dradania.exilimconnect.app.AppPreferences;
import jp.co.dradania.exilimconnect.app.RemoteApp;
import jp.co.dradania.exilimconnect.util.SceneAlbumApi;
import jp.co.dradania.exilimconnect.util.SceneSelectAlbumPanel;

public class AlbumSettingActivity
		extends
		Activity
		implements
		AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	static final private String TAG = AlbumSettingActivity.class.getSimpleName();

	/**
	 * アプリケーション本体です。
	 */
	private RemoteApp mApplicationContext;

	private AlbumsAdapter mAdapter;
	private Switch mSwitch;
	private ListView mListView;

	/**
	 * Keeps the name TextView on a recycled row so getView does not have to look it up again.
	 */
	static class ViewHolder {
		TextView albumNameTextview;
	}

	public class AlbumsAdapter extends ArrayAdapter<SceneAlbumApi.Album> {
		private LayoutInflater mLayoutInflater;
		private int mLayoutId;

		public AlbumsAdapter(Context inContext, int inLayoutID, List<SceneAlbumApi.Album> inObjects) {
			// Passing 0 as the resource works because getView is overridden and inflates mLayoutId
			// itself.
			super(inContext, 0, inObjects);
			mLayoutInflater = (LayoutInflater)inContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mLayoutId = inLayoutID;
		}

		@Override
		public View getView(int inPosistion, View inConvertView, ViewGroup inParent) {
			ViewHolder theViewHolder;
			if (inConvertView == null) {
				inConvertView = mLayoutInflater.inflate(mLayoutId, inParent, false);
				theViewHolder = new ViewHolder();
				theViewHolder.albumNameTextview = (TextView) inConvertView.findViewById(R.id.albumNameTextView);
				inConvertView.setTag(theViewHolder);
			} else {
				theViewHolder = (ViewHolder) inConvertView.getTag();
			}

			SceneAlbumApi.Album theAlbum = getItem(inPosistion);
			theViewHolder.albumNameTextview.setText(theAlbum.name);
			// The colour follows the switch when the row is drawn, so a toggle repaints rows black
			// or light grey only through invalidateViews.
			theViewHolder.albumNameTextview.setTextColor(mSwitch.isChecked() ? Color.BLACK : Color.LTGRAY);
			return inConvertView;
		}
	}

	@Override
	protected void onCreate(Bundle inSavedInstanceState) {
		super.onCreate(inSavedInstanceState);
		setContentView(R.layout.activity_album_setting);

		ActionBar theActionBar = getActionBar();
		if (theActionBar != null) {
			theActionBar.setDisplayHomeAsUpEnabled(true);
			theActionBar.setTitle(getString(R.string.share_by_album));
		}
		
		mApplicationContext = (RemoteApp)getApplicationContext();

		mSwitch = (Switch)findViewById(R.id.sceneAutoSortingSwitch);
		mSwitch.setChecked(AppPreferences.getAutoSortingToSceneAlbumID(this));
		mSwitch.setOnCheckedChangeListener(this);

		// The view with id cancelButton acts as the refresh button here, and it is disabled while
		// SceneAlbumApi reports it is unavailable.
		View theRefreshButton = findViewById(R.id.cancelButton);
		theRefreshButton.setEnabled(SceneAlbumApi.isAvailable());
		theRefreshButton.setOnClickListener(this);
		
		// Starts empty; refreshAlbumsInfo fills it just below.
		mAdapter = new AlbumsAdapter(this, R.layout.album_item, new ArrayList<SceneAlbumApi.Album>()/*put an album later*/);

		mListView = (ListView) findViewById(R.id.albumsListView);
		mListView.setAdapter(mAdapter);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setOnItemClickListener(this);
		// The list starts enabled only if sorting was already on.
		mListView.setEnabled(mSwitch.isChecked());

		//アルバム情報を取得して、保存済みのアルバムを選択状態にする
		refreshAlbumsInfo();
		// A saved choice is restored only when loading produced at least one album.
		if (mAdapter.getCount() > 0) {
			int thePosition = -1;

			long theID = AppPreferences.getSelectedAlbumID(this);
			if (theID != -1L) {
				thePosition = positionWithAlbugID(theID);
			}
			// thePosition stays -1 when no ID is saved (-1L) or the saved album is no longer
			// listed; for example, a saved ID 42 that matches no album gives -1.
			mListView.setItemChecked(thePosition, true);
		}
	}

	// オプションメニューの構築
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.status, menu);
		return true;
	}

	// オプションメニューを開く前に項目の有効状態を更新する
	@Override
	public boolean onPrepareOptionsMenu(Menu inMenu) {

		MenuItem theItem = inMenu.findItem(R.id.create_new_scene_album);
		if (theItem != null) {
			// Checked again every time the menu opens, so the create item follows the current
			// availability.
			theItem.setEnabled(SceneAlbumApi.isAvailable());
		}
		return true;
	}

	//
	// オプションメニューが選択された
	//
	@Override
	public boolean onOptionsItemSelected(MenuItem inItem) {
		boolean theResult = true;

		switch (inItem.getItemId()) {

			case R.id.create_new_scene_album:
				// 新しいシーンアルバムの作成
				showNewSceneAlbumAlert();
				break;

			case android.R.id.home:
				finish();
				break;

			default:
				theResult = super.onOptionsItemSelected(inItem);
		}

		return theResult;
	}

	@Override
	public void onItemClick(AdapterView<?> inParent, View inView, int inPosition, long inID) {
		AlbumsAdapter theAdapter = (AlbumsAdapter) inParent.getAdapter();
		SceneAlbumApi.Album theAlbum = theAdapter.getItem(inPosition);

		if (theAlbum != null) {
			Log.d(TAG, "Selected \"" + theAlbum.name + "\" (id=" + theAlbum.id + ")");
			// The choice is saved at once on each tap, with no confirm step.
			AppPreferences.setSelectedAlbumID(theAlbum.id, this);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton inButtonView, boolean inIsChecked) {

		//トグルＯＮの時のみ可不可をチェックする
		boolean doAutoSorting = false;
		// Turning the switch off needs no check, while turning it on requires connection state 2.
		if (inIsChecked) {
			// 2: カメラとのペアリング済み
			if (mApplicationContext.getConnectionState() == 2) {
				// A missing album only warns; sorting still turns on, and the now-enabled list
				// lets an album be picked.
				if (AppPreferences.getSelectedAlbumID(this) == -1L) {
					mApplicationContext.warningAlert(this, R.string.scene_settings, R.string.select_album_for_auto_sorting);
				}
				doAutoSorting = true;
			} else {
				mApplicationContext.warningAlert(this, R.string.scene_settings, R.string.make_paring_with_camera);
			}
		}
		if (!doAutoSorting) {
			// Reverting to unchecked fires this listener again with false, which saves false and
			// disables the list once more.
			inButtonView.setChecked(false);
		}
		// The saved flag always matches the final switch state.
		AppPreferences.setAutoSortingToSceneAlbumID(doAutoSorting, this);

		mListView.setEnabled(doAutoSorting);
		mListView.invalidateViews();
	}
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cancelButton) {
			//アルバム情報を更新
			refreshAlbumsInfo();
		}
	}

	private void refreshAlbumsInfo() {
		SceneAlbumApi theAlbumApi = mApplicationContext.getSceneAlbumApi();
		if (theAlbumApi != null) {

			// The list is replaced only when loadAlbums succeeds; on failure the previous albums
			// stay on screen.
			if (theAlbumApi.loadAlbums()) {

				// 一旦クリアしてからまとめて追加
				mAdapter.clear();
				mAdapter.addAll(theAlbumApi.getAlbums());

				mAdapter.notifyDataSetChanged();
			}
		}
	}

	private void showNewSceneAlbumAlert() {
		SceneSelectAlbumPanel theSelectAlbumPanel = new SceneSelectAlbumPanel(this);
		theSelectAlbumPanel.showNewAlbumAlert(new SceneSelectAlbumPanel.AlbumSelectedListener() {

			@Override
			public void onAlbumSelected(SceneAlbumApi.Album inAlbum) {
				// A null album means none was created, so nothing is reloaded.
				if (inAlbum != null) {
					// 新しいアルバムが作成された時は、アルバム一覧をリフレッシュ
					refreshAlbumsInfo();
				}
			}
		});
	}

	private int positionWithAlbugID(long inID) {
		// Linear search for the first position whose album id equals inID, or -1 if none; for
		// example, ids [7, 9, 12] with inID 9 give 1.
		int thePosition = -1;
		AlbumsAdapter theAdapter = (AlbumsAdapter) mListView.getAdapter();
		int theCount = theAdapter.getCount();

		for (int i = 0; i < theCount; i++) {
			SceneAlbumApi.Album theAlbum = theAdapter.getItem(i);
			if (theAlbum.id == inID) {
				thePosition = i;
				break;
			}
		}

		return thePosition;
	}
}
