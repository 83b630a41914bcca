/*
 * Shows the files of a connected camera as a grid of thumbnails and lets the user check up to 100
 * of them to copy to the phone or to toggle their protection. Three cursor loaders watch content
 * tables: the look-in table feeds requestGetList, which keeps one ImageItem per row, and the two
 * push tables drive the progress bar and the end of a run. Thumbnails are decoded off the UI
 * thread by one AsyncTaskLoader per visible cell and kept in an LRU cache keyed by file name. A
 * run sets mIsDownloadFiles (and, for protect, mIsProtecting) before it starts, because the phase
 * loader ignores rows while that flag is false. The run ends with disableGetMultiView, which
 * unlocks the UI after 500 ms. The flags mPreventFinishOnPause, mIgnoreNetworkDisconnected and
 * mIsTerminated link the completion dialogs to onPause and to the camera-lost receiver.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.camera.CameraAddressInfo;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.camera.ImageProtectManager;
import jp.co.dradania.exilimconnectnext.camera.ImagePushManager;
import jp.co.dradania.exilimconnectnext.camera.ImagePushPhaseProvider.ImagePushPhaseProviderColumns;
import jp.co.dradania.exilimconnectnext.camera.ImagePushProvider.ImagePushProviderColumns;
import jp.co.dradania.exilimconnectnext.camera.LookInProvider.LookInProviderColumns;
import jp.co.dradania.exilimconnectnext.camera.params.AppMode;
import jp.co.dradania.exilimconnectnext.camera.params.Cause;
import jp.co.dradania.exilimconnectnext.camera.params.ImageFileInfo;
import jp.co.dradania.exilimconnectnext.http.HttpURLConnectionResponse;
import jp.co.dradania.exilimconnectnext.http.JsonHttpURLConnectionTask;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;
import jp.co.dradania.exilimconnectnext.util.HandlerUtil;

/**
 * Browses the camera's images (the camera's WEB mode): the camera's look-in manager loads the file
 * list and thumbnails into LookInProvider, and the grid shows its rows. Checked files are copied
 * to the phone as an image push, or their protection is toggled (ImageProtectManager); both report
 * through ImagePushProvider and ImagePushPhaseProvider.
 */
public class MultiViewActivity extends Activity
        implements View.OnClickListener, AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>
{
    private static final String TAG = "MultiViewActivity";

    /**
     * onItemClick enforces this cap. The tap that would raise the checked count to 101 is undone
     * at once, so the count never goes above 100.
     */
    private static final int ITEM_MAX_SELECT_COUNT = 100;    /* 最大100個 */
    /**
     * The budget is counted in bytes, because sizeOf returns Bitmap.getByteCount. For example, a
     * 160x120 thumbnail at 4 bytes per pixel costs 76,800 bytes, so about 136 such bitmaps fit
     * into 10,485,760 bytes before the least recently used ones are evicted.
     */
    private static final int MAX_CACHE_SIZE = 10 * 1024 * 1024; // 10MB

    /**
     * The Bundle key under which loadBitmap hands an ImageItem to mLoaderCallbacks.onCreateLoader.
     */
    private static final String ITEM_SERIALIZABLE_KEY = "item";

    /**
     * Kept far above the thumbnail loader ids, which never reach the grid's item count. The
     * cursor loaders must not share an id with a thumbnail load or with each other.
     */
    private static final int LOADER_ID_LOOK_IN = 40000; // The camera's files at LookInProvider
    private static final int LOADER_ID_PUSH_IMAGES = 40001; // Files of a copy or protect run at ImagePushProvider
    private static final int LOADER_ID_PUSH_PHASE = 40002; // Its phase at ImagePushPhaseProvider, one row
    /**
     * True for the whole of a copy or protect run. While it is set, the push loaders' rows are
     * acted on, onPause does not finish the screen, the select menu is disabled, and back or the
     * copy control cancels the run instead of leaving. disableGetMultiView and backToNormalMode
     * clear it.
     */
    private boolean mIsDownloadFiles;
    /**
     * Tells a protect run from a copy run once mIsDownloadFiles is set. It picks the message
     * format, the progress source and the completion path in onImagePushPhaseChanged and
     * onLoadFinished.
     */
    private boolean mIsProtecting;

    private App mApplicationContext;
    private CameraManager mCameraManager;
    private CameraLostReceiver mCameraLostReceiver;
    /**
     * While a completion alert or the action panel is showing, this keeps onPause from finishing
     * the screen. The dialog's dismiss handler, or preventFinish(false), clears it.
     */
    private boolean mPreventFinishOnPause;
    /**
     * While set, the camera-lost receiver does not finish the screen immediately. The open dialog
     * owns the exit instead.
     */
    private boolean mIgnoreNetworkDisconnected;
    private LinearLayout mButtonRemote;
    private LinearLayout mButtonLookIn;
    private LinearLayout mButtonPhoneCopy;
    private TextView mTextPhoneCopy;

    private ImageView mCopyImageFromPhone; // アイコン画像
    private ImageView mDeleteImageOnPhone; 
    private ImageView mProtectImageOnPhone;
    private ProgressBar mProgressBar;
    private boolean mIsSelectMode; // 複数選択モードかどうか
    /**
     * Read only on the first non-empty list, when requestGetList scrolls the grid to this position
     * once.
     */
    private int mSelectedItemNo = 0; // グリッド内でスクロールして表示する位置
    /**
     * Set by changeToRemoteMode just before finish(). The disconnect() that onPause runs while
     * finishing then leaves the camera connection for the connect screen.
     */
    private boolean mDoNotDisconnect;
    private GridView mGridView;
    private ActionBar mActionBar;
    /**
     * setupManipulateImageButtonsArea reads this to choose between the icon row (copy, protect)
     * and the single copy button with a text label.
     */
    private boolean mIsShowDeleteAndProtect; // 削除、プロテクトを有効/無効に

    /**
     * Saved in onCreate before the bar is collapsed to height 0. setIsSelectMode restores this
     * height when select mode starts and sets 0 again when it ends.
     */
    int mButtonPhoneCopyOrignalHeight; // 元々のボタンの高さ

    /**
     * One grid cell per LookInProvider row, that is per file on the camera. The row exists before
     * the camera listed the file, so key stays null until the list reaches it. It is Serializable
     * only so it can ride in the loader's Bundle.
     */
    public class ImageItem implements Serializable 
    {
        private static final long serialVersionUID = 1L;
        /**
         * onItemClick toggles this flag. requestGetList reuses cells by position, so a check
         * survives each reload of the table.
         */
        private boolean checked = false;
        public String key;
        /**
         * The decoded and rotated thumbnail. It is set from the cache or from a finished loader,
         * and getView draws it. While it is null, the cell shows no image.
         */
        public Bitmap bitmap;
        /**
         * The attribute bits copied from the LookInProvider row. The protect run changes them
         * through the table, not here.
         */
        private int attr = 0;
        private int orientation; 
        private long size;
        /**
         * The raw thumbnail bytes from the provider row. They are decoded only on a loader thread,
         * in loadBitmapInBackground. While they are null, the cell is skipped by loadBitmap.
         */
        private byte[] thumbnail;

        public boolean isReadOnly()
        {
            // Bit 0 of attr marks a protected (read-only) file.
            return (attr & 1) != 0; // 読み取り専用(プロテクト)の属性ビット
        }
    }

    /**
     * Each query over the checked cells scans the whole list once. Callers such as onItemClick
     * therefore pay one pass over the cells per call.
     */
    public class ImageAdapter extends ArrayAdapter<ImageItem>
    {
        private LayoutInflater mInflater;
        private static final int LAYOUT_ID = R.layout.lookin_photo_item;

        public ImageAdapter(Context inContext) {
            super(inContext, 0);
            mInflater = (LayoutInflater)inContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int inPosition, View inConvertView, ViewGroup inParent)
        {        
            ImageItem theItem = getItem(inPosition);
            View theView = inConvertView;
            ImageView theImage;
            ImageView theCheckicon;
            ImageView theProtectedIcon;

            // Only a newly inflated cell gets its size: a square of a quarter of the screen width
            // minus 4. For example, on a screen 1080 px wide this gives 1080 / 4 - 4 = 266 px. A
            // recycled view keeps the size it was given, so only its tag and content are reset.
            if (theView == null) {
                theView = mInflater.inflate(LAYOUT_ID, null);
                theImage = (ImageView)theView.findViewById(R.id.imageView);
                theCheckicon = (ImageView)theView.findViewById(R.id.checkIcon);			// 複数選択済みをチェックを表示するアイコン
                theProtectedIcon = (ImageView)theView.findViewById(R.id.protectIcon);	// プロテクトをかけられたことを表すアイコン
                final DisplayMetrics metrics = getResources().getDisplayMetrics();
                int width = metrics.widthPixels / 4 - 4; /* 4＝レイアウトのイメージとの間隔を開けるための＋α */
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, width);
                theImage.setLayoutParams(layoutParams);
                theImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The tag links the view to its item, so setBitmap can find the cell with
                // findViewWithTag when a background decode ends.
                theView.setTag(theItem);
            } else {
                theImage = (ImageView)theView.findViewById(R.id.imageView);
                theCheckicon = (ImageView)theView.findViewById(R.id.checkIcon);
                theProtectedIcon = (ImageView)theView.findViewById(R.id.protectIcon);
                // A recycled view must get the new item as its tag. Otherwise a late decode for
                // the old item would draw into a cell that now shows another file.
                theView.setTag(theItem);
            }

            // Setting a null bitmap also clears the image left in a recycled view, so a cell never
            // shows another file's thumbnail while its own is still decoding.
            theImage.setImageBitmap(theItem.bitmap);
            theCheckicon.setVisibility(theItem.checked ? View.VISIBLE : View.GONE);
            theProtectedIcon.setVisibility(theItem.isReadOnly() ? View.VISIBLE : View.GONE);
            return theView;
        }

        /**
         * Only the flags are cleared. The caller must redraw the grid, as cancelSelect does with
         * invalidateViews.
         */
        public void cancelCheckedItem() {
            for (int i = 0 ; i < getCount() ; i ++) {
                getItem(i).checked = false;
            }
        }

        public List<ImageItem> getCheckedItem() {
            List<ImageItem> lstItem = new ArrayList<ImageItem>();
            for (int i = 0 ; i < getCount() ; i ++) {
                if (getItem(i).checked) {
                    lstItem.add(getItem(i));
                }
            }
            return lstItem;
        }

        /**
         * The keys come in grid order. A checked cell whose file the camera has not listed yet
         * contributes null.
         */
        public List<String> getCheckedItemKey() {
            List<String> lstItem = new ArrayList<String>();
            for (int i = 0 ; i < getCount() ; i ++) {
                if (getItem(i).checked) {
                    lstItem.add(getItem(i).key);
                }
            }
            return lstItem;
        } 

        /**
         * Builds one ImageFileInfo per checked cell, in grid order. The list is presized to the
         * full cell count, which is an upper bound on the number of checked cells.
         */
        public List<ImageFileInfo> getCheckedFileInfos()
        {
            List<ImageFileInfo> theFileInfos = new ArrayList<ImageFileInfo>(getCount());

            for (int i = 0 ; i < getCount() ; i ++) {
                ImageItem theItem = getItem(i);

                if (theItem.checked) {
                    // The file as the camera listed it, in the fields of its list entry.
                    JSONObject theFileInfo = new JSONObject();
                    try {
                        theFileInfo.put("name", theItem.key).put("size", theItem.size)
                                .put("attr", theItem.attr).put("orientation", theItem.orientation);
                    } catch (JSONException e) {
                        Log.w(TAG, "getCheckedFileInfos: " + e);
                    }
                    theFileInfos.add(new ImageFileInfo(theFileInfo));
                }
            }

            return theFileInfos;
        }
        
        /**
         * This recounts with a full scan on every call. onItemClick calls it once to check the cap
         * and once more for the title.
         */
        public int getCheckedItemCount() {
            int theCount = 0;
            for (int i = 0 ; i < getCount() ; i ++) {
                if (getItem(i).checked) {
                    theCount ++;
                }
            }
            return theCount;
        }
    }

    /**
     * Locks the screen for a copy run. The message starts at file 1 of the checked count (for
     * example "1" and "3" with three cells checked), the veil covers the grid, and the grid, the
     * remote tab and home are disabled.
     */
    public void enableGetMultiView(Bitmap thumbnail) {
        ImageAdapter theAdapter = (ImageAdapter)mGridView.getAdapter();

        mMessageView.setText(String.format(getString(R.string.fmt_image_push_copying), 1, theAdapter.getCheckedItemCount()));
        setupManipulateImageButtonsArea(true);
        mButtonRemote.setEnabled(false);
        mVeilView.setVisibility(View.VISIBLE);
        mGridView.setEnabled(false);
        mActionBar.setHomeButtonEnabled(false);
    }

    /**
     * Releases every lock taken for a run after delay milliseconds. The Timer thread hands the
     * view work to runOnUiThread, because views may be touched only on the UI thread. Cancelling
     * the Timer inside run ends its thread after this single shot.
     */
    public void disableGetMultiView(int delay) {
        final Timer theTimer = new Timer();
        theTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                theTimer.cancel();
                runOnUiThread(new Runnable() {
                    public void run() {
                        mMessageView.setVisibility(View.INVISIBLE);
                        mProgressBar.setVisibility(View.INVISIBLE);
                        mButtonPhoneCopy.setEnabled(true);
                        setupManipulateImageButtonsArea(false);
                        mButtonRemote.setEnabled(true);
                        mVeilView.setVisibility(View.INVISIBLE);
                        mGridView.setEnabled(true);
                        mActionBar.setHomeButtonEnabled(true);
                        // Clearing the flag here ends the run for the loaders too. After this,
                        // phase rows are ignored until a new run sets it again.
                        mIsDownloadFiles = false;

                        // The checks are cleared only now, after the run. setProgressFileCount
                        // reads the checked count during the run, so clearing earlier would change
                        // the "of N" part of the message.
                        cancelSelect();
                        setIsSelectMode(false);
                        invalidateOptionsMenu();
                    }
                });
            }
        }, (long)delay);
    }

    /**
     * The bytes received of the file being copied. An unknown total shows an indeterminate bar.
     */
    public void setProgress(long inLength, long inTotalLength) {
        setVisibilityOfProgressBar(View.VISIBLE);
        // A total of 0 or less means the total is unknown. start() also calls this with (0, 0) to
        // show a busy bar before the first row arrives.
        if (inTotalLength <= 0) {
            mProgressBar.setIndeterminate(true);
        } else {
            mProgressBar.setIndeterminate(false);
            mProgressBar.setMax(100);
            // The product is computed in long before it is divided, so large files do not
            // overflow. For example, 300,000 of 1,200,000 bytes gives 300000 * 100 / 1200000 = 25.
            // A 50 MB file times 100 exceeds the int range but fits in a long.
            int progress = (int) (inLength * 100 / inTotalLength);

            mProgressBar.setProgress(progress);
        }
    }

    /**
     * The format gets the number of the file in progress and the checked count, for example 2 and
     * 5 for the second of five files.
     */
    public void setProgressFileCount(int inCount, int inFmdResId) {
        ImageAdapter theAdapter = (ImageAdapter)mGridView.getAdapter();
        mMessageView.setText(String.format(
                getString(inFmdResId), inCount, theAdapter.getCheckedItemCount()));
    }

    // 転送結果をダイアログで表示する
    public void showCompletionAlert(int result, final Runnable onDismissAction) {
        setVisibilityOfProgressBar(View.GONE);

        String message;
        switch (result) {
        case -5:
            message = getString(R.string.fail_to_access_sd_card);
            break;
        case -4:
            message = getString(R.string.disk_full);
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

        Dialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setNeutralButton(android.R.string.ok, null)
                .show();
        // The listener is attached after show(), and the flags are raised right after it. While
        // the alert is open, neither onPause nor the camera-lost receiver finishes the screen. If
        // the camera was lost in the meantime (mIsTerminated), dismissing the alert finishes the
        // activity.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mPreventFinishOnPause = false;
                mIgnoreNetworkDisconnected = false;
                if (onDismissAction != null) {
                    onDismissAction.run();
                }
                if (mIsTerminated) {
                    finish();
                }
            }
        });
        mPreventFinishOnPause = true;
        mIgnoreNetworkDisconnected = true;
    }


    /// リモートキャプチャボタンを押した時の処理 
    /// アラートを表示して「OK」を押した時に、「LIVEVIEW」状態にしてからDisconnectし、接続情報を使い再度Connectを試みる

    private void showRemoteCaptureAlertAndModeChange() {
    	// Only OK goes on to changeToRemoteMode. The Cancel listener is empty, so Cancel just
    	// closes the dialog.
    	new AlertDialog.Builder(this).setTitle(R.string.operation_history_live_view)
        		.setMessage(R.string.start_remote_capture_warning)
        		.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
       					changeToRemoteMode();
        			}
        		}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        			}
        		}).show();
    }

    /**
     * Leaves browsing for remote capture. The look-in stops first so that nothing more is loaded
     * for a grid that is being left.
     */
    private void changeToRemoteMode()
    {
    	mButtonRemote.setEnabled (false); // enableで戻すリモートボタン（一旦、ここで無効化）

    	mButtonRemote.setBackgroundResource(R.drawable.btn_select_tab_selected);     // リモートキャプチャタブが選択されていることを背景色で表す
    	mButtonLookIn.setBackgroundResource(R.drawable.btn_select_tab);             // 本体内画像タブの背景を元に戻す
    	
    	mCameraManager.stopLookIn(true);
    	// The camera is switched to LIVEVIEW, then disconnected, then a new connection try starts.
    	// The camera then answers in live mode, and the connect screen opens remote capture.
    	mCameraManager.getApi().setAppMode(AppMode.LIVEVIEW.jsonValue(), new JsonHttpURLConnectionTask.CompletionHandler() {

			@Override
			public void onResponse(HttpURLConnectionResponse response, JSONObject json, Exception error) {
    			// The disconnect follows whatever the setAppMode response was, including an error.
    			mCameraManager.disconnect(Cause.NORMAL, new CameraManager.CompletionHandler() {

    				@Override
    				public void onCompletion(CameraManager manager, HttpURLConnectionResponse response, JSONObject data, Exception error) {
    					// Posted so that startToConnectOrSaveAppMode runs on the main thread,
    					// whichever thread delivered the completion.
    					HandlerUtil.postOnMainLooper(new Runnable() {
    						@Override
    						public void run() {
    							mApplicationContext.startToConnectOrSaveAppMode(AppMode.LIVEVIEW);
    						}
    					});
    				}
    			});
    		}
    	});
    	// The connect screen opens at once and this one finishes, without waiting for the camera
    	// requests above. The chain started there completes independently.
    	Intent theIntent = new Intent(this, CameraConnectActivity.class);
    	theIntent.putExtra(CameraConnectActivity.EXTRA_APP_MODE, AppMode.LIVEVIEW);
    	startActivity(theIntent);
    	// This must be set before finish(). The onPause that follows calls disconnect(), which
    	// would otherwise send a second disconnect.
    	mDoNotDisconnect = true;
    	finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_view);

        ////////////////////////////////////////////////////////////////////////
        // アイテムを構成
        mApplicationContext = App.getApp(this);
        // The camera of this screen. Its files are protected through ImageProtectManager, which
        // every camera of this version answers.
        CameraAddressInfo theAddressInfo = getIntent().getParcelableExtra("ADDRESS");
        // Without the ADDRESS extra, mCameraManager stays null. requestGetTotal and disconnect
        // then skip the camera.
        if (theAddressInfo != null) {
            mCameraManager = mApplicationContext.cameraManagerFromAddress(theAddressInfo);
        }
        mIsShowDeleteAndProtect = true; 
        // Created once here. onResume registers it and onPause unregisters it, so it acts only
        // while the screen is in the foreground.
        mCameraLostReceiver = new MyCameraLostReceiver(this);

        ////////////////////////////////////////////////////////////////////////
        mActionBar = getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setTitle(getString(R.string.look_in_camera_s_photo));

        ////////////////////////////////////////////////////////////////////////
        mButtonRemote = (LinearLayout)findViewById(R.id.buttonRemote);
        mButtonRemote.setOnClickListener(this);
        
		mButtonLookIn = (LinearLayout) findViewById(R.id.buttonLookIn);
		mButtonLookIn.setOnClickListener(this);
		mButtonLookIn.setEnabled(false);

        mButtonPhoneCopy = (LinearLayout)findViewById(R.id.buttonPhoneCopy);
        mTextPhoneCopy = (TextView)findViewById(R.id.textPhoneCopy);
        mCopyImageFromPhone = (ImageView)findViewById(R.id.copyImageFromPhone);
        mDeleteImageOnPhone = (ImageView)findViewById(R.id.deleteImageOnPhone);
        mProtectImageOnPhone = (ImageView)findViewById(R.id.protectImageOnPhone);

        {
            // The button bar's height from the layout is saved before the bar is collapsed to 0.
            // It stays hidden until select mode restores the saved height.
            ViewGroup.LayoutParams theLayoutParams = mButtonPhoneCopy.getLayoutParams();
            mButtonPhoneCopyOrignalHeight = theLayoutParams.height;
            theLayoutParams.height = 0;
            mButtonPhoneCopy.setLayoutParams(theLayoutParams);
        }

        mMessageView = (TextView) findViewById(R.id.messageView);
        // The message and the progress bar stay hidden until a run makes them visible through
        // setVisibilityOfProgressBar.
        mMessageView.setVisibility(View.INVISIBLE);
        mProgressBar = (ProgressBar)findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.INVISIBLE);

        mVeilView = findViewById(R.id.veilView);

        // Sets the idle state of the button row: icons shown and enabled, cancel text hidden,
        // progress hidden.
        setupManipulateImageButtonsArea(false);

        ////////////////////////////////////////////////////////////////////////
        // LookInの処理を追加
        mGridView = (GridView)findViewById(R.id.thumbnailsGridView);
        final ImageAdapter theAdapter = new ImageAdapter(this);
        mGridView.setAdapter(theAdapter);

        // 画像をタップした時の処理を追加
        mGridView.setOnItemClickListener(this);

        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView inAbsListView, int inScrollState) {
                // 0 is SCROLL_STATE_IDLE. Thumbnails are decoded only once scrolling stops, for
                // the whole visible range.
                if (inScrollState == 0) {
                	loadBitmap ();
                }
            }

            @Override
            public void onScroll(AbsListView inAbsListView, int inFirstVisibleItem, int inVisibleItemCount, int inTotalItemCount) {
                // The idle event never comes without a user scroll. The first layout that shows
                // items (count going from 0 to above 0) triggers the initial decoding instead.
                boolean theIsScrollBeOccured = (mVisibleItemCount == 0 && inVisibleItemCount > 0);
                
                mVisibleItemCount = inVisibleItemCount; // save it
                if (theIsScrollBeOccured)
                	loadBitmap ();
            }
        });

        // A long press only switches select mode on. It checks no cell itself, and returning false
        // leaves the event unconsumed.
        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (!getIsSelectMode()) {
                    setIsSelectMode(true);
                    invalidateOptionsMenu();
                }
                return false;
            }
        });

        ////////////////////////////////////////////////////////////////////////
        // 最初の画像リストを取得
        requestGetTotal();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCameraLostReceiver.register(this);
    }

    /**
     * Leaving the screen ends the look-in and the camera's session, unless a transfer or the
     * action panel keeps the screen.
     */
    @Override
    protected void onPause() {
        mCameraLostReceiver.unregister(this);
        super.onPause();
        // isChangingConfigurations keeps a rotation from ending the screen. isFinishing avoids a
        // second finish when one is already under way.
        if (mApplicationContext.isReturnToTopWhenPause() && !mIsDownloadFiles && !mPreventFinishOnPause
                && !isFinishing() && !isChangingConfigurations()) {
            finish();
        }
        // The check comes after the finish decision, so it covers both the finish() just above and
        // any finish started elsewhere. Either way, the look-in and the camera session end.
        if (isFinishing()) {
            disconnect();
        }
    }

    /**
     * A lost camera, a lost network or the camera's terminate closes the screen. If a copy is
     * running, the loss is shown first, and the activity finishes once the user acknowledges.
     */
    private class MyCameraLostReceiver extends CameraLostReceiver {
        public MyCameraLostReceiver(Activity activity) {
            super(activity);
        }

        @Override
        protected void finishActivity(boolean terminatedByCamera) {
            // Set before anything else. complete() then only restores the UI, and a completion
            // alert finishes the screen when it is dismissed.
            mIsTerminated = true;
            // During a run the screen stays until the user presses OK on the warning. Outside a
            // run, an open completion alert or action panel (mIgnoreNetworkDisconnected) defers
            // the exit. Otherwise the screen finishes at once.
            if (mIsDownloadFiles) {
                mIgnoreNetworkDisconnected = true;
                AlertUtil.warningAlert(MultiViewActivity.this, R.string.error, R.string.operation_cancelled,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface inDialog, int which) {
                                mIgnoreNetworkDisconnected = false;
                                finish();
                            }
                });
            } else if (!mIgnoreNetworkDisconnected) {
                finish();
            }
        }
    }

    /**
     * The look-in is stopped before the session is disconnected, and no completion handler is
     * passed.
     */
    public void disconnect() {
        // Skipped when handing the connection to remote capture. That path sets mDoNotDisconnect
        // before finish().
        if (!mDoNotDisconnect && mCameraManager != null) {
            mCameraManager.stopLookIn(true);
            mCameraManager.disconnect(Cause.NORMAL, null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.multi_view, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The select item is disabled during a run, and its title switches between Select and
        // Cancel to match the current mode.
        MenuItem selectMenu = menu.findItem(R.id.select);

        if (selectMenu != null) {
            selectMenu.setEnabled(!mIsDownloadFiles);
            if (getIsSelectMode()) {
                selectMenu.setTitle(getString(R.string.cancel));
            } else {
                selectMenu.setTitle(getString(R.string.select));
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean theResult = true;

        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        case R.id.select:
            if (getIsSelectMode()) {
                /*SELECTモード解除 */
                cancelSelect();
            }
            setIsSelectMode(!getIsSelectMode());
            invalidateOptionsMenu();        	
            break;
        default:
            theResult = super.onOptionsItemSelected(item);
        }

        return theResult;
    }

    @Override
    public void onBackPressed() {
        // During a run, back cancels the push instead of leaving. Disabling the copy control keeps
        // a second cancel from being sent. The end of the run still arrives through the phase
        // loader.
        if (mIsDownloadFiles) {
            mButtonPhoneCopy.setEnabled(false);
            mCameraManager.cancelImagePush();
        } else if (getIsSelectMode()) {
            cancelSelect();
            setIsSelectMode(false);
            invalidateOptionsMenu();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
    	// The look-in tab stands for this screen and is disabled in onCreate, so its branch does
    	// nothing.
    	if (v == mButtonRemote) {
    		showRemoteCaptureAlertAndModeChange ();

        } else if (v == mButtonLookIn) {

		} else if (v == mButtonPhoneCopy || v == mCopyImageFromPhone || v == mTextPhoneCopy) {
            // The flags are set before the push starts, so the phase loader accepts this run's
            // rows. A press while a run is going (mIsDownloadFiles true) cancels it instead of
            // starting another.
            if (!mIsDownloadFiles) {
                mIsTerminated = false;
                mIsDownloadFiles = true;

                invalidateOptionsMenu();

                ImageAdapter theAdapter = (ImageAdapter)mGridView.getAdapter();
                new MultiGetter().start(theAdapter.getCheckedFileInfos());

            } else {
                mButtonPhoneCopy.setEnabled(false);
                mCameraManager.cancelImagePush();
            }

        } else if (v == mProtectImageOnPhone) {
    		// The protect path sets the same run flags as a copy, but it has no cancel branch
    		// here. Back reaches cancelImagePush instead.
    		mIsTerminated = false;
    		mIsDownloadFiles = true;
            invalidateOptionsMenu();
            mGridView.setEnabled(false);
            ImageAdapter theAdapter = (ImageAdapter)mGridView.getAdapter();
            protectImageOnPhone(theAdapter.getCheckedFileInfos());
        }
    }

    /**
     * Example: with 100 cells checked, tapping an unchecked cell makes 101, so the check is undone
     * and the icon is left as it was. Tapping a checked cell unchecks it and leaves 99. When the
     * count reaches 0, the title goes back to the prompt and the buttons are disabled.
     */
    @Override	// タップされた瞬間に呼ばれるメソッド
    public void onItemClick(AdapterView<?> inParent, View inView, int inPosition, long inId) {
        // Outside select mode a tap does nothing: this version has no single-image screen.
        if (getIsSelectMode() && inParent == mGridView) {
        	
            ImageAdapter theAdapter = (ImageAdapter)mGridView.getAdapter();
            ImageItem theItem = theAdapter.getItem(inPosition);

            if (theItem != null) {
                theItem.checked = !theItem.checked; 

                if (theAdapter.getCheckedItemCount() > ITEM_MAX_SELECT_COUNT) {
                    // 最大の枚数を超えている場合はチェックを戻す
                    theItem.checked = false;

                } else {
                    ImageView theCheckicon = (ImageView)inView.findViewById(R.id.checkIcon);

                    theCheckicon.setVisibility(theItem.checked ? View.VISIBLE : View.GONE);

                    int theCount = theAdapter.getCheckedItemCount();

                    if (theCount == 0) { /* チェックゼロ件の状態になったらタイトル変更＆コピーボタン無効化 */
                        mActionBar.setTitle(getString(R.string.select_item));
                        mButtonPhoneCopy.setEnabled(false);
                        setEnabledManipulateImageButtons(false);

                    } else if (theCount > 0) {
                        // チェックしている枚数を当てはめ、タイトル変更＆コピーボタン有効化
                        String theFormat = getString(R.string.xx_item_selected).replace("%ld", "%d");
                        mActionBar.setTitle(String.format(theFormat, theCount));
                        mButtonPhoneCopy.setEnabled(true);
                        setEnabledManipulateImageButtons(true);
                    }
                }
            }
        }
    }

    /**
     * Starts the camera's look-in, which lists the camera's files into LookInProvider and then
     * fetches their thumbnails, and watches that table and the tables of a copy or protect run.
     */
    private void requestGetTotal () {
        if (mCameraManager != null) {
            mCameraManager.getLookInManager().start();
        }
        getLoaderManager().initLoader(LOADER_ID_LOOK_IN, null, this);
        getLoaderManager().initLoader(LOADER_ID_PUSH_IMAGES, null, this);
        getLoaderManager().initLoader(LOADER_ID_PUSH_PHASE, null, this);
    }

    private boolean mIsTerminated;
    /**
     * The last visible item count seen by onScroll. It is used to spot the first layout that shows
     * items.
     */
    private int mVisibleItemCount;
    private TextView mMessageView;
    /**
     * A view laid over the grid while a copy runs, so the cells cannot be touched.
     */
    private View mVeilView;

    /**
     * The look-in and push rows are sorted by UI_INDEX, so cursor position i matches grid position
     * i. The phase table has one row and needs no order. Thumbnail loader ids never reach here,
     * because they use mLoaderCallbacks.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int inId, Bundle inArgs) {
        switch (inId) {
        case LOADER_ID_LOOK_IN:
            return new CursorLoader(this, LookInProviderColumns.CONTENT_URI, null, null, null, LookInProviderColumns.UI_INDEX + " ASC");
        case LOADER_ID_PUSH_IMAGES:
            return new CursorLoader(this, ImagePushProviderColumns.CONTENT_URI, null, null, null, ImagePushProviderColumns.UI_INDEX + " ASC");
        case LOADER_ID_PUSH_PHASE:
            return new CursorLoader(this, ImagePushPhaseProviderColumns.CONTENT_URI, null, null, null, null);
        default:
            return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> inLoader, Cursor inCursor) {
        switch (inLoader.getId()) {
        case LOADER_ID_LOOK_IN:
            requestGetList(inCursor);
            break;
        case LOADER_ID_PUSH_IMAGES:
            // Only a copy shows the bytes of the file in progress.
            if (mIsDownloadFiles && !mIsProtecting) {
                // The cursor is rewound first, because an earlier pass may have left it at the
                // end. When several rows are open or in progress, the last one sets the bar.
                inCursor.moveToPosition(-1);
                while (inCursor.moveToNext()) {
                    ImagePushManager.Phase thePhase = ImagePushManager.Phase.fromInt(inCursor.getInt(inCursor.getColumnIndex(ImagePushProviderColumns.PHASE)));
                    if (thePhase == ImagePushManager.Phase.IMAGE_OPEN || thePhase == ImagePushManager.Phase.IMAGE_PROGRESS) {
                        setProgress(inCursor.getLong(inCursor.getColumnIndex(ImagePushProviderColumns.LENGTH)),
                                inCursor.getLong(inCursor.getColumnIndex(ImagePushProviderColumns.TOTAL_LENGTH)));
                    }
                }
            }
            break;
        case LOADER_ID_PUSH_PHASE:
            // Rows of a run that this screen did not start are left alone.
            if (mIsDownloadFiles && inCursor.moveToFirst()) {
                onImagePushPhaseChanged(inCursor);
            }
            break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> inLoader) { }

    /**
     * Copies each LookInProvider row's name, attributes, orientation, size and thumbnail into the
     * grid cell at the row's position, then decodes the visible thumbnails. Cells keep their check
     * marks while rows change.
     */
    private void requestGetList (final Cursor inCursor) {
        ImageAdapter theAdapter = (ImageAdapter)mGridView.getAdapter();
        boolean theIsFirst = theAdapter.isEmpty();
        // This batches the adds and removes into the single notifyDataSetChanged below.
        // ArrayAdapter turns notify-on-change back on in that call, so it is switched off again on
        // every pass.
        theAdapter.setNotifyOnChange(false);

        // The loop stops when moveToPosition returns false, which happens at the cursor's row
        // count.
        for (int i = 0 ; inCursor.moveToPosition(i) ; i++) {
            ImageItem theItem = (i < theAdapter.getCount()) ? theAdapter.getItem(i) : null;
            if (theItem == null) {
                theItem = new ImageItem ();
                theAdapter.add(theItem);
            }
            theItem.key = inCursor.getString(inCursor.getColumnIndex(LookInProviderColumns.NAME));
            theItem.attr = inCursor.getInt(inCursor.getColumnIndex(LookInProviderColumns.ATTR));
            theItem.orientation = inCursor.getInt(inCursor.getColumnIndex(LookInProviderColumns.ORIENTATION));
            theItem.size = inCursor.getLong(inCursor.getColumnIndex(LookInProviderColumns.SIZE));
            theItem.thumbnail = inCursor.getBlob(inCursor.getColumnIndex(LookInProviderColumns.THUMBNAIL));
        }
        while (theAdapter.getCount() > inCursor.getCount()) {
            theAdapter.remove(theAdapter.getItem(theAdapter.getCount() - 1));
        }
        theAdapter.notifyDataSetChanged();
        // The grid scrolls only on the first fill, so later table updates do not move the user's
        // position.
        if (theIsFirst && !theAdapter.isEmpty()) {
            scrolToVisible(mSelectedItemNo);
        }
        loadBitmap ();
    }

    /**
     * Loader ids here are offsets within the visible range (0 to count-1), not adapter positions.
     * An id is free again only after onLoadFinished destroys it. Calling initLoader on a
     * still-live id would keep the old loader and its old item, so such an id is restarted when
     * it holds a different item.
     */
    private void loadBitmap() {
        ImageAdapter theAdapter = (ImageAdapter)mGridView.getAdapter();
        int theFirst = mGridView.getFirstVisiblePosition ();
        // The grid's positions lag an adapter that has just shrunk (an ended look-in empties it).
        int theLast = Math.min(mGridView.getLastVisiblePosition (), theAdapter.getCount() - 1);
        int theCount = theLast - theFirst + 1;

        Log.i (TAG, "loadBitmap: first=" + theFirst + ", last=" + theLast + ", count=" + theCount);

        for (int i = 0 ; i < theCount; i++) {
            ImageItem theItem = theAdapter.getItem(i + theFirst);
            // Cells whose file or thumbnail has not arrived yet are skipped. The next table change
            // runs this again.
            if (theItem.key != null && theItem.thumbnail != null) {
	            Bitmap theBitmap = mLruCache.get(theItem.key);

	            // A cached key skips decoding and redraws from the cached bitmap.
	            if (theBitmap != null) {
	            	theItem.bitmap = theBitmap;
	            	setBitmap (theItem);
	            	mGridView.invalidateViews ();
	            } else {
	                Bundle theBundle = new Bundle();
	                theBundle.putSerializable(ITEM_SERIALIZABLE_KEY, theItem);
	                Loader<Bitmap> theLoader = getLoaderManager().getLoader(i);
	                // Example: the user scrolls from 0-11 to 12-23 before id 0 finishes. Id 0
	                // still holds item 0 but now wants item 12, so it is restarted. For the same
	                // item, initLoader keeps the running loader and no second decode starts.
	                if (theLoader != null && ((ImageLoader)theLoader).mItem != theItem) {
	                    getLoaderManager().restartLoader(i, theBundle, mLoaderCallbacks);
	                } else {
	                    getLoaderManager().initLoader(i, theBundle, mLoaderCallbacks);
	                }
	            }
            }
        }
    }

    /**
     * The visible cell is found by its tag. If the cell scrolled away or was recycled, nothing is
     * drawn, and getView shows the item's bitmap when the cell appears again.
     */
    private void setBitmap(ImageItem inItem) {
        View theViewHolder = mGridView.findViewWithTag (inItem);

        if (theViewHolder != null) {
            ImageView theView = (ImageView)theViewHolder.findViewById(R.id.imageView);
            if (theView != null) {
                if (inItem.bitmap != null) { 
	            	theView.setImageBitmap (inItem.bitmap);
	                mGridView.invalidateViews(); // Viewの再描画
                } else {
                	Log.w (TAG, "setBitmap Imagetem.key=" + inItem.key + ", bitmap is null.");
                }
            } else {
            	Log.w (TAG, "setBitmap Imagetem.key=" + inItem.key + ", theView is null.");
            }
        } else {
        	Log.d (TAG, "setBitmap Imagetem.key=" + inItem.key + ", theViewHolder is null.");
        }
    }

    /**
     * Keyed by file name, so cells rebuilt by a reload, or reached again by scrolling, find their
     * bitmaps without decoding again.
     */
    private LruCache<String, Bitmap> mLruCache = new LruCache<String, Bitmap>(MAX_CACHE_SIZE) {
        @Override
        protected int sizeOf(String inKey, Bitmap inValue) {
            return inValue.getByteCount();
        }
    };

    /**
     * These are separate from the activity's own callbacks because the results are Bitmaps, not
     * Cursors. The ids they get are the small visible-range offsets.
     */
    private LoaderManager.LoaderCallbacks<Bitmap> mLoaderCallbacks =
        new LoaderManager.LoaderCallbacks<Bitmap>() {
        @Override
        public Loader<Bitmap> onCreateLoader(int inId, Bundle inArgs) {
            ImageItem theItem = (ImageItem)inArgs.getSerializable(ITEM_SERIALIZABLE_KEY);
            ImageLoader theLoader = new ImageLoader(getApplicationContext(), theItem, MultiViewActivity.this);
            // AsyncTaskLoader does no work until it is forced, and onStartLoading is not
            // overridden. forceLoad therefore starts the decode right away.
            theLoader.forceLoad();
            return theLoader;
        }

        @Override
        public void onLoadFinished(Loader<Bitmap> inLoader, Bitmap inBitmap) {
            int theID = inLoader.getId();
            // Destroying the loader first frees its id for the next loadBitmap pass. A loader left
            // alive would hand its old bitmap back to initLoader.
            getLoaderManager().destroyLoader(theID);

            if (inBitmap != null) {
                ImageItem theItem = ((ImageLoader)inLoader).mItem;
                // Only a non-null bitmap is cached. An item whose decode failed keeps a null
                // bitmap and is decoded again on the next pass.
                mLruCache.put(theItem.key, inBitmap);
                theItem.bitmap = inBitmap;
                setBitmap(theItem);
            } else {
            	Log.w (TAG, "LoaderCallbacks.onLoadFinished inBitmap is null. ");
            }
        }

        @Override
        public void onLoaderReset(Loader<Bitmap> inLoader) { }
    };

    public static class ImageLoader extends AsyncTaskLoader<Bitmap>  {
        private MultiViewActivity mActivity;
        /**
         * Public, so that loadBitmap can compare it with the item a cell now needs, and
         * onLoadFinished can find which item the bitmap belongs to.
         */
        public ImageItem mItem;

        public ImageLoader(Context inContext, ImageItem inItem, MultiViewActivity inActivity) {
            super(inContext);
            mActivity = inActivity;
            mItem = inItem;
        }

        @Override
        public Bitmap loadInBackground() {
            return mActivity.loadBitmapInBackground(mItem);
        }
    }

    /**
     * Runs on the loader thread. It decodes the thumbnail that the look-in manager stored and
     * turns it upright by its EXIF orientation. It returns null for bytes that are no image.
     */
    private Bitmap loadBitmapInBackground(ImageItem inItem) {
        byte[] theThumbnailBytes = inItem.thumbnail;

        try {
            if (theThumbnailBytes != null) {
                Bitmap theBitmap = BitmapFactory.decodeByteArray(theThumbnailBytes, 0, theThumbnailBytes.length);
        		int theOrientation = inItem.orientation;
                if (theBitmap != null && theOrientation != ExifInterface.ORIENTATION_NORMAL) {
        			Matrix theMatrix = new Matrix();
        			float theDegrees = 0.0f;

        			switch (theOrientation) {
        			case ExifInterface.ORIENTATION_ROTATE_90:
        				theDegrees = 90;
        				break;

        			case ExifInterface.ORIENTATION_ROTATE_180:
        				theDegrees = 180;
        				break;

        			case ExifInterface.ORIENTATION_ROTATE_270:
        				theDegrees = 270;
        				break;
        			}

        			if (theDegrees > 0.0) {
        				theMatrix.postRotate(theDegrees);
        			}
    				theBitmap = Bitmap.createBitmap(theBitmap, 0, 0, theBitmap.getWidth(), theBitmap.getHeight(), theMatrix, true);
        		}
                return theBitmap;
            }
        } catch (Exception e) {
            Log.e(TAG, "loadBitmapInBackground(" + inItem.key + ") failed. " + e);
        }
        return null;
    }

    private void cancelSelect() {
        // チェックしているアイテムを全てチェックオフにする
        ImageAdapter theAdapter = (ImageAdapter)mGridView.getAdapter();
        // The adapter only clears its flags. The redraw below is what removes the check icons from
        // the visible cells.
        theAdapter.cancelCheckedItem();
        // チェックが全て外れたことを渡しグリッドを再描画
        mGridView.invalidateViews();
    }

    private boolean getIsSelectMode () {
        return mIsSelectMode;
    }

    /**
     * Entering select mode shows the button bar with every action disabled until a cell is
     * checked. It also hides home, so only the menu's Cancel or back leaves the mode. Leaving
     * collapses the bar again.
     */
    private void setIsSelectMode (boolean inValue) {
        ViewGroup.LayoutParams theLayoutParams = mButtonPhoneCopy.getLayoutParams();

        mIsSelectMode = inValue;
        if (mIsSelectMode) {
        	mActionBar.setTitle(getString(R.string.select_item));
        	mActionBar.setHomeButtonEnabled(false);
			mActionBar.setDisplayHomeAsUpEnabled(false);

            theLayoutParams.height = mButtonPhoneCopyOrignalHeight;
            mButtonPhoneCopy.setEnabled(false);
            mButtonRemote.setEnabled(false);
            setEnabledManipulateImageButtons(false);
        } else {
            mActionBar.setTitle(getString(R.string.look_in_camera_s_photo));
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);

            theLayoutParams.height = 0;
            mButtonRemote.setEnabled(true);
        }

        // The params are set again so that the height change is laid out. Changing the object in
        // place alone does not request a new layout.
        mButtonPhoneCopy.setLayoutParams(theLayoutParams);
    }

    /**
     * 指定位置が表示されるようにグリッドをスクロールする。
     * 
     * @param inPosition
     *            位置
     */
    private void scrolToVisible(final int inPosition) {
        // The scroll is posted to run after the current call returns, once the grid has taken the
        // new item count from notifyDataSetChanged.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                Log.w(TAG, "Will smoothScrollToPosition: " + inPosition);
                mGridView.smoothScrollToPosition(inPosition);
            }
        });
    }

    /////////////////////////////////////////////////////////////////////////////////
    PostReceiveActionPanel mActionPanel;
    
    /**
     * The copy run in progress. complete() clears it, so a later COMPLETE row finds null and does
     * not complete the run a second time.
     */
    private MultiGetter mMultiGetter;

    /**
     * Copies the checked files to the phone as an image push of the camera manager, and reflects
     * progress, completion and cancellation, which the push reports through ImagePushProvider and
     * ImagePushPhaseProvider, on the activity.
     */
    private class MultiGetter {

		/**
		 * The push runs on its own thread. Its tables are emptied first, so that the loaders see
		 * only this run's rows.
		 */
		public void start(final List<ImageFileInfo> inFileInfos) {
			// Any panel from the previous run is closed first, because the new run's panel
			// replaces it.
			closeActionPanel();
			mMultiGetter = this;
			mIsProtecting = false;
			enableGetMultiView(null);
			// A total of 0 shows a busy bar until the first file reports its length.
			setProgress(0, 0);
			ImagePushManager.removeAll(MultiViewActivity.this);
			mCameraManager.startImagePush(new ImagePushManager(mCameraManager), null, inFileInfos);
		}

		/**
		 * A normal end opens the action panel for the received files. A cancel shows the cancelled
		 * warning. A run that failed shows the completion alert. After a terminated connection the
		 * UI is simply restored.
		 */
		protected void complete(final int inNumOfImages, final Cause inCause, final ImagePushManager.Error inError, final boolean inIsExistsFilesGeoTagSaved) {
			mMultiGetter = null;
			// Example: a run that was not cancelled but copied 0 images only restores the UI. So
			// does any run after the camera was lost.
			if (mIsTerminated || (!inCause.isCanceled() && inNumOfImages == 0)) {
				runOnUiThread(mResumeOtherAction);
			} else if (!inCause.isCanceled()) {
				PostReceiveActionPanel.Helper.prepareItems(getContentResolver(), MultiViewActivity.this,
						new PostReceiveActionPanel.ItemsPreparedHandler() {
					@Override
					public void onItemsPrepared(List<PostReceiveActionPanel.Image> inImages) {
						showActionPanel(inImages, mResumeOtherAction, inIsExistsFilesGeoTagSaved);
					}
				});
			} else if (inCause == Cause.CANCEL && inError == ImagePushManager.Error.SUCCEEDED) {
				// Posted: the phase loader's onLoadFinished may show no dialog fragment.
				HandlerUtil.postOnMainLooper(new Runnable() {
					@Override
					public void run() {
						AlertUtil.warningAlert(MultiViewActivity.this, R.string.error, R.string.operation_cancelled);
					}
				});
				// The UI is restored right away, while the warning opens from its posted task.
				runOnUiThread(mResumeOtherAction);
			} else {
				// -4 is the full storage of showCompletionAlert; any other failure reports the last
				// image as not saved.
				showCompletionAlert((inCause == Cause.MEMORY_FULL) ? -4 : 0, mResumeOtherAction);
			}
		}

        /**
         * Shared by every completion path. It unlocks the grid and buttons after 500 ms.
         */
        private Runnable mResumeOtherAction = new Runnable() {
                @Override public void run() {
                    disableGetMultiView(500);
                }
            };
    }

    /**
     * The phase row of this screen's copy or protect run: the count of the file in progress, then
     * the end.
     */
    private void onImagePushPhaseChanged(Cursor inCursor) {
        ImagePushManager.Phase thePhase = ImagePushManager.Phase.fromInt(inCursor.getInt(inCursor.getColumnIndex(ImagePushPhaseProviderColumns.PHASE)));
        int theCount = inCursor.getInt(inCursor.getColumnIndex(ImagePushPhaseProviderColumns.NUM_OF_IMAGES_IN_COPYING));

        if (thePhase == ImagePushManager.Phase.IMAGE_OPEN) {
            if (mIsProtecting) {
                updateProgressOfManipulating(theCount, R.string.fmt_image_protecting);
            } else {
                setProgressFileCount(theCount, R.string.fmt_image_push_copying);
            }
        } else if (thePhase == ImagePushManager.Phase.COMPLETE) {
            if (mIsProtecting) {
                // The look-in manager has already written each new protect flag to its row.
                backToNormalMode();
            } else if (mMultiGetter != null) {
                mMultiGetter.complete(theCount,
                        Cause.fromInt(inCursor.getInt(inCursor.getColumnIndex(ImagePushPhaseProviderColumns.CANCELLED))),
                        ImagePushManager.Error.fromInt(inCursor.getInt(inCursor.getColumnIndex(ImagePushPhaseProviderColumns.ERROR_CODE))),
                        inCursor.getInt(inCursor.getColumnIndex(ImagePushPhaseProviderColumns.IS_EXISTS_FILES_GEO_TAG_SAVED)) == 1);
            }
        }
    }

    /**
     * Built on the UI thread, whichever thread the prepared-items handler runs on.
     * preventFinish(true) follows show(), and every action clears it before onDismissAction
     * restores the grid.
     */
    private void showActionPanel(final List<PostReceiveActionPanel.Image> inImages, final Runnable onDismissAction, final boolean isExistsFilesGeoTagSaved) {
        runOnUiThread(new Runnable() {
            public void run() {
                mActionPanel = new PostReceiveActionPanel(inImages, MultiViewActivity.this, false /* single */);
                mActionPanel.show(isExistsFilesGeoTagSaved, new PostReceiveActionPanel.ActionSelectedListener() {

                    @Override
                    public void onActionSelected(PostReceiveActionPanel.ActionType inActionType) {
                        switch (inActionType) {
                        case CANCEL:
                            preventFinish(false);
                            break;

                        // Sharing, previewing and SNS sending end the camera session and turn
                        // Wi-Fi off. Cancel keeps the connection.
                        case SHARE_BY_SCENE:
                            preventFinish(false);
                            disconnectAndWifiOff();
                            break;

                        case PREVIEW_BY_SCENE:
                            preventFinish(false);
                            disconnectAndWifiOff();
                            break;

                        case PREVIEW_BY_SCENE_BUT_APP_NOT_FOUND:
                            preventFinish(false);
                            disconnectAndWifiOff();
                            break;

                        case SEND_TO_SNS:
                            preventFinish(false);
                            disconnectAndWifiOff();
                            break;
                        }

                        if (onDismissAction != null) {
                            onDismissAction.run();
                        }
                    }
                });
                preventFinish(true);
            }
        });
    }

    private void closeActionPanel() {
        if (mActionPanel != null) {
            mActionPanel.dismiss();
        }
    }

    /**
     * Both flags move together: the screen neither finishes on pause nor reacts to a lost network
     * while the panel is up.
     */
    private void preventFinish(boolean isPrevent) {
        mPreventFinishOnPause = isPrevent;
        mIgnoreNetworkDisconnected = isPrevent;
    }

    // 写真をプロテクトする処理
    private void protectImageOnPhone(final List<ImageFileInfo> inFileInfos) {
        // The flag must be set before the push starts, so the first phase row is read as protect
        // progress and not as a copy.
        mIsProtecting = true;
        gotoManipulatingMode(inFileInfos.size());
        // Each file's protection is toggled in turn; the look-in manager writes the new flag to
        // its row, so the protect icon follows.
        mCameraManager.startImagePush(new ImageProtectManager(mCameraManager), null, inFileInfos);
    }

    /**
     * The bar counts files, not bytes. Its maximum is the number of files, for example 4, and it
     * advances to each IMAGE_OPEN row's count.
     */
    private void gotoManipulatingMode(int inFileCount) {
        setupManipulateImageButtonsArea(true);
        mButtonPhoneCopy.setEnabled(false);
        mProgressBar.setIndeterminate(false);
        mProgressBar.setMax(inFileCount);
        mProgressBar.setProgress(0);
    }

    /**
     * Example: index 2 of four checked files puts the bar at 2 out of 4, and the message shows 2
     * and 4.
     */
    private void updateProgressOfManipulating(int inIndex, int inFmtResID) {
        mProgressBar.setProgress(inIndex);
        setProgressFileCount(inIndex, inFmtResID);
    }

    /**
     * Clears the busy flag and puts the buttons back at once. The rest of the UI is released after
     * 500 ms by disableGetMultiView.
     */
    private void backToNormalMode() {
        mIsDownloadFiles = false;
        mIsProtecting = false;
        setupManipulateImageButtonsArea(false);
        mButtonPhoneCopy.setEnabled(true);
        disableGetMultiView(500);
    }

    /**
     * While a run is going (isCopying), the icon row shows the cancel text as the click target and
     * the icons are hidden and disabled. When idle, the icons take clicks and the bar itself does
     * not. In the other layout, the bar takes the clicks and the icons do not.
     */
    private void setupManipulateImageButtonsArea(boolean isCopying) {
        boolean isShowDeleteAndProtect = mIsShowDeleteAndProtect;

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
            mButtonPhoneCopy.setOnClickListener(null);
            mCopyImageFromPhone.setOnClickListener(this);
            mDeleteImageOnPhone.setOnClickListener(this);
            mProtectImageOnPhone.setOnClickListener(this);

            setEnabledManipulateImageButtons(!isCopying);
        } else {
            if (isCopying) {
                mTextPhoneCopy.setVisibility(View.VISIBLE);
                mTextPhoneCopy.setText(R.string.cancel);
            } else {
                mTextPhoneCopy.setVisibility(View.VISIBLE);;
                mTextPhoneCopy.setText(R.string.copy_to_smartphone);
            }
            setVisibilityManipulateImageButtons(View.GONE);
            mCopyImageFromPhone.setVisibility(View.VISIBLE);
            mButtonPhoneCopy.setOnClickListener(this);
            mCopyImageFromPhone.setOnClickListener(null);
            mDeleteImageOnPhone.setOnClickListener(null);
            mProtectImageOnPhone.setOnClickListener(null);
        }

        // The progress bar and the message are always shown or hidden together.
        setVisibilityOfProgressBar(isCopying ? View.VISIBLE : View.INVISIBLE);
    }

    private void setVisibilityOfProgressBar(int inVisibility) {
        mProgressBar.setVisibility(inVisibility);
        mMessageView.setVisibility(inVisibility);
    }

    /**
     * The spacer views are hidden together with their icons, so the row closes up with no gaps.
     */
    private void setVisibilityManipulateImageButtons(int inVisibility) {
        View theFlexibleSpace0 = findViewById(R.id.flexibleSpace0);
        View theFlexibleSpace1 = findViewById(R.id.flexibleSpace1);
        View theFlexibleSpace2 = findViewById(R.id.flexibleSpace2);
        View theFlexibleSpace3 = findViewById(R.id.flexibleSpace3);

        theFlexibleSpace0.setVisibility(inVisibility);
        mCopyImageFromPhone.setVisibility(inVisibility);
        theFlexibleSpace1.setVisibility(inVisibility);
        // The camera API of this version deletes nothing, so delete stays hidden.
        mDeleteImageOnPhone.setVisibility(View.GONE);
        theFlexibleSpace2.setVisibility(View.GONE);
        mProtectImageOnPhone.setVisibility(inVisibility);
        theFlexibleSpace3.setVisibility(inVisibility);
    }

    /**
     * Enables or disables the three action icons as a group, whether or not they are visible.
     */
    private void setEnabledManipulateImageButtons(boolean isEnabled) {
        mCopyImageFromPhone.setEnabled(isEnabled);
        mDeleteImageOnPhone.setEnabled(isEnabled);
        mProtectImageOnPhone.setEnabled(isEnabled);
    }

    /**
     * The camera requests run in this order: disconnect, Wi-Fi off. disconnect() still honours
     * mDoNotDisconnect. The lost network then closes the screen.
     */
    private void disconnectAndWifiOff() {
        // Wi-Fi is turned off after the disconnect request, even when disconnect() sends nothing.
        disconnect();
        mCameraManager.wifiOff(null);
    }
}
