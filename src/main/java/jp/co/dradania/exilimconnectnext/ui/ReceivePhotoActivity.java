/*
 * Shows the progress of an image push from a connected camera. Two CursorLoaders do the tracking:
 * one watches ImagePushProvider, with one row per image ordered by ui_index, and the other watches
 * ImagePushPhaseProvider, with one row holding the overall phase. Each image load refreshes the
 * grid, and each phase load refreshes the status text, the message, the spinner and the cancel
 * control. Grid cells are drawn in setViewValue from the row's phase and, while transcode progress
 * is shown explicitly, from a map of transcode states that a broadcast receiver updates between
 * onResume and onPause. On COMPLETE, a background task waits for video transcoding to settle, and
 * then onImagePushComplete finishes, shows the post-receive action panel or shows a timed alert,
 * depending on the transfer type.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.camera.CameraAddressInfo;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.camera.ImagePushManager;
import jp.co.dradania.exilimconnectnext.camera.ImagePushPhaseProvider;
import jp.co.dradania.exilimconnectnext.camera.ImagePushProvider;
import jp.co.dradania.exilimconnectnext.camera.params.Cause;
import jp.co.dradania.exilimconnectnext.camera.params.ImagePushTransferType;
import jp.co.dradania.exilimconnectnext.util.AlertDialogFragment;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;
import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;
import jp.co.dradania.exilimconnectnext.util.HandlerUtil;
import jp.co.dradania.exilimconnectnext.util.MediaStoreUtil;
import jp.co.dradania.exilimconnectnext.util.ThreadUtil;

/**
 * Acts as its own ViewBinder and its own loader callbacks, so the same instance loads the cursors
 * and decides how each bound column is drawn.
 */
public class ReceivePhotoActivity extends Activity
    implements SimpleCursorAdapter.ViewBinder,
               LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = ReceivePhotoActivity.class.getSimpleName();

    /**
     * Delay in milliseconds before the alert shown after a SILENT transfer is dismissed and the
     * activity finishes; it is passed to showWaitingAlert.
     */
    private static final int IMAGE_PUSH_WITA_ALERT_MILLIS = 2000;
    /**
     * Intent extra key for the CameraAddressInfo parcelable that onCreate uses to look up the
     * CameraManager for the connected camera.
     */
    public static final String EXTRA_ADDRESS = "ADDRESS";

    // Loader ID
    private static final int LOADER_ID_IMAGES = 0; // Images at ImagePushProvider
    private static final int LOADER_ID_PHASE = 1; // Current ImagePush phase at ImagePushPhaseProvider, one row


    private App mApplicationContext;

    private CameraManager mCameraManager;
    /**
     * Set from the completion cause in onImagePushComplete; after a canceled push, rows that never
     * started read not_copied instead of waiting on the next redraw.
     */
    private boolean mIsCanceled;
    /**
     * Whether the first row of the latest images load has a video MIME type; the completion task
     * uses it to decide whether to wait for a transcode to begin.
     */
    private boolean mIsVido;
    /**
     * Maps a transcode source path to its latest state; the completion task reads it from a
     * background thread, so every access goes through synchronized methods of this activity.
     */
    private HashMap<String, TranscodeStatus> mTranscodeStatusDict = new HashMap<String, TranscodeStatus>();
    /**
     * Non-null only while watching; startWatchTranscode creates it and stopWatchTranscode
     * unregisters and clears it.
     */
    private BroadcastReceiverWithFilter mTranscodeWatchReceiver;
    /**
     * Read by onPrepareOptionsMenu to show or hide the cancel item; change it only through
     * setIsVisibleCancelButton, which also invalidates the menu.
     */
    private boolean mIsVisibleCancelButton;

    // Views
    private GridView mGridView;
    private PostReceiveActionPanel mActionPanel;
    private TextView mStatusTextView, mMessageTextView;
    private ProgressBar mActivityIndicator;

    // For CameraLostReceiver
    private BroadcastReceiverWithFilter mCameraLostReceiver;

    /**
     * Listens for CAMERA_LOST and for a network state change action; what happens on either is
     * left to CameraLostReceiver.
     */
    private class MyCameraLostReceiver extends CameraLostReceiver {
        public MyCameraLostReceiver(Activity activity) {
            super(activity);
        }

        @Override
        public IntentFilter filter() {

            return filterWithActions(
                    "CAMERA_LOST",
                    "jp.co.dradania.exilimconnect.servic.NetworkStateCheckerService.action.NETWORK_STATE_CHANGED");

        }

    }

    /**
     * Builds the views, resolves the CameraManager from the intent, attaches a grid adapter with
     * no cursor yet and starts both loaders, which later supply the cursors through
     * onLoadFinished.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        setContentView(R.layout.activity_receive_photo);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mApplicationContext = App.getApp(this);

        mCameraLostReceiver = new MyCameraLostReceiver(this);

        // Get references to views
        mGridView = (GridView) findViewById(R.id.imageGridView);
        // Set EmptyView for GridView
        mGridView.setEmptyView(findViewById(android.R.id.empty));

        mStatusTextView = (TextView) findViewById(R.id.connectionStatusTextView);
        mMessageTextView = (TextView) findViewById(R.id.messageView);
        mActivityIndicator = (ProgressBar) findViewById(R.id.activityIndicator);

        final Intent intentToStartThisActivity = getIntent();
        if (intentToStartThisActivity != null) {

            // Get CameraManager object for connected camera.
            final CameraAddressInfo cameraAddressInfo = intentToStartThisActivity.getParcelableExtra(EXTRA_ADDRESS);
            // Without this extra, mCameraManager stays null; the back, up and cancel handlers
            // check for null before using it.
            if (cameraAddressInfo != null) {
                mCameraManager = App.getApp(this)
                                    .cameraManagerFromAddress(cameraAddressInfo);
            }
        }

        // Set adapter for GridView
        final String _from[] = {"ui_index",
                                "Thumbnail",
                                "length",
                                "phase",
                                "name"};
        // Each column name in _from maps to the view at the same index in _to, and setViewValue
        // switches on those same names, so the two arrays and that switch must change together.
        final int _to[] = {R.id.imageView,
                           R.id.bitmapView,
                           R.id.progressBar,
                           R.id.activityIndicator,
                           R.id.titleView};
        // Created with a null cursor and flags 0; onLoadFinished swaps the images cursor in and
        // onLoaderReset swaps it out.
        SimpleCursorAdapter thumbEntryAdapter = new SimpleCursorAdapter(
                this,
                R.layout.receive_photo_list_item,
                null,
                _from,
                _to,
                0);
        thumbEntryAdapter.setViewBinder(this);
        mGridView.setAdapter(thumbEntryAdapter);

        // Load Loaders
        getLoaderManager().initLoader(LOADER_ID_IMAGES, null, this);
        // Both loaders use this activity as their callbacks; onCreateLoader and onLoadFinished
        // tell them apart by ID.
        getLoaderManager().initLoader(LOADER_ID_PHASE, null, this);

        // Set message and activity indicator; the indicator is shown for a diff transfer
        boolean _isDiffTransfer = ImagePushTransferType.DIFF == mCameraManager.getTransferType();
        // A DIFF transfer shows the processing message with the spinner visible; every other
        // transfer type shows the waiting message with the spinner hidden.
        setMessageText(_isDiffTransfer ?
                    R.string.please_wait_a_moment_processing_image_in_camera :
                    R.string.wait_for_send_images_from_camera);
        setVisibilityActivityIndicator(_isDiffTransfer ? true : false);

        // Set status
        setStatusText(String.format(getString(R.string.status_xx),
                                    getString(R.string.wait_for_images)));

        // Update Device Name (SSID)
        ((TextView)findViewById(R.id.deviceNameView))
            .setText(mApplicationContext.getConnectedSSID());
    }

    /**
     * Receivers are registered here and unregistered in onPause, so their broadcasts are handled
     * only while the activity is in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");

        mCameraLostReceiver.register(this);

        // Start a Transcode watcher if showing explicitly
        if (mApplicationContext.isShowTranscodeProgressExplicitly()) {
            // The watcher starts only under this setting; otherwise the transcode map stays empty
            // and every isTranscoding check returns false.
            startWatchTranscode();
        }

    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause");

        mCameraLostReceiver.unregister(this);

        // Stop Transcode watcher if showing
        if (mApplicationContext.isShowTranscodeProgressExplicitly()) {
            stopWatchTranscode();
        }

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        // Cancels a push still in progress before the default back behaviour finishes the
        // activity.
        if (null != mCameraManager && mCameraManager.isInImagePush()) {
            mCameraManager.cancelImagePush();
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu _menu) {
        getMenuInflater().inflate(R.menu.menu_receive_photo, _menu);
        return true;
    }

    /**
     * Runs again after each invalidateOptionsMenu call in setIsVisibleCancelButton, so the cancel
     * item's state and visibility follow mIsVisibleCancelButton.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu _menu) {
        final MenuItem _cancelMenuItem = _menu.findItem(R.id.cancelButton);
        if (_cancelMenuItem != null) {
            _cancelMenuItem.setEnabled(mIsVisibleCancelButton);
            _cancelMenuItem.setVisible(mIsVisibleCancelButton);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem _item) {
        switch (_item.getItemId()) {
        // While a push is running, up only cancels it and the activity stays open; up finishes the
        // activity only when no push is in progress.
        case android.R.id.home:
            // Cancel ImagePush when the up button pressed.
            if (null != mCameraManager && mCameraManager.isInImagePush()) {
                mCameraManager.cancelImagePush();
            } else {
                finish();
            }
            return true;

        // Unlike up, cancel never finishes the activity, even when nothing is running.
        case R.id.cancelButton:
            if (null != mCameraManager && mCameraManager.isInImagePush()) {
                mCameraManager.cancelImagePush();
            }
            return true;

        default:
            return super.onOptionsItemSelected(_item);
        }
    }


    /**
     * Returns true after drawing one of the five bound columns itself, and false for any other
     * column so SimpleCursorAdapter falls back to its default binding. The row's phase is read
     * first because every case depends on it.
     */
    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

        ///////////////////////////////////////////////////////////////////////
        // *** Set value to views of every list item ***
        ///////////////////////////////////////////////////////////////////////

        final ImagePushManager.Phase _phase = ImagePushManager.Phase
                .fromInt(cursor.getInt(cursor
                        .getColumnIndex("phase")));

        switch (cursor.getColumnName(columnIndex)) {

        case "ui_index":

            // Set layout params to imageView and bitmapView
            // Set image width to a half of the display width and the height to 3/4 of the width
            int widthPixels = getResources().getDisplayMetrics().widthPixels;
            final int _imageWidth =  widthPixels / 2;
            final ViewGroup.LayoutParams _layoutParams = view.getLayoutParams();

            // Subtract the margins of the view from the image width
            int _margin;
            int _leftMargin = 0;
            int _rightMargin = 0 ;
            if (_layoutParams instanceof ViewGroup.MarginLayoutParams) {
                _leftMargin = ((ViewGroup.MarginLayoutParams) _layoutParams).leftMargin;
                _rightMargin = ((ViewGroup.MarginLayoutParams) _layoutParams).rightMargin;
            }
            _margin = _leftMargin + _rightMargin ;
            // On a 1080 pixel wide display each cell starts at 540; with 8 pixel left and right
            // margins, the view gets width 524 and height 524 * 3 / 4 = 393 in integer math.
            _layoutParams.width = _imageWidth - _margin;
            _layoutParams.height = _layoutParams.width * 3 / 4;
            // The ui_index column only sizes the view; its value is never shown.
            view.requestLayout();
            break;

        case "Thumbnail":

            // Set thumbnail
            // Set matrix view to imageView and bitmapView
            final ImageView _thumbnailImageView = (ImageView) view;
            byte[] _rawImage = cursor.getBlob(columnIndex);
            // A null blob leaves the view untouched, with no new bitmap, filter or alpha.
            if (_rawImage != null) {
                try {
                    _thumbnailImageView.setImageBitmap(BitmapFactory.decodeByteArray(_rawImage, 0, _rawImage.length));
                } catch(Exception e) {
                    Log.w(TAG, "Exception caught in setViewValue" + e );
                }

                // Set grayscale for row specified by cursor
                ColorMatrixColorFilter _filter = null;
                // Rows whose phase has not started are drawn grayscale at 30 percent opacity. A
                // null filter clears any earlier grayscale, because grid views are recycled
                // between rows.
                if (!_phase.isStarted()) { // If not copied
                   ColorMatrix _matrix = new ColorMatrix();
                   _matrix.setSaturation(0); // Change saturation
                   _filter = new ColorMatrixColorFilter(_matrix);
                }
                _thumbnailImageView.setColorFilter(_filter);

                // Set alpha for row specified by cursor
                _thumbnailImageView.setAlpha(_phase.isStarted() ? 1.0f : 0.3f);
            }

            break;

        case "length":

            final ProgressBar _bitmapProgressBar = (ProgressBar) view;
            // IMAGE_OPEN shows an indeterminate bar, IMAGE_PROGRESS shows a percentage, and any
            // other phase removes the bar from layout.
            if (_phase == ImagePushManager.Phase.IMAGE_OPEN) {
                _bitmapProgressBar.setVisibility(View.VISIBLE);
                _bitmapProgressBar.setIndeterminate(true);

            } else if (_phase == ImagePushManager.Phase.IMAGE_PROGRESS) {
                long length = cursor.getLong(columnIndex);
                long totalLength =
                        cursor.getLong(cursor.getColumnIndex("total_length"));
                // With 250000 of 1000000 bytes received, p is 25.0 and the bar shows 25 of 100;
                // the bar stays invisible while length is 0.
                float p = ((float)length / (float)totalLength) * 100; 
                _bitmapProgressBar.setVisibility(length > 0 ? View.VISIBLE : View.INVISIBLE);
                _bitmapProgressBar.setIndeterminate(false);
                _bitmapProgressBar.setMax(100);
                _bitmapProgressBar.setProgress((int)(p));

            } else {
                _bitmapProgressBar.setVisibility(View.GONE);
            }

            break;

        case "phase":

            // Set Progress bar
            // Set state for activity indicator
            final ProgressBar _progressBar =  (ProgressBar) view;
            // The spinner shows during PREPARE_START, START and THUMBNAIL_OPEN, before the image
            // copy opens.
            boolean _isVisible = (
                    _phase == ImagePushManager.Phase.PREPARE_START // 1st
                    || _phase == ImagePushManager.Phase.START // 2nd
                    || _phase == ImagePushManager.Phase.THUMBNAIL_OPEN); // 3rd 

            // If this item is transcoding, also show activity indicator here
            if (!_isVisible && isTranscoding()) {
                final String _path = cursor.getString(cursor.getColumnIndex("name"));
                File _file = new File(_path);
                _isVisible = (_isVisible || isTranscoding(_file.getName()));
            }

            _progressBar.setVisibility(_isVisible ? View.VISIBLE : View.GONE);
            break;

        case "name":

            // Set status
            // Set icon to status view(name view)
            final TextView _statusTextView = (TextView) view;
            final String _status;
            // Started rows show the file name, or the transcode title while that file is
            // transcoding. Canceled rows show canceled. Any other row shows not_copied after a
            // canceled push and waiting before that.
            if (_phase.isStarted()) {
                final String _path = cursor.getString(columnIndex);
                File _file = new File(_path);
                if (isTranscoding(_file.getName())) {
                    _status = getResources()
                            .getString(R.string.transcode_progress_title);

                } else {
                    _status = _file.getName();
                }

            } else if (_phase.isCanceled()) {
                _status = getResources().getString(R.string.canceled);

            } else {
                _status = getResources().getString(
                        mIsCanceled ? R.string.not_copied : R.string.waiting);
            }

            _statusTextView.setText(_status);

            break;

        default:
            return false;
        }
        return true;

    } // public boolean setViewValue(View view, Cursor cursor, int columnIndex)

    /**
     * Both queries pass no projection or selection, so every column and row is returned. Only the
     * images query is ordered, by ui_index, so grid positions follow that index.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
        case LOADER_ID_IMAGES:
            return new CursorLoader(this,
                    ImagePushProvider.ImagePushProviderColumns.CONTENT_URI,
                    null,
                    null,
                    null,
                    "ui_index ASC");

        case LOADER_ID_PHASE:
            return new CursorLoader(this,
                    ImagePushPhaseProvider.ImagePushPhaseProviderColumns.CONTENT_URI,
                    null,
                    null,
                    null,
                    null);

        default:
            return null;
        }

    }

    /**
     * Image loads feed the grid and the video flag; phase loads feed the status area. An empty
     * phase cursor only logs a warning and changes nothing.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        final int id = loader.getId();

        switch (id) {

        case LOADER_ID_IMAGES:

            ((SimpleCursorAdapter) mGridView.getAdapter()).swapCursor(cursor);
            // Get information for Each ImagePush phase
            if (cursor.moveToFirst()) {
                onImagePushEachImagePhaseChanged(cursor);
            }

            break;

        case LOADER_ID_PHASE:

            if (cursor.moveToFirst()) {

                onImagePushStatusChanged(ImagePushManager.Phase.fromInt(cursor.getInt(cursor
                                .getColumnIndex("phase"))),
                        cursor);

            } else {
                Log.w(TAG, "Fail Cursor.moveToFirst() onLoadFinished(" + loader.getId() + ")");
            }

            break;

        default:
            break;

        }

    }

    /**
     * Drops the grid's cursor so the adapter holds no cursor the loader is about to close; the
     * phase cursor is never kept, so nothing is needed for it.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == LOADER_ID_IMAGES) {
            ((SimpleCursorAdapter) mGridView.getAdapter()).swapCursor(null);
        }

    }

    // Called when the images loaded from ImagePushProvider change
    private void onImagePushEachImagePhaseChanged(Cursor cursor) {
        // Judge if video or not 
        if(cursor.getColumnIndex("length")
                != -1) {
            // The cursor is still on the first row, so the video flag reflects only the first
            // image of the push.
            String mimeType =
                    cursor.getString(cursor.getColumnIndex("mime_type"));
            mIsVido = MediaStoreUtil.isVideoType(mimeType);
        }
    }



    /**
     * Every phase ends by updating the cancel button. IMAGE_OPEN also updates the copy counter and
     * scrolls the grid, and COMPLETE also starts the wait-then-finish task.
     */
    private void onImagePushStatusChanged(final ImagePushManager.Phase _phase, final Cursor _cursor) {

        switch (_phase) {
        case IMAGE_OPEN: { // Copying
            // hide waiting message
            // stop activity indicator
            setMessageVisibility(false);
            setVisibilityActivityIndicator(false);

            // Set copy status text view
            final int _image_pos = _cursor.getInt(_cursor.getColumnIndex("num_in_copying"));
            final int _image_max = _cursor.getInt(_cursor.getColumnIndex("num_to_receive"));
            setStatusText(String.format(
                                    getString(R.string.fmt_image_push_copying),
                                    _image_pos,
                                    _image_max));

            // Move to the position of the image being copied; grid positions start at 0, so need (-1)
            scrolToVisible((_image_pos - 1));

            break;
        }

        case COMPLETE: {
            // Get information from ImagePushPhaseProvider backed storage
            final ImagePushTransferType _transferType
                = ImagePushTransferType.fromString(
                    _cursor.getString(_cursor
                                         .getColumnIndex("transfer_type")));
            // The same num_in_copying column is read here as the number of images received, which
            // is shown in the completion status.
            final int _numOfImagesReceived
                = _cursor.getInt(_cursor
                                    .getColumnIndex("num_in_copying"));
            final Cause _cause = Cause.fromInt(_cursor.getInt(
                                                 _cursor.getColumnIndex("cancelled")));
            final boolean _isExistsFilesGeoTagSaved
                = _cursor.getInt(_cursor.getColumnIndex(
                                        "is_exists_files_geo_tag_saved")) == 1;

            // Every needed column has been read into finals above, so the task never touches the
            // cursor. It sleeps in loops, so it runs off the main thread, and onPostExecute then
            // calls onImagePushComplete on the main thread.
            final AsyncTask<Void, Integer, Void> _task
                = new AsyncTask<Void, Integer, Void>() {
                    @Override
                    protected Void doInBackground(Void... arg0) {
                        // A canceled push skips all waiting and goes straight to
                        // onImagePushComplete.
                        if (_cause.isCanceled()) {
                            return null;
                        }
                        // For a video, wait until transcoding has started or already ended
                        if (mIsVido) {
                            // Polls every 250 ms until some file is in TRANSCODING or every
                            // tracked file has ended; an empty map does not count as ended. After
                            // that, the next loop polls once a second until no file is in
                            // TRANSCODING.
                            while (true) {
                                if (isTranscoding()) { break; } // now incoming video going to transcode
                                if (isTranscodingEndOrFail()) { break; } // Already finished transcoding
                                ThreadUtil.sleep(250);
                            }
                        }
                        // Wait while transcoding
                        while (isTranscoding()) { ThreadUtil.sleep(1000); }
                        return null;
                    }

                    @Override
                    protected void onProgressUpdate(Integer... progressArray) { }

                    @Override
                    protected void onPostExecute(Void result) {
                        // Post action for all ImagePush transfer types
                        onImagePushComplete(_transferType,
                                            _numOfImagesReceived,
                                            _cause,
                                            _isExistsFilesGeoTagSaved);
                    }
                };

                _task.execute();
            break;
            }

        default:
            break;
        }

        // Show the cancel menu unless the push has ended or completed
        setIsVisibleCancelButton(!(_phase == ImagePushManager.Phase.END
                || _phase == ImagePushManager.Phase.COMPLETE));

    }

    /**
     * Runs on the main thread from onPostExecute. If the push was not canceled, the transfer type
     * picks the next step. If the camera stopped it, an alert is shown and OK finishes the
     * activity. Any other cancellation only updates the status and the flag.
     */
    private void onImagePushComplete(final ImagePushTransferType _type,
                final int _numOfImagesReceived,
                final Cause _cause,
                final boolean _isExistsFilesGeoTagSaved) {
        Log.d(TAG,
              "onImagePushComplete(" + _type
              + ", " + _numOfImagesReceived
              + ", " + _cause
              + ", " + _isExistsFilesGeoTagSaved
              + ")");

        // Set status for display
        setStatusText(String.format(getString(R.string.fmt_image_push_complete),
                                    _numOfImagesReceived));

        // Set before branching, so any later grid redraw marks unstarted rows as not_copied.
        mIsCanceled = _cause.isCanceled();

        if (!_cause.isCanceled()) {
            switch (_type) {
            case USER_SELECT:
                // With the auto sorting preference set, a USER_SELECT push finishes at once;
                // otherwise the action panel is prepared and shown.
                if (AppPreferences.getAutoSortingToSceneAlbumID(mApplicationContext)) {
                    finishOnUiThread();

                } else {
                    // Items are prepared through the content resolver and handed to the handler.
                    // showActionPanel posts to the main looper, so the handler's calling thread
                    // does not matter.
                    PostReceiveActionPanel.Helper.prepareItems(
                            getContentResolver(),
                            this,
                            new PostReceiveActionPanel.ItemsPreparedHandler() {
                                @Override
                                public void onItemsPrepared(
                                        List<PostReceiveActionPanel.Image> images) {
                                    showActionPanel(images,
                                                    _isExistsFilesGeoTagSaved);
                                }
                            });
                }
                break;

            case SILENT:
                showWaitingAlert(IMAGE_PUSH_WITA_ALERT_MILLIS);
                break;

            case DIFF:
            case AUTO:
            case ONE_TIME_SHARE:
                finishOnUiThread();
                break;

            default:
                break;
            }

        } else if (_cause.isStopByCamera()) { // Cancelled by camera
          showOperationCancelledAlert(true);
        }
    }

    /**
     * Each transcode event stores the new state under the source path, replacing any earlier state
     * for that path, then redraws the grid so the name and spinner cells pick it up.
     */
    private synchronized void onTranscodeStart(String srcPath) {
        Log.v(TAG, "onTranscodeStart(" + srcPath + ")");
        mTranscodeStatusDict.put(srcPath, TranscodeStatus.TRANSCODING);
        forceNotifyDataSetChanged();
    }

    /**
     * Progress events are received but not stored, so the grid shows no per-file transcode
     * percentage.
     */
    private void onTranscodeProgress(String srcPath, double progress) {
        // Do nothing
    }

    private synchronized void onTranscodeComplete(String srcPath, String destPath, long durationMillis) {
        mTranscodeStatusDict.put(srcPath, TranscodeStatus.DID_TRANSCODE);
        forceNotifyDataSetChanged();
    }

    private synchronized void onTranscodeError(String srcPath, String message) {
        mTranscodeStatusDict.put(srcPath, TranscodeStatus.DID_FAIL);
        forceNotifyDataSetChanged();
    }

    private void forceNotifyDataSetChanged() {
        ((SimpleCursorAdapter) mGridView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Only entries still in TRANSCODING match, so an entry stops matching after it moves to
     * DID_TRANSCODE or DID_FAIL. Keys are full source paths from the broadcast and name is a bare
     * file name, so the test is a suffix match: key "/x/y/CIMG0001.MOV" matches name
     * "CIMG0001.MOV".
     */
    private synchronized boolean isTranscoding(String name) {
        for (String key : mTranscodeStatusDict.keySet()) {
            if (key.endsWith(name)
                    && TranscodeStatus.TRANSCODING == mTranscodeStatusDict.get(key)) {
                return true;
            }
        }

        // Not found
        return false;
    }

    /**
     * True while any file is still in TRANSCODING; false on an empty map.
     */
    private synchronized boolean isTranscoding() {
        return mTranscodeStatusDict.containsValue(TranscodeStatus.TRANSCODING);
    }

    /**
     * True only when the map is non-empty and isEnd() is true for every stored state.
     */
    private synchronized boolean isTranscodingEndOrFail() {
        boolean allEnded = !mTranscodeStatusDict.isEmpty();
        for (TranscodeStatus status : mTranscodeStatusDict.values()) {
            if (!status.isEnd()) { allEnded = false; break; }
        }
        return allEnded;
    }

    /**
     * Each call creates a fresh receiver; onPause stops it under the same setting check, so starts
     * and stops stay paired.
     */
    private void startWatchTranscode() {
        mTranscodeWatchReceiver = new TranscodeWatchReceiver();
        mTranscodeWatchReceiver.registerFormal(mApplicationContext);
    }

    private void stopWatchTranscode() {
        if (null != mTranscodeWatchReceiver) {
            mTranscodeWatchReceiver.unregisterFormal(mApplicationContext);
            mTranscodeWatchReceiver = null;
        }
    }

    /**
     * Dispatches the transcode broadcast to the four handlers by its MESSAGE extra; unknown
     * messages are ignored and unknown actions are logged.
     */
    private class TranscodeWatchReceiver extends BroadcastReceiverWithFilter {
        @Override
        public IntentFilter filter() {
            return filterWithActions("jp.co.dradania.exilimconnect.MovTranscodeService.TRANSCODE");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
            case "jp.co.dradania.exilimconnect.MovTranscodeService.TRANSCODE":
                // Watch transcode
                final String srcPath = intent.getStringExtra("PATH");
                final String message = intent.getStringExtra("MESSAGE");
                // A switch on a null String throws, so each broadcast of this action must carry a
                // MESSAGE extra.
                switch (message) {
                case "START":
                    onTranscodeStart(srcPath);
                    break;

                case "PROGRESS":
                    // Missing numeric extras default to 0 here and for DURATION below.
                    final double progress = intent.getDoubleExtra("PROGRESS",
                                                                  0);
                    onTranscodeProgress(srcPath, progress);
                    break;

                case "COMPLETE":
                    final long transcodingTime = intent.getLongExtra("DURATION",
                                                                     0);
                    final String destPath = intent.getStringExtra("DST_PATH");
                    onTranscodeComplete(srcPath, destPath, transcodingTime);
                    break;

                case "ERROR":
                    final String errorMessage = intent.getStringExtra("ERROR");
                    onTranscodeError(srcPath, errorMessage);
                    break;

                default:
                    break;
                }
                break;

            default:
                Log.w(TAG, "Unknown action: \"" + action + "\"");
                break;

            }
        }

    }

    /**
     * Builds the panel on the main looper. Any selected action finishes the activity, and the four
     * share or preview actions turn the camera's wifi off first.
     */
    private void showActionPanel(final List<PostReceiveActionPanel.Image> inImages,
                                 final boolean isExistsFilesGeoTagSaved) {
        // Show action panel when reached phase COMPLETE
        HandlerUtil.postOnMainLooper(new Runnable() {
            @Override
            public void run() {

                mActionPanel = new PostReceiveActionPanel(inImages,
                                                          ReceivePhotoActivity.this,
                                                          true);
                mActionPanel.show(isExistsFilesGeoTagSaved,
                                  new PostReceiveActionPanel.ActionSelectedListener() {
                        @Override
                        public void onActionSelected(
                                PostReceiveActionPanel.ActionType actionType) {
                            switch (actionType) {
                            case SHARE_BY_SCENE:
                            case PREVIEW_BY_SCENE:
                            case PREVIEW_BY_SCENE_BUT_APP_NOT_FOUND:
                            case SEND_TO_SNS:
                                // Turn wifi off
                                wifiOff();
                                break;
                            default:
                                break;
                            }
                            ReceivePhotoActivity.this.finish();
                        }
                });
            }
        });

    }

    /**
     * The alert's OK button finishes the activity only when isFinishActivity is true; the caller
     * here passes true.
     */
    private void showOperationCancelledAlert(final boolean isFinishActivity) {

        HandlerUtil.postOnMainLooper(new Runnable() {
            @Override
            public void run() {

                AlertUtil.warningAlert(ReceivePhotoActivity.this,
                           R.string.error, R.string.operation_cancelled,
                           new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                   if (isFinishActivity) {
                                       ReceivePhotoActivity.this.finishOnUiThread();
                                   }
                               }
                });
            }
        });

    }

    /**
     * new Handler() binds to the calling thread's looper, so this must run on the main thread, as
     * it does from onImagePushComplete. The alert cannot be dismissed by the user; after
     * delayMillis it is dismissed and the activity finishes.
     */
    private void showWaitingAlert(final int delayMillis) {
        final Handler _handler = new Handler();

        final AlertDialogFragment theAlertDialogFragment = AlertDialogFragment.newInstance();
        theAlertDialogFragment.setTitle(R.string.receive_photo);
        theAlertDialogFragment.setMessage(R.string.transfer_complete);
        theAlertDialogFragment.setCancelable(false);

        theAlertDialogFragment.showAlert(ReceivePhotoActivity.this);


        // Dismiss the alert and finish after the delay
        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                theAlertDialogFragment.dismiss();
                ReceivePhotoActivity.this.finish();
            }
        }, delayMillis);
    }

    /**
     * Cancel and up are shown one at a time: the up arrow is hidden while the cancel item is
     * visible, and shown while it is hidden.
     */
    private void setIsVisibleCancelButton(final boolean _flag) {
        mIsVisibleCancelButton = _flag;
        ActionBar _actionBar = getActionBar();
        if (_actionBar != null) {
            _actionBar.setDisplayHomeAsUpEnabled(!_flag);
        }
        invalidateOptionsMenu();
    }

    private void setStatusText(final String _text) {
        mStatusTextView.setText(_text);
    }

    private void setMessageText(final int _resId) {
        mMessageTextView.setText(_resId);
    }

    private void setMessageVisibility(final boolean _isVisible) {
        mMessageTextView.setVisibility(_isVisible ? View.VISIBLE : View.GONE);
    }

    private void setVisibilityActivityIndicator(final boolean _flag) {
        mActivityIndicator.setVisibility(_flag ? View.VISIBLE : View.GONE);
    }


    /**
     * Posted to the main looper, so the scroll runs after the current load callback returns.
     */
    private void scrolToVisible(final int inPosition) {
        HandlerUtil.postOnMainLooper(new Runnable() {
            @Override
            public void run() {
                mGridView.smoothScrollToPosition(inPosition);
            }
        });
    }



    /**
     * Called only from the action panel, which appears after a USER_SELECT push completes; the
     * null argument is passed through to CameraManager.wifiOff.
     */
    private void wifiOff() {
        // Turn wifi off
        mCameraManager.wifiOff(null);
    }

    /**
     * runOnUiThread runs the finish at once when already on the main thread and posts it
     * otherwise, so the alert listener and the completion path can both call this.
     */
    private void finishOnUiThread() {
        // Finish activity from UI(main) thread.
       runOnUiThread(
               new Runnable() {
                  @Override
                  public void run() {
                      finish();
                  }
               });
    }

}
