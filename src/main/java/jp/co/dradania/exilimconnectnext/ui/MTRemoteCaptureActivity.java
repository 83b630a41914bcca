/*
 * Runs the MT sensor's cycle on top of the camera screen it extends: onResume registers
 * MTGolfServiceReceiver and writes the start command, and onPause unregisters it and writes mode
 * 0. Each sensor answer or event arrives as a local broadcast and is routed to
 * onControlPointResponse, onGolfEvent or the data handlers, which change shared flags and write
 * the next control-point command. In one-shot mode a mode answer leads to a one-shot request, the
 * address event and then the swing event, which fires the shutter and asks for waist points. The
 * last waist point triggers the swing-data request, and the last swing chunk starts a background
 * export and the next one-shot request. The transfer state travels to the full-screen screen in
 * intent extras, and onCreate reads it back.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.simpleframework.xml.core.Persister;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import ca.com.quaneza.BVHManager;
import ca.com.quaneza.BvhResult;
import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.BluetoothLeClient;
import jp.co.dradania.exilimconnectnext.app.PeripheralInfo;
import jp.co.dradania.exilimconnectnext.ble.mt.MTDecoder;
import jp.co.dradania.exilimconnectnext.ble.mt.WaistAngleData;
import jp.co.dradania.exilimconnectnext.camera.RemoteCaptureUIController;
import jp.co.dradania.exilimconnectnext.dto.RelationData;
import jp.co.dradania.exilimconnectnext.dto.SyncData;
import jp.co.dradania.exilimconnectnext.exilim_analyzer.ExilimAnaLyzerLauncher;
import jp.co.dradania.exilimconnectnext.golf.MTGolfConstant;
import jp.co.dradania.exilimconnectnext.golf.view.activity.MTMeasureActivity;
import jp.co.dradania.exilimconnectnext.mt.MTRemoteCaptureProvider;
import jp.co.dradania.exilimconnectnext.mt.SwingDataProvider;
import jp.co.dradania.exilimconnectnext.util.AlertDialogFragment;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;
import jp.co.dradania.exilimconnectnext.util.HandlerUtil;
import jp.dradania.box3dtool.Box3DTool;

/**
 * ゴルフのリモート撮影画面: the camera's live view (RemoteCaptureActivity) with the MT sensor. The
 * sensor's mode is "SWITCH_MODE":
 * <ul>
 * <li>1 real-time: the waist angle that the sensor streams turns the 3-D box over the live view
 * (view direction and colour from the real-time settings).</li>
 * <li>2 one-shot: the sensor detects the address and the swing; the camera's shutter then captures
 * the swing (its continuous shots keep the frames before the shutter), and the sensor's five waist
 * points and swing data are stored (MTRemoteCaptureProvider) and exported as on the measure screen:
 * mtn*.bvh, swg*.xml and rel*.xml under "EXILIM Connect for GOLF". The sensor then waits for the
 * next swing.</li>
 * </ul>
 * Without a camera ("ADDRESS" absent) only the box shows, and one-shot goes to the measure screen.
 * Leaving the screen stops the sensor (mode 0); it returns to the top when the sensor disconnects.
 */
public class MTRemoteCaptureActivity extends RemoteCaptureActivity implements View.OnClickListener {
    /**
     * Log tag for failures in exportMTFiles.
     */
    private static final String TAG = MTRemoteCaptureActivity.class.getSimpleName();
    /**
     * Folder on external storage for the exported files; exportMTFiles calls mkdirs on it before
     * each export, so a missing folder is created then.
     */
    private static final String DIR_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/" + "EXILIM Connect for GOLF";
    /**
     * Millisecond value passed with every sensor write to mApp in this class; all writes use this
     * same value.
     */
    private static final long DELAY_MSECS = 200;

    /** 1 real-time, 2 one-shot with the camera */
    protected byte mSwitchMode;
    /**
     * Follows the answer to command 4 and goes to the full-screen screen as
     * SWING_DATA_TRANSFER_REQUEST_SUCCEED; it is reset to false when a new swing-data request is
     * written.
     */
    protected boolean mIsSwingDataTransferRequestSucceed;
    /**
     * Set once the last swing chunk is stored, and cleared when the next swing-data request is
     * written.
     */
    protected boolean mIsInsertedSwingData;
    /** key of the swing data rows (ms) */
    protected Long mSwingDataTransferReqTime;
    /**
     * Total byte count taken from a chunk whose flag carries a length; exportMTFiles checks the
     * joined rows against it.
     */
    protected long mSwingDataLength;
    /**
     * Mirrors the enabled flag of the latest RECENT row, so the full-screen screen can be given it
     * as RECENT_ENABLED.
     */
    protected boolean mIsRecentEnabled;

    /** key of the waist point rows (s) */
    private Long mFivePointDataTransferReqTime;
    /**
     * True from startMt to stopMt. Answers to command 1 count only while it is set, and
     * startOneshot requires it.
     */
    private boolean mIsStartMt;
    /**
     * True once the sensor accepts a one-shot request (command 2 answer 1), until a swing, an
     * interruption, a detection failure or stopMt; onPause writes command 3 while it is set.
     */
    private boolean mIsStartOneshot;
    /**
     * Set when the sensor accepts command 3, so the interruption event that follows (5, 4) does
     * not start a new one-shot; that event clears it again.
     */
    private boolean mIsCancelOneshot;
    /**
     * True while the sensor sends swing data (command 4 answered 1), until the last chunk or an
     * accepted command 5; while set, startOneshot does nothing and onPause writes no command 3.
     */
    private boolean mIsStartTransferSwingData;
    /**
     * While true, incoming swing chunks are dropped; startOneshot resets it to false whenever it
     * writes a request.
     */
    private boolean mIsCancelSwingDataTransferRequestSucceed;
    /**
     * Either view may be absent from the layout, so every use checks for null.
     */
    private Box3DTool mBox3DTool;
    private TextView mMtStatusMessageTextView;
    /**
     * A single instance, so the same object that onResume registers is the one onPause
     * unregisters.
     */
    private final BroadcastReceiver mMTGolfServiceReceiver = new MTGolfServiceReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate sets the layout from getLayoutResID, which this class overrides, so
        // the views below can be found after it returns.
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Falls back to 1 (real-time) when no mode is passed.
        mSwitchMode = intent.getByteExtra("SWITCH_MODE", (byte) 1);
        mIsSwingDataTransferRequestSucceed = intent.getBooleanExtra("SWING_DATA_TRANSFER_REQUEST_SUCCEED", false);
        mIsInsertedSwingData = intent.getBooleanExtra("INSERTED_SWING_DATA", false);
        // Kept boxed so that an absent extra stays null rather than becoming 0.
        mSwingDataTransferReqTime = (Long) intent.getSerializableExtra("SWING_DATA_TRANSFER_REQUEST_TIME");
        mSwingDataLength = intent.getLongExtra("SWING_DATA_LENGTH", 0);
        mIsRecentEnabled = intent.getBooleanExtra("RECENT_ENABLED", false);

        mBox3DTool = findViewById(R.id.box3DTool);
        mMtStatusMessageTextView = findViewById(R.id.mtStatusMessageTextView);
        // Any button missing from the layout is skipped, so layouts may leave some of them out.
        for (int id : new int[]{R.id.buttonRealTime, R.id.buttonOneShot, R.id.buttonAnalyzer, R.id.buttonCalibration}) {
            View button = findViewById(id);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
    }

    @Override
    protected void onResume() {
        // The base class starts its row observer and the delayed live view first.
        super.onResume();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{BluetoothLeClient.ACTION_DID_RECEIVE_MT_GOLF_EVENT, BluetoothLeClient.ACTION_DID_RECEIVE_MT_GOLF_CONTROL_POINT,
                BluetoothLeClient.ACTION_DID_RECEIVE_SWING_DATA, BluetoothLeClient.ACTION_DID_RECEIVE_WAIST_ANGLE_POINT_DATA,
                BluetoothLeClient.ACTION_DID_RECEIVE_WAIST_ANGLE_REALTIME_DATA}) {
            // All five sensor actions share one filter with the disconnect action below, so a
            // single receiver handles them all.
            filter.addAction(action);
        }
        filter.addAction("jp.co.dradania.exilimconnect.ble.ACTION_GATT_DISCONNECTED");
        LocalBroadcastManager.getInstance(this).registerReceiver(mMTGolfServiceReceiver, filter);
        // Reset on every resume; onPause sets it to true again only when the screen leaves for the
        // top.
        mApp.setMTFinishState(false);
        // The box is placed and shown for the current mode before the sensor is started.
        setBox3DViewUI();
        // The sensor is started on every resume because onPause always stops it.
        startMt();
    }

    @Override
    protected void onPause() {
        // Unregistered first, so that no sensor answer is handled while the screen tears down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMTGolfServiceReceiver);
        // A one-shot that was accepted but has no transfer running yet is cancelled with command 3
        // before mode 0 is written.
        if (mIsStartOneshot && !mIsStartTransferSwingData) {
            mApp.writeMTGolfControlPoint(getMTAddress(), (byte) 3, DELAY_MSECS);
        }
        stopMt();
        // mNeedDisconnect is false when the screen hands over to full screen or calibration, so
        // the finish state stays false in those cases.
        if (mNeedDisconnect && mApp.isReturnToTopWhenPause()) {
            mApp.setMTFinishState(true);
        }
        // super runs last; it ends the live view and may end the camera session after the sensor
        // writes are queued.
        super.onPause();
    }

    @Override
    protected int getLayoutResID() {
        // The base onCreate inflates this layout, which adds the box, the status text and the MT
        // buttons.
        return R.layout.activity_mt_remote_capture;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Real-time always switches mode on this screen, and one-shot does so only with a camera.
        // Example: one-shot tapped with a camera gives stopMt writing (1, 0), mSwitchMode 2, the
        // box hidden, and 500 ms later startMt writing the Wi-Fi credentials and then (1, 2).
        if (id == R.id.buttonRealTime || (id == R.id.buttonOneShot && mCameraManager != null)) {
            stopMt();
            mSwitchMode = (byte) (id == R.id.buttonRealTime ? 1 : 2);
            setBox3DViewUI();
            HandlerUtil.postOnMainLooper(new Runnable() {
                @Override
                public void run() {
                    startMt();
                }
            }, 500);
        } else if (id == R.id.buttonOneShot) {
            // 計測画面へ: one-shot without a camera
            Intent intent = new Intent(this, MTMeasureActivity.class);
            intent.putExtra("SWITCH_MODE", (byte) 7);
            startActivity(intent);
            finish();
        } else if (id == R.id.buttonAnalyzer) {
            // Starts the analyzer with no extra argument; this screen stays open.
            ExilimAnaLyzerLauncher.launch(this, null);
        } else if (id == R.id.buttonCalibration) {
            // Keeps the camera session open through onPause, and the calibration screen receives
            // the current mode.
            mNeedDisconnect = false;
            AppPreferences.setCalibrationStatus(4, this);
            Intent intent = new Intent(this, CalibrationInfomationActivity.class);
            intent.putExtra("SWITCH_MODE", mSwitchMode);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onClickFullScreenButton(View view) {
        // Replaces the base hand-over. It passes the mode, the camera extras only when a camera
        // exists, and the swing-transfer state, which the full-screen MT screen reads back in
        // onCreate. Unlike the base version, it sends no WideCameraRecMode.
        mNeedDisconnect = false;
        Intent intent = new Intent(this, MTFullScreenRemoteCaptureActivity.class);
        intent.putExtra("SWITCH_MODE", mSwitchMode);
        if (mCameraManager != null) {
            intent.putExtra("ADDRESS", mCameraManager.getCameraAddressInfo());
            intent.putExtra("IS_MOVIE", mRemoteCaptureManager.isMovieSelected());
        }
        if (mPrevShutterState != null) {
            intent.putExtra("SHUTTER", mPrevShutterState);
        }
        if (mPrevRecentState != null) {
            intent.putExtra("RECENT", mPrevRecentState);
        }
        intent.putExtra("SWING_DATA_TRANSFER_REQUEST_SUCCEED", mIsSwingDataTransferRequestSucceed);
        intent.putExtra("INSERTED_SWING_DATA", mIsInsertedSwingData);
        // May be null when no swing-data request has been made yet.
        intent.putExtra("SWING_DATA_TRANSFER_REQUEST_TIME", mSwingDataTransferReqTime);
        intent.putExtra("SWING_DATA_LENGTH", mSwingDataLength);
        intent.putExtra("RECENT_ENABLED", mIsRecentEnabled);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onLiveviewFrameAspectRatioChanged(Rect previewSize, RectF frameSize) {
        // super stores the new frame area in mThroughRect and has the manager rewrite its rows.
        super.onLiveviewFrameAspectRatioChanged(previewSize, frameSize);
        // The box placement is queued through HandlerUtil instead of being called inline, so it
        // reads the mThroughRect that super has just set.
        HandlerUtil.postOnMainLooper(new Runnable() {
            @Override
            public void run() {
                setBox3DViewUI();
            }
        });
    }

    @Override
    protected void updateEachUI(RemoteCaptureUIController.UIType uiType, boolean visible, boolean enable, String text, int iconId) {
        if (uiType == RemoteCaptureUIController.UIType.RECENT) {
            // Records the enabled flag before the base class applies the row, so it can be handed
            // on at full screen.
            mIsRecentEnabled = enable;
        }
        super.updateEachUI(uiType, visible, enable, text, iconId);
    }

    /**
     * Places the 3-D box over the live view's frame (the whole view without a camera) with the
     * real-time settings' view direction and colour; it shows in real-time mode only.
     */
    protected void setBox3DViewUI() {
        // Layouts without a box view skip all placement.
        if (mBox3DTool == null) {
            return;
        }
        // With no frame area yet (no camera, or no frame received), the box keeps the size and
        // place set in its XML.
        if (mThroughRect != null && !mThroughRect.isEmpty()) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    Math.round(mThroughRect.width()), Math.round(mThroughRect.height()));
            params.leftMargin = Math.round(mThroughRect.left);
            params.topMargin = Math.round(mThroughRect.top);
            mBox3DTool.setLayoutParams(params);
        }
        // The preference's jsonValue is used as an index into the enum values, so the enum order
        // must match those values.
        mBox3DTool.SetViewType(Box3DTool.ViewType.values()[AppPreferences.getRTMode(this).jsonValue()]);
        mBox3DTool.ChangeBoxType(Box3DTool.BoxType.values()[AppPreferences.getRTColor(this).jsonValue()]);
        mBox3DTool.SetFullMode(isFullScreenMode());
        // The view and the box inside it both follow the mode: shown only in real-time (1), hidden
        // in one-shot.
        mBox3DTool.setVisibility(mSwitchMode == 1 ? View.VISIBLE : View.INVISIBLE);
        mBox3DTool.setBoxVisibility(mSwitchMode == 1);
    }

    private String getMTAddress() {
        // Only the first MT address is used; the method returns null when the list is null or
        // empty.
        List<String> addresses = mApp.getMTBleAddressList();
        return addresses != null && !addresses.isEmpty() ? addresses.get(0) : null;
    }

    private void startMt() {
        // Set before the write, so the answer to command 1 is handled rather than ignored.
        mIsStartMt = true;
        if (mSwitchMode == 2) {
            // The sensor joins the camera's Wi-Fi with the credentials that the camera gave at pairing.
            List<PeripheralInfo> infos = AppPreferences.getBleDeviceInfos(this);
            // Only the first stored device's credentials are used, and they are written only when
            // both SSID and password are present.
            if (!infos.isEmpty() && infos.get(0).getSSID() != null && infos.get(0).getPassword() != null) {
                mApp.writeWLANSSID(getMTAddress(), infos.get(0).getSSID(), DELAY_MSECS);
                mApp.writeWLANPassword(getMTAddress(), infos.get(0).getPassword(), DELAY_MSECS);
            }
        }
        // Command 1 carries the mode; in one-shot mode it is queued after the Wi-Fi writes.
        mApp.writeMTGolfControlPoint(getMTAddress(), (byte) 1, mSwitchMode, DELAY_MSECS);
    }

    private void stopMt() {
        mIsStartMt = false;
        // Clearing both flags makes later answers to command 1 be ignored and forgets any accepted
        // one-shot, so onPause writes no command 3 afterwards.
        mIsStartOneshot = false;
        mApp.writeMTGolfControlPoint(getMTAddress(), (byte) 1, (byte) 0, DELAY_MSECS);
    }

    private void startOneshot() {
        // Nothing is written outside one-shot mode, before startMt, or during a transfer. Example:
        // in real-time mode the answer 1 to command 1 calls this, and nothing is sent.
        if (mSwitchMode == 2 && mIsStartMt && !mIsStartTransferSwingData) {
            // Swing chunks are handled again from the next transfer on.
            mIsCancelSwingDataTransferRequestSucceed = false;
            mApp.writeMTGolfControlPoint(getMTAddress(), (byte) 2, DELAY_MSECS);
        }
    }

    private void showStatusMessage(int messageId) {
        if (mMtStatusMessageTextView != null) {
            // An id of 0 empties the text and hides it.
            mMtStatusMessageTextView.setVisibility(messageId != 0 ? View.VISIBLE : View.INVISIBLE);
            mMtStatusMessageTextView.setText(messageId != 0 ? getString(messageId) : "");
        }
    }

    /** The sensor failed: OK returns to the top. */
    private void showMtErrorDialog() {
        AlertDialogFragment dialog = AlertDialogFragment.newInstance();
        dialog.setMessage(R.string.error_occurred);
        dialog.setPositiveButton(R.string.ok);
        // OK clears the stack down to MainActivity and ends this screen.
        dialog.setPositiveButtonListener((d, which) -> {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        });
        dialog.showAlert(this);
    }

    private void playSound(int resId) {
        // Each sound gets its own player, which releases itself when playback ends.
        MediaPlayer player = MediaPlayer.create(this, resId);
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
    }

    private void onGolfEvent(int eventId, int status) {
        // Only the event and status pairs below are handled. Any other pair whose status is
        // neither 0 nor 5 opens the error dialog; for example event 1 with status 5 is ignored,
        // and event 3 with status 2 shows the error.
        if (eventId == 1 && status == 0) {
            // アドレス検知
            playSound(R.raw.start_pi_01);
            showStatusMessage(R.string.message_analysis_swing);
        } else if (eventId == 5 && status == 0) {
            // スイング検知: the camera captures it, the sensor hands over the waist points and then the swing data
            playSound(R.raw.end_pipi_01);
            // The one-shot is over, so onPause has nothing left to cancel.
            mIsStartOneshot = false;
            if (mRemoteCaptureManager != null) {
                // Without a camera there is no shutter, but the waist points are still requested.
                mRemoteCaptureManager.shutter();
            }
            // Key in seconds for the waist rows about to arrive; the swing rows later use
            // milliseconds.
            mFivePointDataTransferReqTime = System.currentTimeMillis() / 1000;
            mApp.writeMTGolfControlPoint(getMTAddress(), (byte) 4, (byte) 0, DELAY_MSECS);
        } else if (eventId == 5 && status == 4) {
            // 中断: again, unless this screen stopped it
            mIsStartOneshot = false;
            // The cancel flag is used once: an interruption after command 3 does not restart,
            // while any other interruption does.
            if (!mIsCancelOneshot) {
                startOneshot();
            }
            mIsCancelOneshot = false;
        } else if (eventId == 5 && status == 6) {
            mIsStartOneshot = false;
            // A failed detection is reported and a new one-shot is requested at once.
            AlertUtil.errorAlert(this, R.string.failed_swing_detection);
            startOneshot();
        } else if (status != 0 && status != 5) {
            showMtErrorDialog();
        }
    }

    private void onControlPointResponse(byte command, int response) {
        // Answers to command 1 that arrive after stopMt match none of the branches below and are
        // ignored, including the answer to mode 0.
        if (command == 1 && mIsStartMt) {
            // モード設定: one-shot starts; 2 or 8 (not calibrated) leave the screen
            if (response == 1) {
                // Real-time mode passes 0, which hides the message.
                showStatusMessage(mSwitchMode == 2 ? R.string.calibration_address : 0);
                startOneshot();
            } else if (response == 2 || response == 8) {
                // Leaves through the base back handling, which does nothing while a movie is
                // recording.
                onBackPressed();
            } else {
                showMtErrorDialog();
            }
        } else if (command == 2 && response == 1) {
            // the sensor measures again: the next address
            mIsStartOneshot = true;
            showStatusMessage(R.string.calibration_address);
        } else if (command == 3 && response == 1) {
            mIsStartOneshot = false;
            mIsCancelOneshot = true;
        } else if (command == 4) {
            // Both flags follow the answer; any answer other than 1 also opens the error dialog.
            mIsStartTransferSwingData = response == 1;
            mIsSwingDataTransferRequestSucceed = response == 1;
            if (response != 1) {
                showMtErrorDialog();
            }
        } else if (command == 5 && response == 1) {
            // After command 5 is accepted, the stored rows under both keys are removed and the
            // next one-shot is requested.
            mIsStartTransferSwingData = false;
            MTRemoteCaptureProvider.removeSwingDataReqTime(this, mSwingDataTransferReqTime);
            MTRemoteCaptureProvider.removeWaistDataReqTime(this, mFivePointDataTransferReqTime);
            startOneshot();
        } else if (response != 1 && command != 1) {
            showMtErrorDialog();
        }
    }

    private void onSwingData(byte[] data, byte flag, int length) {
        // Chunks arriving while this flag is set are not stored.
        if (mIsCancelSwingDataTransferRequestSucceed) {
            return;
        }
        // The length is taken only from a chunk whose flag says it carries one; other chunks leave
        // the last value.
        if (MTDecoder.hasDataLength(flag)) {
            mSwingDataLength = length;
        }
        // Every chunk is stored under the millisecond key written with the request, with the
        // last-chunk flag.
        MTRemoteCaptureProvider.insertSwingData(this, data, MTDecoder.isLastData(flag), mSwingDataTransferReqTime);
        if (MTDecoder.isLastData(flag)) {
            mIsInsertedSwingData = true;
            mIsStartTransferSwingData = false;
            // Copies are taken so the export thread keeps this swing's key and length even if the
            // next swing changes the fields.
            final Long reqTime = mSwingDataTransferReqTime;
            final long swingDataLength = mSwingDataLength;
            final boolean lefty = AppPreferences.getLefty(this);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    exportMTFiles(reqTime, swingDataLength, lefty);
                }
            }).start();
            // The next one-shot is requested right away, while the export is still running.
            startOneshot();
        }
    }

    /**
     * The swing data rows joined in their order make the BVH file; its swing points make the sync
     * file, and the relation file ties both to the golfer's settings. All three share the request
     * time in their names.
     */
    private void exportMTFiles(Long reqTime, long length, boolean lefty) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Rows are read in createTime order under this request's key, and the key is passed as a
        // string argument.
        Cursor c = getContentResolver().query(SwingDataProvider.SwingDataProviderColumns.CONTENT_URI, null,
                "reqTime = ?", new String[]{String.valueOf(reqTime)}, "createTime ASC");
        if (c == null) {
            return;
        }
        while (c.moveToNext()) {
            byte[] part = c.getBlob(c.getColumnIndex("swing_data"));
            data.write(part, 0, part.length);
        }
        c.close();
        // Example: a length of 4096 was announced but 4000 bytes are stored; an alert is posted to
        // the main thread and no file is written.
        if (data.size() != length) {
            HandlerUtil.postOnMainLooper(() -> AlertUtil.errorAlert(this, R.string.swing_data_was_invalid_data_length));
            return;
        }
        new File(DIR_PATH).mkdirs();
        // One 14-digit stamp from reqTime names all three files, so they can be matched with each
        // other.
        String date = DateFormat.format("yyyyMMddHHmmss", reqTime).toString();
        String bvhName = "mtn" + date + ".bvh";
        File bvh = new File(DIR_PATH, bvhName);
        File sync = new File(DIR_PATH, "swg" + date + ".xml");
        File rel = new File(DIR_PATH, "rel" + date + ".xml");
        // The BVH file is written first, because its result supplies the start position and swing
        // times for the sync file.
        BvhResult result = new BVHManager(getApplicationContext()).createBvhFileWithByte(data.toByteArray(), bvh.getPath());
        try {
            Persister persister = new Persister();
            persister.write(new SyncData(bvhName, String.valueOf(result.getStartPos()), String.valueOf(result.getAddressTimeUs()),
                    String.valueOf(result.getTopTimeUs()), String.valueOf(result.getDownTimeUs()),
                    String.valueOf(result.getImpactTimeUs()), String.valueOf(result.getFollowTimeUs())), sync);
            // An empty tag is written as "non".
            String tag = AppPreferences.getMeasureSelectTag(this);
            persister.write(new RelationData(bvh.getPath(), sync.getPath(), "",
                    MTGolfConstant.Handedness.valueOf(lefty).getXmlString(),
                    AppPreferences.getMeasureSelectGender(this).getXmlString(),
                    String.valueOf(AppPreferences.getMeasureSelectAge(this)),
                    String.valueOf(AppPreferences.getMeasureSelectHeight(this)),
                    String.valueOf(AppPreferences.getMeasureSelectWeight(this)),
                    AppPreferences.getMeasureSelectClubType(this).getXmlString(), tag.isEmpty() ? "non" : tag), rel);
        } catch (Exception e) {
            // Any failure while writing the XML files stops the export before the media scan, and
            // an alert is posted to the main thread.
            Log.e(TAG, "export failed", e);
            HandlerUtil.postOnMainLooper(() -> AlertUtil.errorAlert(this, R.string.error_occurred));
            return;
        }
        // The three files are announced to the media scanner so other apps can see them.
        for (File file : new File[]{bvh, sync, rel}) {
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        }
    }

    /**
     * LocalBroadcastManager delivers on the main thread, so the handlers may change views and
     * flags directly.
     */
    private class MTGolfServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A disconnect leaves for the top only when the first MT address is missing or no
            // longer connected; a disconnect of another device is ignored.
            if (action.equals("jp.co.dradania.exilimconnect.ble.ACTION_GATT_DISCONNECTED")) {
                String address = getMTAddress();
                if (address == null || mApp.getConnectionStateForMT(address) != BluetoothLeClient.ConnectionState.CONNECTED) {
                    Intent top = new Intent(MTRemoteCaptureActivity.this, MainActivity.class);
                    top.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(top);
                    finish();
                }
            } else if (action.equals(BluetoothLeClient.ACTION_DID_RECEIVE_MT_GOLF_EVENT)) {
                onGolfEvent(intent.getIntExtra(BluetoothLeClient.EXTRA_EVENT_ID, 0), intent.getIntExtra(BluetoothLeClient.EXTRA_EVENT_STATUS, 0));
            } else if (action.equals(BluetoothLeClient.ACTION_DID_RECEIVE_MT_GOLF_CONTROL_POINT)) {
                onControlPointResponse(intent.getByteExtra(BluetoothLeClient.EXTRA_REQUEST_COMMAND_ID, (byte) 0),
                        intent.getIntExtra(BluetoothLeClient.EXTRA_RESPONSE_VALUE, 0));
            } else if (action.equals(BluetoothLeClient.ACTION_DID_RECEIVE_WAIST_ANGLE_REALTIME_DATA)) {
                // Angles move the box only in real-time mode; the translation is always zero.
                WaistAngleData angle = (WaistAngleData) intent.getSerializableExtra(BluetoothLeClient.EXTRA_WAIST_ANGLE);
                if (mBox3DTool != null && mSwitchMode == 1 && angle != null) {
                    mBox3DTool.EulerRotationWithTranslation(angle.getForwardTilt(), angle.getRotation(),
                            angle.getHorizontalTilt(), 0, 0, 0);
                }
            } else if (action.equals(BluetoothLeClient.ACTION_DID_RECEIVE_WAIST_ANGLE_POINT_DATA)) {
                // Each waist point is stored under the seconds key set at the swing event.
                MTRemoteCaptureProvider.insertWaistData(context, intent.getSerializableExtra(BluetoothLeClient.EXTRA_WAIST_ANGLE),
                        mFivePointDataTransferReqTime);
                // After the last waist point, a new millisecond key is taken and the swing data is
                // requested with (4, 1).
                if (MTDecoder.isLastData(intent.getByteExtra(BluetoothLeClient.EXTRA_WAIST_ANGLE_FLAG, (byte) 0))) {
                    // スイングデータの転送要求
                    mIsInsertedSwingData = false;
                    mIsSwingDataTransferRequestSucceed = false;
                    mSwingDataTransferReqTime = System.currentTimeMillis();
                    mApp.writeMTGolfControlPoint(getMTAddress(), (byte) 4, (byte) 1, DELAY_MSECS);
                }
            } else if (action.equals(BluetoothLeClient.ACTION_DID_RECEIVE_SWING_DATA)) {
                onSwingData(intent.getByteArrayExtra(BluetoothLeClient.EXTRA_SWING_DATA), intent.getByteExtra(BluetoothLeClient.EXTRA_SWING_DATA_FLAG, (byte) 0),
                        intent.getIntExtra(BluetoothLeClient.EXTRA_SWING_DATA_LENGTH, 0));
            }
        }
    }
}
