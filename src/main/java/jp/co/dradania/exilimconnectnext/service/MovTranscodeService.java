package jp.co.dradania.exilimconnectnext.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.media.AACEncoder;
import jp.co.dradania.exilimconnectnext.media.MediaMuxerWrapper;
import jp.co.dradania.exilimconnectnext.util.FileUtil;
import jp.co.dradania.exilimconnectnext.util.MediaStoreUtil;

/**
 * MOVファイルをmp4に変換するサービス
 * <p>
 * The MOV's video track is copied as it is and its ADPCM sound is encoded to AAC, into an .mp4 of
 * the same name beside it. Requests run one after another on a worker thread, in the foreground
 * with a progress notification. Each one is reported by a global broadcast of ACTION_TRANSCODE:
 * START, PROGRESS (repeatedly), then COMPLETE or ERROR.
 */
public class MovTranscodeService extends Service {

    /**
     * The action and extra names are the strings that TranscodeManager, MediaBrowserActivity and
     * ReceivePhotoActivity listen for.
     */
    public static final String ACTION_TRANSCODE = "jp.co.dradania.exilimconnect.MovTranscodeService.TRANSCODE";

    /** Request and broadcast: the MOV's path */
    public static final String EXTRA_PATH = "PATH";
    public static final String EXTRA_DELETE_ORIGINAL_MOV = "DELETE_ORIGINAL_MOV";
    public static final String EXTRA_REGISTER_IMAGE_TO_GALLERY = "REGISTER_IMAGE_TO_GALLERY";

    /** One of the MESSAGE_ values */
    public static final String EXTRA_MESSAGE = "MESSAGE";
    /** With MESSAGE_PROGRESS: 0.0 to 1.0 */
    public static final String EXTRA_PROGRESS = "PROGRESS";
    /** With MESSAGE_COMPLETE: the movie's duration in msec, and the mp4's path */
    public static final String EXTRA_DURATION = "DURATION";
    public static final String EXTRA_DST_PATH = "DST_PATH";
    /** With MESSAGE_ERROR: the error message */
    public static final String EXTRA_ERROR = "ERROR";

    public static final String MESSAGE_START = "START";
    public static final String MESSAGE_PROGRESS = "PROGRESS";
    public static final String MESSAGE_COMPLETE = "COMPLETE";
    public static final String MESSAGE_ERROR = "ERROR";

    private static final String TAG = MovTranscodeService.class.getSimpleName();

    private static final int NOTIFICATION_ID = 0x4D4F56;
    private static final String NOTIFICATION_CHANNEL_ID = "transcode";
    private static final int DEFAULT_SAMPLE_BUFFER_SIZE = 1024 * 1024;

    private ExecutorService mExecutor;
    private NotificationManager mNotificationManager;
    private Notification.Builder mNotificationBuilder;
    /** The last progress reported, in percent, so that only changes are reported */
    private int mLastPercent;

    @Override
    public void onCreate() {
        Log.v(TAG, "onCreate");
        mExecutor = Executors.newSingleThreadExecutor();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.transcode_progress_title), NotificationManager.IMPORTANCE_LOW));
            mNotificationBuilder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
        } else {
            mNotificationBuilder = new Notification.Builder(this);
        }
        mNotificationBuilder.setSmallIcon(R.drawable.app_statusbar)
                .setContentTitle(getString(R.string.transcode_progress_title))
                .setOngoing(true);
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        mExecutor.shutdown();
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        Log.v(TAG, "onStartCommand(" + intent + ", flags=" + flags + ", startId=" + startId + ")");
        final String path = intent.getStringExtra(EXTRA_PATH);
        final boolean deleteOriginal = intent.getBooleanExtra(EXTRA_DELETE_ORIGINAL_MOV, false);
        final boolean register = intent.getBooleanExtra(EXTRA_REGISTER_IMAGE_TO_GALLERY, false);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                transcode(path, deleteOriginal, register);
                // Stops the service only after its last request
                stopSelf(startId);
            }
        });
        // A request lost with the process is not redone
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service. Binding is not supported.
        return null;
    }

    /**
     * MOVファイルをmp4に変換する
     *
     * @param path           MOVファイルのパス
     * @param deleteOriginal 変換後にMOVファイルを削除する
     * @param register       変換後にmp4をメディアに登録する
     */
    private void transcode(String path, boolean deleteOriginal, boolean register) {
        Log.d(TAG, "transcode(" + path + ")");
        sendBroadcast(newIntent(path, MESSAGE_START));
        mLastPercent = -1;
        mNotificationBuilder.setContentText(new File(path).getName());
        startForeground(NOTIFICATION_ID, mNotificationBuilder.setProgress(100, 0, false).build());

        File src = new File(path);
        String name = src.getName();
        File dst = new File(src.getParentFile(), FileUtil.stringByDeletingPathExtension(src) + ".mp4");
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxerWrapper muxer = null;
        try {
            extractor.setDataSource(path);
            MediaFormat videoFormat = null;
            for (int i = 0; i < extractor.getTrackCount() && videoFormat == null; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    extractor.selectTrack(i);
                    videoFormat = format;
                }
            }
            if (videoFormat == null) {
                throw new IOException("No video track in " + name);
            }

            muxer = new MediaMuxerWrapper(dst.getPath());
            muxer.setVideoFormat(videoFormat);
            if (videoFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                muxer.setOrientationHint(videoFormat.getInteger(MediaFormat.KEY_ROTATION));
            }

            // The sound first: the encoder adds its track and starts the muxer. It makes the first
            // half of the progress.
            AACEncoder encoder = new AACEncoder(path, muxer) {
                @Override
                protected void onProgress(double progress) {
                    reportProgress(path, progress / 2);
                }
            };
            boolean hasSound = encoder.parse();
            if (hasSound) {
                encoder.waitForEnd();
            } else {
                muxer.start();
            }

            long durationUs = videoFormat.containsKey(MediaFormat.KEY_DURATION) ? videoFormat.getLong(MediaFormat.KEY_DURATION) : 0;
            long lastTimeUs = copyVideo(path, extractor, muxer, videoFormat, durationUs, hasSound ? 0.5 : 0);
            muxer.stop();
            muxer.release();
            muxer = null;
            reportProgress(path, 1.0);

            if (register) {
                // The mp4 stands whether or not the media store takes it
                try {
                    Uri uri = MediaStoreUtil.insert(this, "video/mp4", dst, null, null, new Date(src.lastModified()));
                    MediaStoreUtil.registThumbnail(this, uri, true);
                } catch (RuntimeException e) {
                    Log.w(TAG, "Fail to register " + dst + ": " + e);
                }
            }
            if (deleteOriginal && !src.delete()) {
                Log.w(TAG, "Fail to delete " + path);
            }

            Intent intent = newIntent(path, MESSAGE_COMPLETE);
            intent.putExtra(EXTRA_DST_PATH, dst.getPath());
            intent.putExtra(EXTRA_DURATION, Math.max(durationUs, lastTimeUs) / 1000);
            sendBroadcast(intent);

        } catch (Exception e) {
            Log.e(TAG, "Fail to transcode " + path + ": " + e);
            if (muxer != null) {
                try {
                    muxer.stop();
                } catch (Exception stopError) {
                    Log.w(TAG, "Fail to stop the muxer: " + stopError);
                }
                muxer.release();
            }
            if (dst.exists() && !dst.delete()) {
                Log.w(TAG, "Fail to delete " + dst);
            }
            Intent intent = newIntent(path, MESSAGE_ERROR);
            intent.putExtra(EXTRA_ERROR, e.getMessage() != null ? e.getMessage() : e.toString());
            sendBroadcast(intent);

        } finally {
            extractor.release();
            stopForeground(true);
        }
    }

    /**
     * Copies the selected video track's samples to the muxer.
     *
     * @param progressStart the progress at which the video starts
     * @return the presentation time of the last sample
     */
    private long copyVideo(String path, MediaExtractor extractor, MediaMuxerWrapper muxer, MediaFormat format,
                           long durationUs, double progressStart) {
        ByteBuffer buffer = ByteBuffer.allocate(format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE) ?
                format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : DEFAULT_SAMPLE_BUFFER_SIZE);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long lastTimeUs = 0;
        while (true) {
            buffer.clear();
            int size = extractor.readSampleData(buffer, 0);
            if (size < 0) {
                return lastTimeUs;
            }
            long timeUs = extractor.getSampleTime();
            int flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            info.set(0, size, timeUs, flags);
            muxer.writeVideoSampleData(buffer, info);
            lastTimeUs = Math.max(lastTimeUs, timeUs);
            if (durationUs > 0) {
                reportProgress(path, progressStart + (1 - progressStart) * Math.min(1.0, (double) timeUs / durationUs));
            }
            extractor.advance();
        }
    }

    /**
     * Broadcasts the progress and shows it in the notification, when its percentage changed.
     */
    private void reportProgress(String path, double progress) {
        int percent = (int) (progress * 100);
        if (percent != mLastPercent) {
            mLastPercent = percent;
            mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.setProgress(100, percent, false).build());
            Intent intent = newIntent(path, MESSAGE_PROGRESS);
            intent.putExtra(EXTRA_PROGRESS, progress);
            sendBroadcast(intent);
        }
    }

    private Intent newIntent(String path, String message) {
        Intent intent = new Intent(ACTION_TRANSCODE);
        intent.putExtra(EXTRA_PATH, path);
        intent.putExtra(EXTRA_MESSAGE, message);
        return intent;
    }
}
