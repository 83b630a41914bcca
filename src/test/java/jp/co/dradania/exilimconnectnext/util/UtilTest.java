/*
 * Covers four small helpers: FileUtil's extension rules, CloseableUtil.close,
 * MediaMetadataRetrieverUtil.extractVideoSize and ToastUtil. Robolectric shadows supply the video
 * metadata and record the toasts, so the video test needs no media file.
 */
package jp.co.dradania.exilimconnectnext.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilTest {

    @Test
    public void fileUtilExtensionRules() {
        // The extension keeps its case and comes only from the last dot of the file name.
        assertEquals("MOV", FileUtil.pathExtension("/sdcard/DCIM/CIMG0001.MOV"));
        assertEquals("mp4", FileUtil.pathExtension(new File("/a.b/clip.x.mp4")));
        // A dot in a directory name does not count; a name with no dot gives an empty string.
        assertEquals("", FileUtil.pathExtension("/a.b/README"));
        // A name that starts with a dot, such as .nomedia, has no extension.
        assertEquals("", FileUtil.pathExtension(new File("/a/.nomedia")));
        // The cast selects the String overload; null in gives null out.
        assertNull(FileUtil.pathExtension((String) null));
        // Both the directory and the extension are dropped, leaving the bare name.
        assertEquals("CIMG0001", FileUtil.stringByDeletingPathExtension(new File("/a/CIMG0001.JPG")));
        assertEquals("README", FileUtil.stringByDeletingPathExtension(new File("/a/README")));
        assertNull(FileUtil.stringByDeletingPathExtension(null));
    }

    @Test
    public void closeableUtilIgnoresNullAndFailure() {
        CloseableUtil.close(null);
        // A one-element array lets the lambda set a flag, because captured locals must be
        // effectively final.
        boolean[] closed = { false };
        // close must call close() and swallow the IOException, or this test fails with that
        // exception.
        CloseableUtil.close(() -> {
            closed[0] = true;
            throw new IOException("disk gone");
        });
        assertTrue(closed[0]);
    }

    @Test
    public void videoSizeIsReadAndNeverNull() {
        // Shadow metadata is keyed by path and stored as strings, as the retriever returns them.
        ShadowMediaMetadataRetriever.addMetadata("/m/a.MOV", MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata("/m/a.MOV", MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480");
        MediaMetadataRetrieverUtil.VideoSize size = MediaMetadataRetrieverUtil.extractVideoSize("/m/a.MOV");
        assertEquals(640, size.width);
        assertEquals(480, size.height);
        // A path with no metadata still yields a VideoSize, with width 0.
        assertEquals(0, MediaMetadataRetrieverUtil.extractVideoSize("/m/none.MOV").width);
    }

    // show() from a worker thread toasts on the main thread; debug() toasts only in a debug build.
    @Test
    public void toastsReachTheMainThreadAndDebugOnlyInDebugBuilds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Thread worker = new Thread(() -> ToastUtil.show(app, "from worker"));
        worker.start();
        // join makes sure show() has been called before the main looper is drained.
        worker.join();
        ShadowLooper.idleMainLooper();
        assertEquals("from worker", ShadowToast.getTextOfLatestToast());
        ToastUtil.debug(app, "diagnostic");
        ShadowLooper.idleMainLooper();
        // Only the worker's toast was shown, so debug() added none.
        assertEquals(1, ShadowToast.shownToastCount());    // BuildConfig.DEBUG is false
    }
}
