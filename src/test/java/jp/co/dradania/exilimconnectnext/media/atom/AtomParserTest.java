/*
 * Writes a mono MOV with TestMov and checks that AtomParser reads back the sample tables and the
 * track header that TestMov wrote, first for the video trak and then for the sound trak.
 */
package jp.co.dradania.exilimconnectnext.media.atom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import jp.co.dradania.exilimconnectnext.media.TestMov;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AtomParserTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void readsTheTablesAndTrackHeaderOfAMov() throws IOException {
        File mov = TestMov.write(mFolder.newFile("A.MOV"), new byte[2 * 34], 1, 8000);
        AtomParser parser = new AtomParser(mov.getPath());
        parser.parse();

        // The video trak is written first, so this path lands on it.
        Atom video = parser.find(Atom.TYPE_moov, Atom.TYPE_trak);
        Atom stbl = video.find(Atom.TYPE_mdia, Atom.TYPE_minf, Atom.TYPE_stbl);
        // The video stsz has sample size 0, so its sizes come as a list of one entry.
        assertEquals(Arrays.asList(TestMov.VIDEO_SAMPLE_SIZE), ((StszAtom) stbl.find(Atom.TYPE_stsz)).getSampleSizes());
        SttsAtom.TimeToSample entry = ((SttsAtom) stbl.find(Atom.TYPE_stts)).getTimeToSamples().get(0);
        assertEquals(1, entry.sampleCount);
        assertEquals(TestMov.VIDEO_SAMPLE_DURATION, entry.sampleDuration);
        String tkhd = video.find(Atom.TYPE_tkhd).toString();
        // The header is checked through its text; the width is 320 in 16.16 fixed point.
        assertTrue(tkhd, tkhd.contains("trackID:1, duration:600") && tkhd.contains("trackWidth:" + (320 << 16)));

        // The sound trak is moov's second child.
        Atom sound = parser.find(Atom.TYPE_moov).getChildren().get(1);
        stbl = sound.find(Atom.TYPE_mdia, Atom.TYPE_minf, Atom.TYPE_stbl);
        StszAtom stsz = (StszAtom) stbl.find(Atom.TYPE_stsz);
        // 68 mono bytes make two chunks of 64 frames, so the uniform size 1 covers 128 entries and
        // no per-sample list is kept.
        assertEquals(1, stsz.getSampleSize());
        assertEquals(128, stsz.getNumberOfEntries());
        assertEquals(0, stsz.getSampleSizes().size());
    }
}
