/*
 * Shows a camera's images one at a time in a swipeable pager and lets the user copy the shown
 * image to the phone, delete or protect it on the camera, or view it full screen. Each page that
 * the pager creates starts a background fetch of its FileInfo into mFileInfoArray, then a loader,
 * whose id is the page position, decodes the preview that setBitmap fits into the page. A copy
 * runs through SingleGetter, whose PresentationHandler forwards progress to setProgress and
 * enableGetSingleView and ends in the action panel or a completion alert. Delete and protect run
 * through loaders with fixed ids and end in backToNormalMode. mIsDownloadFiles marks an operation
 * as busy, and the static sIsDownloadCancel flag is polled by every cancel callback.
 */
package jp.co.dradania.exilimconnect.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.dradania.exilimconnect.R;
import jp.co.dradania.exilimconnect.app.RemoteApp;
import jp.co.dradania.exilimconnect.async.LoaderObserver;
import jp.co.dradania.exilimconnect.async.ReactiveAsyncLoader;
import jp.co.dradania.exilimconnect.camera.CameraService;
import jp.co.dradania.exilimconnect.camera.CameraService.FileInfo;
import jp.co.dradania.exilimconnect.camera.DeleteImageOnPhoneLoader;
import jp.co.dradania.exilimconnect.camera.ImageDownloader;
import jp.co.dradania.exilimconnect.camera.ImageDownloader.Handler;
import jp.co.dradania.exilimconnect.camera.ImageDownloader.Image;
import jp.co.dradania.exilimconnect.camera.ManipulateImageOnPhoneLoader;
import jp.co.dradania.exilimconnect.camera.ProtectImageOnPhoneLoader;
import jp.co.dradania.exilimconnect.util.Util;

/**
 * ブラウザ機能シングルイメージビュー画面のアクティビティ
 */
public class SingleViewActivity extends CameraActivity implements View.OnClickListener {
    private static final String TAG = "SingleViewActivity";

    /**
     * カメラからイメージを削除するローダーID
     */
    private static final int ID_LOADER_DELETE = 40000;

    /**
     * カメラ内のイメージをプロテクトするローダーID
     */
    private static final int ID_LOADER_PROTECT = 40001;

    /** アプリケーションコンテキスト */
    private RemoteApp mApplicationContext;

    /**
     * ActionBar
     */
    private ActionBar mActionBar;

    /**
     * 「スマートフォンにコピー」ボタン
     */
    private LinearLayout mButtonPhoneCopy;

    /**
     * Label inside the copy area: with delete/protect shown it appears only during an operation as
     * a clickable "cancel"; otherwise it always shows the copy or cancel text and the enclosing
     * button takes the clicks.
     */
    private TextView mTextPhoneCopy;

    /**
     * コピーボタン
     */
    private ImageView mCopyImageFromPhone;

    /**
     * 削除ボタン
     */
    private ImageView mDeleteImageOnPhone;

    /**
     * プロテクトボタン
     */
    private ImageView mProtectImageOnPhone;

    /**
     * 処理中メッセージ表示
     */
    private TextView mMessageView;

    /**
     * Set by the terminate notification and cleared when each copy, delete or protect starts; the
     * completion paths read it to finish the activity once the user has seen the result.
     */
    private boolean mIsTerminated;
    /**
     * プログレスバー
     */
    private ProgressBar mProgressBar;

    /**
     * 初期に表示するイメージの位置(multiViewの画像を押下された物）
     */
    private int mSelectedItemNo = 0;

    /**
     * 表示中ページのbitmap
     */
    private Bitmap mCurPageBitmap;

    /**
     * 画像の件数
     */
    private int mItemCount = 1;

    /**
     * Panel shown after a successful copy; kept so closeActionPanel can dismiss it when the next
     * copy starts.
     */
    PostReceiveActionPanel mActionPanel;

    /**
     * Holds one page per image position; its touch listener swallows events while mSwipeDisable is
     * true.
     */
    private ViewPager mViewPager;

    /**
     * Adapter that creates the pages and tracks the current one; it is still null during the first
     * setupManipulateImageButtonsArea call in onCreate.
     */
    private MyPagerAdapter mPagerAdapter;

    /** スワイプ無効フラグ */
    private boolean mSwipeDisable;

    /** カメラのファイル情報(FileInfo)の配列 */
    private SparseArray<FileInfo> mFileInfoArray = new SparseArray<FileInfo>();

    /**
     * Static and volatile because it is written on the UI thread (back key, second tap on copy)
     * and polled from download and loader threads; every copy, delete and protect start resets it
     * to false.
     */
    private static volatile boolean sIsDownloadCancel = false;

    /**
     * Bundle key under which requestGetSingleImage passes a SingleImageItem to initLoader and
     * onCreateLoader reads it back.
     */
    private static final String ITEM_SERIALIZABLE_KEY = "singleitem";
    /**
     * Read once in onCreate; selects which of the two button layouts
     * setupManipulateImageButtonsArea builds.
     */
    private boolean mIsShowDeleteAndProtect;

    /**
     * Busy flag, true from the start of a copy, delete or protect until disableGetSingleView's
     * delayed task or backToNormalMode clears it; while true, the back key and the copy control
     * request cancellation instead of acting.
     */
    private boolean mIsDownloadFiles;

    /**
     * Set only by changeToMultiView, so the disconnect override skips the base disconnect once
     * this screen is handing over to the multi view.
     */
    private boolean mDoNotDisconnect;

    /**
     * Overlay shown by enableGetSingleView during a copy and hidden again by disableGetSingleView.
     */
    private View mVeilView;

    /**
     * オブジェクトの生成時に呼び出される.
     * @param savedInstanceState 以前に保存された画面状態情報
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_view);

        // アプリケーションコンテキストの取得
        this.mApplicationContext = (RemoteApp) getApplicationContext();
        // Must be set before setupManipulateImageButtonsArea runs further down, since that method
        // chooses its layout from this value.
        mIsShowDeleteAndProtect = mApplicationContext.getCameraConnectionManager().hasDeleteAndProtectAtBrowser();

        mActionBar = getActionBar();
        // The up button arrives in onOptionsItemSelected as android.R.id.home and returns to the
        // multi view.
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setTitle(getString(R.string.look_in_camera_s_photo));

        mButtonPhoneCopy = (LinearLayout) findViewById(R.id.buttonPhoneCopy);
        mTextPhoneCopy = (TextView) findViewById(R.id.textPhoneCopy);
        mCopyImageFromPhone = (ImageView) findViewById(R.id.copyImageFromPhone);
        mDeleteImageOnPhone = (ImageView) findViewById(R.id.deleteImageOnPhone);
        mProtectImageOnPhone = (ImageView) findViewById(R.id.protectImageOnPhone);
        mMessageView = (TextView) findViewById(R.id.messageView);
        // The message and progress bar start hidden; only an operation makes them visible.
        mMessageView.setVisibility(View.INVISIBLE);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.INVISIBLE);
        mVeilView = findViewById(R.id.veilView);

        // Puts the button area into its idle state; the views it touches must already be looked up
        // above.
        setupManipulateImageButtonsArea(false);

        Intent theIntent = getIntent();
        if (theIntent != null) {
            // Starting page and page count come from the caller's extras; "ItenCount" is the key
            // as the sender must write it, and the defaults 0 and 1 give a single page at position
            // 0.
            this.mSelectedItemNo = theIntent.getIntExtra("SelectItemNo", 0);
            this.mItemCount = theIntent.getIntExtra("ItenCount", 1);
        }

        // ViewPagerのインスタンス取得
        mViewPager = (ViewPager) findViewById(R.id.viewpager);

        // ViewPagerのアダプター設定
        this.mPagerAdapter = new MyPagerAdapter();

        // Keeps one page on each side alive, so opening a position also instantiates its
        // neighbours and each of them starts its own FileInfo and preview fetch.
        mViewPager.setOffscreenPageLimit(1);

        // Returning true consumes the touch, so while mSwipeDisable is set the pager never sees
        // drags and cannot change page during a copy.
        mViewPager.setOnTouchListener(new View.OnTouchListener() {
             @Override
             public boolean onTouch(View view, MotionEvent event) {
                 return mSwipeDisable;
             }
         });

        // The adapter is set before setCurrentItem, so the pages instantiated are those around
        // mSelectedItemNo.
        mViewPager.setAdapter(this.mPagerAdapter);
        mViewPager.setCurrentItem(this.mSelectedItemNo);

        // On termination: if an operation is running, a cancelled warning is shown and the
        // activity finishes when it is acknowledged; otherwise it finishes at once.
        setNotificationListener(new NotificationListener() {
            @Override
            public void onTerminate() {
                mIsTerminated = true;
                if (mIsDownloadFiles) {
                    // mIgnoreNetworkDisconnected comes from CameraActivity; it is held true only
                    // while this warning is up and cleared in its OK handler just before finish.
                    mIgnoreNetworkDisconnected = true;
                    mApplicationContext.warningAlert(SingleViewActivity.this, R.string.error,
                            R.string.operation_cancelled, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface inDialog, int which) {
                                    mIgnoreNetworkDisconnected = false;
                                    finish();
                                }
                            });
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Calls the base disconnect unless changeToMultiView has set mDoNotDisconnect;
     * disconnectAndWifiOff also passes through this check.
     */
    @Override
    public void disconnect() {
        if (!mDoNotDisconnect) {
            super.disconnect();
        }
    }

    /**
     * オプションメニューの選択イベントを処理する.
     * @param item 選択されたメニューアイテム
     * @return 処理した場合は<code>true</code>, それ以外はスーパークラスの結果
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled here, returning to the multi view without the deleted
        // marker; every other item gets the superclass result.
        boolean theResult = true;
        switch (item.getItemId()) {
            // アクションバーのホームボタンを押下した場合
            case android.R.id.home:
                changeToMultiView(false);
                break;
            default:
                theResult = super.onOptionsItemSelected(item);
                break;
        }
        return theResult;
    }

    /**
     * 戻るボタン処理。
     */
    @Override
    public void onBackPressed() {
        // While busy, back only disables the copy button and raises the cancel flag, which the
        // download's isCanceled or the loader's cancel callback picks up; the screen is left only
        // when idle.
        if (mIsDownloadFiles) {
            mButtonPhoneCopy.setEnabled(false);
            sIsDownloadCancel = true;
        } else {
            changeToMultiView(false);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(View inView) {
        // The action always targets the page showing now, looked up by position in mFileInfoArray.
        int thePos = mViewPager.getCurrentItem();
        // This can be null for a page whose FileInfo fetch has not finished. Every path that uses
        // it checks for null.
        final FileInfo theFileInfo = mFileInfoArray.get(thePos);

        // All three views count as the copy control, because which of them carries the listener
        // depends on the layout mode chosen in setupManipulateImageButtonsArea.
        if (inView == mButtonPhoneCopy || inView == mCopyImageFromPhone || inView == mTextPhoneCopy) {
            // Idle: start a copy after resetting the terminate, busy and cancel flags; a tap on a
            // page whose FileInfo has not arrived yet does nothing.
            if (!mIsDownloadFiles) {
                if (theFileInfo != null) {
                    mIsTerminated = false;
                    mIsDownloadFiles = true;
                    sIsDownloadCancel = false;
                    new SingleGetter(this).start(theFileInfo.name);
                }
            } else {
                // Busy: the same control acts as cancel, exactly like the back key.
                mButtonPhoneCopy.setEnabled(false);
                sIsDownloadCancel = true;
            }
        } else if (inView == mDeleteImageOnPhone && theFileInfo != null) {
            // Delete asks for confirmation first; the flags are set and the delete loader started
            // only when OK is pressed.
            mApplicationContext.showAlert(this, 0, R.string.delete_image_ttile, R.string.delete_image_message,
                    android.R.string.ok, android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mIsTerminated = false;
                            mIsDownloadFiles = true;
                            sIsDownloadCancel = false;
                            deleteImageOnPhone(theFileInfo, ID_LOADER_DELETE);
                        }
                    });
        } else if (inView == mProtectImageOnPhone && theFileInfo != null) {
            // Protect starts at once, with no confirmation, using the same flag reset as copy and
            // delete.
            mIsTerminated = false;
            mIsDownloadFiles = true;
            sIsDownloadCancel = false;
            protectImageOnPhone(theFileInfo, ID_LOADER_PROTECT);
        } else if (inView.getId() == R.id.fullScreenButton && theFileInfo != null) {
            // Full screen shows mCurPageBitmap as captured in setPrimaryItem;
            // showFullScreenImageView does nothing if it is null.
            showFullScreenImageView(theFileInfo.name, mCurPageBitmap, theFileInfo.orientation);
        }
    }

    /**
     * Opens the multi view, passing whether the current image was deleted in the "ITEM_DELETED"
     * extra, then closes this screen.
     */
    private void changeToMultiView(boolean isDeleted) {
        Intent theIntent = new Intent(this, MultiViewActivity.class);
        theIntent.putExtra("ITEM_DELETED", isDeleted);
        startActivity(theIntent);
        // Set before finish() so any later disconnect() on this activity skips the base
        // disconnect.
        mDoNotDisconnect = true;
        finish();
    }

    /**
     * Pulls the image view, protect icon and full-screen button out of a page layout and forwards
     * to the worker overload.
     */
    private void requestGetSingleImage(View inView, int inPosition) {
        ImageView theImageView = (ImageView) inView.findViewById(R.id.singleImageView);
        ImageView theProtectedIcon = (ImageView) inView.findViewById(R.id.protectIcon);
        ImageButton theFullScreenButton = (ImageButton) inView.findViewById(R.id.fullScreenButton);
        requestGetSingleImage(theImageView, theProtectedIcon, theFullScreenButton, inPosition);
    }

    /**
     * Fetches the page's FileInfo on a new thread, then on the UI thread stores it and starts the
     * preview loader; a missing camera service or a null list ends the request quietly and the
     * page stays blank.
     */
    private void requestGetSingleImage(final ImageView inImageView, final ImageView inProtectedIcon,
                                       final ImageButton inFullScreenButton, final int inPos) {
        Log.i(TAG, "requestGetSingleImage: pos=" + inPos);
        (new Thread() {
            @Override
            public void run() {
                CameraService theCameraService = mApplicationContext.getCameraService();
                if (theCameraService == null) {
                    return;
                }
                // 画像のファイル情報（FileInfo)を取得
                List<FileInfo> theFileInfos = theCameraService.getList(inPos, 1, 1);
                if (theFileInfos == null) {
                    Log.w(TAG, "getList returns null.");
                    return;
                }

                // 取得が成功した場合
                final FileInfo theFileInfo = theFileInfos.get(0);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Stored on the UI thread, where onClick, onLoadFinished and the progress
                        // code read it; a refetch for the same position replaces the entry.
                        mFileInfoArray.append(inPos, theFileInfo);
                        SingleImageItem theItem = new SingleImageItem();
                        theItem.view = inImageView;
                        theItem.protectedIcon = inProtectedIcon;
                        theItem.fullScreenButton = inFullScreenButton;
                        theItem.key = theFileInfo.name;
                        // The protect icon follows the camera's read-only flag, so a refetch after
                        // protecting updates it.
                        inProtectedIcon.setVisibility(theFileInfo.isReadOnly() ? View.VISIBLE : View.GONE);

                        Bundle theBundle = new Bundle();
                        theBundle.putSerializable(ITEM_SERIALIZABLE_KEY, theItem);

                        Util.sleep(300);
                        // The loader id is the page position, which lets onLoadFinished find this
                        // same FileInfo through inLoader.getId().
                        getLoaderManager().initLoader(inPos, theBundle, mLoaderCallbacks);
                    }
                });
            }
        }).start();
    }

    /**
     * Loader callbacks shared by all pages; each loader carries its own target views, so one
     * callback object serves any position.
     */
    private LoaderManager.LoaderCallbacks<Bitmap> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<Bitmap>() {
        @Override
        public Loader<Bitmap> onCreateLoader(int inId, Bundle inArgs) {
            SingleImageItem theItem = (SingleImageItem) inArgs.getSerializable(ITEM_SERIALIZABLE_KEY);
            SingleImageLoader theLoader = new SingleImageLoader(getApplicationContext(),
                    theItem.key, theItem.view, theItem.protectedIcon, theItem.fullScreenButton);

            // AsyncTaskLoader does nothing in its default onStartLoading, so forceLoad is what
            // actually starts the background load.
            theLoader.forceLoad();
            return theLoader;
        }

        @Override
        public void onLoadFinished(Loader<Bitmap> inLoader, Bitmap inBitmap) {
            int theID = inLoader.getId();
            // The loader is destroyed first so its id (the position) is free; a later request for
            // the same page, such as updateCurentPage after protecting, then creates a fresh
            // loader instead of reusing this finished one.
            getLoaderManager().destroyLoader(theID);

            if (inBitmap != null) {
                FileInfo theFileInfo = mFileInfoArray.get(theID);
                SingleImageLoader theLoader = (SingleImageLoader) inLoader;
                // The views come from the loader itself, so the bitmap lands on the page that
                // requested it even if the user has since swiped away.
                setBitmap(theLoader.mImageView, theLoader.mProtectedIcon,
                        theLoader.mFullScreenButton, inBitmap, theLoader.mKey, theFileInfo.orientation);
            } else {
                Log.w(TAG, "LoaderCallbacks.onLoadFinished inBitmap is null. ");
            }
        }

        @Override
        public void onLoaderReset(Loader<Bitmap> inLoader) {
            // Nothing to do.
        }
    };

    /**
     * Fits the preview into the page's image view, turning it for rotated images, then moves the
     * protect icon and full-screen button to sit inside the top and bottom edges of the shown
     * image.
     */
    private void setBitmap(ImageView inImageView, ImageView inProtectedIcon, ImageButton inFullScreenButton,
                           Bitmap inBitmap, String inKey, FileInfo.Orientation inOrientation) {

        // 引数チェック
        Log.d(TAG, "setBitmap(" + inKey + ", orientation=" + inOrientation + ")");
        if (inImageView == null) return;
        if (inBitmap == null) return;

        // ImageViewとBitmapのサイズを取得
        float theBitmapWidth = inBitmap.getWidth();
        float theBitmapHeight = inBitmap.getHeight();
        // The view's current laid-out size is the target area for both the matrix and the margin
        // calculations below.
        float theViewWidth = inImageView.getWidth();
        float theViewHeight = inImageView.getHeight();

        // 画像の向きに応じてMatrixを設定
        if (inOrientation != FileInfo.Orientation.HORIZONTAL) {
            // A quarter turn swaps width and height, so the fit compares view width with bitmap
            // height and view height with bitmap width; the 180 case recomputes it unswapped.
            // Example for ROTATE_90: bitmap 400x300 in a 600x800 view gives min(600/300, 800/400)
            // = 2.
            float scale = Math.min(theViewWidth / theBitmapHeight, theViewHeight / theBitmapWidth);
            Matrix theMatrix = new Matrix();

            switch (inOrientation) {
                case ROTATE_90:
                    theMatrix.postRotate(90);
                    // Rotating 90 maps (x, y) to (-y, x), putting the image in x from -height to
                    // 0; shifting by the height moves it back to x from 0. Continuing the 400x300
                    // example: 300x400 after the shift, 600x800 after scaling, and centring
                    // offsets of (0, 0).
                    theMatrix.postTranslate(theBitmapHeight, 0);
                    theMatrix.postScale(scale, scale);
                    theMatrix.postTranslate((theViewWidth - theBitmapHeight * scale) / 2, (theViewHeight - theBitmapWidth * scale) / 2);
                    break;
                case ROTATE_270:
                    theMatrix.postRotate(270);
                    // Rotating 270 maps (x, y) to (y, -x), putting the image in y from -width to
                    // 0; shifting by the width brings it back to y from 0.
                    theMatrix.postTranslate(0, theBitmapWidth);
                    theMatrix.postScale(scale, scale);
                    theMatrix.postTranslate((theViewWidth - theBitmapHeight * scale) / 2, (theViewHeight - theBitmapWidth * scale) / 2);
                    break;
                case ROTATE_180:
                    theMatrix.postRotate(180);
                    // Rotating 180 puts the image in the negative quadrant, so it is shifted back
                    // by its full width and height before the unswapped fit and centring.
                    theMatrix.postTranslate(theBitmapWidth, theBitmapHeight);
                    scale = Math.min(theViewWidth / theBitmapWidth, theViewHeight / theBitmapHeight);
                    theMatrix.postScale(scale, scale);
                    theMatrix.postTranslate((theViewWidth - theBitmapWidth * scale) / 2, (theViewHeight - theBitmapHeight * scale) / 2);
                    break;
            }
            // The matrix only takes effect with the MATRIX scale type; horizontal images skip this
            // block and keep the scale type from the layout.
            inImageView.setScaleType(ImageView.ScaleType.MATRIX);
            inImageView.setImageMatrix(theMatrix);
        }

        inImageView.setImageBitmap(inBitmap);

        //Protectアイコン位置設定
        //Bitmapの上端からLeftマージンの2倍の位置に配置
        RelativeLayout.LayoutParams theLayoutParams = (RelativeLayout.LayoutParams) inProtectedIcon.getLayoutParams();
        float theLength = 0;
        float theScale;
        // The shown image height is computed as if the image fills the view width; for a 90 or 270
        // turn the bitmap width becomes the shown height.
        switch (inOrientation) {
            case HORIZONTAL:
            case ROTATE_180:
                theScale = theViewWidth / theBitmapWidth;
                theLength = theBitmapHeight * theScale;
                break;
            case ROTATE_90:
            case ROTATE_270:
                theScale = theViewWidth / theBitmapHeight;
                theLength = theBitmapWidth * theScale;
                break;
        }

        // Top margin is the gap above the shown image plus twice the left margin. Example:
        // horizontal 640x480 bitmap in a 1080x1440 view gives scale 1.6875, shown height 810, gap
        // (1440 - 810) / 2 = 315, so with a 16 px left margin the top margin is 347.
        theLayoutParams.topMargin = (int) ((theViewHeight - theLength) / 2 + (theLayoutParams.leftMargin * 2));
        theLayoutParams.setMargins(theLayoutParams.leftMargin, theLayoutParams.topMargin, theLayoutParams.rightMargin, theLayoutParams.bottomMargin);
        // Writing the params back is what requests a new layout with the changed margin.
        inProtectedIcon.setLayoutParams(theLayoutParams);

        // 全画面表示ボタンの位置設定
        // Bitmapの下端からRightマージンの2倍の位置に配置
        LinearLayout.LayoutParams theFullScreenButtonParams =
                (LinearLayout.LayoutParams) inFullScreenButton.getLayoutParams();
        theLength = 0;
        switch (inOrientation) {
            case HORIZONTAL:
            case ROTATE_180:
                theScale = theViewWidth / theBitmapWidth;
                theLength = theBitmapHeight * theScale;
                break;
            case ROTATE_90:
            case ROTATE_270:
                theScale = theViewWidth / theBitmapHeight;
                theLength = theBitmapWidth * theScale;
                break;
        }

        // Mirror of the icon case: the bottom margin is the gap below the shown image plus twice
        // the button's right margin; its parent must use LinearLayout.LayoutParams.
        theFullScreenButtonParams.bottomMargin = (int) ((theViewHeight - theLength) / 2 + (theFullScreenButtonParams.rightMargin * 2));
        theFullScreenButtonParams.setMargins(theFullScreenButtonParams.leftMargin, theFullScreenButtonParams.topMargin,
                theFullScreenButtonParams.rightMargin, theFullScreenButtonParams.bottomMargin);

        inFullScreenButton.setLayoutParams(theFullScreenButtonParams);
    }

    /**
     * Puts the screen into copying mode: message with the file name, cancel label and progress
     * area, swipe and home disabled, veil shown; called once the downloader has reported an image.
     */
    public void enableGetSingleView(Bitmap thumbnail) {
        int thePos = mViewPager.getCurrentItem();
        FileInfo theFileinfo = mFileInfoArray.get(thePos);
        // The current page's FileInfo is present here because a copy only starts when it is
        // non-null and swiping is blocked while copying.
        mMessageView.setText(String.format(getString(R.string.fmt_recent_image_copying), theFileinfo.name));
        setupManipulateImageButtonsArea(true);
        mSwipeDisable = true;
        mVeilView.setVisibility(View.VISIBLE);
        mActionBar.setHomeButtonEnabled(false);
    }

    /**
     * Returns the screen to idle after delay milliseconds; mIsDownloadFiles stays true until then,
     * so taps on the copy control during the delay still count as cancel.
     */
    public void disableGetSingleView(int delay) {
        final Timer theTimer = new Timer();
        theTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling the Timer from inside its own task lets its thread end after this
                // single run.
                theTimer.cancel();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mMessageView.setVisibility(View.INVISIBLE);
                        mProgressBar.setVisibility(View.INVISIBLE);
                        mButtonPhoneCopy.setEnabled(true);
                        setupManipulateImageButtonsArea(false);
                        mSwipeDisable = false;

                        mButtonPhoneCopy.setEnabled(true);
                        mVeilView.setVisibility(View.INVISIBLE);
                        mActionBar.setHomeButtonEnabled(true);
                        mIsDownloadFiles = false;
                    }
                });
            }
        }, delay);
    }

    // PresentationHandlerから状態変化が通知される.
    public void setProgress(Image image) {
        // Called on the UI thread through SingleGetter; the first call also reveals the bar and
        // message.
        mProgressBar.setVisibility(View.VISIBLE);
        mMessageView.setVisibility(View.VISIBLE);

        if (image == null) {
            // A null image comes from the downloader's overall start, before any per-image
            // progress is known, so the bar is indeterminate.
            mProgressBar.setIndeterminate(true);
        } else {
            mProgressBar.setIndeterminate(false);
            mProgressBar.setMax(image.mProgressMax);
            int progress = image.getProgress();
            // -1: 転送完了
            if (image.getResult() == -1) {
                // A result of -1 forces a full bar, whatever the last reported progress was.
                progress = image.mProgressMax;
            }
            mProgressBar.setProgress(progress);
        }
    }

    /**
     * Hides the progress area and shows one alert chosen by result code: -4 picks disk_full, -5
     * fail_to_access_sd_card, -2 operation_cancelled, -1 last_image_saved, and any other value
     * fail_to_save_last_image.
     */
    public void showCompletionAlert(int result, final Runnable onDismissAction) {
        mProgressBar.setVisibility(View.INVISIBLE);
        mMessageView.setVisibility(View.INVISIBLE);

        String message;
        switch (result) {
            case -4:
                message = getString(R.string.disk_full);
                break;
            case -5:
                message = getString(R.string.fail_to_access_sd_card);
                break;
            case -2:
                message = getString(R.string.operation_cancelled);
                break;
            case -1:
                message = getString(R.string.last_image_saved);
                break;
            default:
                message = getString(R.string.fail_to_save_last_image);
                break;

        }
        Dialog dialog = new AlertDialog.Builder(this).setMessage(message)
                .setNeutralButton(R.string.ok, null).show();
        // On dismissal the finish-prevention flags are cleared, the caller's action runs (from
        // SingleGetter this restores idle after 500 ms), and the activity finishes if a terminate
        // arrived while the alert was up.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                preventFinish(false);
                if (onDismissAction != null) {
                    onDismissAction.run();
                }
                if (mIsTerminated) {
                    finish();
                }
            }
        });
        // Both flags stay set until the dialog closes, when preventFinish(false) clears them both.
        mPreventFinishOnPause = true;
        mIgnoreNetworkDisconnected = true;
    }

    /**
     * Creates one page per position; each new page fetches its own data, and setPrimaryItem tracks
     * which page is current and which bitmap it shows.
     */
    private class MyPagerAdapter extends PagerAdapter {
        private View mCurrentPage;

        /**
         * ページ情報を生成します.
         */
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            LayoutInflater inflater = (LayoutInflater)
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a root and added to the container by hand, which is what the pager
            // expects instantiateItem to do.
            View layout = inflater.inflate(R.layout.single_view_item, null);
            // ページをViewPagerに追加します
            container.addView(layout);
            // A fetch runs on every instantiation, so a page recreated after leaving the offscreen
            // limit loads its FileInfo and preview again.
            requestGetSingleImage(layout, position);
            return layout;
        }

        /**
         * ページを破棄します.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page's bitmap and click listener are dropped before the page is removed from the
            // pager.
            View layout = (View) object;
            ImageView theImageView = (ImageView) layout.findViewById(R.id.singleImageView);
            theImageView.setImageBitmap(null);
            theImageView.setClickable(false);
            theImageView.setOnClickListener(null);
            ((ViewPager) container).removeView(layout);
        }

        /**
         * ページ数を返します.
         * @return ページ数
         */
        @Override
        public int getCount() {
            // Fixed count taken from the starting intent.
            return mItemCount;
        }

        /**
         * Viewがページのオブジェクトと同じものかを返します.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // 　同じものか否かを返す.
            return view.equals(object);
        }

        /**
         * Handles only RelativeLayout page roots, so the single_view_item root must be a
         * RelativeLayout for the current page to be tracked.
         */
        @Override
        public void setPrimaryItem(ViewGroup inContainer, int inPosition, Object inObject) {
            // 引数オブジェクトがRelativeLayoutのとき
            if (inObject instanceof RelativeLayout) {
                // RelativeLayoutを取得
                View theRelativeLayout = (View) inObject;
                // Kept for updateCurentPage and setEnabledForCurrentPage, which act only on the
                // current page.
                mCurrentPage = theRelativeLayout;

                // 表示されているBitmap画像を取得
                ImageView theImageView = (ImageView) theRelativeLayout.findViewById(R.id.singleImageView);
                // If the new page has no bitmap yet, mCurPageBitmap is cleared.
                if (theImageView.getDrawable() instanceof BitmapDrawable) {
                    BitmapDrawable theBitmapDrawable = (BitmapDrawable) theImageView.getDrawable();
                    // mCurPageBitmap is assigned only here, so a preview that arrives after this
                    // call is seen only on a later setPrimaryItem call.
                    mCurPageBitmap = theBitmapDrawable.getBitmap();
                } else {
                    mCurPageBitmap = null;
                }

                // 全画面表示ボタンにリスナーを登録
                View theFullScreenButton = theRelativeLayout.findViewById(R.id.fullScreenButton);
                if (theFullScreenButton != null) {
                    // The full-screen listener is attached to the current page here, and onClick
                    // then works with the pager's current position.
                    theFullScreenButton.setOnClickListener(SingleViewActivity.this);
                }
            }
        }

        /**
         * Refetches FileInfo and preview for the current page, so a protect state change shows on
         * its icon.
         */
        public void updateCurentPage() {
            requestGetSingleImage(mCurrentPage, mViewPager.getCurrentItem());
        }

        /**
         * Only the current page's full-screen button is switched; other live pages keep their
         * state.
         */
        public void setEnabledForCurrentPage(boolean isEnabled) {
            if (mCurrentPage != null) {
                ImageButton theFullScreenButton = (ImageButton) mCurrentPage.findViewById(R.id.fullScreenButton);
                theFullScreenButton.setEnabled(isEnabled);
            }
        }
    }

    /**
     * Serializable so it fits into the Bundle handed to initLoader; it carries view references
     * from requestGetSingleImage to onCreateLoader.
     */
    public class SingleImageItem implements Serializable {
        private static final long serialVersionUID = 1L;

        public ImageView view;

        public Bitmap bitmap;

        public String key;

        public ImageView protectedIcon;

        public ImageButton fullScreenButton;
    }

    /**
     * Static, so it keeps no implicit reference to the activity; its public fields carry the key
     * and target views that onLoadFinished reads back.
     */
    public static class SingleImageLoader extends AsyncTaskLoader<Bitmap> {
        public String mKey;

        public ImageView mImageView;

        public ImageView mProtectedIcon;

        public ImageButton mFullScreenButton;

        public SingleImageLoader(Context inContext, String inKey, ImageView inImageView,
                                 ImageView inProtectedIcon, ImageButton inFullScreenButton) {
            super(inContext);
            mKey = inKey;
            mImageView = inImageView;
            mProtectedIcon = inProtectedIcon;
            mFullScreenButton = inFullScreenButton;
        }

        @Override
        public Bitmap loadInBackground() {
            // AsyncTaskLoader runs this on a worker thread; a null result means no preview, which
            // onLoadFinished only logs.
            return loadBitmapInBackground(mKey);
        }

        /**
         * Makes two getPreview attempts and sleeps 500 ms after each null answer, so two failures
         * cost about one second before null is returned; any exception, including a missing camera
         * service, is logged and also gives null.
         */
        private synchronized Bitmap loadBitmapInBackground(String inKey) {
            Bitmap bitmap = null;
            // Loader keeps the application context, which here is the RemoteApp passed from
            // getApplicationContext(), so the cast holds.
            RemoteApp theApp = (RemoteApp) getContext();
            CameraService theCameraService = theApp.getCameraService();
            byte[] theThumbnailBytes = null;
            try {
                for (int retry = 0; retry < 2; retry++) {
                    theThumbnailBytes = theCameraService.getPreview(inKey);
                    if (theThumbnailBytes != null) {
                        break;
                    }
                    Util.sleep(500);
                }

                if (theThumbnailBytes == null) {
                    Log.e(TAG, "loadBitmapInBackground failed. getPreview(" + inKey + ") returns null. ");
                    return bitmap;
                }

                // decodeByteArray returns null when the bytes cannot be decoded, which ends the
                // same way as a failed fetch.
                bitmap = BitmapFactory.decodeByteArray(theThumbnailBytes, 0,
                        theThumbnailBytes.length);
            } catch (Exception e) {
                Log.e(TAG, "loadBitmapInBackground(" + inKey + ") failed. " + e);
            }

            return bitmap;
        }
    }

    /**
     * Drives one copy to the phone through the inherited ImageDownloader.Handler: start runs the
     * download and the location step on a new thread, PresentationHandler forwards progress to the
     * activity, and complete chooses between action panel, alert and plain return to idle.
     */
    private static class SingleGetter extends Handler<SingleViewActivity> {
        private static final String TAG = "SingleGetter";

        private Dialog mConfirmDialog;
        /**
         * Receives the downloader's callbacks and turns them into UI updates on the activity.
         */
        private PresentationHandler mPresentationHandler = new PresentationHandler();
        /**
         * The image last reported through add; complete reads its result code.
         */
        private Image mImage;

        /**
         * Set false in start, so GetLocation neither shows its wait dialog nor waits for a fix.
         */
        private boolean mLocationEnabled;

        /**
         * Shared end-of-operation step, passed to the action panel and completion alert as their
         * dismiss action: returns the activity to idle after 500 ms.
         */
        private Runnable mResumeOtherAction = new Runnable() {
            @Override
            public void run() {
                setOthersEnabled(true);
                mActivity.disableGetSingleView(500);
            }
        };

        public SingleGetter(SingleViewActivity activity) {
            super(activity, false);
        }

        public void start(final String inFilePath) {
            // A copy starting while the previous action panel is still open closes that panel
            // first.
            mActivity.closeActionPanel();
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setOthersEnabled(false);
                }
            });
            mLocationEnabled = false;

            new Thread() {
                public void run() {
                    String theString = inFilePath;
                    if(mApplicationContext.isGolfApp()) {
                    }
                    // Download and location step run one after the other on this thread;
                    // GetLocation.get starts only once getImages returns.
                    getImages(Arrays.asList(theString), true, mPresentationHandler);
                    new GetLocation().get();
                }
            }.start();

        }

        /**
         * Cancelling the wait dialog triggers its OnCancelListener, which sets both abort flags,
         * so pausing during the location wait ends without saving.
         */
        @Override
        public void pauseActivity(Activity activity) {
            if (mConfirmDialog != null) {
                mConfirmDialog.cancel();
            }
            super.pauseActivity(activity);
        }

        /**
         * Restores the copying UI and the last known progress when the activity returns.
         */
        @Override
        protected void resumeActivity() {
            setOthersEnabled(false);
            enableGetRecentView();
            setProgress(mImage);
        }

        /**
         * Runs on the UI thread and does nothing while paused. With no error and result -1 the
         * action panel is shown and the copy is recorded in the history; any other result shows
         * the completion alert unless terminated; an error or no image just returns to idle.
         */
        @Override
        protected void complete(final boolean errorOccured) {
            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (!mPaused) {
                            if (mImage != null) {
                                if (!errorOccured) {
                                    // -1: 転送完了
                                    if (mImage.getResult() == -1) {
                                        // The panel lists the inherited mImages and marks
                                        // geotagged saves; closing it runs mResumeOtherAction.
                                        mActivity.showActionPanel(mImages, mResumeOtherAction,
                                                mPresentationHandler.isExistsFilesIsGeoTagSaved());
                                        mApplicationContext.getOperationHistoryMgr()
                                                .addReceiveImageOperationHistory(
                                                        "ReceiveInBrowser", mImages.size());
                                    } else {
                                        if (!mActivity.mIsTerminated) {
                                            mActivity.showCompletionAlert(mImage.getResult(), mResumeOtherAction);
                                        } else if (mActivity != null) {
                                            mActivity.runOnUiThread(mResumeOtherAction);
                                        }
                                    }
                                } else if (mActivity != null) {
                                    mActivity.runOnUiThread(mResumeOtherAction);
                                }
                            } else {
                                if (mActivity != null) {
                                    mActivity.runOnUiThread(mResumeOtherAction);
                                }
                            }
                        }
                    }
                });
            }
        }

        /**
         * Used when the location wait ends without saving: detaches from the activity, then
         * finishes everything if paused or returns the screen to idle.
         */
        private void acceptsCancel() {
            dissociate();
            if (mPaused) {
                disconnectAndFinish();
            } else {
                if (mActivity != null) {
                    mActivity.runOnUiThread(mResumeOtherAction);
                }
            }
        }

        /**
         * Needs both an attached activity and a reported image before switching to copying mode.
         */
        private void enableGetRecentView() {
            if (mActivity != null && mImage != null) {
                mActivity.enableGetSingleView(mImage.mThumbnail);
            }
        }

        private void setOthersEnabled(boolean enable) {
            if (mActivity != null) {

            }
        }

        /**
         * Posts to the UI thread and checks mActivity again there, since it may change between
         * posting and running.
         */
        private void setProgress(final Image image) {
            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (mActivity != null) {
                            mActivity.setProgress(image);
                        }
                    }
                });
            }
        }

        // 転送状態をユーザー通知する.
        private class PresentationHandler extends Handler<SingleViewActivity>.PresentationHandler {
            @Override
            public void add(Image image) {
                mImage = image;
                if (mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            enableGetRecentView();
                        }
                    });
                }
            }

            @Override
            public void start(int numImages) {
                setProgress(null);
            }

            @Override
            public void start(Image image, int count) {
                setProgress(image);
            }

            @Override
            public void done(Image image) {
                // The base handling runs before the bar shows the finished image.
                super.done(image);
                setProgress(image);
            }

            @Override
            public void update(Image image) {
                setProgress(image);
            }

            @Override
            public boolean isCanceled() {
                // Polled by the downloader; set by the back key or a second tap on the copy
                // control.
                return sIsDownloadCancel;
            }
        }

        /**
         * Optional wait for a valid location before the downloaded images are registered; the wait
         * dialog's buttons set flags that the waiting thread reads.
         */
        private class GetLocation {
            private boolean mAbort;
            private boolean mNoSave;

            /**
             * Flags are reset on every call so an earlier dialog's choice does not carry over.
             */
            public void get() {
                mAbort = false;
                mNoSave = false;
                // The dialog appears only when location is wanted and not yet valid, and
                // waitLocationBeValid polls only while that dialog exists.
                if (mLocationEnabled) {
                    if (!mApplicationContext.getLocationUpdater().isLocationValid()) {
                        showWaitDialog();
                    }
                }
                startDownloadThread(new Thread() {
                    public void run() {
                        if (mLocationEnabled) {
                            // A false result means the user chose not to save, so registration is
                            // skipped and the cancel path runs.
                            if (!waitLocationBeValid()) {
                                acceptsCancel();
                                return;
                            }
                        }
                        registImages();
                    }
                });
            }

            /**
             * Three ways out: cancelling the dialog and the abort_save button both set mAbort and
             * mNoSave, which means nothing is saved; the positive button sets only mAbort, which
             * means saving goes on without a geotag.
             */
            private void showWaitDialog() {
                mConfirmDialog = new AlertDialog.Builder(mActivity)
                        .setMessage(R.string.determining_location)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mConfirmDialog = null;
                                mAbort = true;
                                mNoSave = true;
                            }
                        })
                        .setNegativeButton(R.string.abort_save, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mConfirmDialog = null;
                                mAbort = true;
                                mNoSave = true;
                            }
                        })
                        .setPositiveButton(R.string.save_image_without_geo_tag, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mConfirmDialog = null;
                                mAbort = true;
                            }
                        }).show();
            }

            /**
             * Polls every 100 ms until the location is valid or a dialog choice sets mAbort.
             * Example: the positive button gives mAbort true and mNoSave false, so it returns true
             * at once and the images are registered without a location; once a fix arrives, the
             * dialog is closed and the location is attached to mImage.
             */
            private boolean waitLocationBeValid() {
                if (mConfirmDialog != null) {
                    while (!mApplicationContext.getLocationUpdater().isLocationValid()) {
                        if (mAbort) {
                            mLocationEnabled = false;
                            if (mNoSave) {
                                return false;
                            } else {
                                return true;
                            }
                        }
                        Util.sleep(100);
                    }
                    mConfirmDialog.dismiss();
                }
                if (mImage != null) {
                    mImage.setLocation(mApplicationContext.getLocationUpdater().getLocation());
                }
                return true;
            }
        }
    }

    /**
     * Deletes one image on the camera through a loader with a fixed id; an existing loader under
     * that id is reloaded, otherwise a new one is created.
     */
    private void deleteImageOnPhone(final FileInfo inFileInfo, final int inLoaderID) {
        final List<FileInfo> theFileInfos = new ArrayList<FileInfo>(1);
        theFileInfos.add(inFileInfo);

        LoaderManager theLoaderManager = getLoaderManager();
        Loader<String> theLoader = theLoaderManager.getLoader(inLoaderID);

        if (theLoader == null) {
            theLoaderManager.initLoader(inLoaderID, null, new LoaderObserver<String>() {
                @Override
                public ReactiveAsyncLoader<String> onCreate(int id, Bundle args) {
                    // Switching to manipulating mode happens when the loader is created, with a
                    // one-file progress range.
                    gotoManipulatingMode(1);

                    return new DeleteImageOnPhoneLoader(
                            getApplicationContext(),
                            theFileInfos,
                            new ManipulateImageOnPhoneLoader.ProgressCallback() {
                                @Override
                                public void onProgressUpdate(FileInfo inFileInfo, int inIndex, int inTotal) {
                                    // Each progress step moves the bar and rewrites the message
                                    // with the current page's file name.
                                    updateProgressOfManipulating(inIndex, R.string.fmt_one_image_deleteing);
                                }
                            },
                            new ManipulateImageOnPhoneLoader.CancelCallback() {
                                @Override
                                public boolean isCancel() {
                                    // Cancellation reuses the shared flag, so the back key and the
                                    // copy control stop a delete too.
                                    return sIsDownloadCancel;
                                }
                            });
                }

                @Override
                public void onNext(String inData) {
                    // Nothing to do.
                }

                @Override
                public void onComplete() {
                    // Completion and error both end in the deleted case, so the screen moves to
                    // the multi view with ITEM_DELETED true either way.
                    backToNormalMode(inLoaderID, true);
                }

                @Override
                public void onError(Exception e) {
                    Log.e(TAG, "Exception caught in deleteImage" + e);
                    e.printStackTrace();
                    backToNormalMode(inLoaderID, true);
                }

                @Override
                public void onReset(ReactiveAsyncLoader<String> loader) {
                    // Nothing to do.
                }
            });
        } else {
            theLoader.forceLoad();
        }
    }

    /**
     * Same loader flow as delete, but it ends by refreshing the current page so its protect icon
     * shows the new state.
     */
    private void protectImageOnPhone(final FileInfo inFileInfo, final int inLoaderID) {
        final List<FileInfo> theFileInfos = new ArrayList<FileInfo>(1);
        theFileInfos.add(inFileInfo);

        LoaderManager theLoaderManager = getLoaderManager();
        Loader<String> theLoader = theLoaderManager.getLoader(inLoaderID);

        if (theLoader == null) {
            theLoaderManager.initLoader(inLoaderID, null, new LoaderObserver<String>() {
                @Override
                public ReactiveAsyncLoader<String> onCreate(int id, Bundle args) {
                    gotoManipulatingMode(1);

                    return new ProtectImageOnPhoneLoader(
                            getApplicationContext(),
                            theFileInfos,
                            new ManipulateImageOnPhoneLoader.ProgressCallback() {
                                @Override
                                public void onProgressUpdate(FileInfo inFileInfo, int inIndex, int inTotal) {
                                    updateProgressOfManipulating(inIndex, R.string.fmt_one_image_protecting);
                                }
                            },
                            new ManipulateImageOnPhoneLoader.CancelCallback() {
                                @Override
                                public boolean isCancel() {
                                    return sIsDownloadCancel;
                                }
                            });
                }

                @Override
                public void onNext(String inData) {
                    // Nothing to do.
                }

                @Override
                public void onComplete() {
                    // Completion and error both refresh the current page instead of leaving the
                    // screen.
                    backToNormalMode(inLoaderID, false);
                }

                @Override
                public void onError(Exception e) {
                    Log.e(TAG, "Exception caught in protectImage" + e);
                    e.printStackTrace();
                    backToNormalMode(inLoaderID, false);
                }

                @Override
                public void onReset(ReactiveAsyncLoader<String> loader) {
                    // Nothing to do.
                }

            });
        } else {
            theLoader.forceLoad();
        }
    }

    /**
     * Determinate bar from 0 to inFileCount, with the copy button disabled while the operation
     * runs.
     */
    private void gotoManipulatingMode(int inFileCount) {
        setupManipulateImageButtonsArea(true);

        mButtonPhoneCopy.setEnabled(false);
        mProgressBar.setIndeterminate(false);
        mProgressBar.setMax(inFileCount);
        mProgressBar.setProgress(0);
    }

    /**
     * The message is the receiving_images text plus the per-file format string filled with the
     * current page's file name.
     */
    private void updateProgressOfManipulating(int inIndex, int inFmtResID) {
        mProgressBar.setProgress(inIndex);
        int thePos = mViewPager.getCurrentItem();

        final FileInfo theFileInfo = mFileInfoArray.get(thePos);

        mMessageView.setText(getString(R.string.receiving_images) + "\n"
                + String.format(getString(inFmtResID), theFileInfo.name));
    }

    /**
     * Clears the busy flag at once, restores idle buttons, schedules the full idle restore after
     * 500 ms, and destroys the loader so the next delete or protect creates a fresh one for its
     * own file.
     */
    private void backToNormalMode(int inLoaderID, boolean isDeleted) {
        mIsDownloadFiles = false;
        setupManipulateImageButtonsArea(false);
        mButtonPhoneCopy.setEnabled(true);
        disableGetSingleView(500);
        getLoaderManager().destroyLoader(inLoaderID);

        if (isDeleted) {
            changeToMultiView(true);
        } else {
            mPagerAdapter.updateCurentPage();
        }
    }

    /**
     * Builds one of two layouts. With delete/protect, idle shows the copy, delete and protect
     * icons with their listeners, and copying hides them and shows a clickable cancel label.
     * Without them, the enclosing copy button takes all clicks and its label switches between copy
     * and cancel. Either way the progress area is visible only while copying.
     */
    private void setupManipulateImageButtonsArea(boolean isCopying) {
        boolean isShowDeleteAndProtect = mIsShowDeleteAndProtect;
        // Visibility is first set from the feature flag; each branch below then overrides it for
        // the mode.
        setVisibilityManipulateImageButtons(isShowDeleteAndProtect ? View.VISIBLE : View.GONE);
        if (isShowDeleteAndProtect) {
            if (isCopying) {
                mTextPhoneCopy.setVisibility(View.VISIBLE);
                mTextPhoneCopy.setText(R.string.cancel);
                mTextPhoneCopy.setOnClickListener(this);
                setVisibilityManipulateImageButtons(View.GONE);
            } else {
                mTextPhoneCopy.setVisibility(View.GONE);
                mTextPhoneCopy.setText("");
                mTextPhoneCopy.setOnClickListener(null);
                setVisibilityManipulateImageButtons(View.VISIBLE);
            }

            // In this mode the icons take the clicks, so the enclosing button's listener is
            // removed.
            mButtonPhoneCopy.setOnClickListener(null);
            mCopyImageFromPhone.setOnClickListener(this);
            mDeleteImageOnPhone.setOnClickListener(this);
            mProtectImageOnPhone.setOnClickListener(this);

            // Icons, and the current page's full-screen button, are disabled while an operation
            // runs.
            setEnabledManipulateImageButtons(! isCopying);
        } else {
            if (isCopying) {
                mTextPhoneCopy.setVisibility(View.VISIBLE);
                mTextPhoneCopy.setText(R.string.cancel);
            } else {
                mTextPhoneCopy.setVisibility(View.VISIBLE);
                mTextPhoneCopy.setText(R.string.copy_to_smartphone);
            }

            // The row is hidden and only the copy icon is shown again, without a listener, as a
            // label; its taps fall to the enclosing button.
            setVisibilityManipulateImageButtons(View.GONE);
            mCopyImageFromPhone.setVisibility(View.VISIBLE);

            mButtonPhoneCopy.setOnClickListener(this);
            mCopyImageFromPhone.setOnClickListener(null);
            mDeleteImageOnPhone.setOnClickListener(null);
            mProtectImageOnPhone.setOnClickListener(null);
        }

        setVisibilityOfProgressBar(isCopying ? View.VISIBLE : View.INVISIBLE);
    }

    private void setVisibilityOfProgressBar(int inVisibility) {
        mProgressBar.setVisibility(inVisibility);
        mMessageView.setVisibility(inVisibility);
    }

    /**
     * The flexible spaces change together with the icons so the whole row appears or collapses as
     * one.
     */
    private void setVisibilityManipulateImageButtons(int inVisibility) {
        View theFlexibleSpace0 = findViewById(R.id.flexibleSpace0);
        View theFlexibleSpace1 = findViewById(R.id.flexibleSpace1);
        View theFlexibleSpace2 = findViewById(R.id.flexibleSpace2);
        View theFlexibleSpace3 = findViewById(R.id.flexibleSpace3);

        theFlexibleSpace0.setVisibility(inVisibility);
        mCopyImageFromPhone.setVisibility(inVisibility);

        theFlexibleSpace1.setVisibility(inVisibility);
        mDeleteImageOnPhone.setVisibility(inVisibility);

        theFlexibleSpace2.setVisibility(inVisibility);
        mProtectImageOnPhone.setVisibility(inVisibility);

        theFlexibleSpace3.setVisibility(inVisibility);
    }

    private void setEnabledManipulateImageButtons(boolean isEnabled) {
        mCopyImageFromPhone.setEnabled(isEnabled);
        mDeleteImageOnPhone.setEnabled(isEnabled);
        mProtectImageOnPhone.setEnabled(isEnabled);

        // Null during onCreate's first call, which runs before the adapter is created.
        if (mPagerAdapter != null) {
            mPagerAdapter.setEnabledForCurrentPage(isEnabled);
        }
    }

    /**
     * 全画面イメージビューを表示するFragment.
     */
    public static class FullScreenImageViewFragment extends Fragment {
        private static final String TAG = FullScreenImageViewFragment.class.getSimpleName();

        /** 引数でセットするBitmapのキー */
        public static final String KEY_BITMAP = "bitmap";
        /** 引数でセットする画像向きのキー */
        public static final String KEY_ORIENTATION = "orientation";

        /** ディスプレイのサイズ */
        private Point mDisaplySize;

        /** onAttachメソッド */
        @Override
        public void onAttach(Activity inActivity) {
            // Hides the status bar and action bar while the fragment is attached and records the
            // display size as the area the image is fitted into; onDestroy undoes the window
            // changes.
            super.onAttach(inActivity);

            // ActionBarとステータスバーを隠す
            inActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            inActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            inActivity.getActionBar().hide();

            // ディスプレイのサイズを取得
            Display display = inActivity.getWindowManager().getDefaultDisplay();
            Point thePoint = new Point();
            display.getSize(thePoint);
            mDisaplySize = thePoint;
        }

        /** {@inheritDoc} */
        @Override
        public View onCreateView(LayoutInflater inInflater, ViewGroup inContainer, Bundle inSavedInstanceState){
            View theView = inInflater.inflate(R.layout.full_screen_imageview, null);

            // 画面に表示されるImageViewを取得
            Bitmap theBitmap       = getArguments().getParcelable(KEY_BITMAP);
            // The orientation arrives as an int made by jsonValue in showFullScreenImageView and
            // is turned back with fromJson.
            FileInfo.Orientation theOrientation = FileInfo.Orientation.fromJson(getArguments().getInt(KEY_ORIENTATION));
            ImageView theImageView = (ImageView)theView.findViewById(R.id.full_screen_imageView);

            // 縮小ボタン関連
            ImageButton theReductionButton = (ImageButton)theView.findViewById(R.id.reductionButton);
            LinearLayout theReductionButtonFrame = (LinearLayout)theView.findViewById(R.id.reductionButtonFrame);

            // ImageViewとボタンをセットアップ
            setupImageView(mDisaplySize.x, mDisaplySize.y, theImageView, theBitmap, theOrientation);
            // The button layout also depends on the orientation, to match the turn applied to the
            // image.
            setupReductionButton(mDisaplySize.x, mDisaplySize.y, theReductionButton, theReductionButtonFrame, theOrientation);

            return theView;
        }

        /** onDestroyメソッド */
        @Override
        public void onDestroy() {
            // ActionBarとステータスバーを表示
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            // Reverses both window flags set in onAttach and shows the action bar again.
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActivity().getActionBar().show();
            super.onDestroy();
        }

        /**
         * Always turns the image a quarter turn: HORIZONTAL and ROTATE_90 rotate 90, ROTATE_180
         * and ROTATE_270 rotate 270, then the result is fitted with swapped dimensions and
         * centred. Example: a 640x480 horizontal bitmap on a 1080x1920 screen gives scale
         * min(1080/480, 1920/640) = 2.25, a 1080x1440 image, and offsets (0, 240).
         */
        private void setupImageView(float inScreenWidth, float inScreenHeight, ImageView inImageView, Bitmap inBitmap, FileInfo.Orientation inOrientation) {
            // Bitmapの大きさを取得
            float theBitmapWidth = inBitmap.getWidth();
            float theBitmapHeight = inBitmap.getHeight();

            // 画像の向きに応じてMatrixを作成
            Matrix theMatrix = new Matrix();
            switch (inOrientation) {
                case HORIZONTAL:
                case ROTATE_90:
                    theMatrix.postRotate(90);
                    theMatrix.postTranslate(theBitmapHeight, 0);
                    break;
                case ROTATE_180:
                case ROTATE_270:
                    theMatrix.postRotate(270);
                    theMatrix.postTranslate(0, theBitmapWidth);
                    break;
            }
            // Both rotations swap width and height, so a single fit formula serves every case.
            float scale = Math.min(inScreenWidth / theBitmapHeight, inScreenHeight / theBitmapWidth);
            theMatrix.postScale(scale, scale);
            theMatrix.postTranslate((inScreenWidth - theBitmapHeight * scale) / 2, (inScreenHeight - theBitmapWidth * scale) / 2);

            // 画像をImageViewに適用
            inImageView.setScaleType(ImageView.ScaleType.MATRIX);
            // MATRIX scale type is needed for the matrix to apply.
            inImageView.setImageMatrix(theMatrix);
            inImageView.setImageBitmap(inBitmap);
        }

        /**
         * For HORIZONTAL and ROTATE_180 the button frame moves to the left edge and the button is
         * turned 90 degrees; ROTATE_90 and ROTATE_270 keep the layout as inflated. A tap always
         * closes the fragment.
         */
        private void setupReductionButton(float inSx, float inSy, ImageButton inButton, LinearLayout inReductionButtonFrame, FileInfo.Orientation inOrientation) {
            // ボタンの回転を適用
            if (inOrientation == FileInfo.Orientation.HORIZONTAL || inOrientation == FileInfo.Orientation.ROTATE_180) {
                if (inReductionButtonFrame.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams theLayoutParams = (RelativeLayout.LayoutParams)inReductionButtonFrame.getLayoutParams();
                    // A rule value of 0 clears ALIGN_PARENT_RIGHT before left alignment is added,
                    // so the two rules never both apply.
                    theLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                    theLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    inReductionButtonFrame.setLayoutParams(theLayoutParams);
                }
                ViewCompat.setRotation(inButton, 90);
            }

            // リスナーをセット
            inButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeFullScreenImageView();
                }
            });
        }

        private void closeFullScreenImageView() {
            // Removing the fragment ends in onDestroy, which restores the status bar and action
            // bar.
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    /**
     * Opens the full-screen fragment over the single view root with the bitmap and orientation as
     * arguments; a null bitmap, meaning the current page had no preview when it became current,
     * shows nothing.
     */
    private void showFullScreenImageView(String inFileName, Bitmap inBitmap, FileInfo.Orientation inOrientation) {
        Log.d(TAG, "showFullScreenImageView(" + inFileName + ", " + inBitmap + ", orientation=" + inOrientation + ")");

        if (inBitmap == null) {
            return;
        }
        // フルスクリーンフラグメントにBitmapオブジェクトを渡す
        FragmentManager theFragmentManager = this.getFragmentManager();
        FragmentTransaction theFragmentTransaction = theFragmentManager.beginTransaction();
        Bundle theBundle = new Bundle();

        theBundle.putParcelable(FullScreenImageViewFragment.KEY_BITMAP, inBitmap);
        // The orientation travels as its int value and is rebuilt with fromJson in the fragment.
        theBundle.putInt(FullScreenImageViewFragment.KEY_ORIENTATION, inOrientation.jsonValue());

        FullScreenImageViewFragment theFragment = new FullScreenImageViewFragment();
        theFragment.setArguments(theBundle);

        theFragmentTransaction.add(R.id.signle_view_root, theFragment, "tag");
        theFragmentTransaction.commit();
    }

    /**
     * Shows the post-copy action panel on the UI thread, adding a geotag note when any saved file
     * carries one. Both finish-prevention flags are set right after showing and cleared when an
     * action is chosen; sharing and preview actions also disconnect and turn the camera's Wi-Fi
     * off. The caller's dismiss action runs last for every choice.
     */
    private void showActionPanel(final List<Image> inImages, final Runnable onDismissAction, final boolean isExistsFilesGeoTagSaved) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String theAdditionalText = null;
                if (isExistsFilesGeoTagSaved) {
                    theAdditionalText = "(" + getString(R.string.with_geo_tag) + ")";
                }
                mActionPanel = new PostReceiveActionPanel(inImages, SingleViewActivity.this, false);
                mActionPanel.show(theAdditionalText, new PostReceiveActionPanel.ActionSelectedListener() {
                    @Override
                    public void onActionSelected(PostReceiveActionPanel.ActionType inActionType) {
                        switch (inActionType) {
                            case CANCEL:
                                // Action types not listed in this switch leave both flags as they
                                // are.
                                preventFinish(false);
                                break;
                            case SEND_TO_SNS:
                            case PREVIEW_BY_SCENE_BUT_APP_NOT_FOUND:
                            case PREVIEW_BY_SCENE:
                            case SHARE_BY_SCENE:
                                preventFinish(false);
                                disconnectAndWifiOff();
                                break;
                        }

                        if (onDismissAction != null) {
                            onDismissAction.run();
                        }
                    }
                });
                // Set after show so the flags hold for as long as the panel is open.
                preventFinish(true);
            }
        });
    }

    /**
     * Safe to call before any panel exists; only the last panel shown is dismissed.
     */
    private void closeActionPanel() {
        if (mActionPanel != null) {
            mActionPanel.dismiss();
        }
    }

    /**
     * Keeps the two inherited flags in step; both are always set or cleared together here.
     */
    private void preventFinish(boolean isPrevent) {
        mPreventFinishOnPause = isPrevent;
        mIgnoreNetworkDisconnected = isPrevent;
    }

    /**
     * Runs on its own thread: disconnect goes through the override, so it is skipped once
     * mDoNotDisconnect is set; Wi-Fi is turned off only if a camera service exists; then
     * connection attempts and service discovery are stopped.
     */
    private void disconnectAndWifiOff() {
        new Thread() {
            public void run() {
                disconnect();
                CameraService theCameraService = mApplicationContext.getCameraService();
                if (theCameraService != null) {
                    theCameraService.wifiOff();
                }
                mApplicationContext.CameraConnectionTryStop();
                mApplicationContext.getCameraServiceDiscoverer().stop(false);
            }
        }.start();
    }
}
