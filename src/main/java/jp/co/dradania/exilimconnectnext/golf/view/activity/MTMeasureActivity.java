/*
 * Runs the golf measuring screen for an MT sensor reached through the app's Bluetooth LE client.
 * Each resume registers a local broadcast receiver and writes a mode command, and the receiver
 * then drives a one-shot cycle from the sensor's replies: start one-shot, address detected,
 * analysis done, waist point data, swing data chunks, then export. The swing chunks are stored in
 * a content provider under a request time. A worker thread joins them, writes bvh, sync and
 * relation files, computes swing parameters, restarts one-shot and posts the result to the tabbed
 * pager. The boolean flags shared by the receiver, buttons and cancel handler decide which
 * commands may be sent, so their order of setting matters.
 */
package jp.co.dradania.exilimconnectnext.golf.view.activity;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import ca.com.quaneza.BVHManager;
import ca.com.quaneza.BvhResult;
import ca.com.quaneza.GolfSwingParam;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.BluetoothLeClient;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.app.PeripheralInfo;
import jp.co.dradania.exilimconnectnext.ble.mt.MTDecoder;
import jp.co.dradania.exilimconnectnext.ble.mt.WaistAngleData;
import jp.co.dradania.exilimconnectnext.camera.params.AppMode;
import jp.co.dradania.exilimconnectnext.dto.RelationData;
import jp.co.dradania.exilimconnectnext.dto.SyncData;
import jp.co.dradania.exilimconnectnext.exilim_analyzer.ExilimAnaLyzerLauncher;
import jp.co.dradania.exilimconnectnext.golf.MTGolfConstant;
import jp.co.dradania.exilimconnectnext.golf.model.GolfResult;
import jp.co.dradania.exilimconnectnext.golf.model.MTGolfFragmentPagerAdapter;
import jp.co.dradania.exilimconnectnext.golf.view.fragment.MTAnalysisHudFragment;
import jp.co.dradania.exilimconnectnext.mt.MTRemoteCaptureProvider;
import jp.co.dradania.exilimconnectnext.mt.SwingDataProvider;
import jp.co.dradania.exilimconnectnext.ui.CalibrationInfomationActivity;
import jp.co.dradania.exilimconnectnext.ui.ChooseMtModeActivity;
import jp.co.dradania.exilimconnectnext.ui.MTCameraConnectActivity;
import jp.co.dradania.exilimconnectnext.ui.MTCommonActivity;
import jp.co.dradania.exilimconnectnext.ui.MTRemoteCaptureActivity;
import jp.co.dradania.exilimconnectnext.ui.MainActivity;
import jp.co.dradania.exilimconnectnext.util.AlertDialogFragment;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;
import jp.co.dradania.exilimconnectnext.util.HandlerUtil;
import jp.co.dradania.exilimconnectnext.util.ThreadUtil;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Measureアプリの計測画面のActivity
 */
public class MTMeasureActivity extends MTCommonActivity implements View.OnClickListener {

    private static final String TAG = MTMeasureActivity.class.getSimpleName();
    /**
     * Folder on external storage where exportMTFiles writes the bvh, sync and relation files,
     * creating it on first use; computed once when the class loads.
     */
    private static final String DIR_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/" + "EXILIM Connect for GOLF";
    /**
     * Intent extra key used to pass mSwitchMode to the setting, calibration and remote capture
     * screens.
     */
    public static final String EXTRA_SWITCH_MODE = "SWITCH_MODE";

    /**
     * Formats the result time for the date label; it is used only inside the runnable that
     * setupGolfSwingParam posts to the UI thread.
     */
    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault());
    /**
     * Request code for the setting screen; onActivityResult uses it to write the lefty
     * configuration to the sensor when that screen returns.
     */
    private static final int REQUEST_CODE_SETTING = 1;

    /**
     * モードボタンのID<br>
     * (表示を管理する時にボタンを順番に扱える)
     */
    final int VIEW_IDS[] = new int[] { R.id.buttonRealTime, R.id.buttonOneShot, R.id.buttonAnalyzer, R.id.buttonLookIn };

    /**
     * True means onPause may finish this screen when the app returns to the top on pause. It is
     * set false just before the setting or calibration screen opens, and reset to true on resume
     * and back press.
     */
    protected boolean mNeedDisconnect = true;

    /** UIスレッドのハンドラー */
    private Handler mUiHandler;
    /**
     * True from the one-shot start write until command 2 is acknowledged. While it is set,
     * updateSettingButton and updateAnalyzerOrAlbumButton keep their buttons disabled.
     */
    private boolean mIsWaitingForResponseForStartOneshot;

    /**
     * スイングデータの領域の長さ<br>
     * length of swing data (unit:byte)
     */
    private long mSwingDataLength;
    /**
     * Total swing bytes announced by the chunk that carries the length flag; used as the progress
     * bar maximum.
     */
    private int mSwingDataTotalSize;
    /**
     * Running count of swing bytes received since the last length-flag chunk; each chunk adds its
     * array length.
     */
    private int mSwingDataReceiveSize;

    /**
     * MTGolfのレシーバー<br>
     * MTGolf Receiver
     */
    private BroadcastReceiver mMTGolfServiceReceiver;

    /**
     * 解析中の画面ののダイアログ<br>
     * analyze display dialog
     */
    private MTAnalysisHudFragment mMtAnalysisHudFragment;

    /**
     * 構えの検知で音が鳴っているかどうかのフラグ<br>
     *
     * if this value is true then 'address detected' has notified, otherwise this value is false.
     */
    private boolean mIsAddressDetected;

    /**
     * 中断ボタン連続してのリクエストしないためのフラグ<br>
     *
     * true then received swing data is ignored.
     */
    private boolean mIsCancelSwingDataTransferRequestSucceed;

    /**
     * スライドのページ切替える際にのpagerAdapter for SlideView.
     */
    private MTGolfFragmentPagerAdapter mMtGolfFragmentPagerAdapter;

    // MTモードになる場合に使うViewPager.
    private ViewPager mViewPager;

    // 各画面の名称(計測結果、評価など)が見えるTabLayoutのクラス.
    private TabLayout mTabLayout;

    /**
     * Hidden when the screen is created and shown once mode 7 or a one-shot start is accepted.
     */
    private TextView mMtStatusMessageTextView;
    /**
     * Set true only when the last swing chunk arrives, and cleared by requestSwingData. The export
     * thread returns without doing anything while it is false.
     */
    private boolean mIsInsertedSwingData;
    /**
     * True only between an acknowledged one-shot start and the analysis, interrupt, failure or
     * stop reply. stopOneShot sends nothing unless it is set.
     */
    private boolean mIsStartOneshot;
    /**
     * Set by startMt and cleared by stopMt. It decides whether a mode reply (command 1) is handled
     * for mode 7 or mode 1, or by the generic branch.
     */
    private boolean mIsStartMt;

    /**
     * True between a mode write and a reply of 1. While it is set, the setting and analyzer
     * buttons stay disabled.
     */
    private boolean mIsChangingMtMode;
    /**
     * Milliseconds taken in requestSwingData. It keys the stored swing rows, names the exported
     * files, and is removed from the provider when a transfer is cancelled.
     */
    private Long mSwingDataTransferReqTime;
    /**
     * Seconds, not milliseconds (current time divided by 1000), taken when analysis completes. It
     * keys the stored waist point rows.
     */
    private Long mFivePointDataTransferReqTime;
    private boolean mIsSwingDataTransferRequestSucceed;
    /**
     * Set when a stop one-shot command is acknowledged. The interrupt status of event 5 reads it
     * to decide whether to restart and then clears it.
     */
    private boolean mIsCancelOneshot;
    private boolean mIsStopOneshot;
    /**
     * True from an acknowledged command 4 until the last swing chunk or an acknowledged cancel.
     * While it is set, startOneshot and stopOneShot send nothing, and it is the only case in which
     * cancelSwingDataRequest writes.
     */
    private boolean mIsStartTransferSwingData;
    /**
     * Read by onPrepareOptionsMenu; updateSettingButton sets both flags and then invalidates the
     * menu so they are applied.
     */
    private boolean mIsEnabledSettingButton;
    private boolean mIsVisibleSettingButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class supplies mApp and mSwitchMode, which every method below relies on.
        super.onCreate(savedInstanceState);

        setContentView(getLayoutResID());
        Log.i(TAG, "onCreate savedInstanceState " + savedInstanceState);
        mMTGolfServiceReceiver = new MTGolfServiceReceiver();

        byte switchMode = mSwitchMode;
        // Each of the four mode buttons reports to onClick, which dispatches by view id.
        for (final int viewId : VIEW_IDS) {
            findViewById(viewId).setOnClickListener(this);
        }

        // 操作履歴を追加する
        mApp.getOperationHistoryMgr().addOperationHistory("LiveView");

        // The adapter supplies the result pages; setupGolfSwingParam later gives it a GolfResult
        // and rebuilds the pages.
        mMtGolfFragmentPagerAdapter = new MTGolfFragmentPagerAdapter(getSupportFragmentManager(), this);
        mViewPager = (ViewPager) findViewById(R.id.view_pager_golf_result);
        mViewPager.setAdapter(mMtGolfFragmentPagerAdapter);
        // View Pagerに表示するfragmentを選択
        mViewPager.setCurrentItem(AppPreferences.getMeasureSelectedDisplay(this));
        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // Links the tab titles to the pager, so the selected tab position can be read back after
        // the adapter is reset.
        mTabLayout.setupWithViewPager(mViewPager);

        mMtStatusMessageTextView = (TextView) findViewById(R.id.mtStatusMessageTextView);
        // Kept invisible until the sensor accepts one-shot mode, so no prompt is shown before
        // that.
        mMtStatusMessageTextView.setVisibility(View.INVISIBLE);

        // A main-looper handler, so the export thread can post HUD messages, alerts, the one-shot
        // restart and the result display back to the UI thread.
        mUiHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy(" + this.getClass().getSimpleName() + ")");
        super.onDestroy();
    }

    @Override
    public void onRestart() {
        // onPause may post a finish and set the app-wide MT finish flag; if this instance is
        // restarted after that, it finishes again instead of reappearing.
        super.onRestart();
        if (mApp.getMTFinishState()) {
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume(" + this.getClass().getSimpleName() + ")");
        // Resets the flag so that a later pause not caused by opening setting or calibration
        // counts as leaving the screen.
        mNeedDisconnect = true;

        // The five sensor actions are all handled by MTGolfServiceReceiver. LocalBroadcastManager
        // delivers them on the main thread, so the receiver's flag changes run on the UI thread.
        // Registration lasts only from resume to pause.
        final IntentFilter mtGolfServiceIntentFilter = new IntentFilter(
                "jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_MT_GOLF_EVENT");
        mtGolfServiceIntentFilter.addAction("jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_MT_GOLF_CONTROL_POINT");
        mtGolfServiceIntentFilter.addAction("jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_SWING_DATA");
        mtGolfServiceIntentFilter.addAction("jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_WAIST_ANGLE_POINT_DATA");
        mtGolfServiceIntentFilter.addAction("jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_WAIST_ANGLE_REALTIME_DATA");
        LocalBroadcastManager.getInstance(this).registerReceiver(mMTGolfServiceReceiver, mtGolfServiceIntentFilter);
        // Mode 1 is the real-time mode chosen by the real-time button, and it is reported as a
        // separate analytics screen from the other modes.
        if (mSwitchMode == 1) {
            GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_m01_2);
        } else {
            GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_m01_1);
        }

        // クラブ種類を設定
        ((TextView) findViewById(R.id.text_view_club_type)).setText(
                AppPreferences.getMeasureSelectClubType(this).getString(this));
        // タグを設定
        String tagValue = AppPreferences.getMeasureSelectTag(this);
        // An empty tag hides both the divider and the tag text, so no empty label appears after
        // the club type.
        if (tagValue.isEmpty()) {
            findViewById(R.id.text_view_tag_divider).setVisibility(View.GONE);
            findViewById(R.id.text_view_tag).setVisibility(View.GONE);

        } else {
            findViewById(R.id.text_view_tag_divider).setVisibility(View.VISIBLE);
            TextView tagTextView = (TextView) findViewById(R.id.text_view_tag);
            tagTextView.setVisibility(View.VISIBLE);
            tagTextView.setText(tagValue);
        }

        // Flags are cleared before the mode write; otherwise a transfer flag left over from the
        // last visit would make startOneshot skip its write. mIsAddressDetected and the
        // cancel-ignore flag are not reset here.
        initMTFlags();

        // The sensor's reply comes back as control point command 1, and in mode 7 that reply
        // starts one-shot.
        startMt();
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause(" + this.getClass().getSimpleName() + "): mNeedDisconnect=" + mNeedDisconnect);

        // Location updates are stopped here only when no camera is paired.
        if (!mApp.hasPairingCamera()) {
            mApp.getLocationUpdater().stop();
        }

        // Unregisters before the stop commands below, so their replies are not handled by this
        // screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMTGolfServiceReceiver);
        // The finish is posted rather than called directly, and the app-wide flag it sets makes
        // onRestart finish again if this screen comes back.
        if (mApp.isReturnToTopWhenPause() && mNeedDisconnect) {
            HandlerUtil.postOnMainLooper(new Runnable() {

                @Override
                public void run() {
                    finish();
                    mApp.setMTFinishState(true);
                }
            });
        }
        // stopOneShot writes only if one-shot is running in mode 7 with no transfer. stopMt then
        // writes mode 0 and clears mIsStartMt, so a late mode reply is handled by the generic
        // branch.
        stopOneShot();
        stopMt();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed");
        // The receiver also calls this when the mode 7 request gets reply 2 or 8, which closes the
        // screen and lets onPause finish it.
        mNeedDisconnect = true;
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_measure, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu state comes from the two flags written by updateSettingButton, which calls
        // invalidateOptionsMenu so this runs again.
        MenuItem item = menu.findItem(R.id.setting);
        if (item != null) {
            item.setEnabled(mIsEnabledSettingButton);
            item.setVisible(mIsVisibleSettingButton);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
        // Falls through to the final return true after opening the setting screen.
        case R.id.setting:
            showMeasureSetting();
            break;
        case R.id.calibration:
            // Cleared so the pause caused by the calibration screen does not finish this one;
            // calibration status 4 is stored before it opens.
            mNeedDisconnect = false;
            AppPreferences.setCalibrationStatus(4, this);

            Intent intent = new Intent(this, CalibrationInfomationActivity.class);
            intent.putExtra(EXTRA_SWITCH_MODE, mSwitchMode);
            startActivity(intent);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");

        switch (requestCode) {
        // Runs for any result code. The lefty preference may have changed, so the configuration is
        // written to the sensor. Because onActivityResult runs before onResume, the 500 ms sleep
        // separates this write from the mode write in startMt.
        case REQUEST_CODE_SETTING:
            // 左利き設定
            boolean lefty = AppPreferences.getLefty(this);
            mApp.writeMTGolfConfiguration(getAddress(), lefty, 200L);
            ThreadUtil.sleep(500);
            break;
        default:
            break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.buttonRealTime:
            // Switching to mode 1 first cancels any swing transfer and writes mode 0. The new mode
            // is written 500 ms later, and a reply of 1 opens MTRemoteCaptureActivity and finishes
            // this screen.
            mSwitchMode = 1;
            cancelSwingDataRequest();

            stopMt();

            HandlerUtil.postOnMainLooper(new Runnable() {

                @Override
                public void run() {
                    startMt();
                }
            }, 500);
            break;
        case R.id.buttonOneShot:
            // Mode 7 is one-shot. The stored Wi-Fi SSID and password are written between the stop
            // and the delayed start, and the mode reply then starts one-shot.
            mSwitchMode = 7;
            stopMt();
            writeSsidAndPassword();

            HandlerUtil.postOnMainLooper(new Runnable() {
                @Override
                public void run() {
                    startMt();
                }
            }, 500);

            break;
        case R.id.buttonLookIn:
            // Leaves for the camera connect screen in web-server mode; onPause then stops the
            // sensor.
            changeAppModeAfterEndLive();
            break;
        case R.id.buttonAnalyzer:
            // Launches the analyzer with no argument beyond this context.
            ExilimAnaLyzerLauncher.launch(this, null);
            break;
        default:
            Log.w(TAG, "Click from unknow view: " + v);
            break;
        }
    }

    /**
     * Runs on a new thread so the database read, file writes and parameter calculation stay off
     * the UI thread. Every UI change it makes is posted through mUiHandler.
     */
    private void exportMTFiles(final Long inSwingDataTransferReqTime) {
        Log.d(TAG, "exportMTFiles");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only the receiver's last-chunk branch sets this flag before calling, so other
                // calls return without exporting.
                if (!mIsInsertedSwingData) {
                    Log.i(TAG, "wait insert of swing data.");
                    return;
                }

                // 1.SDBからのデータ取得
                ContentResolver cr = getContentResolver();
                // Selects the chunks stored under this request time, ordered by creation time so
                // they join in arrival order.
                Cursor c = cr.query(
                        SwingDataProvider.SwingDataProviderColumns.CONTENT_URI,
                        null,
                        "reqTime = " + String.valueOf(inSwingDataTransferReqTime),
                        null,
                        "createTime ASC");
                // With no cursor or no rows, the method returns without restarting one-shot or
                // dismissing the HUD.
                if (c == null) {
                    // カーソル取得失敗
                    return;
                }
                if (c.moveToFirst() == false) {
                    // データがなかった
                    c.close();
                    return;
                }
                mUiHandler.post(new TimerTask() {
                    @Override
                    public void run() {
                        setAnalysisHudMessage(getString(R.string.message_analysis_swing));
                    }
                });

                // 一旦Listに取り出す
                ArrayList<Byte> rawData = new ArrayList<Byte>();
                // moveToFirst already succeeded, so the loop reads a row before moving. For
                // example, a 3-byte blob followed by a 2-byte blob gives 5 bytes in row order.
                while (true) {
                    int column = c.getColumnIndex("swing_data");
                    byte[] rawDataPart = c.getBlob(column);
                    for (Byte b : rawDataPart) {
                        rawData.add(new Byte(b));
                    }

                    if (!c.moveToNext()) {
                        break;
                    }
                }
                c.close();
                // Blobの内容に合わせたサイズでByte配列を用意
                byte[] exportSwingDataArray = new byte[rawData.size()];
                // Copies the joined bytes into a primitive array for the bvh conversion. The total
                // is then compared with the length from the length-flag chunk; if they differ, no
                // file is written, an alert is shown and one-shot restarts.
                for (int i = 0; i < rawData.size(); i++) {
                    exportSwingDataArray[i] = rawData.get(i).byteValue();
                }

                // スイングデータが正しいサイズか確認
                if (rawData.size() != mSwingDataLength) {
                    // 受け取ったスイングデータが不正
                    // エラーアラートを表示してワンショット計測再開
                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dismissAnalysisHud();// show処理と逆処理であるため.
                            AlertUtil.errorAlert(MTMeasureActivity.this, R.string.swing_data_was_invalid_data_length);
                            startOneshot();
                        }
                    });
                    // Returns here without writing files; one-shot is restarted only by the posted
                    // runnable above.
                    return;
                }

                // 2.ファイルの作成
                File dirFile = new File(DIR_PATH);
                // The folder is created on the first export.
                if (!dirFile.exists()) {
                    // フォルダがない場合は作る.
                    dirFile.mkdirs();
                }
                // ファイル名を作成
                String exportDate = DateFormat.format("yyyyMMddHHmmss",
                        inSwingDataTransferReqTime.longValue()).toString();
                // bvh
                String bvhFileName = "mtn" + exportDate + ".bvh";
                // All three files use the request time formatted as yyyyMMddHHmmss, with prefixes
                // mtn, swg and rel, so the files of one swing match by that stamp.
                String bvhFilePath = DIR_PATH + "/" + bvhFileName;
                BVHManager bl = new BVHManager(getApplicationContext());
                // The bvh file is written from the joined bytes. Its BvhResult feeds both the sync
                // file and the parameter calculation, which reads the file back together with the
                // selected club type and gender.
                BvhResult result = bl.createBvhFileWithByte(exportSwingDataArray, bvhFilePath);
                Log.i(TAG, "did export bvh file, path = " + bvhFilePath);
                // パラメータ計算用データ作成
                GolfSwingParam param = bl.getGolfSwingParamFromBvhFile(
                        bvhFilePath,
                        result,
                        AppPreferences.getMeasureSelectClubType(MTMeasureActivity.this).getValue(),
                        AppPreferences.getMeasureSelectGender(MTMeasureActivity.this).getValue());

                // sync
                String syncFileName = "swg" + exportDate + ".xml";
                String syncFilePath = (DIR_PATH + "/" + syncFileName);
                // The sync file gets only the bvh file name, while the relation file below gets
                // the full bvh path.
                createSyncFile(syncFilePath, bvhFileName, result);
                Log.i(TAG, "did export sync file, path = " + syncFilePath);

                // rel
                String relFileName = "rel" + exportDate + ".xml";
                String relFilePath = (DIR_PATH + "/" + relFileName);
                // The relation file links the bvh and sync paths with an empty memo and the
                // current profile settings.
                saveRelationFile(relFilePath, bvhFilePath, syncFilePath, "");
                Log.i(TAG, "did export relation file, path = " + relFilePath);

                // The parameters were computed above, before this point, because the calculation
                // reads the bvh file. When saving is off, all three files are deleted afterwards,
                // and a media scanner broadcast is still sent for each path so the deleted files
                // are scanned again.
                if (!AppPreferences.getMeasureSaveBvh(MTMeasureActivity.this)) {
                    // ファイルを作らない設定になっていた場合、ファイルを削除
                    File deleteFile = new File(bvhFilePath);
                    if (deleteFile.exists()) {
                        if (!deleteFile.delete()) {
                            Log.i(TAG, "Failed to erase the file. " + deleteFile.getAbsolutePath());
                        }
                    }
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(deleteFile)));
                    deleteFile = new File(syncFilePath);
                    if (deleteFile.exists()) {
                        if (!deleteFile.delete()) {
                            Log.i(TAG, "Failed to erase the file. " + deleteFile.getAbsolutePath());
                        }
                    }
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(deleteFile)));
                    deleteFile = new File(relFilePath);
                    if (deleteFile.exists()) {
                        if (!deleteFile.delete()) {
                            Log.i(TAG, "Failed to erase the file. " + deleteFile.getAbsolutePath());
                        }
                    }
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(deleteFile)));
                }

                // ワンショット計測の再開
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startOneshot();
                    }
                });
                setupGolfSwingParam(param);
            }
        }).start();
    }

    /**
     * Builds RelationData from the two file paths, the memo and the saved handedness, gender, age,
     * height, weight, club type and tag ("non" when the tag is empty), and serializes it to XML.
     */
    private void saveRelationFile(String outFilePath, String BvhFilePath, String syncFilePath,
            String memoText) {
        // xmlファイル書き込み用インスタンス作成
        Serializer serializer = new Persister();
        // RelationクラスのインスタンスにXMLに記述するパラメータを渡す

        RelationData relationData = new RelationData(BvhFilePath, syncFilePath, memoText,
                MTGolfConstant.Handedness.valueOf(AppPreferences.getLefty(this)).getXmlString(),
                AppPreferences.getMeasureSelectGender(this).getXmlString(),
                String.valueOf(AppPreferences.getMeasureSelectAge(this)),
                String.valueOf(AppPreferences.getMeasureSelectHeight(this)),
                String.valueOf(AppPreferences.getMeasureSelectWeight(this)),
                AppPreferences.getMeasureSelectClubType(this).getXmlString(),
                AppPreferences.getMeasureSelectTag(this).isEmpty() ? "non" : AppPreferences.getMeasureSelectTag(this));

        // xml出力用のFileインスタンス作成
        File relationFile = new File(outFilePath);

        // A write failure is only printed; the media scanner broadcast after it is sent either
        // way.
        try {
            // XMLを出力する
            serializer.write(relationData, relationFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(relationFile)));
    }

    /**
     * 同期ファイルの作成を行う.
     *
     * @param outFilePath 出力先ファイルパス
     * @param BvhFilePath 対応するbvhファイル名
     * @param bvhResult スイング時間
     */
    private void createSyncFile(String outFilePath, String BvhFilePath, BvhResult bvhResult) {
        // xmlファイル書き込み用インスタンス作成
        Serializer serializer = new Persister();
        // SyncFileクラスのインスタンスにXMLに記述するパラメータを渡す
        SyncData syncData = new SyncData(BvhFilePath, String.valueOf(bvhResult.getStartPos()),
                String.valueOf(bvhResult.getAddressTimeUs()),
                String.valueOf(bvhResult.getTopTimeUs()),
                String.valueOf(bvhResult.getDownTimeUs()),
                String.valueOf(bvhResult.getImpactTimeUs()),
                String.valueOf(bvhResult.getFollowTimeUs()));
        // xml出力用のFileインスタンス作成
        File syncFile = new File(outFilePath);

        // The sync XML holds the bvh name, the start position and the five phase times from
        // BvhResult, each as a string; a write failure is only printed.
        try {
            // XMLを出力する
            serializer.write(syncData, syncFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(syncFile)));
    }

    /**
     * 解析中の画面の表示を行います<br>
     * show analyze display.
     */
    private void showAnalysisHud() {
        // The null check keeps a single HUD: a repeated address event does not show a second HUD
        // or play the sound again. Its cancel button is wired to onCancelButtonListener.
        if (mMtAnalysisHudFragment == null) {
            mMtAnalysisHudFragment = MTAnalysisHudFragment.newInstance();
            mMtAnalysisHudFragment.setCancelButtonEnabled(true);
            mMtAnalysisHudFragment.setOnCancelButtonListener(onCancelButtonListener);
            mMtAnalysisHudFragment.show(getFragmentManager(),
                    MTMeasureActivity.TAG);
        }
    }

    /**
     * 解析中の画面の非表示を行います<br>
     * hide analyze display
     */
    private void dismissAnalysisHud() {
        // Clearing the reference lets the next address event create a new HUD; isShowAnalysisHud
        // depends on this.
        if (mMtAnalysisHudFragment != null) {
            mMtAnalysisHudFragment.dismiss();
            mMtAnalysisHudFragment = null;
        }
    }

    /**
     * Called with the announced total byte count for swing data, and with 0 when analysis
     * completes, before any byte count is known.
     */
    private void setAnalysisHudProgressMaxValue(int maxValue) {
        if (mMtAnalysisHudFragment != null) {
            mMtAnalysisHudFragment.setMax(maxValue);
        }
    }

    /**
     * Takes the running byte total, so progress climbs toward the maximum set from the length-flag
     * chunk.
     */
    private void setAnalysisHudProgressValue(int value) {
        if (mMtAnalysisHudFragment != null) {
            mMtAnalysisHudFragment.setProgress(value);
            mMtAnalysisHudFragment.setImageForProgressValue(value);
        }
    }

    /**
     * Does nothing when no HUD exists; the export thread reaches it only through mUiHandler.
     */
    private void setAnalysisHudMessage(String message) {
        Log.e(TAG, "setAnalysisHudMessage " + mMtAnalysisHudFragment + ", message " + message);
        if (mMtAnalysisHudFragment != null) {
            mMtAnalysisHudFragment.setMessage(message);
        }
    }

    /**
     * 解析中の画面を表示状態かチェックします。<br>
     * check visible analysis display
     *
     * @return 表示中ならtrue
     */
    private boolean isShowAnalysisHud() {
        // Tracks the held reference, not whether the dialog is actually visible.
        return mMtAnalysisHudFragment != null;
    }

    /**
     * Protected so a subclass can supply a different layout; onCreate inflates whatever this
     * returns.
     */
    protected int getLayoutResID() {
        return R.layout.activity_mt_measure;
    }

    /**
     * Cancel from the HUD stops one-shot with no delay and cancels a running transfer. The
     * immediate startOneshot writes only if no transfer was running; otherwise the restart waits
     * for the cancel acknowledgement (command 5).
     */
    private MTAnalysisHudFragment.OnCancelButtonListener onCancelButtonListener = new MTAnalysisHudFragment.OnCancelButtonListener() {
        @Override
        public void onCancelButton(MTAnalysisHudFragment measure) {
            stopOneShotAtNoLatency();
            cancelSwingDataRequest();
            startOneshot();
            dismissAnalysisHud();
        }
    };

    private void updateActionBar() {
        final ActionBar ab = getActionBar();
        if (ab == null) {
            return;
        }
        // The back button in the custom action bar view returns to the mode chooser, clearing the
        // activities above it.
        final View backButton = ab.getCustomView().findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MTMeasureActivity.this, ChooseMtModeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }

    private void updateSettingButton(boolean isVisible, boolean isEnabled) {
        // A caller's "enabled" is overridden while an address is detected, the mode is changing,
        // swing data is transferring, or a one-shot start awaits its reply. For example,
        // updateSettingButton(true, true) during a transfer leaves the menu item visible but
        // disabled.
        isEnabled = isEnabled &&
                !mIsAddressDetected &&
                !mIsChangingMtMode &&
                !mIsStartTransferSwingData &&
                !mIsWaitingForResponseForStartOneshot;
        mIsVisibleSettingButton = isVisible;
        mIsEnabledSettingButton = isEnabled;
        invalidateOptionsMenu();
    }

    private void updateAnalyzerOrAlbumButton(boolean isVisible, boolean isEnabled) {
        // Uses the same four busy flags as updateSettingButton, applied to the analyzer button.
        isEnabled = isEnabled &&
                !mIsAddressDetected &&
                !mIsChangingMtMode &&
                !mIsStartTransferSwingData &&
                !mIsWaitingForResponseForStartOneshot;
        updateView(findViewById(R.id.buttonAnalyzer), isVisible, isEnabled);
    }

    /**
     * Called after the sensor accepts the mode and after it accepts a one-shot start, so the
     * buttons reflect the flags as they stand then.
     */
    private void updateUIStateForMT() {
        updateActionBar();
        updateSettingButton(true, true);
        updateAnalyzerOrAlbumButton(true, true);
    }

    private void updateView(View view, boolean isVisible, boolean isEnabled) {
        if (view == null) {
            return;
        }

        // INVISIBLE rather than GONE keeps the button's space in the layout.
        view.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        view.setEnabled(isEnabled);
    }

    private void showMeasureSetting() {
        // Cleared so the pause while the setting screen is open does not finish this screen; the
        // result arrives in onActivityResult.
        mNeedDisconnect = false;
        Intent intent = new Intent(this, MTMeasureSettingActivity.class);
        intent.putExtra(EXTRA_SWITCH_MODE, mSwitchMode);
        startActivityForResult(intent, REQUEST_CODE_SETTING);
    }

    private void playSound(int resId) {
        // Each call creates its own player and releases it when playback completes.
        MediaPlayer player = MediaPlayer.create(this, resId);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }

    private void showErrorAlert(int msgResId) {
        if (msgResId != 0) {
            AlertUtil.errorAlert(this, msgResId);
        }
    }

    private void showAutomaticDismissAlert(int msgResId, long delay) {
        if (msgResId != 0) {
            AlertUtil.automaticDismissAlert(this, msgResId, delay);
        }
    }

    /**
     * Look in: the sensor's live ends as this screen pauses (onPause stops it). The app asks the
     * camera for its web-server mode as it connects (a paired camera that is connected over
     * Bluetooth is woken first), and the MT connect screen opens the MT look-in screen once the
     * camera is connected in that mode; until then it shows its connecting message and Wi-Fi button.
     */
    private void changeAppModeAfterEndLive() {
        List<String> cameraAddresses = mApp.getBleAddressList();
        // Only the first camera address is used; it is woken over Bluetooth only when that camera
        // is currently connected.
        String address = (cameraAddresses != null && !cameraAddresses.isEmpty()) ? cameraAddresses.get(0) : null;
        boolean isWakeupByBle = address != null
                && mApp.getConnectionState(address) == BluetoothLeClient.ConnectionState.CONNECTED;
        if (isWakeupByBle) {
            mApp.wakeupBleDevice(address, 0);
        }
        mApp.startToConnectOrSaveAppMode(AppMode.WEBSERVER);

        Intent intent = new Intent(this, MTCameraConnectActivity.class);
        intent.putExtra(MTCameraConnectActivity.EXTRA_APP_MODE, AppMode.WEBSERVER);
        // The Wi-Fi mode extra tells the connect screen whether the camera was woken over
        // Bluetooth or must be reached over Wi-Fi.
        intent.putExtra(MTCameraConnectActivity.EXTRA_WIFI_MODE, isWakeupByBle
                ? MTCameraConnectActivity.WIFI_MODE_WAKEUP_BY_BLE : MTCameraConnectActivity.WIFI_MODE_BY_WIFI);
        startActivity(intent);
    }

    /**
     * SSID とpassword を BlutoothClient経由で書き込む
     */
    private void writeSsidAndPassword() {
        List<PeripheralInfo> deviceInfos;
        String ssid;
        String password;
        String address;

        final List<String> mtBleAddressList = mApp.getMTBleAddressList();

        // The first MT sensor address receives the credentials; the address is null when the app
        // has no list.
        if (mtBleAddressList != null) {
            address = mtBleAddressList.get(0);
        } else {
            address = null;
        }

        deviceInfos = AppPreferences.getBleDeviceInfos(this);
        // Only the first saved device's credentials are used, and nothing is written when none are
        // saved.
        if (deviceInfos.size() > 0) {
            ssid = deviceInfos.get(0).getSSID();
            password = deviceInfos.get(0).getPassword();
            Log.d(TAG, "theSSID : " + ssid);
            // セットアップ時に登録されたSSIDとパスワードがある場合のみ、MTに通知する.
            if ((ssid != null) && !ssid.isEmpty() && ((password != null) && !(password.isEmpty()))) {
                mApp.writeWLANSSID(address, ssid, 500L);
                mApp.writeWLANPassword(address, password, 500L);
            }
        }
    }

    private void startMt() {
        // Command 1 carries the current mode. mIsChangingMtMode stays true until a reply of 1, and
        // mIsStartMt selects the mode-specific handling of that reply.
        mIsStartMt = true;
        mIsChangingMtMode = true;
        Log.d(TAG, "startMt switch mode=" + mSwitchMode);
        String address = getAddress();
        mApp.writeMTGolfControlPoint(address, (byte) 1, mSwitchMode, 200L);
    }

    private void stopMt() {
        Log.d(TAG, "stopMt");
        mIsStartMt = false;
        mIsChangingMtMode = false;
        String address = getAddress();
        // Writes mode 0 with the same command as startMt. Clearing mIsStartMt sends a later mode
        // reply to the branch that only reports non-1 replies as errors.
        mApp.writeMTGolfControlPoint(address, (byte) 1, (byte) 0, 200L);
    }

    private void showMtErrorDialog() {
        Log.d(TAG, "mt error to top");
        AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance();
        dialogFragment.setMessage(R.string.error_occurred);
        dialogFragment.setPositiveButton(R.string.ok);
        // Any sensor error ends with this dialog, and OK returns to MainActivity with the
        // activities above it cleared.
        dialogFragment.setPositiveButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishActivityToTop();
            }
        });
        dialogFragment.showAlert(this);
    }

    private void initMTFlags() {
        // Clears the transfer and one-shot state so startOneshot and stopOneShot are not blocked
        // by the previous session.
        mIsInsertedSwingData = false;
        mIsSwingDataTransferRequestSucceed = false;
        mIsStartTransferSwingData = false;
        mIsStartOneshot = false;
        mIsStopOneshot = false;
        mIsCancelOneshot = false;
        mIsWaitingForResponseForStartOneshot = false;
    }

    private void startOneshot() {
        Log.e(TAG, "startOneshot switchMode " + mSwitchMode + ", mIsStartTransferSwingData " + mIsStartTransferSwingData);
        // Writes command 2 only in one-shot mode and when no transfer is running. It also clears
        // the cancel-ignore flag, so chunks of the next swing are accepted again.
        if (mSwitchMode == 7 && !mIsStartTransferSwingData) {
            Log.d(TAG, "startOneshot:oneshotを開始する");
            mIsWaitingForResponseForStartOneshot = true;
            mIsCancelSwingDataTransferRequestSucceed = false;
            mApp.writeMTGolfControlPoint(getAddress(), (byte) 2, 200L);
        }
    }

    private void stopOneShot() {
        stopOneShot(200);
    }

    private void stopOneShotAtNoLatency() {
        stopOneShot(0);
    }

    private void stopOneShot(int timeout) {
        // Command 3 is sent only while one-shot is running in mode 7 with no transfer; its
        // acknowledgement sets mIsCancelOneshot.
        if (mIsStartOneshot) {
            if (mSwitchMode == 7 && !mIsStartTransferSwingData) {
                String address = getAddress();
                mApp.writeMTGolfControlPoint(address, (byte) 3, timeout);
            } else {
                Log.d(TAG, "stopOneShot is disable: mIsStartTransferSwingData = " + mIsStartTransferSwingData);
            }
        } else {
            Log.d(TAG, "stopOneShot is disable");
        }
    }

    private void cancelSwingDataRequest() {
        // The ignore flag is set before the cancel reply arrives, so swing chunks already in
        // flight are dropped. It stays set until the next startOneshot.
        if (mIsStartTransferSwingData) {
            mIsCancelSwingDataTransferRequestSucceed = true;
            String address = getAddress();
            mApp.writeMTGolfControlPoint(address, (byte) 5, (byte) 1, 200L);
        } else {
            Log.d(TAG, "cancelSwingDataRequest is disable");
        }
    }

    private void finishActivityToTop() {
        Log.d(TAG, "finishActivityToTop");
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    };

    private void requestSwingData() {
        // A new millisecond key is taken before the request, so this transfer's rows stay apart
        // from earlier ones. Command 4 with value 1 asks for swing data; its chunks arrive as the
        // swing data action.
        Log.d(TAG, "スイングデータの転送要求");
        mIsInsertedSwingData = false;
        mIsSwingDataTransferRequestSucceed = false;
        mSwingDataTransferReqTime = System.currentTimeMillis();
        String address = getAddress();
        mApp.writeMTGolfControlPoint(address, (byte) 4, (byte) 1, 200L);
    }

    /**
     * 解析結果を画面に反映する(UIスレッドで実行)
     *
     * @param golfSwingParam 解析結果。nullの場合はエラーを表示する
     */
    private void setupGolfSwingParam(final GolfSwingParam golfSwingParam) {
        // Runs on the UI thread because it is called from the export thread and changes views and
        // the adapter.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // A null parameter set is shown as a centered toast; the pager is still rebuilt
                // and the HUD dismissed below.
                if (golfSwingParam == null) {
                    Toast toast = Toast.makeText(getApplicationContext(),
                            getString(R.string.message_parameter_error), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    // Copies each value of the parameter set into GolfResult. The time values are
                    // cast to long, which drops any fraction, and the time stamp is the display
                    // time, not the request time.
                    GolfResult result = new GolfResult();
                    result.dateTime = Calendar.getInstance().getTimeInMillis();
                    result.clubType = AppPreferences.getMeasureSelectClubType(MTMeasureActivity.this).getValue();
                    result.potentialDistance = golfSwingParam.rotationSpeed.potentialCarry;
                    result.rotationSpeed = golfSwingParam.rotationSpeed.speed;
                    result.rotationTime = (long) golfSwingParam.rotationSpeed.time;
                    result.rotationSpeedData = golfSwingParam.rotationSpeed.graphData;
                    Log.e(TAG, "graph data count " + result.rotationSpeedData.length);
                    result.angleAddressForwardTilt = golfSwingParam.angle.addressForward;
                    result.angleAddressRotation = golfSwingParam.angle.addressRotation;
                    result.angleAddressHorizontal = golfSwingParam.angle.addressHorizon;
                    result.angleTopForwardTilt = golfSwingParam.angle.topForward;
                    result.angleTopRotation = golfSwingParam.angle.topRotation;
                    result.angleTopHorizontal = golfSwingParam.angle.topHorizon;
                    result.angleFrontForwardTilt = golfSwingParam.angle.frontForward;
                    result.angleFrontRotation = golfSwingParam.angle.frontRotation;
                    result.angleFrontHorizontal = golfSwingParam.angle.frontHorizon;
                    result.angleFinishForwardTilt = golfSwingParam.angle.finishForward;
                    result.angleFinishRotation = golfSwingParam.angle.finishRotation;
                    result.angleFinishHorizontal = golfSwingParam.angle.finishHorizon;
                    result.angleChangeForwardTiltMin = golfSwingParam.angle.minForward;
                    result.angleChangeRotationMin = golfSwingParam.angle.mintRotation;
                    result.angleChangeHorizontalMin = golfSwingParam.angle.minHorizon;
                    result.angleChangeForwardTiltMax = golfSwingParam.angle.maxForward;
                    result.angleChangeRotationMax = golfSwingParam.angle.maxtRotation;
                    result.angleChangeHorizontalMax = golfSwingParam.angle.maxHorizon;
                    result.angleChangeForwardTiltWidth = golfSwingParam.angle.widthForward;
                    result.angleChangeRotationWidth = golfSwingParam.angle.widthRotation;
                    result.angleChangeHorizontalWidth = golfSwingParam.angle.widthHorizon;
                    result.movementLeftRightAddressTop = golfSwingParam.movement.lrAddressTop;
                    result.movementLeftRightTopFront = golfSwingParam.movement.lrTopFront;
                    result.movementLeftRightFrontFinish = golfSwingParam.movement.lrFrontFinish;
                    result.movementLeftRightAddressTopLevel = golfSwingParam.movement.lrAddressTopLev;
                    result.movementLeftRightTopFrontLevel = golfSwingParam.movement.lrTopFrontLev;
                    result.movementLeftRightFrontFinishLevel = golfSwingParam.movement.lrFrontFinishLev;
                    result.movementUpDownAddressTop = golfSwingParam.movement.udAddressTop;
                    result.movementUpDownTopFront = golfSwingParam.movement.udTopFront;
                    result.movementUpDownFrontFinish = golfSwingParam.movement.udFrontFinish;
                    result.movementUpDownAddressTopLevel = golfSwingParam.movement.udAddressTopLev;
                    result.movementUpDownTopFrontLevel = golfSwingParam.movement.udTopFrontLev;
                    result.movementUpDownFrontFinishLevel = golfSwingParam.movement.udFrontFinishLev;
                    result.movementBeforeAfterAddressTop = golfSwingParam.movement.fbAddressTop;
                    result.movementBeforeAfterTopFront = golfSwingParam.movement.fbTopFront;
                    result.movementBeforeAfterFrontFinish = golfSwingParam.movement.fbFrontFinish;
                    result.movementBeforeAfterAddressTopLevel = golfSwingParam.movement.fbAddressTopLev;
                    result.movementBeforeAfterTopFrontLevel = golfSwingParam.movement.fbTopFrontLev;
                    result.movementBeforeAfterFrontFinishLevel = golfSwingParam.movement.fbFrontFinishLev;
                    result.swingRhythmAddressTop = (long) golfSwingParam.rhythm.timeAddressTop;
                    result.swingRhythmTopFront = (long) golfSwingParam.rhythm.timeTopFront;
                    result.swingRhythmFrontFinish = (long) golfSwingParam.rhythm.timeFrontFinish;
                    result.swingRhythmTotal = (long) golfSwingParam.rhythm.swingTotal;
                    result.scoreTotal = golfSwingParam.evaluation.totalSocre;
                    result.scoreSpeed = golfSwingParam.evaluation.speed;
                    result.scoreTime = golfSwingParam.evaluation.time;
                    result.scoreRhythm = golfSwingParam.evaluation.rhythm;
                    result.scoreTopAngle = golfSwingParam.evaluation.topAngle;
                    result.scoreLongitudinalRotationAngle = golfSwingParam.evaluation.rotationAngle;
                    ((TextView) findViewById(R.id.text_view_date_time))
                            .setText(DATE_FORMAT.format(result.dateTime));
                    mMtGolfFragmentPagerAdapter.setGolfResult(result);
                }
                // 表示中のタブを維持したまま結果を再描画
                mMtGolfFragmentPagerAdapter.destroyAllItem(mViewPager);
                // setAdapter rebuilds all pages and resets the pager position, so the position is
                // read from the tab layout and restored after it.
                mMtGolfFragmentPagerAdapter.notifyDataSetChanged();
                mViewPager.setAdapter(mMtGolfFragmentPagerAdapter);
                int selectedTabPosition = mTabLayout.getSelectedTabPosition();
                mViewPager.setCurrentItem(selectedTabPosition);
                // The HUD is dismissed last, after a result or an error toast.
                dismissAnalysisHud();
            }
        });
    }

    private class MTGolfServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Maps the five action strings to codes 0 to 4; any other action stays -1 and is
            // logged as unknown.
            int actionType = -1;
            if (action.equals("jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_MT_GOLF_EVENT")) {
                actionType = 0;
            } else if (action.equals("jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_MT_GOLF_CONTROL_POINT")) {
                actionType = 1;
            } else if (action.equals("jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_WAIST_ANGLE_POINT_DATA")) {
                actionType = 2;
            } else if (action.equals("jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_WAIST_ANGLE_REALTIME_DATA")) {
                actionType = 3;
            } else if (action.equals("jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_SWING_DATA")) {
                actionType = 4;
            }
            switch (actionType) {
            case 0:
                // Both extras default to 0 when absent, so a missing status is read as success.
                int eventId = intent
                        .getIntExtra("jp.co.dradania.exilimconnect.app.BluetoothLeClient.EVENT_ID", 0);
                int responseValue = intent.getIntExtra("jp.co.dradania.exilimconnect.app.BluetoothLeClient.EVENT_STATUS", 0);
                Log.d(TAG, "ACTION_DID_RECEIVE_MT_GOLF_EVENT eventId \"" + eventId + "\"");
                Log.d(TAG, "ACTION_DID_RECEIVE_MT_GOLF_EVENT responseValue \"" + responseValue + "\"");
                switch (eventId) {
                case 1: // アドレス検知
                    // Status 0 of event 1 shows the HUD and plays the start sound once, then sets
                    // mIsAddressDetected, which disables the setting and analyzer buttons.
                    if (responseValue == 0) {
                        Log.d(TAG, "mt golf event アドレス検知 成功");
                        GoogleAnalyticsSender.sendGAEvent(
                                getString(R.string.ga_event_category_golf),
                                getString(R.string.ga_event_action_detection),
                                getString(R.string.ga_event_label_address));
                        if (!mIsStopOneshot) {
                            if (!isShowAnalysisHud()) {
                                showAnalysisHud();
                                playSound(R.raw.start_pi_01);
                            }
                            mIsAddressDetected = true;
                        }

                    } else if (responseValue != 5) {
                        // Status 5 of event 1 is ignored; any other non-zero status dismisses the
                        // HUD and shows the error dialog.
                        dismissAnalysisHud();
                        showMtErrorDialog();
                    }
                    break;
                case 5: // ワンショットモード解析
                    // On completion, one-shot and address state are cleared and a seconds key is
                    // taken. Command 4 with value 0 is then written; the waist point chunks that
                    // follow are stored under that key, and the last one calls requestSwingData.
                    if (responseValue == 0) {
                        Log.d(TAG, "mt golf event ワンショットモード解析完了");
                        playSound(R.raw.end_pipi_01);
                        mIsStartOneshot = false;
                        mIsAddressDetected = false;
                        mFivePointDataTransferReqTime = System.currentTimeMillis() / 1000;
                        String address = getAddress();
                        mApp.writeMTGolfControlPoint(address, (byte) 4, (byte) 0, 200L);
                        GoogleAnalyticsSender.sendGAEvent(
                                getString(R.string.ga_event_category_golf),
                                getString(R.string.ga_event_action_detection),
                                getString(R.string.ga_event_label_swing));

                        setAnalysisHudMessage(getString(R.string.message_analysis_swing));
                        // A maximum of 0 keeps the progress bar empty until the swing chunk with
                        // the length flag sets the real total.
                        setAnalysisHudProgressMaxValue(0);
                        break;
                    } else if (responseValue == 4) {
                        // Status 4 restarts one-shot at once when no stop was acknowledged. After
                        // an acknowledged stop it restarts only if an address had been detected
                        // and no transfer is running; the stop flag is then consumed.
                        Log.d(TAG, "mt golf event ワンショットモード解析中断");
                        mIsStartOneshot = false;
                        if (!mIsCancelOneshot) {
                            Log.i(TAG, "catch oneshot cancel notify: let start one shot.");
                            startOneshot();
                        } else {
                            if (mIsAddressDetected && !mIsStartTransferSwingData) {
                                startOneshot();
                            }
                            mIsCancelOneshot = false;
                        }
                        mIsAddressDetected = false;
                        break;
                    } else if (responseValue == 6) {
                        // Status 6 shows a detection failure, dismisses the HUD and starts
                        // one-shot again without an error dialog.
                        mIsStartOneshot = false;
                        mIsAddressDetected = false;

                        dismissAnalysisHud();
                        AlertUtil.errorAlert(MTMeasureActivity.this, R.string.failed_swing_detection);
                        startOneshot();
                        break;
                    }
                    // その他のステータスはエラーとして扱う
                default:
                    // Event 5 with a status other than 0, 4 or 6 falls through to here and is
                    // treated as an error, as is any non-zero status of another event.
                    if (responseValue != 0) {
                        dismissAnalysisHud();
                        showMtErrorDialog();
                    }
                    break;
                }
                break;
            case 1:
                // The command id says which request this reply answers; a missing response value
                // reads as 0, which every command treats as failure.
                byte requestCommandId = intent
                        .getByteExtra(
                                "jp.co.dradania.exilimconnect.app.BluetoothLeClient.REQUEST_COMMAND_ID", (byte) 0);
                responseValue = intent
                        .getIntExtra(
                                "jp.co.dradania.exilimconnect.app.BluetoothLeClient.RESPONSE_VALUE", 0);
                Log.d(TAG, "ACTION_DID_RECEIVE_MT_GOLF_CONTROL_POINT requestCommandId \"" + requestCommandId + "\"");
                Log.d(TAG, "ACTION_DID_RECEIVE_MT_GOLF_CONTROL_POINT responseValue \"" + responseValue + "\"");
                switch (requestCommandId) {
                case 1: // モード設定要求
                    // Any reply of 1 ends the mode change and refreshes the buttons, whatever mode
                    // was requested.
                    if (responseValue == 1) {
                        mIsChangingMtMode = false;
                        updateUIStateForMT();
                    }
                    // In one-shot mode a reply of 1 starts one-shot and shows the address prompt,
                    // replies 2 or 8 close the screen through onBackPressed, and any other reply
                    // shows the error dialog.
                    if (mIsStartMt && mSwitchMode == 7) {
                        if (responseValue == 1) {
                            Log.d(TAG, "mt golf control point ワンショットモード解析開始");
                            startOneshot();
                            mMtStatusMessageTextView.setVisibility(View.VISIBLE);
                            mMtStatusMessageTextView.setText(R.string.calibration_address);
                            break;

                        } else if (responseValue == 2 ||
                                responseValue == 8) {
                            Log.d(TAG, "mt golf control point ワンショットモード解析失敗");
                            onBackPressed();
                            break;
                        } else {
                            dismissAnalysisHud();
                            showMtErrorDialog();
                            break;
                        }
                    } else if (mIsStartMt && mSwitchMode == 1) {
                        // In real-time mode only a reply of 1 acts: it hands the mode to
                        // MTRemoteCaptureActivity and finishes this screen. Other replies are
                        // ignored.
                        if (responseValue == 1) {
                            Intent i = new Intent(MTMeasureActivity.this,
                                    MTRemoteCaptureActivity.class);
                            i.putExtra(MTMeasureActivity.EXTRA_SWITCH_MODE, mSwitchMode);
                            startActivity(i);
                            finish();
                            break;
                        }
                    } else {
                        // Reached after stopMt; a reply other than 1 is reported as an error.
                        if (responseValue != 1) {
                            dismissAnalysisHud();
                            showMtErrorDialog();
                            break;
                        }
                    }
                    break;
                case 2: // ワンショット開始要求
                    // An accepted start clears the waiting flag before updateUIStateForMT, so the
                    // buttons can become enabled again.
                    if (responseValue == 1) {
                        mIsStartOneshot = true;
                        mIsStopOneshot = false;
                        mIsWaitingForResponseForStartOneshot = false;
                        mMtStatusMessageTextView.setVisibility(View.VISIBLE);
                        mMtStatusMessageTextView.setText(R.string.calibration_address);
                        updateUIStateForMT();
                    } else {
                        dismissAnalysisHud();
                        showMtErrorDialog();
                    }
                    break;
                case 3: // ワンショット停止要求
                    // Marks the stop as acknowledged; the event 5 interrupt status reads this to
                    // decide whether to restart.
                    if (responseValue == 1) {
                        mIsStartOneshot = false;
                        mIsCancelOneshot = true;
                    } else {
                        dismissAnalysisHud();
                        showMtErrorDialog();
                    }
                    break;
                case 4: // データ転送要求
                    // The command id alone does not tell the waist request (value 0) from the
                    // swing request (value 1). Either acknowledgement sets the transfer flag, so
                    // startOneshot stays blocked from the waist request until the last swing
                    // chunk.
                    if (responseValue == 1) {
                        Log.d(TAG, "mt golf control point データ転送要求 成功");
                        mIsStartTransferSwingData = true;
                        mIsSwingDataTransferRequestSucceed = true;
                        setAnalysisHudMessage(getString(R.string.message_analysis_swing));
                    } else {
                        Log.d(TAG, "mt golf control point データ転送要求 失敗, responseValue = " + responseValue);
                        mIsSwingDataTransferRequestSucceed = false;
                        dismissAnalysisHud();
                        showMtErrorDialog();
                    }
                    break;

                case 5: // データ転送中断要求
                    Log.e(TAG, "MT_GOLF_CONTROL_POINT_COMMAND_ID_DATA_TRANSFER_CANCEL_REQ responseValue " + responseValue);
                    // After the cancel is accepted, the transfer flag is cleared first so
                    // startOneshot can write. The rows stored under both request keys are then
                    // removed.
                    if (responseValue == 1) {
                        mIsStartTransferSwingData = false;
                        startOneshot();
                        MTRemoteCaptureProvider.removeSwingDataReqTime(
                                context, mSwingDataTransferReqTime);
                        MTRemoteCaptureProvider.removeWaistDataReqTime(
                                context, mFivePointDataTransferReqTime);
                    } else {
                        showMtErrorDialog();
                    }
                    break;

                default:
                    // Any other command is treated as failed unless its reply is 1.
                    if (responseValue != 1) {
                        dismissAnalysisHud();
                        showMtErrorDialog();
                    }
                    break;
                }
                break;

            case 2:
                Log.d(TAG, "5ポイントデータ");
                WaistAngleData waistData = (WaistAngleData) intent.getSerializableExtra(
                        "jp.co.dradania.exilimconnect.app.BluetoothLeClient.WAIST_ANGLE");
                byte waistFlag = intent.getByteExtra("jp.co.dradania.exilimconnect.app.BluetoothLeClient.WAIST_ANGLE_FLAG", (byte) 0);
                // Each waist chunk is stored under the key taken at analysis completion; the chunk
                // flagged as last starts the swing data request.
                MTRemoteCaptureProvider.insertWaistData(context, waistData, mFivePointDataTransferReqTime);
                if (MTDecoder.isLastData(waistFlag)) {
                    // スイングデータの取得
                    requestSwingData();
                }
                break;
            case 3:
                // Real-time waist data needs no handling on this screen.
                break;

            case 4:
                // 中断要求が成功した後に届いたスイングデータは無視する
                if (mIsCancelSwingDataTransferRequestSucceed) {
                    break;
                }

                Log.d(TAG, "スイングデータ");

                byte[] swingData = intent.getByteArrayExtra("jp.co.dradania.exilimconnect.app.BluetoothLeClient.SWING_DATA");
                byte swingFlag = intent.getByteExtra("jp.co.dradania.exilimconnect.app.BluetoothLeClient.SWING_DATA_FLAG", (byte) 0);
                boolean isLastData = MTDecoder.isLastData(swingFlag);

                // A chunk flagged with the length resets the counters and the progress maximum.
                // For example, with 6000 bytes announced and 200-byte chunks, progress reads 200,
                // 400 and so on up to 6000.
                if (MTDecoder.hasDataLength(swingFlag)) {
                    mSwingDataLength = intent.getIntExtra(
                            "jp.co.dradania.exilimconnect.app.BluetoothLeClient.EXTRA_SWING_DATA_LENGTH", 0);
                    mSwingDataTotalSize = (int) mSwingDataLength;
                    mSwingDataReceiveSize = 0;
                    Log.e(TAG, "======= mSwingDataTotalSize " + mSwingDataTotalSize);
                    setAnalysisHudProgressMaxValue(mSwingDataTotalSize);
                }

                // SwingDataをDBに保存
                MTRemoteCaptureProvider.insertSwingData(context, swingData,
                        isLastData, mSwingDataTransferReqTime);

                // Each chunk is counted after it is stored, so the progress value matches the rows
                // saved under mSwingDataTransferReqTime.
                mSwingDataReceiveSize += swingData.length;
                setAnalysisHudProgressValue(mSwingDataReceiveSize);

                // スイングデータの受け取り完了時にファイル化などをする.
                if (isLastData) {
                    // The analytics event is sent before the export starts, on the UI thread.
                    Log.d(TAG, "スイング最終データ");
                    // 計測完了のAnalyticsを送信
                    GoogleAnalyticsSender.sendGAEvent(
                            getString(R.string.ga_event_category_golf),
                            getString(R.string.ga_event_action_detection),
                            getString(R.string.ga_event_label_get_swing_data));

                    // fetch from SDB to java object & export java object to *.bvh file.
                    mIsInsertedSwingData = true;
                    // startOneshot does nothing while a transfer is marked as running, so this
                    // flag is cleared first; otherwise the restart after the export would be skipped.
                    mIsStartTransferSwingData = false;
                    // The export runs on a worker thread and reads the rows stored under this
                    // request time. That thread restarts one-shot measuring on the UI thread after
                    // its files are written.
                    exportMTFiles(mSwingDataTransferReqTime);
                }
                break;

            default:
                // Only an action outside the five registered ones reaches this branch.
                Log.w(TAG, "Unknown action: \"" + action + "\"");
                break;
            }
        }
    }
}
