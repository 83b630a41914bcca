/*
 * startPlay runs on the caller's thread and sets up the extractor and decoder for the first audio
 * track found, then starts a thread that runs play. play keeps doing two things in turn: it passes
 * compressed samples from the extractor into the codec, and it copies decoded PCM out of the codec
 * into an AudioTrack. The AudioTrack is created only when the first PCM arrives. The play thread
 * uses the mExtractor, mCodec and mAudioTrack fields, and it releases all three when it finishes.
 */
package jp.co.dradania.exilimconnectnext.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Plays the AAC sound of a file (an .m4a): MediaExtractor reads it, MediaCodec decodes it and an
 * AudioTrack plays the PCM, on a thread of its own.
 */
public class AACDecoder {
    private static final String TAG = AACDecoder.class.getSimpleName();

    /**
     * Each codec buffer wait lasts at most 10 ms in microseconds; after a timeout the loop simply
     * tries again.
     */
    private static final long TIMEOUT_US = 10000;

    private MediaExtractor mExtractor;
    private MediaCodec mCodec;
    private AudioTrack mAudioTrack;

    /**
     * Opens the file's first audio track and starts playing it.
     *
     * @throws IOException when the file can't be read or has no audio track
     */
    public void startPlay(String path) throws IOException {
        Log.d(TAG, "startPlay(" + path + ")");
        mExtractor = new MediaExtractor();
        // Cleared so the catch block releases only a codec created during this call.
        mCodec = null;
        try {
            mExtractor.setDataSource(path);
            for (int i = 0; i < mExtractor.getTrackCount(); i++) {
                MediaFormat format = mExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    mExtractor.selectTrack(i);
                    mCodec = MediaCodec.createDecoderByType(mime);
                    mCodec.configure(format, null, null, 0);
                    mCodec.start();
                    // The fields are set before the thread starts, so the new thread sees them.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            play();
                        }
                    }, TAG).start();
                    return;
                }
            }
        } catch (IOException | RuntimeException e) {
            if (mCodec != null) {
                mCodec.release();
                mCodec = null;
            }
            mExtractor.release();
            throw e;
        }
        // Reached only when no track has an audio MIME type.
        mExtractor.release();
        throw new IOException("No audio track in " + path);
    }

    private void play() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean isInputEnded = false;
        try {
            while (true) {
                // After end-of-stream is queued, input stops but output keeps draining until the
                // flag comes out.
                if (!isInputEnded) {
                    int index = mCodec.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        ByteBuffer buffer = mCodec.getInputBuffer(index);
                        buffer.clear();
                        int size = mExtractor.readSampleData(buffer, 0);
                        // A negative size means the track ended; an empty buffer flagged
                        // end-of-stream tells the decoder.
                        if (size < 0) {
                            mCodec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            isInputEnded = true;
                        } else {
                            mCodec.queueInputBuffer(index, 0, size, mExtractor.getSampleTime(), 0);
                            mExtractor.advance();
                        }
                    }
                }
                // Negative results such as a timeout or a format change are skipped; getAudioTrack
                // reads the current output format itself.
                int index = mCodec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (index >= 0) {
                    if (info.size > 0) {
                        // For example, offset 0 and size 4096 copy 4096 bytes, which is 1024
                        // stereo 16-bit frames.
                        byte[] pcm = new byte[info.size];
                        ByteBuffer buffer = mCodec.getOutputBuffer(index);
                        buffer.position(info.offset);
                        buffer.get(pcm);
                        // Blocks until the track has room, which paces decoding to playback
                        getAudioTrack().write(pcm, 0, pcm.length);
                    }
                    // Every dequeued buffer is released, including an empty one that only carries
                    // the end-of-stream flag.
                    mCodec.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure ends the loop, and the cleanup below still runs.
            Log.e(TAG, "Fail to play: " + e);
        }
        mCodec.stop();
        mCodec.release();
        mExtractor.release();
        // It is null when the decoder never produced any PCM.
        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack.release();
        }
        Log.d(TAG, "End of play");
    }

    /**
     * Makes the track from the decoder's output format at the first PCM.
     */
    private AudioTrack getAudioTrack() {
        if (mAudioTrack == null) {
            MediaFormat format = mCodec.getOutputFormat();
            int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            // Any channel count other than 2 is played as mono.
            int channelConfig = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 2 ?
                    AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
            int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
            mAudioTrack.play();
        }
        return mAudioTrack;
    }
}
