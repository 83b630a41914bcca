package jp.co.dradania.exilimconnectnext.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;

/**
 * Encodes the ADPCM sound of a MOV to AAC with MediaCodec, on the thread of its ADPCMExtractor,
 * and writes it to a muxer as the audio track.
 * <p>
 * Without a muxer it writes an .m4a beside the MOV. A given muxer must have its other tracks added
 * already: the encoder adds the audio track once the codec reports its output format, then starts
 * the muxer; the muxer's owner stops and releases it.
 */
public class AACEncoder implements ADPCMExtractor.DecodeHandler {
    private static final String TAG = AACEncoder.class.getSimpleName();

    private static final String MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final int BIT_RATE_PER_CHANNEL = 64000;
    private static final long TIMEOUT_US = 10000;

    private final String mSrcPath;
    private MediaMuxerWrapper mMuxer;
    private final boolean mOwnsMuxer;
    private ADPCMExtractor mExtractor;
    private MediaCodec mCodec;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private int mSampleRate;
    private int mChannelCount;
    private long mFramesQueued;
    private long mFrameCount;
    private Exception mError;
    private final CountDownLatch mEnded = new CountDownLatch(1);

    /**
     * @param srcPath the MOV
     * @param muxer   the muxer to write to, or null to write srcPath's name with the extension .m4a
     */
    public AACEncoder(String srcPath, MediaMuxerWrapper muxer) {
        mSrcPath = srcPath;
        mMuxer = muxer;
        mOwnsMuxer = muxer == null;
    }

    /**
     * Parses the MOV and, when it has ADPCM sound, starts encoding it.
     *
     * @return false when the MOV has no ADPCM sound; nothing is written then
     */
    public boolean parse() throws IOException {
        mExtractor = new ADPCMExtractor(mSrcPath, this);
        mExtractor.parse();
        if (!mExtractor.hasSound()) {
            mEnded.countDown();
            return false;
        }
        mFrameCount = mExtractor.getFrameCount();
        if (mOwnsMuxer) {
            String name = new File(mSrcPath).getName();
            int dot = name.lastIndexOf('.');
            String dstName = (dot > 0 ? name.substring(0, dot) : name) + ".m4a";
            mMuxer = new MediaMuxerWrapper(new File(new File(mSrcPath).getParentFile(), dstName).getPath());
        }
        mExtractor.start();
        return true;
    }

    /**
     * Waits until the sound is encoded and written.
     *
     * @throws IOException when decoding or encoding failed
     */
    public void waitForEnd() throws IOException, InterruptedException {
        mEnded.await();
        if (mError != null) {
            throw mError instanceof IOException ? (IOException) mError : new IOException(mError.toString(), mError);
        }
    }

    /**
     * Called on the decoding thread as the sound is encoded.
     *
     * @param progress 0.0 to 1.0
     */
    protected void onProgress(double progress) {
        Log.v(TAG, "onProgress(" + progress + ")");
    }

    @Override
    public void onStartDecode(int sampleRateHz, int channelCount, int maxInputSize) {
        Log.d(TAG, "onStartDecode(" + sampleRateHz + ", " + channelCount + ", " + maxInputSize + ")");
        mSampleRate = sampleRateHz;
        mChannelCount = channelCount;
        try {
            MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, sampleRateHz, channelCount);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE_PER_CHANNEL * channelCount);
            mCodec = MediaCodec.createEncoderByType(MIME_TYPE);
            mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mCodec.start();
        } catch (Exception e) {
            fail(e);
        }
    }

    @Override
    public boolean onDecoded(short[] pcm) {
        try {
            int offset = 0;
            while (mError == null && offset < pcm.length) {
                int index = mCodec.dequeueInputBuffer(TIMEOUT_US);
                if (index >= 0) {
                    ByteBuffer buffer = mCodec.getInputBuffer(index);
                    buffer.clear();
                    // Whole frames that fit in the buffer
                    int count = Math.min(pcm.length - offset, buffer.remaining() / 2 / mChannelCount * mChannelCount);
                    buffer.order(ByteOrder.nativeOrder()).asShortBuffer().put(pcm, offset, count);
                    mCodec.queueInputBuffer(index, 0, count * 2, mFramesQueued * 1000000L / mSampleRate, 0);
                    offset += count;
                    mFramesQueued += count / mChannelCount;
                }
                drain(false);
            }
            onProgress(mFrameCount > 0 ? Math.min(1.0, (double) mFramesQueued / mFrameCount) : 0);
        } catch (Exception e) {
            fail(e);
        }
        return mError == null;
    }

    @Override
    public void onEndDecode() {
        Log.d(TAG, "onEndDecode()");
        try {
            if (mError == null) {
                int index;
                while ((index = mCodec.dequeueInputBuffer(TIMEOUT_US)) < 0) {
                    drain(false);
                }
                mCodec.queueInputBuffer(index, 0, 0, mFramesQueued * 1000000L / mSampleRate, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                drain(true);
                if (mFramesQueued < mFrameCount) {
                    throw new IOException("ADPCM decoding ended at frame " + mFramesQueued + " of " + mFrameCount);
                }
            }
        } catch (Exception e) {
            fail(e);
        }
        if (mCodec != null) {
            try {
                mCodec.stop();
            } catch (Exception e) {
                Log.w(TAG, "Fail to stop the encoder: " + e);
            }
            mCodec.release();
        }
        if (mOwnsMuxer) {
            try {
                mMuxer.stop();
            } catch (Exception e) {
                fail(e);
            }
            mMuxer.release();
        }
        mEnded.countDown();
    }

    /**
     * Writes the encoded output to the muxer; with endOfStream, until the codec's last buffer.
     */
    private void drain(boolean endOfStream) {
        while (true) {
            int index = mCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mMuxer.setAudioFormat(mCodec.getOutputFormat());
                mMuxer.start();
            } else if (index >= 0) {
                ByteBuffer buffer = mCodec.getOutputBuffer(index);
                // The codec-specific data already went to the muxer in the output format
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && mBufferInfo.size > 0) {
                    buffer.position(mBufferInfo.offset);
                    buffer.limit(mBufferInfo.offset + mBufferInfo.size);
                    mMuxer.writeAudioSampleData(buffer, mBufferInfo);
                }
                mCodec.releaseOutputBuffer(index, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    private void fail(Exception e) {
        Log.e(TAG, "Fail to encode " + mSrcPath + ": " + e);
        if (mError == null) {
            mError = e;
        }
    }
}
