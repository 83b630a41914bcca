/*
 * Reads a video file's pixel width and height from its metadata with MediaMetadataRetriever and
 * releases the retriever on every path.
 */
package jp.co.dradania.exilimconnectnext.util;

import android.media.MediaMetadataRetriever;
import android.util.Log;

public class MediaMetadataRetrieverUtil {
    private static final String TAG = MediaMetadataRetrieverUtil.class.getSimpleName();

    public static class VideoSize {
        public int width;
        public int height;
    }

    /**
     * Never returns null: a file that can't be read gives 0 x 0.
     */
    public static VideoSize extractVideoSize(String path) {
        // The fields start at 0, so a failure before either assignment leaves 0 x 0.
        VideoSize size = new VideoSize();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // If the width parses but the height throws, the result is width x 0.
            size.width = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            size.height = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } catch (Exception e) {
            Log.e(TAG, "extractVideoSize(" + path + ") failed. " + e);
        } finally {
            try {
                // Release has its own try, so a failure there is only logged and size is still
                // returned.
                retriever.release();
            } catch (Exception e) {
                Log.e(TAG, "release() failed. " + e);
            }
        }
        return size;
    }

    private static int parseInt(String value) {
        // A key the file lacks gives null, and so 0.
        return (value != null) ? Integer.parseInt(value) : 0;
    }
}
