/*
 * Wraps MediaMuxer to write an MPEG-4 file with one video and one audio track, keeping each
 * track's index. The muxer needs its tracks added before start, then samples written, then stop
 * and release. start and stop are guarded by mIsStarted, so repeated calls do nothing. The two
 * sample writers are synchronized on this object, so video and audio writes from different threads
 * never run inside the muxer at the same time.
 */
package jp.co.dradania.exilimconnectnext.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaMuxerWrapper {
    private boolean mIsStarted;
    private final MediaMuxer mMuxer;
    private String mPath;
    private int mVideoTrackIndex;
    private int mAudioTrackIndex;

    public MediaMuxerWrapper(String outputPath) throws IOException {
        mPath = outputPath;
        mMuxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public void setVideoFormat(MediaFormat format) {
        // Until this runs, the index stays 0. Calling it again adds another track and overwrites
        // the stored index.
        mVideoTrackIndex = mMuxer.addTrack(format);
    }
    public void setAudioFormat(MediaFormat format) {
        mAudioTrackIndex = mMuxer.addTrack(format);
    }

    public void setOrientationHint(int degree) {
        mMuxer.setOrientationHint(degree);
    }

    public void setLocation(float latitude, float longitude) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Location needs API 19; on older versions it is silently left out of the file.
            mMuxer.setLocation(latitude, longitude);
        }
    }

    public String getPath() {
        return mPath;
    }
    public boolean isStarted() {
        return mIsStarted;
    }

    public void start() {
        if (!mIsStarted) {
            mMuxer.start();
            mIsStarted = true;
        }
    }
    public void stop() {
        if (mIsStarted) {
            mMuxer.stop();
            mIsStarted = false;
        }
    }
    public void release() {
        // Calls the muxer's release without checking mIsStarted, so stop is the step that ends a
        // started muxer.
        mMuxer.release();
    }

    public synchronized void writeVideoSampleData(ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        mMuxer.writeSampleData(mVideoTrackIndex, byteBuf, bufferInfo);
    }
    public synchronized void writeAudioSampleData(ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        mMuxer.writeSampleData(mAudioTrackIndex, byteBuf, bufferInfo);
    }
}
