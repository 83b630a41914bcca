/*
 * Plays a MOV file. ADPCMExtractor decodes the audio into an AudioTrack, while a MediaCodec thread
 * decodes the video onto a SurfaceView and paces its frames against the audio clock. The
 * constructor parses the file. prepare registers the surface callbacks. The first surfaceChanged
 * resizes the view, and a later one initialises the video decoder; play then starts both the
 * extractor and the video thread. The audio callbacks create, feed and release the AudioTrack, and
 * the first write records mAudioStartTimeNs, which the video thread uses as its time zero. stop
 * and surfaceDestroyed only set flags that the audio callback and the video loop check.
 */
package jp.co.dradania.exilimconnectnext.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.nio.ByteBuffer;

import jp.co.dradania.exilimconnectnext.util.MediaMetadataRetrieverUtil;

public class MovPlayer implements ADPCMExtractor.DecodeHandler, SurfaceHolder.Callback {
    private static final String TAG = MovPlayer.class.getSimpleName();

    private String mPath;
    private SurfaceView mSurfaceView;
    private ADPCMExtractor mADPCMExtractor;
    private AudioTrack mAudioTrack;
    /**
     * -1 means no audio has been written yet; it is set once, on the first onDecoded.
     */
    private long mAudioStartTimeNs = -1;
    private VideoThread mVideoDecoder;
    /**
     * Once set by stop, onDecoded returns false for every later block.
     */
    private boolean mIsWillDismiss;
    /**
     * -1 marks that the video size has not yet been read; the first surfaceChanged replaces both
     * values.
     */
    private float mVideoWidth = -1;
    private float mVideoHeight = -1;

    public MovPlayer(String path, SurfaceView view) throws IOException {
        mPath = path;
        mSurfaceView = view;

        mADPCMExtractor = new ADPCMExtractor(path, this);
        // The file is parsed here, so an IOException from parsing aborts construction.
        mADPCMExtractor.parse();

        mVideoDecoder = new VideoThread();
    }

    public void prepare() {
        mSurfaceView.getHolder().addCallback(this);
    }

    /**
     * The video thread's run() needs init() to have succeeded, so call this only after the surface
     * has been set up. Where the video decoder could not be set up, only the sound plays.
     */
    public void play() throws IOException {
        mADPCMExtractor.start();
        if (mVideoDecoder != null) {
            mVideoDecoder.start();
        }
    }

    public void stop() {
        mIsWillDismiss = true;
    }

    @Override
    public void onStartDecode(int sampleRate, int channel, int type) {
        // Two channels give stereo output. Any other channel count is played as mono. The track
        // uses only the minimum streaming buffer size.
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate
                , channel == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO
                , AudioFormat.ENCODING_PCM_16BIT);
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC
                , sampleRate
                , channel == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO
                , AudioFormat.ENCODING_PCM_16BIT
                , minBufferSize, AudioTrack.MODE_STREAM);
        mAudioTrack.play();
    }

    @Override
    public boolean onDecoded(short[] data) {
        mAudioTrack.write(data, 0, data.length);
        // Taken just after the first write, this time is the reference that the video thread
        // subtracts from the audio timestamps.
        if (mAudioStartTimeNs == -1) {
            mAudioStartTimeNs = System.nanoTime();
        }
        return !mIsWillDismiss;
    }

    @Override
    public void onEndDecode() {
        mAudioTrack.stop();
        mAudioTrack.flush();
        mAudioTrack.release();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.i(TAG, "surfaceCreated");
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int width, int height) {
        Log.i(TAG, "surfaceChanged(" + width + " x " + height + ")");
        // The first call only resizes the view to the video's aspect ratio. The decoder is
        // initialised on the next surfaceChanged, which the relayout is expected to trigger. Later
        // calls set up nothing more: the decoder goes on drawing on the same surface.
        if (mVideoWidth == -1F && mVideoHeight == -1F) {
            // First pass: the view is resized from the file's video size. The decoder waits for
            // the next surfaceChanged.
            MediaMetadataRetrieverUtil.VideoSize size = MediaMetadataRetrieverUtil.extractVideoSize(mPath);
            mVideoWidth = size.width;
            mVideoHeight = size.height;
            resizeSurfaceViewForVideo(mVideoWidth, mVideoHeight);
        } else if (mVideoDecoder != null && mVideoDecoder.mDecoder == null) {
            // When init fails, the decoder is dropped, so play starts only the audio and
            // surfaceDestroyed has nothing to close.
            if (!mVideoDecoder.init(surfaceHolder.getSurface(), mPath)) {
                mVideoDecoder = null;
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Log.i(TAG, "surfaceDestroyed");
        if (mVideoDecoder != null) {
            // close only sets a flag. The video thread leaves its loop and releases the codec and
            // extractor itself.
            mVideoDecoder.close();
        }
    }

    private void resizeSurfaceViewForVideo(float widthOfVideo, float heightOfVideo) {
        final float widthOfLcd = mSurfaceView.getWidth();
        final float heightOfLcd = mSurfaceView.getHeight();
        final float ratioOfVideo = widthOfVideo / heightOfVideo;
        // The cast requires the SurfaceView's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSurfaceView.getLayoutParams();
        // Whichever side limits the fit keeps its full size. For example, a 1920x1080 view and
        // 640x480 video give 3 > 2.25, so the height is kept: 1080 high and 1.333*1080 = 1440
        // wide.
        if (widthOfLcd / widthOfVideo > heightOfLcd / heightOfVideo) {
            // adapting to LcdHeight
            params.width = (int)(ratioOfVideo * heightOfLcd);
            params.height = (int)heightOfLcd;
        } else {
            // adapting to LcdWidth
            params.width = (int)widthOfLcd;
            params.height = (int)(widthOfLcd / ratioOfVideo);
        }
        Log.d(TAG, String.format("Layout size %d, %d from video size %f, %f", params.width, params.height, widthOfVideo, heightOfVideo));
        mSurfaceView.setLayoutParams(params);
    }

    private class VideoThread extends Thread {
        private final String TAG = VideoThread.class.getSimpleName();
        /**
         * Set by close from another thread; both the outer loop and the audio-sync loop check it.
         */
        private boolean mIsEosReceived;
        private MediaExtractor mExtractor;
        private MediaCodec mDecoder;

        private static final String VIDEO = "video/";

        public VideoThread() {
        }

        public boolean init(Surface surface, String path) {
            Log.i(TAG, "init(" + surface + ", " + path + ")");
            mIsEosReceived = false;

            MediaFormat format = null;
            try {
                mExtractor = new MediaExtractor();
                mExtractor.setDataSource(path);

                // Only the first track with a "video/" MIME type is selected and decoded; the rest
                // are ignored.
                for (int i = 0; i < mExtractor.getTrackCount(); i++) {
                    format = mExtractor.getTrackFormat(i);
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    if (mime.startsWith(VIDEO)) {
                        mExtractor.selectTrack(i);
                        // Create decoder
                        mDecoder = MediaCodec.createDecoderByType(mime);
                        try {
                            Log.d(TAG, "format : " + format);
                            // The surface is the decoder's output, so decoded frames are drawn by
                            // releaseOutputBuffer rather than read by this code.
                            mDecoder.configure(format, surface, null, 0);
                        } catch (IllegalStateException e) {
                            Log.e(TAG, "codec '" + mime + "' failed configuration. " + e);
                            return false;
                        }
                        mDecoder.start();
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            // Without a video track no decoder was made.
            return mDecoder != null;
        }

        @Override
        public void run() {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean isInput = true;
            long sleepTimeMs = 0;
            // The input buffer array is fetched once and indexed by the value that
            // dequeueInputBuffer returns.
            ByteBuffer[] inputBuffers = mDecoder.getInputBuffers();
            mDecoder.getOutputBuffers();
            boolean isOutput = false;
            long startTimeMs = 0;
            boolean render = false;
            while (!mIsEosReceived) {
                if (isInput) {
                    // The timeout is 10000 µs (10 ms). A negative index means no input buffer is
                    // free, and this pass queues nothing.
                    int inputIndex = mDecoder.dequeueInputBuffer(10000);
                    if (inputIndex >= 0) {
                        ByteBuffer buffer = inputBuffers[inputIndex];
                        int sampleSize = mExtractor.readSampleData(buffer, 0);
                        // A negative size means no sample is left: an end-of-stream buffer is sent.
                        // After that, no further input is queued.
                        if (sampleSize >= 0) {
                            // The sample time becomes the presentation time, which comes back in
                            // info.presentationTimeUs for pacing.
                            mDecoder.queueInputBuffer(inputIndex, 0, sampleSize, mExtractor.getSampleTime(), 0);
                            mExtractor.advance();
                        } else {
                            Log.d(TAG, "InputBuffer BUFFER_FLAG_END_OF_STREAM");
                            mDecoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            isInput = false;
                        }
                    }
                }

                int outputIndex = mDecoder.dequeueOutputBuffer(info, 10000);
                switch (outputIndex) {
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                        // The returned array is not kept, because output frames go straight to the
                        // surface.
                        mDecoder.getOutputBuffers();
                        break;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        Log.d(TAG, "INFO_OUTPUT_FORMAT_CHANGED format : " + mDecoder.getOutputFormat());
                        break;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        break;
                    default:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            // Repeats until this frame is either rendered or dropped, or until
                            // close is called.
                            while (!mIsEosReceived) {
                                // Loops without sleeping until the audio timestamp is later than
                                // the first audio write, or until close().
                                AudioTimestamp time = new AudioTimestamp();
                                mAudioTrack.getTimestamp(time);
                                // Elapsed audio time in µs since the first write. A fresh
                                // AudioTimestamp starts with nanoTime 0, so until the track fills
                                // it in, timeUs is negative and the check is retried at once.
                                long timeUs = (time.nanoTime - mAudioStartTimeNs) / 1000L;
                                if (timeUs <= 0) {
                                    continue;
                                }
                                // Audio position minus frame time. For example, audio at 2,050,000
                                // µs and a frame at 2,000,000 µs give 50,000: the frame is
                                // rendered. A frame at 2,200,000 µs gives -150,000: wait and check
                                // again. A frame at 1,900,000 µs gives 150,000, which is over
                                // 100,000: the frame is dropped.
                                long resultTimeUs = timeUs - info.presentationTimeUs;
                                if (resultTimeUs < 0) {
                                    Log.w(TAG, "Video is advance " + resultTimeUs + "[usec]");
                                    try {
                                        // restart checking after 10ms
                                        Thread.sleep(10);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                        // On interrupt, the loop exits with render and sleepTimeMs
                                        // still holding the previous frame's values.
                                        break;
                                    }
                                } else if (resultTimeUs > 100000) {
                                    Log.w(TAG, "Video is delay " + resultTimeUs + "[usec]");
                                    // skip this frame
                                    sleepTimeMs = 0;
                                    render = false;
                                    break;
                                }
                                else {
                                    // render this frame, then wait 10ms
                                    sleepTimeMs = 10;
                                    render = true;
                                    break;
                                }
                            }
                        } else {
                            // for Android 4.3 and less, use the system clock instead of AudioTimestamp
                            if (!isOutput) {
                                startTimeMs = System.currentTimeMillis();
                                isOutput = true;
                            }
                            long currentTimeMs = System.currentTimeMillis();
                            long progressTimeMs = currentTimeMs - startTimeMs;
                            sleepTimeMs = info.presentationTimeUs / 1000 - progressTimeMs;
                            render = true;
                        }
                        // The buffer goes back to the codec in every case; render decides whether
                        // the frame is drawn or dropped.
                        mDecoder.releaseOutputBuffer(outputIndex, render);
                        if (sleepTimeMs > 0) {
                            try {
                                Thread.sleep(sleepTimeMs);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }

                // All decoded frames have been rendered, we can stop playing now
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.d(TAG, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                    break;
                }
            }
            // Both exits, end-of-stream and close, reach this point, so the codec and extractor
            // are always freed on this thread.
            mDecoder.stop();
            mDecoder.release();
            mExtractor.release();
        }

        public void close() {
            // Only requests the stop; the run loop sees it at its next check.
            mIsEosReceived = true;
        }
    }
}
