package jp.co.dradania.exilimconnectnext.media;

import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import jp.co.dradania.exilimconnectnext.media.atom.Atom;
import jp.co.dradania.exilimconnectnext.media.atom.AtomParser;
import jp.co.dradania.exilimconnectnext.media.atom.HdlrAtom;
import jp.co.dradania.exilimconnectnext.media.atom.StcoAtom;
import jp.co.dradania.exilimconnectnext.media.atom.StscAtom;
import jp.co.dradania.exilimconnectnext.media.atom.StsdAtom;
import jp.co.dradania.exilimconnectnext.media.atom.StszAtom;

/**
 * Finds the IMA ADPCM ("ima4") sound track of a MOV through its atoms and decodes it to 16-bit
 * PCM on a thread of its own, chunk by chunk, handing each chunk's samples to the DecodeHandler.
 * <p>
 * QuickTime stores IMA ADPCM in packets of 34 bytes per channel: a 2-byte header whose upper 9 bits
 * are the predictor's upper bits and whose lower 7 bits are the step index, then 32 bytes holding
 * 64 4-bit codes, the lower nibble first. The channels' packets alternate in a chunk.
 */
public class ADPCMExtractor {
    private static final String TAG = ADPCMExtractor.class.getSimpleName();

    public interface DecodeHandler {
        /** Called first, on the decoding thread. */
        void onStartDecode(int sampleRateHz, int channelCount, int maxInputSize);

        /**
         * @param pcm interleaved 16-bit samples of one chunk
         * @return false to stop decoding
         */
        boolean onDecoded(short[] pcm);

        /** Called last, also when decoding stopped or failed. */
        void onEndDecode();
    }

    private static final int TYPE_ima4 = Atom.toType("ima4");
    private static final int PACKET_BYTES = 34;
    private static final int PACKET_SAMPLES = 64;

    private static final int[] INDEX_TABLE = {-1, -1, -1, -1, 2, 4, 6, 8};
    private static final int[] STEP_TABLE = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
            50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
            337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
            2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
            15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};

    private final String mPath;
    private final DecodeHandler mHandler;
    private int mSampleRate;
    private int mChannelCount;
    /** File offset and byte length of each chunk of the sound track. */
    private final List<long[]> mChunks = new ArrayList<long[]>();
    private int mMaxChunkSize;

    public ADPCMExtractor(String path, DecodeHandler handler) {
        mPath = path;
        mHandler = handler;
    }

    /**
     * Reads the atoms and locates the chunks of the ADPCM sound track. A MOV without one parses
     * without error and {@link #hasSound()} is false.
     *
     * @throws IOException when the file can't be read, or its atoms or chunks run past its end
     */
    public void parse() throws IOException {
        mChunks.clear();
        AtomParser parser = new AtomParser(mPath);
        parser.parse();
        Atom moov = parser.find(Atom.TYPE_moov);
        if (moov == null) {
            throw new IOException("No moov atom in " + mPath);
        }
        for (Atom trak : moov.getChildren()) {
            HdlrAtom hdlr = (HdlrAtom) trak.find(Atom.TYPE_mdia, Atom.TYPE_hdlr);
            Atom stbl = trak.find(Atom.TYPE_mdia, Atom.TYPE_minf, Atom.TYPE_stbl);
            if (trak.getType() != Atom.TYPE_trak || hdlr == null || stbl == null
                    || hdlr.getHandlerType() != HdlrAtom.HANDLER_soun) {
                continue;
            }
            StsdAtom stsd = (StsdAtom) stbl.find(Atom.TYPE_stsd);
            if (stsd == null || stsd.getDataFormat() != TYPE_ima4) {
                Log.w(TAG, "Sound track is not IMA ADPCM: " + stsd);
                continue;
            }
            StscAtom stsc = (StscAtom) stbl.find(Atom.TYPE_stsc);
            StszAtom stsz = (StszAtom) stbl.find(Atom.TYPE_stsz);
            StcoAtom stco = (StcoAtom) stbl.find(Atom.TYPE_stco);
            if (stco == null) {
                stco = (StcoAtom) stbl.find(Atom.TYPE_co64);
            }
            if (stsc == null || stsz == null || stco == null || stsd.getChannelCount() < 1) {
                throw new IOException("Incomplete sound sample table in " + mPath);
            }
            mSampleRate = stsd.getSampleRate();
            mChannelCount = stsd.getChannelCount();
            locateChunks(stsc, stsz, stco.getChunkOffsets());
            Log.d(TAG, "ADPCM track: " + mSampleRate + "Hz, " + mChannelCount + "ch, " + mChunks.size() + " chunks");
            return;
        }
        Log.w(TAG, "No ADPCM sound track in " + mPath);
    }

    private void locateChunks(StscAtom stsc, StszAtom stsz, long[] offsets) throws IOException {
        long fileLength;
        RandomAccessFile file = new RandomAccessFile(mPath, "r");
        try {
            fileLength = file.length();
        } finally {
            file.close();
        }
        int frameBytes = PACKET_BYTES * mChannelCount;
        int sample = 0;
        for (int i = 0; i < offsets.length; i++) {
            int samples = stsc.getSamplesPerChunk(i + 1);
            long bytes;
            if (stsz.getSampleSize() == 1) {
                // Samples counted as PCM frames, as QuickTime does for compressed sound
                bytes = (long) samples / PACKET_SAMPLES * frameBytes;
            } else if (stsz.getSampleSize() != 0) {
                bytes = (long) samples * stsz.getSampleSize();
            } else {
                bytes = 0;
                for (int j = sample; j < sample + samples && j < stsz.getSampleSizes().size(); j++) {
                    bytes += stsz.getSampleSizes().get(j);
                }
            }
            sample += samples;
            if (offsets[i] + bytes > fileLength) {
                throw new IOException("Sound chunk " + i + " runs past the end of " + mPath);
            }
            mChunks.add(new long[]{offsets[i], bytes});
            mMaxChunkSize = (int) Math.max(mMaxChunkSize, bytes);
        }
    }

    public boolean hasSound() {
        return !mChunks.isEmpty();
    }

    /** Sample frames (samples per channel) of the sound track. */
    public long getFrameCount() {
        long frames = 0;
        for (long[] chunk : mChunks) {
            frames += chunk[1] / (PACKET_BYTES * mChannelCount) * PACKET_SAMPLES;
        }
        return frames;
    }

    /**
     * Starts decoding on a new thread. Without a sound track nothing is decoded and the handler
     * is not called.
     */
    public void start() {
        if (!hasSound()) {
            Log.w(TAG, "start(): no sound to decode in " + mPath);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                decode();
            }
        }, TAG).start();
    }

    private void decode() {
        mHandler.onStartDecode(mSampleRate, mChannelCount, mMaxChunkSize);
        try {
            RandomAccessFile file = new RandomAccessFile(mPath, "r");
            try {
                for (long[] chunk : mChunks) {
                    byte[] data = new byte[(int) chunk[1]];
                    file.seek(chunk[0]);
                    file.readFully(data);
                    if (!mHandler.onDecoded(decodeChunk(data, mChannelCount))) {
                        Log.d(TAG, "Decoding stopped by the handler");
                        break;
                    }
                }
            } finally {
                file.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Fail to read " + mPath + ": " + e);
        }
        mHandler.onEndDecode();
    }

    /**
     * Decodes the whole packets of a chunk into interleaved PCM.
     */
    static short[] decodeChunk(byte[] data, int channelCount) {
        int frames = data.length / (PACKET_BYTES * channelCount);
        short[] pcm = new short[frames * PACKET_SAMPLES * channelCount];
        for (int frame = 0; frame < frames; frame++) {
            for (int channel = 0; channel < channelCount; channel++) {
                int packet = (frame * channelCount + channel) * PACKET_BYTES;
                int header = ((data[packet] & 0xFF) << 8) | (data[packet + 1] & 0xFF);
                int predictor = (short) (header & 0xFF80);
                int index = Math.min(header & 0x7F, STEP_TABLE.length - 1);
                int out = frame * PACKET_SAMPLES * channelCount + channel;
                for (int i = 0; i < PACKET_SAMPLES; i++) {
                    int code = (data[packet + 2 + i / 2] >> ((i & 1) * 4)) & 0x0F;
                    int step = STEP_TABLE[index];
                    int diff = step >> 3;
                    if ((code & 1) != 0) diff += step >> 2;
                    if ((code & 2) != 0) diff += step >> 1;
                    if ((code & 4) != 0) diff += step;
                    predictor += (code & 8) != 0 ? -diff : diff;
                    predictor = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, predictor));
                    index = Math.max(0, Math.min(STEP_TABLE.length - 1, index + INDEX_TABLE[code & 7]));
                    pcm[out + i * channelCount] = (short) predictor;
                }
            }
        }
        return pcm;
    }
}
