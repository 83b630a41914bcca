package jp.co.dradania.exilimconnect.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.dradania.exilimconnect.R;
import jp.co.dradania.exilimconnect.app.RemoteApp;
import jp.co.dradania.exilimconnect.async.LoaderObserver;
import jp.co.dradania.exilimconnect.async.ReactiveAsyncLoader;
import jp.co.dradania.exilimconnect.camera.CameraConnectionManager;
import jp.co.dradania.exilimconnect.camera.CameraService;
import jp.co.dradania.exilimconnect.camera.CameraService.FileInfo;
import jp.co.dradania.exilimconnect.camera.DeleteImageOnPhoneLoader;
import jp.co.dradania.exilimconnect.camera.ImageDownloader;
import jp.co.dradania.exilimconnect.camera.ImageDownloader.Image;
import jp.co.dradania.exilimconnect.camera.ManipulateImageOnPhoneLoader;
import jp.co.dradania.exilimconnect.camera.ProtectImageOnPhoneLoader;
import jp.co.dradania.exilimconnect.util.Util;

public class MultiViewActivity extends CameraActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener
{
    private static final String TAG = "MultiViewActivity";
    /**
     * The string values, not the constant names, are what travel in the Intent, so they must match
     * on both sides.
     */
    public static final String KEY_ITEM_DELETED = "ITEM_DELETED";
    public static final String Intentkey_SelectItemNo = "SelectItemNo";
    public static final String Intentkey_ItemCount = "ItenCount";

    private static final String ITEM_SERIALIZABLE_KEY = "item";

    /**
     * Enforced in onItemClick. The 101st check is undone.
     */
    private static final int ITEM_MAX_SELECT_COUNT = 100;    /* 最大100個 */
    private static final int MAX_CACHE_SIZE = 10 * 1024 * 1024; // 10MB

    /**
     * Static, so the static MultiGetter's PresentationHandler and the delete and protect cancel
     * callbacks can all poll it. Every start of an operation resets it to false first.
     */
    private static boolean mIsDownloadCancel;
    /**
     * Kept far above the thumbnail loader ids, which never reach the grid's item count. Delete and
     * protect must not share an id with a thumbnail load or with each other.
     */
    private static final int ID_LOADER_DELETE = 40000;
    private static final int ID_LOADER_PROTECT = 40001;
    private boolean mIsDownloadFiles;

    private RemoteApp mApplicationContext;
    private LinearLayout mButtonRemote;
    private LinearLayout mButtonLookIn;
    private LinearLayout mButtonPhoneCopy;
    private TextView mTextPhoneCopy;

    private ImageView mCopyImageFromPhone; // アイコン画像
    private ImageView mDeleteImageOnPhone; 
    private ImageView mProtectImageOnPhone;
    private ProgressBar mProgressBar;
    private boolean mIsSelectMode; // 複数選択モードかどうか
    private int mSelectedItemNo = 0; // グリッド内でスクロールして表示する位置
    private boolean mDoNotDisconnect;
    private GridView mGridView;
    private ActionBar mActionBar;
    private boolean mIsShowDeleteAndProtect; // 削除、プロテクトを有効/無効に

    int mButtonPhoneCopyOrignalHeight; // 元々のボタンの高さ

    /**
     * One grid cell per file on the camera. requestGetTotal creates it empty, and key stays null
     * until requestGetList fills it. It is Serializable only so it can ride in the loader's
     * Bundle.
     */
    public class ImageItem implements Serializable 
    {
        private static final long serialVersionUID = 1L;
        private boolean checked = false;
        public String key;
        public Bitmap bitmap;
        private int attr = 0;
        private int orientation; 

        public boolean isReadOnly()
        {
            // Bit 0 of attr marks a protected (read-only) file. Delete keeps such items in the
            // grid.
            return (attr & 1) != 0; // 読み取り専用(プロテクト)の属性ビット
        }
    }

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

            if (theView == null) {
                theView = mInflater.inflate(LAYOUT_ID, null);
                theImage = (ImageView)theView.findViewById(R.id.imageView);
                theCheckicon = (ImageView)theView.findViewById(R.id.checkIcon);			// 複数選択済みをチェックを表示するアイコン
                theProtectedIcon = (ImageView)theView.findViewById(R.id.protectIcon);	// プロテクトをかけられたことを表すアイコン
                final DisplayMetrics metrics = getResources().getDisplayMetrics();
                // Cells are square at a quarter of the screen width minus 4 px. For example, a
                // 1080 px wide screen gives 1080 / 4 - 4 = 266 px.
                int width = metrics.widthPixels / 4 - 4; /* 4＝レイアウトのイメージとの間隔を開けるための＋α */
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, width);
                theImage.setLayoutParams(layoutParams);
                theImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // A recycled view gets the current item as its tag on every bind. setBitmap finds
                // a cell by this exact object, so a stale tag would send a thumbnail to the wrong
                // cell.
                theView.setTag(theItem);
            } else {
                theImage = (ImageView)theView.findViewById(R.id.imageView);
                theCheckicon = (ImageView)theView.findViewById(R.id.checkIcon);
                theProtectedIcon = (ImageView)theView.findViewById(R.id.protectIcon);
                theView.setTag(theItem);
            }

            theImage.setImageBitmap(theItem.bitmap);
            theCheckicon.setVisibility(theItem.checked ? View.VISIBLE : View.GONE);
            theProtectedIcon.setVisibility(theItem.isReadOnly() ? View.VISIBLE : View.GONE);
            return theView;
        }

        public void cancelCheckedItem() {
            for (int i = 0 ; i < getCount() ; i ++) {
                ((ImageItem) getItem(i)).checked = false;
            }
        }

        public List<ImageItem> getCheckedItem() {
            List<ImageItem> lstItem = new ArrayList<ImageItem>();
            for (int i = 0 ; i < getCount() ; i ++) {
                if (((ImageItem) getItem(i)).checked) {
                    lstItem.add(getItem(i));
                }
            }
            return lstItem;
        }

        public List<String> getCheckedItemKey() {
            List<String> lstItem = new ArrayList<String>();
            for (int i = 0 ; i < getCount() ; i ++) {
                if (((ImageItem) getItem(i)).checked) {
                    lstItem.add(((ImageItem) getItem(i)).key);
                }
            }
            return lstItem;
        } 

        public List<CameraService.FileInfo> getCheckedFileInfos()
        {
            List<CameraService.FileInfo> theFileInfos = new ArrayList<CameraService.FileInfo>(getCount());

            for (int i = 0 ; i < getCount() ; i ++) {
                ImageItem theItem = (ImageItem)getItem(i);

                if (theItem.checked) {
                    CameraService.FileInfo theFileInfo = new CameraService.FileInfo();
                    theFileInfo.name = theItem.key;
                    theFileInfo.attr = theItem.attr;
                    // The orientation is held as its JSON int in ImageItem and converted back
                    // here.
                    theFileInfo.orientation = CameraService.FileInfo.Orientation.fromJson(theItem.orientation);
                    theFileInfos.add(theFileInfo);
                }
            }

            return theFileInfos;
        }
        
        public int getCheckedItemCount() {
            int theCount = 0;
            for (int i = 0 ; i < getCount() ; i ++) {
                if (((ImageItem) getItem(i)).checked) {
                    theCount ++;
                }
            }
            return theCount;
        }
    }

    /**
     * Locks the screen for a copy. The counter starts at 1 of the checked count. The veil, grid
     * and home button are disabled until disableGetMultiView.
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
     * The delay is in milliseconds; callers pass 500. The Timer thread must not touch views, so
     * the work is posted to the UI thread. It also leaves select mode and clears all checks.
     */
    public void disableGetMultiView(int delay) {
        Timer theTimer = new Timer();
        theTimer.schedule(new TimerTask() {
            @Override
            public void run() {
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
                        mIsDownloadFiles = false;

                        cancelSelect();
                        setIsSelectMode(false);
                        invalidateOptionsMenu();
                    }
                });
            }
        }, (long)delay);
    }

    /**
     * A null image shows an indeterminate bar. A result of -1 (reported as saved in
     * showCompletionAlert) forces the bar to full.
     */
    public void setProgress(ImageDownloader.Image image) {
        setVisibilityOfProgressBar(View.VISIBLE);
        if (image == null) {
            mProgressBar.setIndeterminate(true);
        } else {
            mProgressBar.setIndeterminate(false);
            mProgressBar.setMax(image.mProgressMax);
            int progress = image.getProgress ();
            if (image.getResult() == -1) {
                progress = image.mProgressMax;
            }

            mProgressBar.setProgress(progress);
        }
    }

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
        // Set after show() so a pause or network loss does not finish the activity behind the
        // dialog. Dismissal clears both flags and finishes only if termination arrived meanwhile.
        mPreventFinishOnPause = true;
        mIgnoreNetworkDisconnected = true;
    }


    /// リモートキャプチャボタンを押した時の処理 
    /// アラートを表示して「OK」を押した時に、「LIVEVIEW」状態にしてからDisconnectし、接続情報を使い再度Connectを試みる

    private void showRemoteCaptureAlertAndModeChange() {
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
     * Leaves browsing for remote capture. Thumbnail loaders (ids 0 to count-1) are destroyed first
     * so none deliver into a grid that is being left.
     */
    private void changeToRemoteMode()
    {
    	mButtonRemote.setEnabled (false); // enableで戻すリモートボタン（一旦、ここで無効化）

    	mButtonRemote.setBackgroundResource(R.drawable.btn_select_tab_selected);     // リモートキャプチャタブが選択されていることを背景色で表す
    	mButtonLookIn.setBackgroundResource(R.drawable.btn_select_tab);             // 本体内画像タブの背景を元に戻す
    	
        ImageAdapter theAdapter = (ImageAdapter)mGridView.getAdapter();

        for (int idx = 0 ; idx < theAdapter.getCount() ; idx++) {
            getLoaderManager().destroyLoader(idx);
        }
    	
    	Util.startAndjoin(new Thread () {

			@Override
			public void run() {
				// The camera is switched to LIVEVIEW 250 ms later, then disconnected, then a new
				// connection try starts. The connection details are read after
				// disconnectFromCamera, so those getters must still return the last connection at
				// that point.
				Util.sleep(250);
				CameraService theService = mApplicationContext.getCameraService();
				if (theService != null) {
	    			theService.changeAppMode("LIVEVIEW");
				}
    			CameraConnectionManager theCcm = mApplicationContext.getCameraConnectionManager ();
    			if (theCcm != null) {
    				theCcm.disconnectFromCamera();

    				String theName = theCcm.getConnectedName ();
    				String theAddress = theCcm.getConnectedAddress ();
    				int thePort = theCcm.getConnectedPort ();
    				HashMap<String, String> theInfo = theCcm.getConnectedInfo ();

    		        mApplicationContext.CameraConnectionTryStart (theName, theAddress, thePort, theInfo, 100);
    			}
    		}
    	});
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_view);

        ////////////////////////////////////////////////////////////////////////
        // アイテムを構成
        mApplicationContext = (RemoteApp)getApplicationContext();
        mIsShowDeleteAndProtect = mApplicationContext.getCameraConnectionManager().hasDeleteAndProtectAtBrowser(); 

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
            // The copy bar is hidden by a height of 0 rather than by visibility. The layout height
            // is saved so setIsSelectMode can restore it.
            ViewGroup.LayoutParams theLayoutParams = mButtonPhoneCopy.getLayoutParams();
            mButtonPhoneCopyOrignalHeight = theLayoutParams.height;
            theLayoutParams.height = 0;
            mButtonPhoneCopy.setLayoutParams(theLayoutParams);
        }

        mMessageView = (TextView) findViewById(R.id.messageView);
        mMessageView.setVisibility(View.INVISIBLE);
        mProgressBar = (ProgressBar)findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.INVISIBLE);

        mVeilView = findViewById(R.id.veilView);

        setupManipulateImageButtonsArea(false);

        ////////////////////////////////////////////////////////////////////////
        mApplicationContext.setImageDownloadHandler(null);

        ////////////////////////////////////////////////////////////////////////
        // LookInの処理を追加
        mGridView = (GridView)findViewById(R.id.thumbnailsGridView);
        final ImageAdapter theAdapter = new ImageAdapter(this);
        mGridView.setAdapter(theAdapter);

        ////////////////////////////////////////////////////////////////////////
        // リクエストのパラメータを取得
        Intent theIntent = getIntent();
        // After a single-item delete mSelectedItemNo stays 0, so the grid starts at the top.
        // Otherwise it returns to the saved first position.
        if (theIntent != null) {
            boolean is_single_item_deleted = theIntent.getBooleanExtra(KEY_ITEM_DELETED, false);
            if (!is_single_item_deleted) {
                mSelectedItemNo = mApplicationContext.getMultiViewFirstPosition ();
            }
        }
        
        // 画像をタップした時の処理を追加
        mGridView.setOnItemClickListener(this);

        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView inAbsListView, int inScrollState) {
                // 0 is SCROLL_STATE_IDLE. Names are fetched only once scrolling stops, for the
                // whole visible range. For example, first 8 and last 23 request 16 items from
                // position 8.
                if (inScrollState == 0) {
                	int theFirst = inAbsListView.getFirstVisiblePosition ();
                	int theLast = inAbsListView.getLastVisiblePosition ();

                	requestGetList (theFirst, theLast - theFirst + 1 /* count */);
                }
            }

            @Override
            public void onScroll(AbsListView inAbsListView, int inFirstVisibleItem, int inVisibleItemCount, int inTotalItemCount) {
                // The idle event never comes without a user scroll. The first layout that shows
                // items (count going from 0 to above 0) triggers the initial fetch instead.
                boolean theIsScrollBeOccured = (mVisibleItemCount == 0 && inVisibleItemCount > 0);
                
                mVisibleItemCount = inVisibleItemCount; // save it
                if (theIsScrollBeOccured)
                	requestGetList (inFirstVisibleItem, inVisibleItemCount);
            }
        });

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

        ////////////////////////////////////////////////////////////////////////
        setNotificationListener(new NotificationListener() {

            @Override
            public void onTerminate() {
                // If a copy is running, the connection loss is shown first. Disconnect handling
                // stays suppressed until the user acknowledges, and then the activity finishes.
                mIsTerminated = true;
                if (mIsDownloadFiles) {
                    mIgnoreNetworkDisconnected = true;
                    mApplicationContext.warningAlert(MultiViewActivity.this, R.string.error, R.string.operation_cancelled, 
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface inDialog, int which) {
                                    mIgnoreNetworkDisconnected = false;
                                    finish();
                                }
                    });
                } else {
                	finish();
                }            
            }

            @Override
            public void onTryFail(int result) {
                Log.i(TAG, "CameraConnectionTry fail. result=" + result);
            }

            @Override
            public void onTryConnected(final String inMode, String inType) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Only "live" is handled. mDoNotDisconnect makes the disconnect() override
                        // keep the link open for LiveViewActivity.
                        if (inMode.equals("live")) {
                            Intent theIntent = new Intent(MultiViewActivity.this, LiveViewActivity.class);
                            if (theIntent != null) {
                                startActivity(theIntent);
                            }
                            mDoNotDisconnect = true;
                            finish();
                        } else {
                            Log.w(TAG, "\"" + inMode + "\" is unknow mode.");
                        }
                    }
                });
            }

            @Override
            public void onTryBusy(String inNameOther) {
                Log.w(TAG, "Camera is busy: \"" + inNameOther + "\"");
                finish();
            }

            @Override
            public void onTryAppMode(String inAppMode) {
            	Log.i (TAG, "app_mode is still \"" + inAppMode + "\"");
            	if (inAppMode.equals ("FREE")) {
            		CameraService theCameraService = mApplicationContext.getCameraService();
            		if (theCameraService != null) {
            			theCameraService.setAppMode("LIVEVIEW");
            		}
            	}
            }
        });
    }

    @Override
    public void disconnect() {
        // Skipped when handing the connection to LiveViewActivity or SingleViewActivity. Those
        // paths set mDoNotDisconnect before finish().
        if (!mDoNotDisconnect) {
            super.disconnect();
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
        MenuItem selectMenu = menu.findItem(R.id.select);

        if (selectMenu != null) {
            // Disabled during a transfer so select mode cannot change under a running operation.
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
            // Checks are cleared before leaving select mode so no hidden selection remains for the
            // next copy.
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
        // Back during a transfer asks for cancellation instead of leaving. The button is disabled
        // so the request cannot be repeated.
        if (mIsDownloadFiles) {
            mButtonPhoneCopy.setEnabled(false);
            mIsDownloadCancel = true;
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
    	if (v == mButtonRemote) {
    		showRemoteCaptureAlertAndModeChange ();

        } else if (v == mButtonLookIn) {

		} else if (v == mButtonPhoneCopy || v == mCopyImageFromPhone || v == mTextPhoneCopy) {
            // The same control starts a copy and, while one runs, asks it to cancel.
            if (!mIsDownloadFiles) {
                mIsTerminated = false;
                mIsDownloadFiles = true;
                mIsDownloadCancel = false;

                invalidateOptionsMenu();

                ImageAdapter theAdapter = (ImageAdapter)mGridView.getAdapter();
                List<String> theFileNames = theAdapter.getCheckedItemKey();
                new MultiGetter(this).start(theFileNames);

            } else {
                mButtonPhoneCopy.setEnabled(false);
                mIsDownloadCancel = true;
            }

        } else if (v == mDeleteImageOnPhone) {
            // The busy flags are set only after OK, so choosing cancel leaves the state untouched.
            // Protect has no confirmation step.
            mApplicationContext.showAlert(this, 0, R.string.delete_image_ttile
                    , R.string.delete_image_message, android.R.string.ok, android.R.string.cancel
                    , new DialogInterface.OnClickListener() {
            	        @Override public void onClick(DialogInterface dialog, int which) {
                    		mIsTerminated = false;
                    		mIsDownloadFiles = true;
                    		mIsDownloadCancel = false;
                            ImageAdapter theAdapter = (ImageAdapter)mGridView.getAdapter();
                            deleteImageOnPhone(theAdapter.getCheckedFileInfos(), ID_LOADER_DELETE);
                        }
                    });

        } else if (v == mProtectImageOnPhone) {
    		mIsTerminated = false;
    		mIsDownloadFiles = true;
    		mIsDownloadCancel = false;
            ImageAdapter theAdapter = (ImageAdapter)mGridView.getAdapter();
            protectImageOnPhone(theAdapter.getCheckedFileInfos(), ID_LOADER_PROTECT);
        }
    }

    @Override	// タップされた瞬間に呼ばれるメソッド
    public void onItemClick(AdapterView<?> inParent, View inView, int inPosition, long inId) {
        if (!getIsSelectMode()) {
            Intent theIntent = new Intent(this, SingleViewActivity.class);
            // SingleViewActivity gets the tapped position and the total count. The first visible
            // position is stored in the app so a later return scrolls back there.
            theIntent.putExtra(Intentkey_SelectItemNo, inPosition);
            theIntent.putExtra(Intentkey_ItemCount, mGridView.getCount());
            startActivity(theIntent);
            mApplicationContext.setMultiViewFirstPosition (mGridView.getFirstVisiblePosition () /* pos */);
            mDoNotDisconnect = true;
            finish();
        } else if (inParent == mGridView) {
        	
            ImageAdapter theAdapter = (ImageAdapter)mGridView.getAdapter();
            ImageItem theItem = theAdapter.getItem(inPosition);

            if (theItem != null) {
                theItem.checked = !theItem.checked; 

                // The check is toggled first and then undone when it makes 101. The icon and title
                // are left as they were, so the extra tap has no visible effect.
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
     * Asks the camera for the file count off the UI thread, then adds that many empty items on the
     * UI thread. No camera service means the grid stays empty.
     */
    private void requestGetTotal () {
        new Thread() {
            @Override
            public void run() {
                CameraService theCameraService = mApplicationContext.getCameraService();
                if (theCameraService != null) {
                    final int theTotal = theCameraService.getTotal();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        	ImageAdapter theImageAdapter = (ImageAdapter)mGridView.getAdapter();

                            for (int i = 0 ; i < theTotal ; i++) {
                            	ImageItem theItem = new ImageItem ();

                            	theImageAdapter.add(theItem);
                            }
                            theImageAdapter.notifyDataSetChanged ();
                            scrolToVisible(mSelectedItemNo);
                        }
                    });
                }
            }
        }.start();
    }

    private boolean mIsTerminated;
    private int mVisibleItemCount;
    private TextView mMessageView;
    private View mVeilView;

    /**
     * Fetches names, attributes and orientation for a range of positions off the UI thread, then
     * starts thumbnail loads. The returned list must have at least inNum entries, and inPos +
     * inNum must not exceed the item count, or the UI-side loop fails.
     */
    private void requestGetList (final int inPos, final int inNum) {
    	Log.i (TAG, "requestGetList: pos=" + inPos + ", num=" + inNum);

    	new Thread () {
    		public void run () {
                CameraService theCameraService = mApplicationContext.getCameraService();
                if (theCameraService != null) {
                    final List<CameraService.FileInfo> theFileInfos;
                    // A null reply drops the whole range. Those items keep a null key and are
                    // skipped by loadBitmap until a later scroll asks again.
                    if ((theFileInfos = theCameraService.getList (inPos, inNum, 1)) == null) {
                    	Log.w (TAG, "getList returns null.");
                    	return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ImageAdapter theAdapter = (ImageAdapter)mGridView.getAdapter();

                            for (int i = 0 ; i < inNum ; i++) {
                                ImageItem theItem = theAdapter.getItem (inPos + i);
                                CameraService.FileInfo theFileInfo = theFileInfos.get (i);

                                theItem.key = theFileInfo.name;
                                theItem.attr = theFileInfo.attr;
                                theItem.orientation = theFileInfo.orientation.jsonValue();
                            }
                            loadBitmap ();
                        }
                    });
                }    			
    		}
    	}.start();
      }

    /**
     * Loader ids here are offsets within the visible range (0 to count-1), not adapter positions.
     * An id is free again only after onLoadFinished destroys it. Calling initLoader on a
     * still-live id keeps the old loader and its old item, so that cell waits for the earlier
     * request.
     */
    private void loadBitmap() {
        ImageAdapter theAdapter = (ImageAdapter)mGridView.getAdapter();
        int theFirst = mGridView.getFirstVisiblePosition ();
        int theLast = mGridView.getLastVisiblePosition ();
        int theCount = theLast - theFirst + 1;

        Log.i (TAG, "loadBitmap: first=" + theFirst + ", last=" + theLast + ", count=" + theCount);

        for (int i = 0 ; i < theCount; i++) {
            ImageItem theItem = (ImageItem)theAdapter.getItem(i + theFirst);
            if (theItem.key != null) {
	            Bitmap theBitmap = mLruCache.get(theItem.key);

	            // A cached key skips the camera request and redraws from the item's bitmap.
	            if (theBitmap != null) {
	            	setBitmap (theItem);
	            	mGridView.invalidateViews ();
	            } else {
	                Bundle theBundle = new Bundle();
	                theBundle.putSerializable(ITEM_SERIALIZABLE_KEY, theItem);
	                getLoaderManager().initLoader(i, theBundle, mLoaderCallbacks);
	            }
            }
        }
    }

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
        	// Normal when the cell has scrolled off. The bitmap stays in the item and cache for
        	// the next bind.
        	Log.d (TAG, "setBitmap Imagetem.key=" + inItem.key + ", theViewHolder is null.");
        }
    }

    /**
     * Sized in bytes, not entries, through getByteCount. For example, a 160x120 ARGB_8888
     * thumbnail takes 76,800 bytes, so about 136 of them fit in 10,485,760 bytes.
     */
    private LruCache<String, Bitmap> mLruCache = new LruCache<String, Bitmap>(MAX_CACHE_SIZE) {
        @Override
        protected int sizeOf(String inKey, Bitmap inValue) {
            return inValue.getByteCount();
        }
    };

    private LoaderManager.LoaderCallbacks<Bitmap> mLoaderCallbacks =
        new LoaderManager.LoaderCallbacks<Bitmap>() {
        @Override
        public Loader<Bitmap> onCreateLoader(int inId, Bundle inArgs) {
            ImageItem theItem = (ImageItem)inArgs.getSerializable(ITEM_SERIALIZABLE_KEY);
            ImageLoader theLoader = new ImageLoader(getApplicationContext(), theItem, MultiViewActivity.this);
            // ImageLoader does not start itself when the LoaderManager starts it, so without
            // forceLoad nothing would be fetched.
            theLoader.forceLoad();
            return theLoader;
        }

        @Override
        public void onLoadFinished(Loader<Bitmap> inLoader, Bitmap inBitmap) {
            int theID = inLoader.getId();
            // Destroyed as soon as it delivers, so the same visible-range offset can be used again
            // on the next loadBitmap pass.
            getLoaderManager().destroyLoader(theID);

            if (inBitmap != null) {
                // The item comes from the loader, not from the adapter. setBitmap matches it to a
                // cell by identity through the view tag, so it must be the adapter's own instance
                // for the image to show.
                ImageItem theItem = ((ImageLoader)inLoader).mItem;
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
     * Runs on the loader thread. It tries up to 3 times, sleeping 500 ms after each empty reply
     * (1.5 s of waiting at most). It returns null on three empty replies or on any exception.
     */
    private Bitmap loadBitmapInBackground(ImageItem inItem) {
        CameraService theCameraService = mApplicationContext.getCameraService();
        byte[] theThumbnailBytes = null;

        try {
            for (int theRetry = 0 ; theRetry < 3 ; theRetry ++) {
                theThumbnailBytes = theCameraService.getThumbnail(inItem.key);

                if (theThumbnailBytes != null) {
                    break;
                }
                Util.sleep(500);
            }

            if (theThumbnailBytes != null) {
                Bitmap theBitmap = BitmapFactory.decodeByteArray(theThumbnailBytes, 0, theThumbnailBytes.length);
        		CameraService.FileInfo.Orientation theOrientation = CameraService.FileInfo.Orientation.fromJson(inItem.orientation);
                if (theOrientation != CameraService.FileInfo.Orientation.HORIZONTAL) {
        			Matrix theMatrix = new Matrix();
        			float theDegrees = 0.0f;

        			switch (theOrientation) {
        			case ROTATE_90:
        				theDegrees = 90;
        				break;

        			case ROTATE_180:
        				theDegrees = 180;
        				break;

        			case ROTATE_270:
        				theDegrees = 270;
        				break;
        			}

        			// Orientations other than the three rotations leave the matrix as identity, so
        			// the copy keeps the decoded layout.
        			if (theDegrees > 0.0) {
        				theMatrix.postRotate(theDegrees);
        			}
    				theBitmap = Bitmap.createBitmap(theBitmap, 0, 0, theBitmap.getWidth(), theBitmap.getHeight(), theMatrix, true);
        		}
                return theBitmap;
            }
            Log.e(TAG,
                    "loadBitmapInBackground failed. getThumbnail(" + inItem.key + ") returns null. ");
        } catch (Exception e) {
            Log.e(TAG, "loadBitmapInBackground(" + inItem.key + ") failed. " + e);
        }
        return null;
    }

    private void cancelSelect() {
        // チェックしているアイテムを全てチェックオフにする
        ImageAdapter theAdapter = (ImageAdapter)mGridView.getAdapter();
        theAdapter.cancelCheckedItem();
        // チェックが全て外れたことを渡しグリッドを再描画
        mGridView.invalidateViews();
    }

    private boolean getIsSelectMode () {
        return mIsSelectMode;
    }

    /**
     * Select mode shows the copy bar with every action disabled; onItemClick enables them once
     * something is checked. Home is disabled so the menu item or back is the way out.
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

        mButtonPhoneCopy.setLayoutParams(theLayoutParams);
    }

    /**
     * 指定位置が表示されるようにグリッドをスクロールする。
     * 
     * @param inPosition
     *            位置
     */
    private void scrolToVisible(final int inPosition) {
        // Posted so the scroll runs after the current UI task that filled the adapter has
        // returned.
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
     * Downloads the checked files through ImageDownloader and reflects progress, completion and
     * cancellation on the activity.
     */
    private static class MultiGetter extends ImageDownloader.Handler<MultiViewActivity> {
        private static final String TAG = "MultiGetter";

        private PresentationHandler mPresentationHandler;
        private Image mImage;
        private Dialog mConfirmDialog;
        private boolean mLocationEnabled;

		public MultiGetter(MultiViewActivity activity) {
			super(activity, false);
			mPresentationHandler = new PresentationHandler ();
		}

		/**
		 * The download runs on its own thread, followed by GetLocation. mLocationEnabled is false
		 * here, so GetLocation goes straight to registImages without the wait dialog.
		 */
		public void start(final List<String> filePaths) {
			mActivity.closeActionPanel();
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					setOthersEnabled(false);
				}
			});
		
			mLocationEnabled = false;

	        new Thread() {
	            public void run() {
	            	if (mApplicationContext.isGolfApp ()) {
	            	}
	                getImages(filePaths, true /* mListContinuous; */,
	                        mPresentationHandler);
	                new GetLocation().get();
	            }
	        }.start();
		}

		/**
		 * Cancelling the wait dialog runs its cancel listener, which sets mAbort and mNoSave, so
		 * the location wait ends with no save.
		 */
		@Override
		public void pauseActivity(Activity activity) {
			if (mConfirmDialog != null) {
				mConfirmDialog.cancel();
			}
			super.pauseActivity(activity);
		}

		/**
		 * Restores the locked copy UI and the last known progress when the activity comes back.
		 */
		@Override
		protected void resumeActivity() {
			setOthersEnabled(false);

			enableGetRecentView ();

			setProgress(mImage, 0);
		}

		/**
		 * The outcome is shown only while not paused. A result of -1 opens the action panel and
		 * records the history. Another result shows the completion alert unless the connection was
		 * terminated. A cancel shows the cancelled warning. With no image at all, the UI is simply
		 * restored.
		 */
		@Override
		protected void complete(final boolean errorOccured) {
	        if (mActivity != null) {
	            mActivity.runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                    if (!mPaused) {
	                    	if (mImage != null) {
			                    if (!errorOccured) {
			                        if (!mCancel) {
			                        	if (mImage.getResult() == -1) {
			                                ((MultiViewActivity)mActivity).showActionPanel(mImages, mResumeOtherAction, mPresentationHandler.isExistsFilesIsGeoTagSaved());
			                                mApplicationContext.getOperationHistoryMgr().addReceiveImageOperationHistory(
			                                		"ReceiveInBrowser", mImages.size());
			                        	} else if (!((MultiViewActivity)mActivity).mIsTerminated) {
				                            ((MultiViewActivity)mActivity).showCompletionAlert(mImage.getResult(), mResumeOtherAction);
											} else {
												if (mActivity != null) {
													((MultiViewActivity) mActivity).runOnUiThread(mResumeOtherAction);
												}
											}
			                        } else {
			                        	mApplicationContext.warningAlert(
			                                        mActivity, R.string.error, R.string.operation_cancelled);
			                        }
			                    }
			                } else {
				    			if (mActivity != null) {
				    				((MultiViewActivity)mActivity).runOnUiThread(mResumeOtherAction);
				    			}
	                    	}
	                    }
	                }
	            });
	        }
		}

        /**
         * The handler is detached first. When paused, the activity is not touched and the
         * connection is closed and finished instead.
         */
        private void acceptsCancel() {
            dissociate();   /* ハンドラーとアクティビティーを切り離す */

            if (mPaused) {  /* ActivityがpauseしているのでActivityにアクセスせずに終了 */
            	disconnectAndFinish();
            } else {
    			if (mActivity != null) {
    				((MultiViewActivity)mActivity).runOnUiThread(mResumeOtherAction);
    			}
            }
        }

        private void enableGetRecentView() {
        	if (mActivity != null && mImage != null) {
        		((MultiViewActivity)mActivity).enableGetMultiView(mImage.mThumbnail);
        	}
        }

        private void setOthersEnabled(boolean enable) {
        	if (mActivity != null) {
        	}
        }

        /**
         * An inCount of 0 updates only the bar and leaves the "n of m" text as it is.
         */
        private void setProgress(final Image image, final int inCount) {
        	if (mActivity != null) {
	            mActivity.runOnUiThread(new Runnable() {
	                public void run() {
	                	if (mActivity != null) {
		                    ((MultiViewActivity)mActivity).setProgress(image);
		                    if (inCount != 0) {
		                    	if (mActivity != null) {
		                    		((MultiViewActivity)mActivity).setProgressFileCount(inCount, R.string.fmt_image_push_copying);
		                    	}
		                    }
	                	}
	                }
	            });
	        }
		}

        /**
         * Restores the UI after 500 ms once a transfer's outcome has been shown or skipped.
         */
        private Runnable mResumeOtherAction = new Runnable() {
                @Override public void run() {
                	setOthersEnabled(true);
                    ((MultiViewActivity)mActivity).disableGetMultiView(500);
                }
            };

        /**
         * mAbort stops waiting for a location. mNoSave also skips saving. The positive button sets
         * only mAbort, so images are saved without a geotag.
         */
        private class GetLocation {
            private boolean mAbort;
            private boolean mNoSave;

            public void get() {
                mAbort = mNoSave = false;
                if (mLocationEnabled &&
                        !mApplicationContext.getLocationUpdater().isLocationValid()) {
                    showWaitDialog();
                }
                startDownloadThread(new Thread() {
                    public void run() {
                        if (mLocationEnabled && !waitLocationBeValid()) {
                            acceptsCancel();
                        } else {
                            registImages();
                        }
                    }
                });
            }

            private void showWaitDialog() {
                mConfirmDialog = new AlertDialog.Builder(mActivity)
                        .setMessage(R.string.determining_location)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    mConfirmDialog = null;
                                    mAbort = mNoSave = true;
                                }
                            })
                        .setNegativeButton(R.string.abort_save, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mConfirmDialog = null;
                                    mAbort = mNoSave = true;
                                }
                            })
                        .setPositiveButton(R.string.save_image_without_geo_tag, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mConfirmDialog = null;
                                    mAbort = true;
                                }
                            })
                        .show();
            }

            /**
             * Polls every 100 ms while the dialog is up. It returns false only when aborted with
             * no save. An abort that still saves returns true with mLocationEnabled cleared and no
             * location set.
             */
            private boolean waitLocationBeValid() {
                if (mConfirmDialog != null) {
                    while (!mApplicationContext.getLocationUpdater().isLocationValid()) {
                        if (mAbort) {
                            mLocationEnabled = false;
                            return !mNoSave;
                        }
                        Util.sleep(100);
                    }
                    mConfirmDialog.dismiss();
                }
                if (mImage != null)
                    mImage.setLocation(mApplicationContext.getLocationUpdater().getLocation());

                return true;
            }
        }

        private class PresentationHandler extends ImageDownloader.Handler<MultiViewActivity>.PresentationHandler {
			@Override
			public void add(Image image) {
                mImage = image;
                if (mActivity != null) {
                	((MultiViewActivity)mActivity).runOnUiThread(new Runnable () {

						@Override
						public void run() {
	                		enableGetRecentView ();
	                	}
                	});
                }
			}

			@Override
			public void start(int numImages) {
				setProgress(null, 0);
			}

			@Override
			public void start(Image image, int count) {
				setProgress(image, count);
			}

			@Override
	        public void done(Image image) {
	            super.done(image);
	            setProgress(image, 0);
	       }

	        @Override
	        public void update(Image image) {
	            setProgress(image, 0);
	        }

	        /**
	         * Polled by the downloader; true once back or the cancel control has set the static
	         * flag.
	         */
	        @Override
	        public boolean isCanceled() {
	            return mIsDownloadCancel;
	        }
        }
    }

    /**
     * preventFinish(true) keeps the activity alive while the panel is up. Every action releases
     * it, and all actions except CANCEL also drop the camera link and Wi-Fi before onDismissAction
     * restores the UI.
     */
    private void showActionPanel(final List<ImageDownloader.Image> inImages, final Runnable onDismissAction, final boolean isExistsFilesGeoTagSaved) {
        runOnUiThread(new Runnable() {
            public void run() {
                String theAdditionalText = null;
                if (isExistsFilesGeoTagSaved) {
                	theAdditionalText = "(" + getString(R.string.with_geo_tag) + ")";
                }
                mActionPanel = new PostReceiveActionPanel(inImages, MultiViewActivity.this, false /* single */);
                mActionPanel.show(theAdditionalText, new PostReceiveActionPanel.ActionSelectedListener() {

                    @Override
                    public void onActionSelected(PostReceiveActionPanel.ActionType inActionType) {
                        switch (inActionType) {
                        case CANCEL:
                            preventFinish(false);
                            break;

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
     * Both flags move together: while set, a pause or network loss does not close the screen.
     */
    private void preventFinish(boolean isPrevent) {
        mPreventFinishOnPause = isPrevent;
        mIgnoreNetworkDisconnected = isPrevent;
    }

    // 写真を削除する処理
    private void deleteImageOnPhone(final List<FileInfo> inFileInfos, final int inLoaderID) {
        LoaderManager theLoaderManager = getLoaderManager();
        Loader<String> theLoader = theLoaderManager.getLoader(inLoaderID);

        if (theLoader == null) {
            theLoaderManager.initLoader(inLoaderID, null,
                    new LoaderObserver<String>() {
                        @Override
                        public ReactiveAsyncLoader<String> onCreate(int id, Bundle args) {
                            gotoManipulatingMode(inFileInfos.size());
                            return new DeleteImageOnPhoneLoader(getApplicationContext(), inFileInfos
                                    , new ManipulateImageOnPhoneLoader.ProgressCallback() {
                                        @Override
                                        public void onProgressUpdate(FileInfo inFileInfo, int inIndex, int inTotal) {
                                            updateProgressOfManipulating(inIndex
                                                    , R.string.fmt_image_deleteing);
                                        }
                                    }, new ManipulateImageOnPhoneLoader.CancelCallback() {
                                        @Override
                                        public boolean isCancel() {
                                            return mIsDownloadCancel;
                                        }
                                    });
                        }

                        @Override
                        public void onNext(String inData) {}

                        @Override
                        public void onComplete() {
                            backToNormalMode(inLoaderID);
                            // Runs after the UI is restored. Items with the read-only bit are left
                            // in the grid, matching the protect icon.
                            removeItemWithFileInfos(inFileInfos);
                        }

                        @Override
                        public void onError(Exception e) {
                            Log.e(TAG, "Exception caught in deleteImage" + e);
                            e.printStackTrace();
                            backToNormalMode(inLoaderID);
                        }

                        @Override
                        public void onReset(ReactiveAsyncLoader<String> loader) {}
                    });
        } else {
            theLoader.forceLoad();
        }
    }

    // 写真をプロテクトする処理
    private void protectImageOnPhone(final List<FileInfo> inFileInfos, final int inLoaderID) {
        LoaderManager theLoaderManager = getLoaderManager();
        Loader<String> theLoader = theLoaderManager.getLoader(inLoaderID);

        if (theLoader == null) {
            theLoaderManager.initLoader(inLoaderID, null,
                    new LoaderObserver<String>() {

                        @Override
                        public ReactiveAsyncLoader<String> onCreate(int id, Bundle args) {
                            gotoManipulatingMode(inFileInfos.size());
                            return new ProtectImageOnPhoneLoader(getApplicationContext(), inFileInfos
                                    , new ManipulateImageOnPhoneLoader.ProgressCallback() {
                                        @Override
                                        public void onProgressUpdate(FileInfo inFileInfo, int inIndex, int inTotal) {
                                            updateProgressOfManipulating(inIndex
                                                    , R.string.fmt_image_protecting);
                                        }
                                    }, new ManipulateImageOnPhoneLoader.CancelCallback() {
                                        @Override
                                        public boolean isCancel() {
                                            return mIsDownloadCancel;
                                        }
                                    });
                        }

                        @Override
                        public void onNext(String inData) {}

                        @Override
                        public void onComplete() {
                            backToNormalMode(inLoaderID);
                            // Protect changes attributes on the camera. The visible range is
                            // fetched again so attr, and with it the protect icon, reflects the
                            // new state.
                            updateItemWithFileInfos(inFileInfos);
                        }

                        @Override
                        public void onError(Exception e) {
                            Log.e(TAG, "Exception caught in protectImage" + e);
                            e.printStackTrace();
                            backToNormalMode(inLoaderID);
                        }

                        @Override
                        public void onReset(ReactiveAsyncLoader<String> loader) {}
                    });
        } else {
            theLoader.forceLoad();
        }
    }

    private void gotoManipulatingMode(int inFileCount) {
        setupManipulateImageButtonsArea(true);
        mButtonPhoneCopy.setEnabled(false);
        mProgressBar.setIndeterminate(false);
        mProgressBar.setMax(inFileCount);
        mProgressBar.setProgress(0);
    }

    private void updateProgressOfManipulating(int inIndex, int inFmtResID) {
        mProgressBar.setProgress(inIndex);
        setProgressFileCount(inIndex, inFmtResID);
    }

    /**
     * Clears the busy flag and puts the buttons back at once. The rest of the UI is released after
     * 500 ms by disableGetMultiView. The loader is destroyed so the next operation gets a fresh
     * file list.
     */
    private void backToNormalMode(int inLoaderID) {
        mIsDownloadFiles = false;
        setupManipulateImageButtonsArea(false);
        mButtonPhoneCopy.setEnabled(true);
        disableGetMultiView(500);

        LoaderManager theLoaderManager = getLoaderManager();
        theLoaderManager.destroyLoader(inLoaderID);
    }

    private void removeItemWithFileInfos(List<FileInfo> inFileInfos) {
        ImageAdapter theAdapter = (ImageAdapter)mGridView.getAdapter();
        if (theAdapter != null) {
            for (FileInfo theFileInfo : inFileInfos) {
                ImageItem theItem = findItemWithName(theFileInfo.name);
                if (theItem != null && !theItem.isReadOnly()) {
                    theAdapter.remove(theItem);
                }
            }
        }
    }

    private void updateItemWithFileInfos(List<FileInfo> inFileInfos) {
        int theFirst = mGridView.getFirstVisiblePosition ();
        int theLast = mGridView.getLastVisiblePosition ();
        int theCount = theLast - theFirst + 1;

        requestGetList(theFirst, theCount);
    }

    private ImageItem findItemWithName(String inKey) {
        ImageAdapter theAdapter = (ImageAdapter)mGridView.getAdapter();
        if (theAdapter != null) {
            for (int i = 0; i < theAdapter.getCount(); i++) {
                ImageItem theItem = theAdapter.getItem(i);
                if (theItem != null) {
                    if (theItem.key != null) {
                        if (theItem.key.equals(inKey)) {
                            return theItem;
                        }
                    } else {
                        Log.w(TAG, "findItemWithName(" + inKey + "): getItem(" + i + ") item.key is null");
                    }
                } else {
                    Log.w(TAG, "findItemWithName(" + inKey + "): getItem(" + i + ") returns null.");
                }
            }
        }
        return null;
    }

    /**
     * With delete and protect, the three icons are the controls and the text becomes a cancel
     * control while busy. Without them, the whole bar is the copy button and its text switches
     * between copy and cancel. In both cases isCopying drives the progress display.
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

        setVisibilityOfProgressBar(isCopying ? View.VISIBLE : View.INVISIBLE);
    }

    private void setVisibilityOfProgressBar(int inVisibility) {
        mProgressBar.setVisibility(inVisibility);
        mMessageView.setVisibility(inVisibility);
    }

    /**
     * The spacer views are hidden together with the icons so the bar keeps even spacing.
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
    }

    /**
     * Network calls run off the UI thread in this order: disconnect, Wi-Fi off, stop connection
     * tries, stop discovery. disconnect() still honours mDoNotDisconnect.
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
