/*
 * Shows one directory's contents as a three-column thumbnail grid. Tapping a subdirectory opens a
 * new instance of this activity for it, and tapping a file opens a full-screen dialog fragment.
 * Two loaders share the activity: one fills the adapter with the items of mDirectory, and the
 * other is restarted from the adapter's getView for each item lacking a thumbnail and redraws the
 * grid when it finishes. The dialog picks actions by file extension: transcoding, playback, atom
 * parsing, or m4a conversion for MOV; playback or parsing for mp4; direct playback for m4a.
 * Transcode progress arrives by broadcast to a receiver registered only while watching, and a
 * finished transcode makes the activity reload its list.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.media.AACDecoder;
import jp.co.dradania.exilimconnectnext.media.AACEncoder;
import jp.co.dradania.exilimconnectnext.media.ADPCMExtractor;
import jp.co.dradania.exilimconnectnext.media.ImageFileWithThumbnail;
import jp.co.dradania.exilimconnectnext.media.ImageFileWithThumbnailListLoader;
import jp.co.dradania.exilimconnectnext.media.ImageFileWithThumbnailLoader;
import jp.co.dradania.exilimconnectnext.media.MovPlayer;
import jp.co.dradania.exilimconnectnext.media.atom.AtomParser;
import jp.co.dradania.exilimconnectnext.util.AlertDialogFragment;
import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;
import jp.co.dradania.exilimconnectnext.util.FileUtil;

/**
 * ブラウザ画面
 * フォルダ階層ごとに新しいActivityを開いて表示する
 */
public class MediaBrowserActivity extends Activity implements AdapterView.OnItemClickListener {

    /*== static ===============================================================*/

    private static final String TAG = MediaBrowserActivity.class.getSimpleName();

    /**
     * Separate IDs keep the list loader and the thumbnail loader apart in the one LoaderManager.
     * Every thumbnail request reuses ID 1, so each restartLoader call replaces the thumbnail
     * loader held under that ID.
     */
    private static final int LOADER_ID_MEDIA_BROWSER = 0;   //メディアブラウザの読み込み用
    private static final int LOADER_ID_LOAD_THUMBNAIL = 1;  //サムネイル読み込み用

    /**
     * Extra holding the directory path; startNextBrowser writes it and onCreate turns it into
     * mDirectory and the title.
     */
    public static  final String INTENTKEY_PATH = "PATH";
    /**
     * Bundle key under which requestThumbnail hands the Parcelable item to
     * LoadThumbnailCallbacks.onCreateLoader.
     */
    private static final String KEY_ITEM = "ITEM";

    /**
     * Used both as the grid's column count and as the divisor when getView sizes each cell, so the
     * two stay consistent if this changes.
     */
    private static final int NUM_OF_COLUMNS = 3;            //GridViewの列数

    /*== instance =============================================================*/

    private File mDirectory;                                //管理するディレクトリ
    private App mApplicationContext;                        //アプリケーションクラス
    private GridView mGridView;                             //グリッド部分

    /*== life cycle ===========================================================*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_browser);

        // The Up arrow is enabled only when the theme supplies an action bar.
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        //Intentからパラメータを受け取ってディレクトリを定める
        final Intent intent = getIntent();
        // The PATH extra is expected here; with no Intent, mDirectory stays null and the list
        // loader is still created from it below.
        if (intent != null) {
            final String path = intent.getStringExtra(INTENTKEY_PATH);
            mDirectory = new File(path);
            setTitle(mDirectory.getName());
        }

        mApplicationContext = App.getApp(this);

        mGridView = (GridView)findViewById(R.id.thumbnailsGridView);
        mGridView.setNumColumns(NUM_OF_COLUMNS);
        // The adapter starts empty and is filled only when LoadFileListCallbacks.onLoadFinished
        // delivers the directory list.
        mGridView.setAdapter(new ThumbnailsAdapter(this, R.layout.item_media_browser));
        mGridView.setOnItemClickListener(this);

        //ローダーを初期化する
        getLoaderManager().initLoader(LOADER_ID_MEDIA_BROWSER, null, new LoadFileListCallbacks());
        // Initialized with null args, so the first thumbnail loader gets a null item; real
        // requests arrive through requestThumbnail's restartLoader.
        getLoaderManager().initLoader(LOADER_ID_LOAD_THUMBNAIL, null, new LoadThumbnailCallbacks());
    }

    /*== callback =============================================================*/

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ThumbnailsAdapter adapter = (ThumbnailsAdapter)mGridView.getAdapter();
        ImageFileWithThumbnail file = adapter.getItem(position);

        // The child path is rebuilt from mDirectory plus the item's name, so each folder level
        // becomes its own activity on the back stack, and Back returns to the parent folder.
        if (file.getFile().isDirectory()) {
            startNextBrowser(new File(mDirectory, file.getFile().getName()).getPath());
        } else {
            // Every non-directory item opens the dialog; which actions it offers is decided later
            // by the extension check in action().
            VideoViewFragment
                    .newInstance()
                    .setPath(file.getFile().getPath())
                    .show(this);
        }
    }

    /**
     * ファイル一覧を再読み込みする
     */
    private void requestReload() {
        // Called by the dialog after a successful transcode so the new output file shows up;
        // restartLoader drops the old list loader and builds a new one over mDirectory.
        getLoaderManager().restartLoader(LOADER_ID_MEDIA_BROWSER, null, new LoadFileListCallbacks());
    }

    /*== internal method ======================================================*/

    /**
     * サムネイルを要求する
     * @param file
     */
    private void requestThumbnail(ImageFileWithThumbnail file) {
        // A null item is ignored, so no loader is restarted.
        if (file != null) {
            Bundle args = new Bundle();
            args.putParcelable(KEY_ITEM, file);
            // getView calls this each time it binds an item whose hasThumbnail() is false, so
            // re-binding the same item repeats the request until the item reports a thumbnail.
            getLoaderManager().restartLoader(LOADER_ID_LOAD_THUMBNAIL, args, new LoadThumbnailCallbacks());
        }
    }

    /**
     * 次のブラウザを開く
     * @param path
     */
    private void startNextBrowser(String path) {
        // Always starts a fresh instance of this activity, one per directory level.
        Intent intent = new Intent(this, MediaBrowserActivity.class);
        intent.putExtra(INTENTKEY_PATH, path);
        startActivity(intent);
    }

    /*== instance =============================================================*/

    /**
     * ファイル一覧を読み込むローダーのコールバック
     *
     * これで読み込んだリストをAdapterに追加する
     *
     */
    private class LoadFileListCallbacks implements LoaderManager.LoaderCallbacks<List<ImageFileWithThumbnail>> {

        @Override
        public Loader<List<ImageFileWithThumbnail>> onCreateLoader(int id, Bundle args) {
            // The loader is built over mDirectory as it is when the loader is created or
            // restarted.
            return new ImageFileWithThumbnailListLoader(MediaBrowserActivity.this, mDirectory);
        }

        @Override
        public void onLoadFinished(Loader<List<ImageFileWithThumbnail>> loader, List<ImageFileWithThumbnail> data) {
            ThumbnailsAdapter adapter = (ThumbnailsAdapter)mGridView.getAdapter();
            // Clearing before addAll replaces the whole grid content, so a reload never leaves
            // stale or duplicated entries.
            adapter.clear();
            adapter.addAll(data);
        }

        @Override
        public void onLoaderReset(Loader<List<ImageFileWithThumbnail>> loader) {
            // On reset the grid is emptied so it holds no items from the discarded list.
            ThumbnailsAdapter adapter = (ThumbnailsAdapter)mGridView.getAdapter();
            adapter.clear();
        }
    }

    /**
     * サムネイルを取得するローダータスクのコールバック
     */
    private class LoadThumbnailCallbacks implements LoaderManager.LoaderCallbacks<ImageFileWithThumbnail> {

        @Override
        public Loader<ImageFileWithThumbnail> onCreateLoader(int id, Bundle args) {
            // args is null for the initial initLoader call in onCreate, so file stays null in that
            // case.
            ImageFileWithThumbnail file = null;
            if (args != null) {
                file = args.getParcelable(KEY_ITEM);
            }

            return new ImageFileWithThumbnailLoader(MediaBrowserActivity.this, file);
        }

        @Override
        public void onLoadFinished(Loader<ImageFileWithThumbnail> loader, ImageFileWithThumbnail data) {
            //GridViewを更新する
            ThumbnailsAdapter adapter = (ThumbnailsAdapter)mGridView.getAdapter();
            // The delivered item is not put into the adapter; the grid is only redrawn, so getView
            // shows whatever bitmap each adapter item now reports through getBitmap().
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onLoaderReset(Loader<ImageFileWithThumbnail> loader) {
            //GridViewを更新する
            ThumbnailsAdapter adapter = (ThumbnailsAdapter)mGridView.getAdapter();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * グリッド用カスタムAdapter
     */
    public class ThumbnailsAdapter extends ArrayAdapter<ImageFileWithThumbnail> {
        private LayoutInflater mLayoutInflater;
        /**
         * Layout inflated for each new cell; also passed to the ArrayAdapter superclass.
         */
        private int mLayoutId = 0;

        /**
         * コンストラクタ
         */
        public ThumbnailsAdapter(Context context, int layout_id) {
            super(context, layout_id);
            mLayoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            mLayoutId = layout_id;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            //再利用するView（convertView）がなければ生成する
            if (convertView == null) {
                // Inflated with attachToRoot false because the GridView adds the returned view
                // itself.
                convertView = mLayoutInflater.inflate(mLayoutId, parent, false);
                holder = new ViewHolder();
                holder.imageView = (ImageView)convertView.findViewById(R.id.imageView);
                holder.file_name= (TextView)convertView.findViewById(R.id.file_name);

                //Viewの幅 = スクリーンの幅の1/3
                //高さ = Viewの幅にする（つまりImageViewは正方形）
                int width = getResources().getDisplayMetrics().widthPixels;
                // Integer arithmetic: on a 1080-pixel-wide screen, 1080 / 3 - 4 = 356, giving a
                // 356×356 image and 4 pixels per cell left as a gap.
                int size = width / NUM_OF_COLUMNS - 4;  //画像の間に隙間を開けるためViewを小さくする
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
                holder.imageView.setLayoutParams(params);

                // The holder is stored as the tag so recycled views skip the findViewById lookups.
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder)convertView.getTag();
            }


            //表示に必要な値を設定する
            final ImageFileWithThumbnail item = getItem(position);

            //サムネイルが無い場合は生成を要求する
            if (!item.hasThumbnail()) {
                // A request is made on every bind of an item without a thumbnail, which is how
                // thumbnails are produced lazily for the cells being shown.
                requestThumbnail(item);
            }

            holder.file_name.setText(item.getFile().getName());
            // The bitmap is always set, so a recycled cell's previous image is replaced by
            // whatever this item currently returns.
            holder.imageView.setImageBitmap(item.getBitmap());

            return convertView;
        }
    }

    /**
     * Caches the two child views of one grid cell.
     */
    static class ViewHolder {
        ImageView imageView;
        TextView file_name;
    }

    /**
     * Full-screen, transparent, untitled dialog for one file. The path lives in the arguments
     * bundle, so setPath must be called before show and the value is read back in onCreateDialog.
     */
    public static class VideoViewFragment extends DialogFragment {
        // MovPlayerで再生する場合はtrue
        private static final boolean USE_MOV_PLAYER = false;

        /*== static ===========================================================*/

        private static final String TAG = VideoViewFragment.class.getSimpleName();
        /**
         * Arguments key for the file path written by setPath and read by getPath.
         */
        private static final String KEY_PATH = "PATH";

        /*== instance =========================================================*/
        private String mPath;
        private VideoView mVideoView;
        private SurfaceView mSurfaceView;
        private ProgressBar mActivityIndicator;
        private ProgressBar mProgressBar;
        private TextView mTitle;
        private TextView mMessage;
        private Button mCancelButton;

        private MovPlayer mMovPlayer;
        private ADPCMExtractor mADPCMExtractor;
        /**
         * Created in onStartDecode and written to from onDecoded; it stays null if the buffer-size
         * query fails.
         */
        private AudioTrack mAudioTrack;
        private AACDecoder mAACDecoder;
        /**
         * Set in onDismiss; onDecoded returns its negation, so ADPCM decoding is told to stop once
         * the dialog goes away.
         */
        private boolean mIsWillDismiss;

        /**
         * Registered in transcode(), and unregistered on completion, on error, or on dismissal.
         */
        private BroadcastReceiverWithFilter mTranscodeWatchReceiver = new TranscodeWatchReceiver();
        private App mApplicationContext;

        /**
         * Wall-clock start time used to report the elapsed transcode time on completion.
         */
        private long mTranscodeStartAt;
        /**
         * Guards unregistering so that only one of complete, error, or dismiss unregisters the
         * receiver.
         */
        private boolean mIsTranscodeWatching;

        /*== life cycle =======================================================*/

        public static VideoViewFragment newInstance() {
            // An empty arguments bundle is set up front; without it getArguments() in setPath
            // would return null and throw.
            VideoViewFragment fragment = new VideoViewFragment();
            fragment.setArguments(new Bundle());
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Dialog dialog = super.onCreateDialog(savedInstanceState);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.fragment_video_view);
            // The transparent window background and MATCH_PARENT size make the dialog cover the
            // screen.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);

            mSurfaceView = (SurfaceView)dialog.findViewById(R.id.surface_view);
            mVideoView = (VideoView)dialog.findViewById(R.id.video_view);
            mTitle = (TextView)dialog.findViewById(R.id.title);
            mMessage = (TextView)dialog.findViewById(R.id.message);
            mProgressBar = (ProgressBar)dialog.findViewById(R.id.progressBar);
            mActivityIndicator = (ProgressBar)dialog.findViewById(R.id.activityIndicator);
            mCancelButton = (Button)dialog.findViewById(R.id.cancelButton);

            mApplicationContext = App.getApp(getActivity());

            mPath = getPath();
            Log.i(TAG, "onCreateDialog(): "+mPath);

            // Posting defers action() to a later pass of the UI thread, after onCreateDialog has
            // returned the dialog.
            mVideoView.post(new Runnable() {
                @Override
                public void run() {
                    action();
                }
            });

            return dialog;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Set before anything else so a running decode loop sees the flag on its next write.
            mIsWillDismiss = true;
            // Only unregisters if transcode() registered the receiver and neither complete nor
            // error has unregistered it already.
            if (mIsTranscodeWatching) {
                mIsTranscodeWatching = false;
                mTranscodeWatchReceiver.unregisterFormal(getActivity());
            }
            super.onDismiss(dialog);
        }

        /*== public accessor ==================================================*/

        /**
         * 画面表示を行う
         */
        public VideoViewFragment show(Activity activity) {
            String tag = VideoViewFragment.class.getSimpleName();
            super.show(activity.getFragmentManager(), tag);
            return this;
        }

        public VideoViewFragment setPath(String path) {
            // Stored with putCharSequence but read with getString; this works because the stored
            // value is a String.
            getArguments().putCharSequence(KEY_PATH, path);
            return this;
        }

        private String getPath() {
            // An unset path yields an empty string rather than null.
            return getArguments().getString(KEY_PATH, "");
        }

        /*== internal ==========================================================*/

        private void action() {
            Log.i(TAG, "action()");
            // The comparison ignores case, so "clip.mov" and "CLIP.MOV" both take the MOV branch.
            // Any other extension matches no branch, leaving the dialog shown with nothing
            // started.
            String extension = FileUtil.pathExtension(mPath);
            if (extension.equalsIgnoreCase("MOV")) {
                AlertDialogFragment fragment = AlertDialogFragment.newInstance();
                fragment.setNegativeButton();
                // Cancelling the choice list dismisses the whole video fragment, not just the
                // list.
                fragment.setNegativeButtonListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });
                fragment.setTitle(new File(mPath).getName());
                // The array order must match the switch below: index 0 transcodes, 1 plays with
                // ADPCM audio, 2 parses, and 3 converts to m4a.
                fragment.setItems(new String[] { "mp4へ変換", "MOVのまま再生", "atomをパース", "m4aへ変換" },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closes only the choice list; the video fragment stays open to
                                // show progress or playback.
                                dialog.dismiss();
                                switch (which) {
                                    case 0: actionTranscode(); break;
                                    case 1: actionMovPlay(); break;
                                    case 2: actionParseAtom(); break;
                                    case 3: transcodeToM4a(mPath); break;
                                }
                            }
                        });
                fragment.showAlert(getActivity());
            } else if (extension.equalsIgnoreCase("mp4")) {
                AlertDialogFragment fragment = AlertDialogFragment.newInstance();
                fragment.setNegativeButton();
                fragment.setNegativeButtonListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });
                fragment.setTitle(new File(mPath).getName());
                fragment.setItems(new String[] { "mp4を再生", "atomをパース" },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                switch (which) {
                                    case 0: actionMp4Play(); break;
                                    case 1: actionParseAtom(); break;
                                }
                            }
                        });
                fragment.showAlert(getActivity());
            } else if (extension.equalsIgnoreCase("m4a")) {
                // m4a files start playing at once, with no choice list.
                playAAC(mPath);
            }
        }

        /**
         * テストとしてMOVファイルをmp4に変換する
         */
        private void actionTranscode() {
            try {
                // Shows the title, message, and progress bar, and hides both video surfaces while
                // transcoding.
                setupViews(false);
                setupVideoView(false, false);
                mTitle.setText("MOVからmp4への変換テスト");
                mMessage.setText(String.format("%sを変換中", new File(mPath).getName()));

                Log.d(TAG, "actionTranscode: \"" + mPath + "\"");
                transcode(mPath);
            } catch (Exception e) {
                Log.e(TAG, "Exception caught in actionTranscode(): " + e);
            }
        }

        /**
         * MOVを再生する
         */
        private void actionMovPlay() {
            setupVideoView(false, true);
            setupViews(true);
            // true selects the path where ADPCM audio is decoded separately into an AudioTrack
            // alongside the VideoView.
            play(mPath, true);
        }

        private void actionMp4Play() {
            setupVideoView(false, true);
            setupViews(true);
            play(mPath, false);
        }

        /**
         * パースを行う
         */
        private void actionParseAtom() {
            // Called from a list click, so parse() runs on the UI thread; an IOException is only
            // printed.
            AtomParser parser = new AtomParser(mPath);
            try {
                parser.parse();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * UIのセットアップ
         * @param isPlaying
         */
        private void setupViews(boolean isPlaying) {
            // When playing, the title, message, and progress bar are hidden; the activity
            // indicator and cancel button are hidden in both cases.
            mTitle.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
            mMessage.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
            mProgressBar.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
            mActivityIndicator.setVisibility(View.GONE);
            mCancelButton.setVisibility(View.GONE);
        }

        /**
         * ビデオビューの表示・非表示
         * @param isSurfaceVisible
         * @param isVideoVisible
         */
        private void setupVideoView(boolean isSurfaceVisible, boolean isVideoVisible) {
            // The SurfaceView is hidden by every caller here, and the VideoView is shown only for
            // playback.
            mSurfaceView.setVisibility(isSurfaceVisible ? View.VISIBLE : View.GONE);
            mVideoView.setVisibility(isVideoVisible ? View.VISIBLE : View.GONE);
        }

        /**
         * mp4に変換する
         * @param path
         */
        private void transcode(String path) {
            // The receiver is registered and the start time recorded before the transcode is
            // requested, so no early broadcast is missed.
            mTranscodeWatchReceiver.registerFormal(getActivity());
            mIsTranscodeWatching = true;
            mTranscodeStartAt = System.currentTimeMillis();
            mApplicationContext.transcode(path);
        }

        private void transcodeToM4a(String path) {
            try {
                // Any exception during construction or parsing is printed, and no UI feedback is
                // given.
                AACEncoder encoder = new AACEncoder(path, null);
                encoder.parse();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * 変換進捗
         * @param path
         * @param progress
         */
        private void onTranscodeProgress(String path, double progress) {
            // Progress arrives as a fraction; 0.425 becomes 42 out of a maximum of 100.
            mProgressBar.setMax(100);
            mProgressBar.setProgress((int)(progress*100));
        }

        /**
         * 変換成功
         * @param path
         * @param dstPath
         */
        private void onTranscodeComplete(String path, String dstPath, long duration) {
            // Unregistering comes first, so later broadcasts for this job are not handled. When
            // dstPath is null, nothing else happens.
            mIsTranscodeWatching = false;
            mTranscodeWatchReceiver.unregisterFormal(getActivity());
            if (dstPath != null) {
                // For example, started at 10 000 ms and finished at 14 500 ms gives a transcode
                // time of 4 500 ms.
                long transcodeTime = System.currentTimeMillis() - mTranscodeStartAt;
                String message = String.format(
                        "%sに変換されました\n動画の長さ: %dmsec, 変換時間: %dmsec",
                        new File(dstPath).getName(), duration, transcodeTime);
                mMessage.setText(message);
                ((MediaBrowserActivity)getActivity()).requestReload();
            }
        }

        /**
         * 変換エラー
         * @param path
         * @param errorMessage
         */
        private void onTranscodeError(String path, String errorMessage) {
            mIsTranscodeWatching = false;
            mTranscodeWatchReceiver.unregisterFormal(getActivity());
            // The error text from the broadcast replaces the progress message, and the dialog
            // stays open.
            mMessage.setText(errorMessage);
        }

        /**
         * 再生する
         * isDecodeがtrueの場合は音声をADPCMからデコードしてAudioTrackで再生する
         */
        private void play(final String path, boolean isDecode) {
            try {
                if (isDecode) {
                    // The handler's onStartDecode creates and starts the AudioTrack, onDecoded
                    // feeds it samples, and onEndDecode stops and releases it.
                    mADPCMExtractor = new ADPCMExtractor(path, new ADPCMExtractor.DecodeHandler() {
                        @Override
                        public void onStartDecode(int sampleRateHz, int channelCount, int maxInputSize) {
                            Log.d(TAG, "Start ADPCM decode: " + path
                                    + ", SampleRate:" + sampleRateHz
                                    + ", Channels:" + channelCount
                                    + ", MaxInputSize:" + maxInputSize);
                            // A count of exactly 2 selects stereo; any other count falls back to
                            // mono.
                            int channelConfig = channelCount == 2 ?
                                    AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
                            int internalByteSize = AudioTrack.getMinBufferSize(
                                    sampleRateHz, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
                            // If the minimum buffer size cannot be determined, no track is
                            // created, and every later onDecoded call returns false.
                            if (internalByteSize == AudioTrack.ERROR ||
                                    internalByteSize == AudioTrack.ERROR_BAD_VALUE) {
                                return;
                            }
                            // Streaming 16-bit PCM track sized to the minimum buffer, on the music
                            // stream.
                            mAudioTrack = new AudioTrack(
                                    AudioManager.STREAM_MUSIC,
                                    sampleRateHz, channelConfig, AudioFormat.ENCODING_PCM_16BIT,
                                    internalByteSize, AudioTrack.MODE_STREAM);
                            mAudioTrack.play();
                        }

                        @Override
                        public boolean onDecoded(short[] shortArray) {
                            // Without a track nothing is written. Otherwise the samples are
                            // written, blocking in stream mode until queued, and the result turns
                            // false once onDismiss has set mIsWillDismiss.
                            if (mAudioTrack == null) {
                                return false;
                            }
                            mAudioTrack.write(shortArray, 0, shortArray.length);
                            return !mIsWillDismiss;
                        }

                        @Override
                        public void onEndDecode() {
                            // A null track means onStartDecode bailed out, so there is nothing to
                            // release.
                            if (mAudioTrack != null) {
                                mAudioTrack.stop();
                                mAudioTrack.flush();
                                mAudioTrack.release();
                            }
                            Log.d(TAG, "Stop ADPCM decode: " + path);
                        }
                    });
                    mADPCMExtractor.parse();
                    mADPCMExtractor.start();
                }
                // The VideoView plays the same file in both modes; for mp4 it is the only playback
                // started.
                mVideoView.setVideoPath(path);
                mVideoView.start();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        private void playAAC(String path) {
            try {
                // The decoder is kept in a field; exceptions from creating it or from startPlay
                // are only printed.
                mAACDecoder = new AACDecoder();
                mAACDecoder.startPlay(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /*== instance =========================================================*/

        private class TranscodeWatchReceiver extends BroadcastReceiverWithFilter {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // Only the transcode action is expected, because filter() registers just that one;
                // anything else is logged.
                switch (action) {
                    case "jp.co.dradania.exilimconnect.MovTranscodeService.TRANSCODE":
                        final String path = intent.getStringExtra("PATH");
                        // The MESSAGE extra selects progress, completion, or error; any other
                        // value is ignored.
                        switch (intent.getStringExtra("MESSAGE")) {
                            case "PROGRESS":
                                onTranscodeProgress(path,
                                        intent.getDoubleExtra("PROGRESS", 0));
                                break;

                            case "COMPLETE":
                                // A missing DURATION defaults to 0 ms in the completion message.
                                long duration = intent.getLongExtra("DURATION", 0);
                                onTranscodeComplete(path,
                                        intent.getStringExtra("DST_PATH"),
                                        duration);
                                break;

                            case "ERROR":
                                String errorMessage = intent.getStringExtra("ERROR");
                                onTranscodeError(path, errorMessage);
                                break;
                        }
                        break;

                    default:
                        Log.w(TAG, "Unknown action: \"" + action + "\"");
                        break;
                }
            }

            @Override
            public IntentFilter filter() {
                // The single action here is what registerFormal in transcode() listens for.
                return filterWithActions("jp.co.dradania.exilimconnect.MovTranscodeService.TRANSCODE");
            }
        }
    }
}
