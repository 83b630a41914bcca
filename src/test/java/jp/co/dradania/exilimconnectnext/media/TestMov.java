/*
 * Writes the mdat before the moov, so the sound and video offsets in each stco are fixed before
 * the moov is built: the sound bytes start after mdat's 8-byte header and the one video sample
 * follows them. Atoms are built bottom up in memory: ints packs big-endian words, atom prefixes a
 * size and a type, and trak nests a header, a handler and the sample tables.
 */
package jp.co.dradania.exilimconnectnext.media;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes small QuickTime MOV files for the tests: an mdat with the sound chunks and one video
 * sample, then a moov with a video track and, when sound is given, an "ima4" sound track of two
 * chunks.
 */
public final class TestMov {
    public static final int VIDEO_SAMPLE_SIZE = 100;
    public static final int VIDEO_SAMPLE_DURATION = 600;

    private TestMov() {
    }

    /**
     * @param sound IMA ADPCM packets of two chunks of equal size, or null for a sound-less MOV
     */
    public static File write(File file, byte[] sound, int channels, int sampleRate) throws IOException {
        byte[] mdat = atom("mdat", sound != null ? sound : new byte[0], new byte[VIDEO_SAMPLE_SIZE]);
        // The mdat header is a 4-byte size plus a 4-byte type, so the first sound chunk starts at
        // file offset 8.
        int data = 8;
        // With 68 sound bytes, the video sample sits at offset 76.
        int videoOffset = data + (sound != null ? sound.length : 0);
        // The video stsz has size 0 followed by a table of one entry of 100; stts has one sample
        // of duration 600, and stsc gives one chunk holding that one sample.
        byte[] video = trak(1, "vide",
                atom("stts", ints(0, 1, 1, VIDEO_SAMPLE_DURATION)),
                atom("stsc", ints(0, 1, 1, 1, 1)),
                atom("stsz", ints(0, 0, 1, VIDEO_SAMPLE_SIZE)),
                atom("stco", ints(0, 1, videoOffset)));
        byte[] moov;
        if (sound != null) {
            // A packet holds 34 bytes per channel and 64 frames, and each chunk is half the sound.
            // For example, 136 stereo bytes give 68 / 68 = 1 packet, so 64 frames. Integer
            // division drops any partial packet.
            int framesPerChunk = sound.length / 2 / (34 * channels) * 64;
            // The stsd entry is 36 bytes. After the data reference, one word packs the channel
            // count in its high half and a 16-bit sample size, and the last word holds the rate as
            // 16.16 fixed point. Each frame is one sample of duration 1 and size 1, so stsz
            // carries only the uniform size and the count, with no table.
            byte[] audio = trak(2, "soun",
                    atom("stsd", ints(0, 1, 36), "ima4".getBytes(StandardCharsets.US_ASCII),
                            ints(0, 1, 0, 0, (channels << 16) | 16, 0xFFFE0000, sampleRate << 16)),
                    atom("stts", ints(0, 1, framesPerChunk * 2, 1)),
                    atom("stsc", ints(0, 1, 1, framesPerChunk, 1)),
                    atom("stsz", ints(0, 1, framesPerChunk * 2)),
                    atom("stco", ints(0, 2, data, data + sound.length / 2)));
            // The video trak comes first, and AtomParserTest reads the sound trak as moov's second
            // child.
            moov = atom("moov", video, audio);
        } else {
            moov = atom("moov", video);
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(mdat);
            out.write(moov);
        } finally {
            out.close();
        }
        return file;
    }

    private static byte[] trak(int trackId, String handler, byte[]... tables) {
        // Writes version and flags, two times, the track id, a reserved word, a duration of 600,
        // two reserved words, layer and group, then volume 1.0 in the high half. An identity
        // matrix and a size of 320 by 240 in 16.16 follow. Both tracks get the same values apart
        // from the id.
        byte[] tkhd = atom("tkhd", ints(0, 0, 0, trackId, 0, VIDEO_SAMPLE_DURATION, 0, 0, 0, 0x100 << 16,
                0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000, 320 << 16, 240 << 16));
        // Component type "mhlr" and the given subtype, followed by three zero words and no name.
        byte[] hdlr = atom("hdlr", ints(0), "mhlr".getBytes(StandardCharsets.US_ASCII),
                handler.getBytes(StandardCharsets.US_ASCII), ints(0, 0, 0));
        return atom("trak", tkhd, atom("mdia", hdlr, atom("minf", atom("stbl", tables))));
    }

    /** An atom of the type whose data are the parts. */
    public static byte[] atom(String type, byte[]... parts) {
        // Example: atom("stco", ints(0, 1, 76)) has a 12-byte body and a size of 20.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        byte[] body = out.toByteArray();
        ByteArrayOutputStream atom = new ByteArrayOutputStream();
        byte[] header = ints(body.length + 8);
        atom.write(header, 0, 4);
        // The type needs at least four ASCII characters, and only the first four are written.
        atom.write(type.getBytes(StandardCharsets.US_ASCII), 0, 4);
        atom.write(body, 0, body.length);
        return atom.toByteArray();
    }

    public static byte[] ints(int... values) {
        byte[] bytes = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++) {
            for (int j = 0; j < 4; j++) {
                // Shifts by 24, 16, 8 and 0, so ints(76) gives 00 00 00 4C. The unsigned shift
                // keeps negative words such as 0xFFFE0000 as FF FE 00 00.
                bytes[i * 4 + j] = (byte) (values[i] >>> (24 - j * 8));
            }
        }
        return bytes;
    }
}
