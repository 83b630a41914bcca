/*
 * Runs the shared part of a calibration screen for a Bluetooth LE golf sensor. While the screen is
 * resumed, it keeps the display on, listens for local broadcasts and runs a 100 ms timer that
 * opens a failure dialog with code 2 after 120 ticks. A golf event stops the timer. Events 6, 3
 * and 7 call onCalibrationEnd, then after a one-second pause either report success and move on, or
 * show the failure dialog with the event status as its code. Subclasses override the two empty
 * hooks and can use setDecodeImageFromResource to load a downsampled image.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.ble.mt.MTDecoder;
import jp.co.dradania.exilimconnectnext.util.AlertDialogFragment;
import jp.co.dradania.exilimconnectnext.util.ThreadUtil;

/**
 * mTimer and mTimerCount are touched both by the UI thread and by the Timer's own thread.
 */
public class MTCalibrationCommonActivity extends MTCommonActivity {

    private static final String TAG = MTCalibrationCommonActivity.class.getSimpleName();

    private BroadcastReceiver mMTGolfEventReceiver;

    /**
     * Created in onResume and set to null by stopTimer, so null means no timeout is pending.
     */
    public Timer mTimer;

    /**
     * Counts ticks since the last onResume; it is incremented on the Timer's thread.
     */
    public int mTimerCount = 0;

    /**
     * Measured in ticks: the first tick runs 100 ms after onResume, so tick 120 fires at 100 + 119
     * × 100 = 12,000 ms.
     */
    public static final int MT_TIMEOUT = 120;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A new receiver is made on each resume and is registered for three actions. ERROR has no
        // case of its own, so it falls to the default branch, which only logs a warning.
        mMTGolfEventReceiver = new MTGolfEventReceiver(this);
        IntentFilter mtGolfEventFilter = new IntentFilter(
                "jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_MT_GOLF_EVENT");
        mtGolfEventFilter.addAction("jp.co.dradania.exilimconnect.app.BluetoothLeClient.ERROR");
        mtGolfEventFilter.addAction("jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_CALIBRATION_STATUS");
        LocalBroadcastManager.getInstance(this).registerReceiver(mMTGolfEventReceiver, mtGolfEventFilter);
        // Resetting the counter gives each resume the full timeout again.
        mTimerCount = 0;
        final MTCalibrationCommonActivity theActivity = this;
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mTimerCount++;
                if(mTimerCount >= MT_TIMEOUT){
                    // Runs on the Timer thread. Cancelling right after the dialog keeps the
                    // timeout from firing a second time.
                    errorMessage(theActivity, 2);
                    stopTimer();
                }
            }
        }, 100, 100);
    }

    @Override
    protected void onPause() {
        // The timer is stopped before the receiver is unregistered, so no timeout dialog appears
        // while the screen is paused.
        stopTimer();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMTGolfEventReceiver);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean toReturn;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                toReturn = true;
                break;
            default:
                toReturn = super.onOptionsItemSelected(item);
                break;
        }
        return toReturn;
    }

    @Override
    public String getAddress() {
        // Only the first address in the app's list is used; a null list gives null.
        List<String> list = mApp.getMTBleAddressList();
        if (list != null) {
            return list.get(0);
        }
        return null;
    }

    private void errorMessage(final Activity act, final int code) {
        // Before the dialog is built, the values 1, 0 and 200 are written to the sensor's golf
        // control point at getAddress().
        mApp.writeMTGolfControlPoint(getAddress(), (byte) 1, (byte) 0,
                200);
        // The code is either 2 from the timeout or a nonzero event status; MTDecoder turns it into
        // the message text.
        String errMessage = MTDecoder.getErrDialogMessage(act, code);
        AlertDialogFragment fragment = AlertDialogFragment.newInstance();
        fragment.setTitle(R.string.calibration_failed_title);
        fragment.setMessageString(errMessage);
        fragment.setPositiveButton(R.string.ok);
        fragment.setNegativeButton(R.string.cancel);
        fragment.setPositiveButtonListener(
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // OK finishes this screen and restarts calibration. If the app reports
                        // Calibration3Activity as foreground, it goes back to
                        // Calibration1Activity; otherwise it opens a fresh instance of act's
                        // class. SWITCH_MODE is passed on in both cases.
                        MTCalibrationCommonActivity.this.finish();
                        if (mApp.getForegroundActivity() != null) {

                            if (mApp.getForegroundActivity().equals(Calibration3Activity.class.getSimpleName())) {
                                Intent intent = new Intent(act, Calibration1Activity.class);
                                intent.putExtra("SWITCH_MODE", mSwitchMode);
                                act.startActivity(intent);
                            } else {
                                Class<?> cls = act.getClass();
                                Intent intent = new Intent(act, cls);
                                intent.putExtra("SWITCH_MODE", mSwitchMode);
                                act.startActivity(intent);
                            }
                        } else {
                            Class<?> cls = act.getClass();
                            Intent intent = new Intent(act, cls);
                            intent.putExtra("SWITCH_MODE", mSwitchMode);
                            act.startActivity(intent);
                        }
                    }
                }
        );
        fragment.setNegativeButtonListener(
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel goes back to MainActivity. CLEAR_TOP removes any activities above
                        // an existing MainActivity in the task.
                        Intent intent = new Intent(act, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        act.startActivity(intent);
                    }
                }
        );
        fragment.showAlert(act);
    }

    private class MTGolfEventReceiver extends BroadcastReceiver {
        /**
         * Used as the context for storing preferences and for navigation.
         */
        Activity mAct;
        public MTGolfEventReceiver(Activity act) {
            mAct = act;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_CALIBRATION_STATUS":
                    // If the extra is missing, the status defaults to 0. Whatever arrives is
                    // stored as is.
                    int status = intent.getIntExtra("jp.co.dradania.exilimconnect.app.BluetoothLeClient.CALIBRATION_STATUS", 0);
                    AppPreferences.setCalibrationStatus(status, mAct);
                    Log.d(TAG, "calibration status=" + status);
                    break;
                case "jp.co.dradania.exilimconnect.app.BluetoothLeClient.DID_RECEIVE_MT_GOLF_EVENT":
                    final int theEventId = intent.getIntExtra("jp.co.dradania.exilimconnect.app.BluetoothLeClient.EVENT_ID", 0);
                    final int theEventStatus = intent.getIntExtra("jp.co.dradania.exilimconnect.app.BluetoothLeClient.EVENT_STATUS", 0);
                    Log.d(TAG, "mt golf event event id=" + theEventId);
                    Log.d(TAG, "event status=" + theEventStatus);
                    // Any golf event cancels the timeout, including ids other than 6, 3 and 7,
                    // which trigger nothing else.
                    stopTimer();
                    if (theEventId == 6 ||
                            theEventId == 3 ||
                            theEventId == 7) {
                        onCalibrationEnd();

                        // The one-second wait runs on a worker thread, and the result is posted
                        // back to the UI thread, so the UI is not blocked.
                        new Thread(new Runnable() {
                            public void run() {
                                ThreadUtil.sleep(1000);
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (theEventStatus == 0) {
                                           onCalibrationSuccess();
                                            // Asks the sensor for fresh calibration status; the
                                            // reply comes back through the
                                            // DID_RECEIVE_CALIBRATION_STATUS case. Navigation then
                                            // waits another second.
                                            mApp.readCalibrationStatus(getAddress(), 200);
                                            getWindow().getDecorView().postDelayed(new Runnable() {
                                                public void run() {
                                            // If GATT disconnected during the wait, the screen
                                            // stays where it is.
                                            if (mIsGATTDisconnected) {
                                                return;
                                            }
                                            // Event 6 goes on to Calibration1Activity and closes
                                            // this screen; events 3 and 7 both go to the live
                                            // view.
                                            if (theEventId == 6) {
                                                Intent intent = new Intent(mAct, Calibration1Activity.class);
                                                intent.putExtra("SWITCH_MODE", mSwitchMode);
                                                mAct.startActivity(intent);
                                                mAct.finish();
                                            } else if (theEventId == 3) {
                                                toLiveView();
                                            } else if (theEventId == 7) {
                                                toLiveView();
                                            }
                                                }
                                            }, 1000);

                                        } else {
                                           // A nonzero status is passed as the error code for the
                                           // failure dialog.
                                           errorMessage(mAct, theEventStatus);
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                    break;
                default:
                    Log.w(TAG, "Unknown action: \"" + action + "\"");
                    break;
            }
        }
    }

    /**
     * Calling this twice does nothing the second time. A cancelled Timer cannot be reused, which
     * is why onResume creates a new one.
     */
    private void stopTimer() {
        if(mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private void tryConnectBleForMT() {
        mApp.tryConnectBleForMT(getAddress());
    }

    protected void onCalibrationSuccess() {
    }

    protected void onCalibrationEnd() {
    }

    /**
     * Example: a 2000×1000 image with a request of 500×250 gives halves of 1000×500. The loop
     * doubles inSampleSize 1→2→4, and stops when 500/4 = 125 drops below 250. The result is 4,
     * which decodes to 500×250.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // イメージの生の高さと幅
        final int height = options.outHeight;
        final int width = options.outWidth;
        // An image no larger than the request in either dimension keeps 1, meaning no
        // downsampling.
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // これは高さと幅の最も近い2のべき乗の値を計算します
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // 高さと幅をより大きなinSampleSizeで、要求された値より小さくなった後も、
            // halfHeightとhalfWidthは維持します。
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                // Doubling keeps the value a power of two, and both dimensions stay at least as
                // large as requested.
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    private Bitmap decodeSampledBitmapFromResource(Resources res, int resId,
                                                   int reqWidth, int reqHeight) {

        // 最初に, 構造体のinJustDecodeBoundsをtrueにセットしてデコードします.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, BitmapFactory only fills outWidth and outHeight and
        // allocates no pixels; that is what calculateInSampleSize reads.
        BitmapFactory.decodeResource(res, resId, options);

        // サイズを計算する
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // inSampleSize が設定されたので, 再度デコードします。
        options.inJustDecodeBounds = false;
        // The second pass returns the real bitmap, reduced by inSampleSize in each dimension.
        return BitmapFactory.decodeResource(res, resId, options);
    }

    public void setDecodeImageFromResource(int resId, ImageView imageView) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), resId, options);
        // The target size is the view's current laid-out width and height.
        int reqWidth = imageView.getWidth();
        int reqHeight = imageView.getHeight();
        imageView.setImageBitmap(decodeSampledBitmapFromResource(getResources(), resId, reqWidth, reqHeight));
    }
}
