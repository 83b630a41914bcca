/*
 * Shows a grid of photos as a connected camera pushes them, and decides what happens when the
 * transfer ends. onCreate reads the transfer mode from the launching Intent, builds the grid
 * adapter and registers a notification listener. When a push starts, that listener either runs an
 * in-process PhotoReceiver download or starts BackgroundTransferService through
 * PhotoReceiverViaService. PhotoReceiver's presentation callbacks are passed through runOnUiThread
 * into the adapter and the status text, and its complete() picks, by mode, between finishing, a
 * timed alert and the post-receive action panel. The static sPreventInstance lets a later instance
 * finish one that the action panel is still holding open.
 */
package jp.co.dradania.exilimconnect.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import jp.co.dradania.exilimconnect.R;
import jp.co.dradania.exilimconnect.app.AppPreferences;
import jp.co.dradania.exilimconnect.camera.CameraConnectionManager;
import jp.co.dradania.exilimconnect.camera.CameraService;
import jp.co.dradania.exilimconnect.camera.ImageDownloader;
import jp.co.dradania.exilimconnect.service.BackgroundTransferService;

/**
 * Builds on CameraActivity and drives members inherited from it (mApplicationContext, disconnect,
 * mPreventFinishOnPause, mIgnoreNetworkDisconnected, mKeepConnect, setNotificationListener). Every
 * grid or status change made here is posted to the UI thread first, because PhotoReceiver calls
 * these methods from its download thread.
 */
public class ReceivePhotoActivity extends CameraActivity
{
    /** ログ出力用 TAG文字列 */
    private static final String TAG = "ReceivePhotoActivity";

    /**
     * 自動転送(SILENT)成功時のAlert自動消去msec
     */
    private static final int IMAGE_PUSH_WITA_ALERT_MILLIS = 2000;

    /**
     * 画像転送モード:Intentのキー名.
     * 
     * Intent.putExtra で利用される
     */
    public static final String Intentkey_Push_Type = "type";

    /**
     * 画像転送モード文字列.
     *
     */
    enum ImagePushTransferType
    {
        /**
         * インポートするかを選択するモード.
         */
        USERSEL("usersel"),
        /**
         * 前回以降の画像をインポートするモード
         */
        DIFF("diff"),
        
        /**
         * サイレント転送を行うモード
         */
        SILENT("silent"),
        
        /**
         * 一括転送を行うモード
         */
        AUTO("auto"),
        
        /**
         * ワンタイム共有を行うモード
         */
        ONE_TIME_SHARE("onetimeshare");
        
        /**
         * Wire value that fromString compares against with String.equals, so the match is exact
         * and case-sensitive.
         */
        private final String mString;

        private ImagePushTransferType(String inString)
        {
            mString = inString;
        }

        public String getString()
        {
            return mString;
        }

        /**
         * Scans values() in declaration order and returns the first constant whose string equals
         * the input. Null skips the loop, so null and unknown strings both return USERSEL; for
         * example "Silent" with a capital S gives USERSEL, not SILENT.
         */
        public static ImagePushTransferType fromString(String inString)
        {
            if (null != inString)
            {
                for (ImagePushTransferType type : ImagePushTransferType.values())
                {
                    if (inString.equals(type.mString))
                    {
                        return type;
                    }
                }
            }

            return USERSEL;
        }
    }

    /** プライベートメンバ変数 */
    private ImagePushTransferType mTransferType;
    /**
     * Set only by showActionPanel, after a USERSEL transfer has finished here. onStartPush treats
     * a non-null value as a sign that this instance already completed a transfer, and it finishes
     * the activity instead of starting another download. closeActionPanel dismisses the panel but
     * leaves this field set.
     */
    private PostReceiveActionPanel mActionPanel;
    /**
     * Holds the same Image objects that the downloader updates. getView reads their progress and
     * result fields again each time notifyDataSetChanged runs, so changing a field only shows on
     * screen after updateImageView.
     */
    private ArrayAdapter<ImageDownloader.Image> mAdapter;
    /** GridViewの1列の幅 */
    private int mGridWidth;
    /** バックグラウンド転送サービスの状態通知を受け取るBroadcastReceiver */
    private BroadcastReceiver mBroadcastReceiver;
    /** 自動転送完了時に表示するアラート */
    private AlertDialog mWaitingAlertDialog;

    /**
     * Static, so it outlives the instance. preventFinish(true) stores this instance here and
     * preventFinish(false) clears it. The next instance's onCreate finishes whatever is stored, so
     * at most one panel-holding screen stays open behind a new one.
     */
    private static ReceivePhotoActivity sPreventInstance = null;

    /**
     * **.プライベート型定義.
     */
    private static class PhotoReceiver extends ImageDownloader.Handler<ReceivePhotoActivity>
    {
        /** ログ出力用 TAG文字列 */
        private static final String TAG = "PhotoReceiver";

        /** 転送済みの画像カウント */
        private int mCount;
        /** 転送する画像の数 */
        private int mNumImages;

        /**
         * コンストラクタ
         *
         * @param activity コンテキスト
         */
        public PhotoReceiver(ReceivePhotoActivity activity)
        {
            super(activity, true);
        }

        /**
         * 処理を開始する
         *
         * @param fileNames 転送対象とするファイル名のList
         */
        public void start(final List<String> fileNames)
        {
            // Both steps run before the thread starts, so a new push never shows cells or a panel
            // left from the previous one. clearAllCell posts its clear to the UI thread, while
            // closeActionPanel calls dismiss directly on the calling thread.
            mActivity.clearAllCell();
            ((ReceivePhotoActivity)mActivity).closeActionPanel();
             
            // The download runs on a new thread that is handed to startDownloadThread. It receives
            // fileNames and mPresentationHandler, so every progress callback below comes from this
            // download.
            startDownloadThread(
                    new Thread() {
                        @Override public void run() {
                            // ImageDownloaderを実行する
                            download(fileNames, true, mPresentationHandler);
                        }
                    }
                    );
        }

        /** プレゼンテーションハンドラ */
        private PresentationHandler mPresentationHandler = new PresentationHandler();

        /** プレゼンテーションハンドラ */
        private class PresentationHandler
            extends ImageDownloader.Handler<ReceivePhotoActivity>.PresentationHandler
        {
            /**
             * 画像のリストへイメージを追加する。
             *
             * @param image イメージを追加する Image オブジェクト
             */
            @Override
            public void add(final ImageDownloader.Image image)
            {
                // addImage appends to the adapter on the UI thread and scrolls only when the
                // image's mIndex is 0. Later images are added without moving the grid.
                if (null != mActivity)
                {
                    mActivity.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    ((ReceivePhotoActivity)mActivity).addImage(image);
                                }
                            }
                            );
                }
            }

            /**
             * 転送開始時にステータスを初期化する
             *
             * @param numImages 転送する画像の数
             */
            @Override
            public void start(int numImages)
            {
                // Resets both counters at the start of each download, so the status first shows
                // setStatusToProgress(0, numImages). mNumImages is then reused as the total for
                // each per-image update.
                mNumImages = numImages;
                mCount = 0;
                if (null != mActivity)
                {
                    ((ReceivePhotoActivity)mActivity).setStatusToProgress(mCount, mNumImages);
                }
            }

            /**
             * ステータスを更新する
             */
            @Override
            public void start(ImageDownloader.Image image, int count)
            {
                // Records the running count reported by the downloader and refreshes the status
                // with the stored total. Passing the image to updateImageView then scrolls the
                // grid to the cell whose transfer has just begun.
                mCount = count;
                if (null != mActivity)
                {
                    ((ReceivePhotoActivity)mActivity).setStatusToProgress(mCount, mNumImages);
                }
                updateImageView(image);
            }

            /**
             * ステータスを更新する
             */
            @Override
            public void done(ImageDownloader.Image image)
            {
                // The cell is redrawn and scrolled to before super.done runs its own completion
                // handling for the image.
                updateImageView(image);

                super.done(image);
            }

            /**
             * 画像のリストを更新する。
             */
            @Override
            public void update(ImageDownloader.Image image)
            {
                // Passing null redraws every cell without moving the grid, because the activity's
                // updateImageView scrolls only when it is given an image.
                updateImageView(null);
            }

            /**
             * ステータスを更新する
             */
            @Override
            public void done(int inResult, int inNumImagesWasSucceeded)
            {
                // The base class is told about the overall result before notify runs, so that
                // notify sees the final result and success count.
                super.done(inResult, inNumImagesWasSucceeded);

                notify(inResult, inNumImagesWasSucceeded);
            }

            /**
             * mActivity is checked when the runnable is posted and again when it runs on the UI
             * thread, because the field may change between those two moments.
             */
            private void updateImageView(final ImageDownloader.Image image)
            {
                if (null != mActivity)
                {
                    mActivity.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (null != mActivity)
                                    {
                                        ((ReceivePhotoActivity)mActivity).updateImageView(image);
                                    }
                                }
                            }
                            );
                }
            }
        }

        /**
         * カメラ本体とのコネクションを解除して、Activityへ通知を行う。
         */
        @Override
        protected void complete(final boolean errorOccured)
        {
            // Ends the transfer in two stages. First it releases the camera connection, setting
            // the finish-suppression flags first for successful SILENT and AUTO transfers. Then,
            // unless paused, it shows the success count and takes the mode-specific exit.
            if (null != mActivity)
            {
                ImagePushTransferType theImagePushTransferType =
                        ((ReceivePhotoActivity)mActivity).getImagePushTransferType();
                
                // Only USERSEL keeps this false. Every other mode, or any TR-series camera, takes
                // the second branch below.
                final boolean isDisconnectWiFi = (theImagePushTransferType != ImagePushTransferType.USERSEL);
                
                // 1チップ搭載か否か
                boolean isCameraSeriesTR 
                	= mApplicationContext.getCameraConnectionManager().isCameraSeriesTR(); 
                
                // Both branches call disconnect. They differ only in that the second one may set
                // the two inherited flags first, and those flags have to be in place before
                // disconnect runs. For example, DIFF on a TR camera takes the second branch but
                // sets no flags, because the mode is neither SILENT nor AUTO.
                if (!isDisconnectWiFi && !isCameraSeriesTR)
                {
                    mActivity.disconnect();
                }
                else
                {
                    if (!mPaused && !errorOccured && !mCancel)
                    {
                        // This reads the same getter as theImagePushTransferType above, so it
                        // holds the same mode.
                        ImagePushTransferType TransferType =
                                ((ReceivePhotoActivity)mActivity).getImagePushTransferType();

                        // SILENT/AUTOの場合は、onPauseやネットワーク切断でActivityが終了しないようにする。
                        if (
                            TransferType == ImagePushTransferType.SILENT ||
                            TransferType == ImagePushTransferType.AUTO
                           )
                        {
                            
                            ((ReceivePhotoActivity)mActivity).mPreventFinishOnPause = true;
                            ((ReceivePhotoActivity)mActivity).mIgnoreNetworkDisconnected = true;
                        }
                    }
                    
                    // コネクションを解放
                    mActivity.disconnect();
                    
                }

                // When paused, nothing further happens here: no status, no panel, no finish. When
                // an error occurred without a cancel, only the done status is shown and the
                // activity stays open.
                if (!mPaused)
                {
                    ((ReceivePhotoActivity)mActivity).setStatusToDone(mNumImagesWasSucceeded);

                    if (!errorOccured)
                    {
                        if (!mCancel)
                        {
                            switch (theImagePushTransferType)
                            {
                                // USERSEL with the auto-sort preference on finishes at once.
                                // Otherwise it shows the action panel, marked when any saved file
                                // has a geotag, and records a receive entry in the operation
                                // history.
                                case USERSEL:
                                    // アクションパネルを出さない。
                                    if (AppPreferences.getAutoSortingToSceneAlbumID(mApplicationContext))
                                    {
                                        ((ReceivePhotoActivity)mActivity).finishOnUiThread();
                                    }
                                    else
                                    {
                                        ((ReceivePhotoActivity)mActivity).showActionPanel(
                                                mImages,
                                                mPresentationHandler.isExistsFilesIsGeoTagSaved());
                                        // The history entry is written only on the panel path, and
                                        // its count is mImages.size(). This can differ from
                                        // mNumImagesWasSucceeded, which is the number shown in the
                                        // done status.
                                        mApplicationContext.getOperationHistoryMgr().addReceiveImageOperationHistory(
                                                "ReceiveImage", mImages.size());
                                    }
                                    break;
                                case DIFF:
                                    ((ReceivePhotoActivity)mActivity).finishOnUiThread();
                                    break;
                                // SILENT does not finish directly. The timed alert finishes the
                                // activity when it is dismissed, IMAGE_PUSH_WITA_ALERT_MILLIS
                                // later.
                                case SILENT:
                                    ((ReceivePhotoActivity)mActivity).showWaitingAlert(IMAGE_PUSH_WITA_ALERT_MILLIS);
                                    break;
                                case AUTO:
                                    ((ReceivePhotoActivity)mActivity).finishOnUiThread();
                                    break;
                                case ONE_TIME_SHARE:
                                    ((ReceivePhotoActivity)mActivity).finishOnUiThread();
                                    break;
                                default:
                                    break;
                            }
                        }
                        else
                        {
                            // The cancel alert is built inside runOnUiThread because complete may
                            // be called off the UI thread. The activity finishes only after the
                            // user presses the alert's button.
                            mActivity.runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            // キャンセルのダイアログを出し、閉じたら画面を終了する。
                                            mApplicationContext.warningAlert(
                                                    mActivity,
                                                    R.string.error, R.string.operation_cancelled,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    ((ReceivePhotoActivity)mActivity).finishOnUiThread();
                                                }
                                            }
                                            );
                                        }
                                    }
                                    );
                        }
                    }

                }
            }
        }
    }

    /**
     * Hands the transfer to BackgroundTransferService instead of downloading in this process. The
     * activity only starts the service and registers a broadcast receiver for the service's status
     * actions.
     */
    private static class PhotoReceiverViaService
    {
        /** ログ出力用 TAG文字列 */
        private static final String TAG = "PhotoReceiverViaService";

        private ReceivePhotoActivity mReceivePhotoActivity;

        /**
         * コンストラクタ
         *
         * @param inActivity コンテキスト
         */
        public PhotoReceiverViaService(ReceivePhotoActivity inActivity)
        {
            mReceivePhotoActivity = inActivity;
        }
        
        public BroadcastReceiver setupBroadcastReceiverToActivity()
        {
            // Matches only intents whose action is exactly the string "ACTION_STATUS".
            IntentFilter theIntentFilter = new IntentFilter("ACTION_STATUS");
            BroadcastReceiver theBroadcastReceiver = getBroadcastReceiver();
            // RECEIVER_NOT_EXPORTED exists from API 33 and keeps other apps' broadcasts from
            // reaching this receiver. Older platforms use the two-argument overload, which has no
            // such flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mReceivePhotoActivity.registerReceiver(theBroadcastReceiver, theIntentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mReceivePhotoActivity.registerReceiver(theBroadcastReceiver, theIntentFilter);
            }
            // The caller stores the returned receiver in mBroadcastReceiver, so that the next
            // background push or onDestroy can unregister it.
            return theBroadcastReceiver;
        }

        /**
         * 処理を開始する
         *
         */
        public void start(String inConnectedType)
        {
            // The connected type, read from the connection manager in onStartPush, is passed on to
            // the service.
            BackgroundTransferService.startServiceFromContextWrapper(mReceivePhotoActivity, inConnectedType);
        }

        /**
         * 停止する(ログ出力のみ)
         */
        public void stop()
        {
            Log.i(TAG, "PhotoReceiverViaService.stop()");
        }

        private BroadcastReceiver getBroadcastReceiver()
        {
            return new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context inContext, Intent inIntent)
                {
                    // 受信時の処理は行わない
                }
            };
        }
        
    }

    /* 
     * ライフサイクル関数群
     */
    /* (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     * 親クラスのコンストラクタを呼び出し、
     * 画面のレイアウト、アダプターに各種処理を行う
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreate:");
        super.onCreate(savedInstanceState);

        // 以前のReceivePhotoActivityが残っている場合は、一度強制的に終了させる。
        if (null != sPreventInstance)
        {
            Log.i(TAG, "destroy prev self activity");
            // Finishes the instance that an open action panel was keeping alive, then clears the
            // static reference, so the check does not fire again for this instance.
            sPreventInstance.finish();
            sPreventInstance = null;
        }

        setContentView(R.layout.activity_receive_photo);
        ActionBar theActionBar = getActionBar();
        // The up arrow enabled here is handled in onOptionsItemSelected as android.R.id.home.
        theActionBar.setDisplayHomeAsUpEnabled(true);

        // インテントから転送モードを取得する。
        Intent theIntent = getIntent();
        if (null != theIntent)
        {
            // A missing extra returns null, which fromString turns into USERSEL.
            String theTransferTypeString = theIntent.getStringExtra(Intentkey_Push_Type);
            mTransferType =
                    ImagePushTransferType.fromString(theTransferTypeString);
        }

        // The resource id is 0 because getView inflates its own item layout and never asks
        // ArrayAdapter to create views.
        mAdapter =
                new ArrayAdapter<ImageDownloader.Image>(this, 0)
                {
                    @Override
                    public View
                    getView(int position, View convertView, ViewGroup parent)
                    {
                        // The image view is sized only when a new view is inflated, and recycled
                        // views keep the width they were given then. This is why
                        // adjustToOrientation sets the adapter again after it changes mGridWidth.
                        if (null == convertView)
                        {
                            LayoutInflater inflater =
                                    (LayoutInflater)getContext().getSystemService(
                                            Context.LAYOUT_INFLATER_SERVICE);
                            convertView =
                                    inflater.inflate(R.layout.receive_photo_list_item, null);
                            View v =
                                    convertView.findViewById(R.id.imageView);
                            ViewGroup.LayoutParams lp =
                                    v.getLayoutParams();
                            int left = 0;
                            int right = 0;
                            int top = 0;
                            int bottom = 0;
                            // Layout params without margin information count as zero margins, so
                            // the image fills the whole column width.
                            if (lp instanceof ViewGroup.MarginLayoutParams)
                            {
                                left = ((ViewGroup.MarginLayoutParams)lp).leftMargin;
                                right = ((ViewGroup.MarginLayoutParams)lp).rightMargin;
                                top =  ((ViewGroup.MarginLayoutParams)lp).topMargin;
                                bottom = ((ViewGroup.MarginLayoutParams)lp).bottomMargin;
                            }
                            // Width is the column width minus the horizontal margins, and height
                            // is three quarters of that. For example, mGridWidth 540 with 8 px
                            // margins on each side gives w = 524 and height = 524 * 3 / 4 = 393.
                            int w = mGridWidth - (left + right);
                            lp.width = w;
                            lp.height = w * 3 / 4;
                            v.requestLayout();
                        }

                        ImageDownloader.Image image = getItem(position);
                        // The three flags divide cells into four states. mProgressMax 0 means
                        // waiting. Result -1 is success, 0 is in transfer, and any other value is
                        // treated as failed.
                        boolean isWating = image.mProgressMax==0;
                        // -1: 成功
                        boolean isntSucceeded = image.getResult() != -1;
                        // 0: 転送中
                        boolean inProgress = image.getResult() == 0;

                        //
                        ImageView i =
                                (ImageView)convertView.findViewById(R.id.bitmapView);
                        i.setImageBitmap(image.mThumbnail);
                        ColorFilter cf;
                        // Waiting and failed cells are drawn in grayscale (saturation 0). Cells in
                        // transfer and cells that succeeded keep their colours. A null filter
                        // removes any filter left on a recycled view.
                        if (isWating || (!inProgress && isntSucceeded))
                        {
                            ColorMatrix cm = new ColorMatrix();
                            cm.setSaturation(0);
                            cf = new ColorMatrixColorFilter(cm);
                        }
                        else
                        {
                            cf = null;
                        }
                        i.setColorFilter(cf);

                        //
                        View v;
                        v = convertView.findViewById(R.id.veilView);
                        // The veil covers every cell that has not succeeded, including cells still
                        // in transfer, and is hidden only when the result is -1.
                        v.setVisibility(isWating || isntSucceeded ? View.VISIBLE : View.INVISIBLE);

                        //
                        v = convertView.findViewById(R.id.videoIcon);
                        // The video icon is hidden on every cell, whatever the file type.
                        v.setVisibility(View.INVISIBLE);

                        //
                        TextView t = (TextView)convertView.findViewById(R.id.titleView);
                        // Waiting cells show the waiting string. All other cells show the file
                        // name and extension joined with a dot.
                        t.setText(isWating ? getString(R.string.waiting) : (image.mFileName + "." + image.mExt));

                        //
                        ProgressBar pb =
                                (ProgressBar)convertView.findViewById(R.id.progressBar);
                        // The bar is shown only while the result is 0 and the cell is not waiting.
                        // A negative mProgressMax switches it to indeterminate mode. Otherwise the
                        // max is set before the progress value, so the progress is measured
                        // against the right range.
                        if (inProgress)
                        {
                            pb.setVisibility(isWating ? View.INVISIBLE : View.VISIBLE);
                            if (image.mProgressMax >= 0)
                            {
                                pb.setIndeterminate(false);
                                pb.setMax(image.mProgressMax);
                            }
                            else
                            {
                                pb.setIndeterminate(true);
                            }
                            pb.setProgress(image.getProgress());
                        }
                        else
                        {
                            pb.setVisibility(View.INVISIBLE);
                        }

                        // 失敗時のメッセージは表示しない
                        TextView message = (TextView)convertView.findViewById(R.id.messageView);
                        String messageString = null;
                        boolean show = false;
                        if (show)
                        {
                            message.setText(messageString);
                        }
                        message.setVisibility(show ? View.VISIBLE : View.INVISIBLE);

                        return convertView;
                    }
                };
        // The adapter is attached here. adjustToOrientation in onResume attaches it again once the
        // column width is known.
        getImageGridView().setAdapter(mAdapter);

        // 転送モードで処理を分岐する。
        TextView t = (TextView)findViewById(R.id.messageView);
        // DIFF shows a "camera is processing" wording. Every other mode asks the user to send
        // images from the camera.
        t.setText(
                (getImagePushTransferType() != ImagePushTransferType.DIFF) ?
                        R.string.wait_for_send_images_from_camera :
                        R.string.please_wait_a_moment_processing_image_in_camera
                        );

        t = (TextView)findViewById(R.id.connectionStatusTextView);
        t.setText(R.string.connecting);
        // The spinner starts visible only for DIFF. addImage hides it when the first image
        // arrives.
        setVisibilityActivityIndicator(getImagePushTransferType() == ImagePushTransferType.DIFF);

        // The device name is filled in only when a camera service exists. Otherwise the name view
        // keeps its layout text.
        CameraService cameraService = mApplicationContext.getCameraService();
        if (null != cameraService)
        {
            CameraConnectionManager connectionManager = mApplicationContext.getCameraConnectionManager();
            setDevice(connectionManager.getIcon(), connectionManager.getName());
        }

        setStatusToIdle();

        // The listener keeps whichever receiver it last created, so that onStopPush can stop it.
        setNotificationListener(
                new NotificationListener()
                {
                    private PhotoReceiver mPhotoReceiver;
                    private PhotoReceiverViaService mPhotoReceiverViaService;

                    @Override
                    public boolean onStartPush(List<String> fileNames, boolean isBackgroundTransfer)
                    {
                        boolean theResult = true;

                        // A non-null panel means this instance already finished a transfer. It
                        // sets mKeepConnect, finishes, and returns false instead of starting a
                        // second download.
                        if (null != mActionPanel)
                        {
                            Log.i(TAG, "auto close (re-startPush)");
                            mKeepConnect = true;
                            finish();
                            theResult = false;
                        }
                        else if (isBackgroundTransfer)
                        {
                            String theConnectedType =
                                    mApplicationContext.getCameraConnectionManager().getConnectedType();
                            // Any earlier receiver is unregistered before a new one replaces it in
                            // the field, so only one receiver stays registered.
                            if (null != mBroadcastReceiver)
                            {
                                unregisterReceiver(mBroadcastReceiver);
                            }
                            mPhotoReceiverViaService = new PhotoReceiverViaService(ReceivePhotoActivity.this);
                            mBroadcastReceiver = mPhotoReceiverViaService.setupBroadcastReceiverToActivity();
                            mPhotoReceiverViaService.start(theConnectedType);
                        }
                        else
                        {
                            mPhotoReceiver = new PhotoReceiver(ReceivePhotoActivity.this);
                            mPhotoReceiver.start(fileNames);
                        }

                        return theResult;
                    }

                    @Override
                    public void onStopPush(int cause)
                    {
                        // Both receivers may exist if earlier pushes used different paths, so each
                        // one that exists is stopped.
                        if (null != mPhotoReceiver)
                        {
                            mPhotoReceiver.stop();
                        }
                        if (null != mPhotoReceiverViaService)
                        {
                            mPhotoReceiverViaService.stop();
                        }
                    }

                    @Override
                    public void onTerminate()
                    {
                        // On terminate the activity only disconnects and does not finish.
                        disconnect();
                    }
                }
                );
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onDestroy()
     * レシーバーの登録を解除し、親クラスのメソッドを呼び出す
     */
    @Override
    protected void onDestroy()
    {
        Log.i(TAG, "onDestroy:");

        // The null check covers foreground-only transfers, which never register a receiver.
        if (null != mBroadcastReceiver)
        {
            unregisterReceiver(mBroadcastReceiver);
        }

        super.onDestroy();
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onResume()
     * 親クラスのメソッドを呼び出し、
     * 現在の画面方向に合わせて表示を調整する
     */
    @Override
    protected void onResume()
    {
        Log.i(TAG, "onResume:");

        super.onResume();

        // The grid is recomputed on every resume because the orientation may have changed while
        // the activity was in the background.
        adjustToOrientation(getResources().getConfiguration());
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onPause()
     * 親クラスのメソッドを呼び出す
     */
    @Override
    protected void onPause()
    {
        Log.i(TAG, "onPause:");
        
        super.onPause();
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem inItem)
    {
        boolean theResult;

        switch (inItem.getItemId())
        {
        case android.R.id.home:
            // When cancelDownload returns false, the activity finishes here. When it returns true,
            // this handler leaves the activity open and reports the item as handled either way.
            if (!cancelDownload())
            {
                finish();
            }
            theResult = true;
            break;
        default:
            theResult = super.onOptionsItemSelected(inItem);
        }

        return theResult;
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // 新しい向きに合わせて表示を更新する
        adjustToOrientation(newConfig);
    }

    /**
     * **.プライベートメソッド.
     */

    private ImagePushTransferType getImagePushTransferType()
    {
        // Returns the mode read in onCreate. PhotoReceiver reads it through this getter when the
        // transfer completes.
        return mTransferType;
    }

    /**
     *  画面の向きに合わせてグリッドの列数と幅を調整する
     *  @param config コンフィグレーション
     */
    private void adjustToOrientation(Configuration config)
    {
        // Portrait uses 2 columns and every other orientation uses 3. The column width is the
        // screen width divided by that count, using integer division. For example, 1080 px
        // portrait gives 540, and 1920 px landscape gives 640.
        int n;

        // 縦向きは2列、それ以外は3列にする
        switch (config.orientation)
        {
        case Configuration.ORIENTATION_PORTRAIT:
            n = 2;
            break;
        default:
            n = 3;
            break;
        }
        getImageGridView().setNumColumns(n);

        DisplayMetrics m = getResources().getDisplayMetrics();
        mGridWidth = m.widthPixels;
        mGridWidth /= n;

        // Setting the adapter again makes the grid build new item views, so getView sizes them
        // with the new mGridWidth.
        getImageGridView().setAdapter(mAdapter);
    }

    /**
     * デバイス情報を登録する
     *  @param icon  デバイスのアイコン(未使用)
     *  @param name  デバイス名
     */
    private void setDevice(Bitmap icon, String name)
    {
        // The icon is not read. A null name leaves the device name view unchanged.
        if (null != name)
        {
            TextView t = (TextView)findViewById(R.id.deviceNameView);
            t.setText(name);
        }
    }

    /**
     * 画像をセットする
     * 
     * @param images 対象イメージオブジェクトのリスト
     * @param count 画像カウント
     * @param numImages 画像数
     */
    private void setImages(List<ImageDownloader.Image> images, int count, int numImages)
    {
        // Replaces the grid's contents with the given list, where null means empty, then sets the
        // progress status from count and numImages.
        setMessageVisibility(View.INVISIBLE);
        setVisibilityActivityIndicator(false);

        Log.w(TAG, "mAdapter="+mAdapter);
        Log.w(TAG, "images="+images);

        mAdapter.clear();
        if (null != images)
        {
            for (ImageDownloader.Image image : images)
            {
                mAdapter.add(image);
            }
        }
        Log.w(TAG, "pass.");

        setStatusToProgress(count, numImages);
    }

    /**
     * 画像を追加する
     *
     * @param image 対象のイメージオブジェクト
     */
    private void addImage(ImageDownloader.Image image)
    {
        // The first image to arrive hides the waiting message and the spinner. Only the image with
        // mIndex 0 triggers a scroll.
        setMessageVisibility(View.INVISIBLE);
        setVisibilityActivityIndicator(false);

        mAdapter.add(image);
        if (0 == image.mIndex)
        {
            updateImageView(image);
        }
    }

    /** 画像一覧を更新し、指定された画像が見えるようにする */
    private void updateImageView(ImageDownloader.Image image)
    {
        // The redraw comes first so that getPosition finds a cell that already exists. getPosition
        // returns the image's index in the adapter, or -1 if it is not there.
        mAdapter.notifyDataSetChanged();

        if (null != image)
        {
            scrolToVisible(mAdapter.getPosition(image));
        }
    }

    /**
     * UIスレッドでActivityを終了する
     */
    private void finishOnUiThread()
    {
        // Posted because PhotoReceiver calls this from its download thread.
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }
        );
    }

    /**
     * 転送ステータスをアイドリング状態にする
     */
    private void setStatusToIdle()
    {
        // Posted to the UI thread like the other status setters, so it can be called from any
        // thread.
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        setStatusText(
                                String.format(getString(R.string.status_xx), getString(R.string.wait_for_images))
                        );
                    }
                }
        );
    }

    /**
     * 転送ステータスを転送中の状態にする
     *
     * @param count 画像カウント
     * @param numImages 転送する画像の合計数
     */
    private void setStatusToProgress(final int count, final int numImages)
    {
        // count and numImages are passed in that order as the two format arguments of
        // fmt_image_push_copying.
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        setStatusText(
                                String.format(getString(R.string.fmt_image_push_copying), count, numImages)
                        );
                    }
                }
        );
    }

    /**
     * 転送ステータスを完了の状態にする
     *
     * @param count 転送に成功した画像の数
     */
    private void setStatusToDone(final int count)
    {
        // The count is the number of successfully transferred images and fills the single argument
        // of fmt_image_push_complete.
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        setStatusText(
                                String.format(getString(R.string.fmt_image_push_complete), count)
                        );
                    }
                }
        );
    }

    /**
     * Messageの可視性を合わせる。
     *
     * @param inVisibility Visibility A flag indicating whether the view is visible ({@link View#VISIBLE} ) or not. ({@link View#INVISIBLE} or {@link View#GONE} )
     */
    private void setMessageVisibility(int inVisibility)
    {
        findViewById(R.id.messageView).setVisibility(inVisibility);
    }

    /**
     * インジケータの可視性を合わせる。
     *
     * @param inIsShow 可視性フラグ.
     */
    private void setVisibilityActivityIndicator(boolean inIsShow)
    {
        findViewById(R.id.activityIndicator).setVisibility(inIsShow ? View.VISIBLE:View.GONE);
    }

    /**
     * イメージグリットビューを取得する
     * 
     * @return イメージビューのグリットビューを返す
     */
    private GridView getImageGridView()
    {
        return (GridView)findViewById(R.id.imageGridView);
    }

    /**
     * 転送ステータステキストを設定する
     *
     * @param text ステータスバーに表示するテキスト
     */
    private void setStatusText(String text)
    {
        ((TextView)findViewById(R.id.connectionStatusTextView)).setText(text);
    }

    /**
     * イメージグリットビューを指定位置が見えるようにスクロールする
     * 
     * @param position 表示する位置
     */
    private void scrolToVisible(final int position)
    {
        // The post runs the selection after the caller's current UI-thread work, which includes
        // the notifyDataSetChanged in updateImageView.
        new Handler(Looper.getMainLooper()).post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        GridView g = getImageGridView();
                        g.setSelection(position);
                        // smoothScrollToPosition exists from API 8 (FROYO). On older platforms
                        // only setSelection moves the grid.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                        {
                            g.smoothScrollToPosition(position);
                        }
                    }
                }
        );
    }

    /**
     * 完了メッセージのアラートを表示し、閉じたらActivityを終了する
     *
     * @param result 完了ステータス(ImageDownloader)
     * @param count 画像の合計数
     */
    private void showCompletionAlert(final int result, final int count)
    {
        // The alert text comes from ImageDownloader.getMessage for the result code. Pressing OK
        // dismisses the alert, which clears the flags and finishes.
        runOnUiThread(
                new Runnable() {

                    @Override
                    public void run() {
                        // メッセージを生成.
                        String message = ImageDownloader.getMessage(result, ReceivePhotoActivity.this);
                        // アラートを生成して、表示.
                        AlertDialog alertDialog =
                                new AlertDialog.Builder(ReceivePhotoActivity.this)
                                .setMessage(message)
                                .setNeutralButton(R.string.ok, null)
                                .show();
                        alertDialog.setOnDismissListener(
                                new DialogInterface.OnDismissListener() {

                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // 閉じたら画面を終了する.
                                        mPreventFinishOnPause = false;
                                        mIgnoreNetworkDisconnected = false;
                                        finish();
                                    }
                                }
                        );
                        // The flags are set only after the alert is shown, on the UI thread. The
                        // dismiss listener clears them just before finish.
                        mPreventFinishOnPause = true;
                        mIgnoreNetworkDisconnected = true;
                    }
                }
                );
    }

    /**
     * 自動転送成功時にWaitingAlertを表示する.<br>
     * <br>
     * 指定時間が経過した場合、WaitingAlertを閉じ、Activityを終了する<br>
     * 
     * @param inDelayMillis アラートを自動で閉じるまでのミリ秒数
     */
    private void showWaitingAlert(final int inDelayMillis)
    {
        runOnUiThread(
                new Runnable() {

                    @Override
                    public void run() {
                        // アラートが表示済みの場合は一度削除.
                        dismissWaitingAlert();

                        if (null == mWaitingAlertDialog)
                        {
                            // This Handler is created inside the UI-thread runnable, so it binds
                            // to the main looper and its delayed dismiss also runs on the UI
                            // thread.
                            Handler theHandler = new Handler();
                            // アラートダイアログ生成、表示
                            mWaitingAlertDialog =
                                    new AlertDialog.Builder(ReceivePhotoActivity.this)
                                    .setTitle(R.string.receive_photo)
                                    .setMessage(R.string.transfer_complete)
                                    .setCancelable(false)
                                    .show();
                            Log.w(TAG, "WaitingAlert start");
                            
                            // ダイアログDismiss時の動作設定.
                            mWaitingAlertDialog.setOnDismissListener(
                                    new DialogInterface.OnDismissListener() {

                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            // 閉じたら画面を終了する.
                                            Log.w(TAG, "On dismiss WaitingAlert");
                                            mPreventFinishOnPause = false;
                                            mIgnoreNetworkDisconnected = false;
                                            finish();
                                        }
                                    }
                                    );


                            // After inDelayMillis, for example 2000 ms, dismissWaitingAlert closes
                            // the dialog. Its dismiss listener clears the flags and finishes the
                            // activity. The dialog is not cancelable, so this timer is the only
                            // way it closes.
                            theHandler.postDelayed(
                                    new Runnable() {

                                        @Override
                                        public void run() {
                                            dismissWaitingAlert();
                                        }
                                    },
                                    inDelayMillis
                                    );
                        }
                    }
                }
        );
    }

    /**
     * 表示中の自動転送完了アラートを閉じる.
     */
    @SuppressWarnings("unused")
    private void closeWaitingAlert()
    {
        runOnUiThread(
                new Runnable() {

                    @Override
                    public void run() {
                        // アラートが表示済みの場合は削除.
                        dismissWaitingAlert();
                    }
                }
        );
    }

    /**
     * 表示中のWaitingAlertを閉じる.
     */
    private void dismissWaitingAlert()
    {
        // After the first call the field is null, so a second call does nothing. The flags are
        // cleared here as well as in the dismiss listener.
        if (null != mWaitingAlertDialog)
        {
            Log.w(TAG, "Will dismiss WaitingAlert");
            
            // 表示中のアラートを削除.
            mWaitingAlertDialog.dismiss();
            mWaitingAlertDialog = null;
            mPreventFinishOnPause = false;
            mIgnoreNetworkDisconnected = false;
        }
    }

    /**
     * 転送完了後処理選択ウィンドウの表示処理を実行
     * 
     * @param inImages 転送した画像のリスト
     * @param isExistsFilesGeoTagSaved GeoTag付きで保存されたファイルがあるか
     */
    private void showActionPanel(final List<ImageDownloader.Image> inImages, final boolean isExistsFilesGeoTagSaved)
    {
        // Everything runs on the UI thread because complete calls this from the download path.
        runOnUiThread(
            new Runnable()
            {
                @Override
                public void run()
                {
                    // The suffix is added only when some saved file has a geotag. Otherwise null
                    // is passed to show.
                    String theAdditionalText = null;
                    if (isExistsFilesGeoTagSaved)
                    {
                        theAdditionalText = "(" + getString(R.string.with_geo_tag) + ")";
                    }

                    mActionPanel =
                            new PostReceiveActionPanel(inImages, ReceivePhotoActivity.this, true);
                    mActionPanel.show(
                            theAdditionalText,
                            new PostReceiveActionPanel.ActionSelectedListener()
                            {
                                @Override
                                public void onActionSelected(PostReceiveActionPanel.ActionType inActionType)
                                {
                                    // Every choice first drops the finish suppression. Preview and
                                    // SNS choices then disconnect and turn Wi-Fi off but leave the
                                    // activity open. SHARE_BY_SCENE disconnects and finishes.
                                    // CANCEL finishes without the disconnect and Wi-Fi-off steps.
                                    switch (inActionType)
                                    {
                                    case PREVIEW_BY_SCENE:
                                        preventFinish(false);
                                        disconnectAndWifiOff();
                                        break;
                                        
                                    case PREVIEW_BY_SCENE_BUT_APP_NOT_FOUND:
                                        preventFinish(false);
                                        disconnectAndWifiOff();
                                        break;
                                        
                                    case SHARE_BY_SCENE:
                                        preventFinish(false);
                                        disconnectAndWifiOff();
                                        finish();
                                        break;
                                        
                                    case SEND_TO_SNS:
                                        preventFinish(false);
                                        disconnectAndWifiOff();
                                        break;
                                        
                                    case CANCEL:
                                        preventFinish(false);
                                        finish();
                                        break;
                                        
                                    default: 
                                        break;
                                    }
                                }
                            }
                            );
                    // Runs after show returns. It keeps the activity from closing on pause or
                    // network loss while the panel is up, and it stores the instance so that a new
                    // ReceivePhotoActivity finishes this one.
                    preventFinish(true);
                }
            }
        );
    }

    /**
     * 転送完了後処理選択ウィンドウの非表示処理を実行
     */
    private void closeActionPanel()
    {
        // Dismisses the panel but keeps the reference, so onStartPush still sees a panel
        // afterwards.
        if (null != mActionPanel)
        {
            mActionPanel.dismiss();
        }
    }

    /**
     * onPauseやネットワーク切断で、自Activityを破棄しないようにする.<br>
     * <br>
     * 
     * 抑止中は本インスタンスを保持し、解除時にNullにする.<br>
     * 
     * @param inIsPrevent true: 自動的にActivityの破棄を抑える<br>
     *                    false: 自動的にActivityの破棄を抑えない<br>
     */
    private void preventFinish(boolean inIsPrevent)
    {
        // Both inherited flags always move together, and the static reference follows the same
        // boolean.
        mPreventFinishOnPause = inIsPrevent;
        mIgnoreNetworkDisconnected = inIsPrevent;
        
        if (inIsPrevent)
        {
            sPreventInstance = this;
        }
        else
        {
            sPreventInstance = null;
        }
    }

    /**
     * カメラとの切断、Wi-Fi OFF、接続試行の停止、カメラ検出の停止を別スレッドで順次行う。<br>
     */
    private void disconnectAndWifiOff()
    {
        // Disconnect, Wi-Fi off, stopping connection attempts and stopping discovery run in that
        // order on a new thread, off the UI thread that called the action listener. Wi-Fi is
        // turned off only when a camera service exists.
        new Thread()
        {
            
            @Override
            public void run()
            {
                disconnect();
                CameraService theCameraservice = mApplicationContext.getCameraService();
                if (null != theCameraservice)
                {
                    theCameraservice.wifiOff();
                }
                mApplicationContext.CameraConnectionTryStop();
                // カメラの検出を停止する.
                mApplicationContext.getCameraServiceDiscoverer().stop(false);
            }
        }.start();
    }

    /**
     * 転送中・転送後の画像一覧を表示するグリットの全表示をクリアする.
     */
    public void clearAllCell()
    {
        // Public because PhotoReceiver calls it through mActivity. The clear is posted, so it
        // takes effect after the caller returns.
        runOnUiThread(
            new Runnable()
            {
                @Override
                public void run()
                {
                    mAdapter.clear();
                }
            }
        );
    }

}
