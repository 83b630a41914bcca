/*
 * Builds MOV files with TestMov that hold IMA ADPCM sound, runs ADPCMExtractor over them, and
 * records each handler call in a Recorder. decode parses, starts, then waits up to five seconds
 * for onEndDecode. The tests check the start parameters, the PCM of a chunk, an early stop when
 * the handler returns false, and a sound-less file that makes no calls at all.
 */
package jp.co.dradania.exilimconnectnext.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ADPCMExtractorTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /** Records the calls; onDecoded returns false once mDecodeLimit chunks have come. */
    static class Recorder implements ADPCMExtractor.DecodeHandler {
        /**
         * Keeps the start and end calls in the order they came, so a test can compare the whole
         * sequence.
         */
        final List<String> mCalls = new ArrayList<String>();
        final List<short[]> mPcm = new ArrayList<short[]>();
        /**
         * Released by onEndDecode; decode fails if the release does not happen within five
         * seconds.
         */
        final CountDownLatch mEnded = new CountDownLatch(1);
        int mDecodeLimit = Integer.MAX_VALUE;

        @Override
        public void onStartDecode(int sampleRateHz, int channelCount, int maxInputSize) {
            mCalls.add("start " + sampleRateHz + " " + channelCount + " " + maxInputSize);
        }

        @Override
        public boolean onDecoded(short[] pcm) {
            mPcm.add(pcm);
            // Returns true while fewer than the limit have come, so with a limit of 1 the first
            // chunk already returns false.
            return mPcm.size() < mDecodeLimit;
        }

        @Override
        public void onEndDecode() {
            mCalls.add("end");
            mEnded.countDown();
        }
    }

    /**
     * One stereo packet frame: the left channel from predictor 0 and step index 0 with codes
     * 4, 4, 12, 0; the right from predictor 32640 and step index 88 with codes 7, 15.
     */
    private static byte[] stereoFrame() {
        // Two 34-byte packets, left in bytes 0 to 33 and right in 34 to 67. Each packet starts
        // with two header bytes: the top nine bits are the predictor and the low seven the step
        // index, so 0x7FD8 gives 32640 and 88. Codes are read low nibble first, so 0x44, 0x0C give
        // 4, 4, 12, 0, and 0xF7 gives 7, 15.
        byte[] frame = new byte[68];
        frame[2] = 0x44;
        frame[3] = 0x0C;
        frame[34] = 0x7F;
        frame[35] = (byte) 0xD8;
        frame[36] = (byte) 0xF7;
        return frame;
    }

    private Recorder decode(File mov, int decodeLimit) throws Exception {
        Recorder recorder = new Recorder();
        recorder.mDecodeLimit = decodeLimit;
        ADPCMExtractor extractor = new ADPCMExtractor(mov.getPath(), recorder);
        extractor.parse();
        extractor.start();
        assertTrue(recorder.mEnded.await(5, TimeUnit.SECONDS));
        return recorder;
    }

    @Test
    public void decodesTheSoundTrackChunkByChunk() throws Exception {
        byte[] sound = new byte[136];
        System.arraycopy(stereoFrame(), 0, sound, 0, 68);
        System.arraycopy(stereoFrame(), 0, sound, 68, 68);
        // Two chunks of one stereo packet each, because TestMov splits the sound bytes in half.
        File mov = TestMov.write(mFolder.newFile("A.MOV"), sound, 2, 44100);

        Recorder recorder = decode(mov, Integer.MAX_VALUE);
        // 68 is the byte size of one chunk here.
        assertEquals(Arrays.asList("start 44100 2 68", "end"), recorder.mCalls);
        assertEquals(2, recorder.mPcm.size());
        short[] pcm = recorder.mPcm.get(1);
        // 128 shorts are 64 frames of two interleaved channels. In the check below, the right
        // channel starts at step 32767, so code 7 adds 4095 + 32767 + 16383 + 8191 = 61436, and
        // its third code, 0, adds only step>>3 = 4095.
        assertEquals(128, pcm.length);
        // Left: 0+7, +10, -12, +1 (the step falling back); right: clamped at 32767, then -61436
        assertArrayEquals(new short[]{7, 32767, 17, -28669, 5, -28669 + 4095, 6},
                Arrays.copyOf(pcm, 7));

        // The handler's false stops the decoding
        recorder = decode(mov, 1);
        // The "end" call still follows "start" after the handler stops the decoding early.
        assertEquals(1, recorder.mPcm.size());
        assertEquals("end", recorder.mCalls.get(1));
    }

    @Test
    public void findsNoSoundInASoundlessMov() throws Exception {
        Recorder recorder = new Recorder();
        ADPCMExtractor extractor = new ADPCMExtractor(
                TestMov.write(mFolder.newFile("A.MOV"), null, 0, 0).getPath(), recorder);
        extractor.parse();
        assertFalse(extractor.hasSound());
        // Nothing is called, not even onEndDecode, so this test does not wait on the latch.
        extractor.start();
        assertEquals(0, recorder.mCalls.size());
    }
}
