package jp.co.dradania.exilimconnectnext.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.dradania.exilimconnectnext.media.TestMov;

/**
 * Robolectric's MediaExtractor serves the video track that the test gives it, and its MediaMuxer
 * writes the samples one after another.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MovTranscodeServiceTest {
    /**
     * The action the receiver filters on; each broadcast under it carries a MESSAGE extra such as
     * START, PROGRESS, COMPLETE or ERROR.
     */
    private static final String ACTION = "jp.co.dradania.exilimconnect.MovTranscodeService.TRANSCODE";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast in arrival order; the tests index it by position.
     */
    private final List<Intent> mReceived = new ArrayList<Intent>();
    /**
     * Filled with 'v' bytes so the video sample can be found byte for byte at the end of the MP4.
     */
    private final byte[] mVideo = new byte[TestMov.VIDEO_SAMPLE_SIZE];

    /** Gives the MOV a video track and transcodes it as TranscodeManager asks. */
    private void transcode(File mov) throws Exception {
        Arrays.fill(mVideo, (byte) 'v');
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240);
        // 2,000,000 microseconds; the COMPLETE broadcast reports it as DURATION 2000.
        format.setLong(MediaFormat.KEY_DURATION, 2000000);
        // The extractor is keyed by the MOV's path, so the service finds this video track when it
        // opens that file.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(mov.getPath()), format, mVideo);
        // Registered before the service starts so that the START broadcast is caught.
        mApp.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mReceived.add(intent);
            }
        }, new IntentFilter(ACTION));

        Intent intent = new Intent(mApp, MovTranscodeService.class);
        intent.putExtra("PATH", mov.getPath());
        intent.putExtra("DELETE_ORIGINAL_MOV", true);
        intent.putExtra("REGISTER_IMAGE_TO_GALLERY", true);
        Robolectric.buildService(MovTranscodeService.class, intent).create().startCommand(0, 1);
        // Polls for up to 500 turns of a 10 ms sleep plus a main-looper idle, which delivers
        // queued broadcasts; it stops early once the latest message is COMPLETE or ERROR.
        for (int i = 0; i < 500 && !message(-1).matches("COMPLETE|ERROR"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Each broadcast, whatever its message, must name the MOV it is about.
        for (Intent received : mReceived) {
            assertEquals(mov.getPath(), received.getStringExtra("PATH"));
        }
    }

    private String message(int index) {
        // A negative index counts from the end: with 4 broadcasts, -1 gives (-1 + 4) % 4 = 3, the
        // last one. An empty list gives "", so the wait loop keeps going.
        return mReceived.isEmpty() ? "" : mReceived.get((index + mReceived.size()) % mReceived.size()).getStringExtra("MESSAGE");
    }

    /** Records the insert, as the media provider of an Android that lets an app set _data */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static, so the test can read what the service inserted without holding the provider
         * instance Robolectric made.
         */
        static Uri sUri;
        static ContentValues sValues;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            sUri = uri;
            sValues = values;
            // Answers the table URI with row id 1 appended, as an insert answers the new row.
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void transcodesAMovToAnMp4() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // Two channels at 44100 Hz, with a zero-filled sound payload of 2 x 68 bytes.
        File mov = TestMov.write(mFolder.newFile("CIMG0001.MOV"), new byte[2 * 68], 2, 44100);
        transcode(mov);

        assertEquals("START", message(0));
        double last = 0;
        // Every broadcast between the first and the last must be PROGRESS, and the values must
        // never go down.
        for (Intent intent : mReceived.subList(1, mReceived.size() - 1)) {
            assertEquals("PROGRESS", intent.getStringExtra("MESSAGE"));
            assertTrue(intent.getDoubleExtra("PROGRESS", -1) >= last);
            last = intent.getDoubleExtra("PROGRESS", -1);
        }
        // The last PROGRESS value must reach 1.0 exactly.
        assertEquals(1.0, last, 0);
        Intent complete = mReceived.get(mReceived.size() - 1);
        // The ERROR extra is passed as the assertion message, so a failure shows the service's
        // error text.
        assertEquals(complete.getStringExtra("ERROR"), "COMPLETE", complete.getStringExtra("MESSAGE"));
        File mp4 = new File(mFolder.getRoot(), "CIMG0001.mp4");
        // The MP4 sits beside the MOV with the same base name: CIMG0001.MOV gives CIMG0001.mp4.
        assertEquals(mp4.getPath(), complete.getStringExtra("DST_PATH"));
        assertEquals(2000, complete.getLongExtra("DURATION", 0));

        // The sound's 2 x 64 stereo frames of PCM, then the video sample
        byte[] written = Files.readAllBytes(mp4.toPath());
        // 2 x 64 x 2 x 2 = 512 bytes of sound, plus the video sample's length, with nothing else
        // in the file.
        assertEquals(2 * 64 * 2 * 2 + mVideo.length, written.length);
        assertArrayEquals(mVideo, Arrays.copyOfRange(written, written.length - mVideo.length, written.length));
        // DELETE_ORIGINAL_MOV removed the MOV, and REGISTER_IMAGE_TO_GALLERY inserted the MP4's
        // path as _data into the external video table.
        assertFalse(mov.exists());
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaProvider.sUri);
        assertEquals(mp4.getPath(), MediaProvider.sValues.getAsString("_data"));
    }

    @Test
    public void transcodesTheVideoOfASoundlessMov() throws Exception {
        // No sound data, with zero channels and a zero rate, so the MP4 holds only the video
        // sample.
        File mov = TestMov.write(mFolder.newFile("CIMG0003.MOV"), null, 0, 0);
        transcode(mov);

        assertEquals("COMPLETE", message(-1));
        assertArrayEquals(mVideo, Files.readAllBytes(new File(mFolder.getRoot(), "CIMG0003.mp4").toPath()));
    }

    @Test
    public void reportsAnErrorForATruncatedMov() throws Exception {
        File mov = TestMov.write(mFolder.newFile("CIMG0002.MOV"), new byte[2 * 68], 2, 44100);
        RandomAccessFile file = new RandomAccessFile(mov, "rw");
        // Cutting off the last byte leaves the MOV incomplete; the error text is expected to name
        // the moov box.
        file.setLength(file.length() - 1);
        file.close();
        transcode(mov);

        // The second broadcast is already ERROR, so no PROGRESS comes before it.
        assertEquals(Arrays.asList("START", "ERROR"), Arrays.asList(message(0), message(1)));
        assertTrue(mReceived.get(1).getStringExtra("ERROR").contains("moov"));
        // On error the original stays and no MP4 is left behind.
        assertTrue(mov.exists());
        assertFalse(new File(mFolder.getRoot(), "CIMG0002.mp4").exists());
    }
}
