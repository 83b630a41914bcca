/*
 * Drives MediaBrowserActivity end to end under Robolectric. browse() starts it on a temporary
 * folder and waits for its grid, open() taps a file and returns the dialog of the
 * "VideoViewFragment", and choose() clicks an item of the latest AlertDialog, so tests call them
 * in that order. mov() writes a MOV with TestMov and registers a 2-second AVC track for its path,
 * because the shadow extractor serves only tracks registered this way. Played audio is captured by
 * ShadowAudioTrack listeners into a byte stream that the tests read under its lock.
 */
package jp.co.dradania.exilimconnectnext.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.media.TestMov;
import jp.co.dradania.exilimconnectnext.service.MovTranscodeService;

/**
 * The app's folder browser under App: its grid, the file dialog and what each of its items does.
 * Robolectric's MediaExtractor serves the tracks that a test gives it.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaBrowserActivityTest {
    /**
     * A fresh temporary folder for each test keeps one test's files out of the next test's grid
     * counts.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private MediaBrowserActivity mActivity;

    /**
     * Polls the condition up to 500 times, 10 ms apart, so about 5 s in all. Each round idles the
     * main looper so that callbacks posted by the app's background work can run before the next
     * check. If the condition still fails, the closing assertion fails the test.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Opens the browser on the folder and waits for its list. */
    private GridView browse(File folder, int count) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaBrowserActivity.class)
                .putExtra(MediaBrowserActivity.INTENTKEY_PATH, folder.getPath());
        mActivity = Robolectric.buildActivity(MediaBrowserActivity.class, intent).setup().get();
        GridView grid = mActivity.findViewById(R.id.thumbnailsGridView);
        // The adapter fills asynchronously, so the test waits for the expected count rather than
        // reading it once.
        await(() -> grid.getAdapter().getCount() == count);
        return grid;
    }

    /** The name that the grid shows for the item */
    private static String name(GridView grid, int item) {
        // Builds a fresh item view from the adapter rather than reading the grid's children, so it
        // works before the grid lays anything out.
        return grid.getAdapter().getView(item, null, grid).<TextView>findViewById(R.id.file_name).getText().toString();
    }

    /** Taps the file in the grid and waits for its dialog. */
    private Dialog open(GridView grid, String name) throws InterruptedException {
        // Clicks every item whose name matches; the tests keep names unique, so this is a single
        // click.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (name(grid, i).equals(name)) {
                grid.performItemClick(null, i, i);
            }
        }
        // Runs the work that the click posted, so the fragment has been added before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) mActivity.getFragmentManager().findFragmentByTag("VideoViewFragment");
        return fragment.getDialog();
    }

    /** Chooses the item of the file dialog's menu. */
    private static void choose(int item) {
        // Idles first, so the menu dialog posted by the previous step has been shown and is the
        // latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(item);
        // Runs what the click posted, such as a new dialog or a started service.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File mov(String name, byte[] sound) throws Exception {
        File mov = TestMov.write(new File(mFolder.getRoot(), name), sound, 2, 44100);
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240);
        // 2000000 microseconds is 2 s, which the convert test expects the message to report as
        // 2000msec.
        format.setLong(MediaFormat.KEY_DURATION, 2000000);
        // Registers the track under the file's path so the app's MediaExtractor finds it there;
        // its sample is VIDEO_SAMPLE_SIZE zero bytes.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(mov.getPath()), format, new byte[TestMov.VIDEO_SAMPLE_SIZE]);
        return mov;
    }

    private static ByteArrayOutputStream listenToAudio() {
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Every AudioTrack write in the process is appended, so a test sees all the sound played
        // since the listener was added.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            // The stream is locked here, in size() and in the tests' reads, so the test thread
            // never reads it half-written.
            synchronized (played) {
                played.write(data, 0, data.length);
            }
        });
        return played;
    }

    private static int size(ByteArrayOutputStream played) {
        synchronized (played) {
            return played.size();
        }
    }

    @Test
    public void listsTheFolderAndOpensEachSubfolderInAScreenOfItsOwn() throws Exception {
        // The MOV and JPG are empty files. Only the folder and the MOV are expected in a grid of
        // 2, so the JPG is not listed.
        File sub = mFolder.newFolder("100CASIO");
        mFolder.newFile("CIMG0001.MOV");
        mFolder.newFile("CIMG0002.JPG");
        GridView grid = browse(mFolder.getRoot(), 2);
        List<String> names = Arrays.asList(name(grid, 0), name(grid, 1));
        // containsAll leaves the order of the two entries open, which is why the click below looks
        // up the folder's position by name.
        assertTrue(names.toString(), names.containsAll(Arrays.asList("100CASIO", "CIMG0001.MOV")));

        grid.performItemClick(null, names.indexOf("100CASIO"), 0);
        // A subfolder opens another MediaBrowserActivity with the subfolder's path, not a dialog.
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(MediaBrowserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(sub.getPath(), next.getStringExtra(MediaBrowserActivity.INTENTKEY_PATH));
    }

    @Test
    public void convertsAMovToAnMp4AndFollowsTheProgress() throws Exception {
        mov("CIMG0001.MOV", new byte[2 * 68]);
        GridView grid = browse(mFolder.getRoot(), 1);
        Dialog dialog = open(grid, "CIMG0001.MOV");
        // Item 0 of a MOV's menu is the conversion.
        choose(0);

        // TranscodeManager has asked for MovTranscodeService, which Robolectric leaves to the test
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MovTranscodeService.class.getName(), service.getComponent().getClassName());
        // Creates the service and delivers the start command by hand, which runs the conversion.
        Robolectric.buildService(MovTranscodeService.class, service).create().startCommand(0, 1);
        TextView message = dialog.findViewById(R.id.message);
        await(() -> message.getText().toString().startsWith("CIMG0001.mp4に変換されました"));
        // Progress reaches 100 only once the conversion has finished.
        assertEquals(100, dialog.<ProgressBar>findViewById(R.id.progressBar).getProgress());
        assertTrue(message.getText().toString(), message.getText().toString().contains("動画の長さ: 2000msec"));
        // The grid lists the mp4 in place of the MOV
        await(() -> grid.getAdapter().getCount() == 1 && name(grid, 0).equals("CIMG0001.mp4"));
    }

    /** Hands the PCM that the app writes as shorts to the listeners, as Robolectric does bytes. */
    @Implements(AudioTrack.class)
    public static class ShortPcmAudioTrack extends ShadowAudioTrack {
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // Each short is two bytes, so size shorts fill size * 2 bytes; for example, 128 shorts
            // become 256 bytes. Native order matches the way the test decodes the captured bytes.
            ByteBuffer bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.nativeOrder());
            bytes.asShortBuffer().put(data, offset, size);
            native_write_byte(bytes.array(), 0, size * 2, AudioFormat.ENCODING_PCM_16BIT, blocking);
            // Returns the count of shorts written, as a short write reports.
            return size;
        }
    }

    @Test
    @Config(shadows = ShortPcmAudioTrack.class)
    public void playsAMovWithItsAdpcmSound() throws Exception {
        // Only byte 2 is non-zero; 0x44 holds the two nibbles of 4 that the left channel decodes
        // below, and every other nibble is 0.
        byte[] sound = new byte[2 * 68];
        sound[2] = 0x44;
        File mov = mov("CIMG0001.MOV", sound);
        ByteArrayOutputStream played = listenToAudio();
        Dialog dialog = open(browse(mFolder.getRoot(), 1), "CIMG0001.MOV");
        // Item 1 of a MOV's menu plays the video in the dialog's VideoView and its sound through
        // AudioTrack.
        choose(1);

        // Two chunks of one stereo packet of 64 frames; the left channel's nibbles 4, 4 step it
        // from 0 to 7 and 17
        await(() -> size(played) == 2 * 64 * 2 * 2);
        // Stereo samples interleave, so in these 256 shorts the even indices are the left channel
        // and the odd ones are the right channel, which stays 0.
        short[] pcm = new short[2 * 64 * 2];
        synchronized (played) {
            ByteBuffer.wrap(played.toByteArray()).order(ByteOrder.nativeOrder()).asShortBuffer().get(pcm);
        }
        // Adding 0 promotes each short to an int, so the boxed values compare equal to the Integer
        // literals.
        assertEquals(Arrays.asList(7, 0, 17, 0), Arrays.asList(pcm[0] + 0, pcm[1] + 0, pcm[2] + 0, pcm[3] + 0));
        VideoView video = dialog.findViewById(R.id.video_view);
        assertEquals(mov.getPath(), shadowOf(video).getVideoPath());
        assertTrue(video.isPlaying());
    }

    @Test
    public void listsTheAtomsOfAMov() throws Exception {
        mov("CIMG0001.MOV", new byte[2 * 68]);
        open(browse(mFolder.getRoot(), 1), "CIMG0001.MOV");
        // Item 2 logs the file's atoms under the tag AtomParser.
        choose(2);

        List<String> atoms = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AtomParser")) {
            // Keeps the text before the first colon, leading spaces included, so the check also
            // pins each atom's indentation.
            atoms.add(item.msg.split(":")[0]);
        }
        assertTrue(atoms.toString(), atoms.containsAll(Arrays.asList("mdat", "moov", "  trak", "        stbl", "          stco")));
    }

    @Test
    public void convertsTheSoundOfAMovToAnM4a() throws Exception {
        byte[] sound = new byte[2 * 68];
        sound[2] = 0x44;
        mov("CIMG0001.MOV", sound);
        open(browse(mFolder.getRoot(), 1), "CIMG0001.MOV");
        // Item 3 writes the sound to an m4a beside the MOV.
        choose(3);

        File m4a = new File(mFolder.getRoot(), "CIMG0001.m4a");
        // Two chunks of 64 stereo frames, 16 bits each, as Robolectric's encoder passes them on
        await(() -> m4a.length() == 2 * 64 * 2 * 2);
    }

    @Test
    public void playsAnMp4() throws Exception {
        // An empty file is enough, since the test checks only the path given to the VideoView.
        File mp4 = mFolder.newFile("CIMG0001.mp4");
        Dialog dialog = open(browse(mFolder.getRoot(), 1), "CIMG0001.mp4");
        // For an mp4, item 0 of the menu plays it.
        choose(0);

        VideoView video = dialog.findViewById(R.id.video_view);
        assertEquals(mp4.getPath(), shadowOf(video).getVideoPath());
        assertTrue(video.isPlaying());
    }

    @Test
    public void playsAnM4aWithItsAacSound() throws Exception {
        File m4a = mFolder.newFile("CIMG0001.m4a");
        // 3000 bytes that count up and wrap past 127, so any reordering or loss shows in the
        // comparison.
        byte[] pcm = new byte[3000];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) i;
        }
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(m4a.getPath()), format, pcm);
        ByteArrayOutputStream played = listenToAudio();
        // An m4a plays as soon as it is opened, with no menu choice.
        open(browse(mFolder.getRoot(), 1), "CIMG0001.m4a");

        // Robolectric's MediaCodec passes the bytes through
        await(() -> size(played) == pcm.length);
        synchronized (played) {
            assertArrayEquals(pcm, played.toByteArray());
        }
    }
}
