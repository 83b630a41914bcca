package jp.co.dradania.exilimconnectnext.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Robolectric's MediaCodec passes the bytes through and its MediaMuxer writes the samples one
 * after another, so the files hold the PCM that went in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AACCodecTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void encodesTheMovSoundToAnM4a() throws Exception {
        byte[] sound = new byte[2 * 34];
        sound[2] = 0x44;
        sound[36] = 0x44;
        File mov = TestMov.write(mFolder.newFile("A.MOV"), sound, 1, 8000);
        AACEncoder encoder = new AACEncoder(mov.getPath(), null);
        assertTrue(encoder.parse());
        encoder.waitForEnd();

        // Two chunks of one packet each
        short[] chunk = ADPCMExtractor.decodeChunk(Arrays.copyOf(sound, 34), 1);
        ByteBuffer expected = ByteBuffer.allocate(2 * 64 * 2).order(ByteOrder.nativeOrder());
        expected.asShortBuffer().put(chunk).put(chunk);
        byte[] m4a = Files.readAllBytes(new File(mFolder.getRoot(), "A.m4a").toPath());
        assertArrayEquals(expected.array(), m4a);
    }
}
