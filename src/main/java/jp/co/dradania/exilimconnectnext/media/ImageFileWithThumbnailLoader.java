/*
 * Delivers one ImageFileWithThumbnail through the loader framework and builds its thumbnail on the
 * loader's background thread when it is missing. onStartLoading hands over a bitmap that is
 * already cached at once. It forces a load when the content changed or the thumbnail is absent.
 * loadInBackground fills in the same object and returns it.
 */
package jp.co.dradania.exilimconnectnext.media;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.util.Log;

public class ImageFileWithThumbnailLoader extends AsyncTaskLoader<ImageFileWithThumbnail> {
    private static final String TAG = ImageFileWithThumbnailLoader.class.getSimpleName();

    private ImageFileWithThumbnail mData;

    public ImageFileWithThumbnailLoader(Context context, ImageFileWithThumbnail data) {
        super(context);
        mData = data;
    }

    @Override
    public void deliverResult(ImageFileWithThumbnail data) {
        // Once reset, late results are dropped rather than delivered.
        if (isReset()) {
            return;
        }
        mData = data;
        super.deliverResult(mData);
    }

    @Override
    protected void onStartLoading() {
        if (mData != null && mData.hasThumbnail()) {
            deliverResult(mData);

        }
        // With mData null and no content change, nothing is loaded.
        if (takeContentChanged() || (mData != null && !mData.hasThumbnail())) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }
    @Override
    protected void onReset() {
        super.onReset();
        // Ensure the loader is stopped
        onStopLoading();
        // Cleared so that a later start neither delivers nor loads the old item.
        mData = null;
    }
    @Override
    public ImageFileWithThumbnail loadInBackground() {
        if (mData != null) {
            mData.createThumbnail(getContext());
            if (!mData.hasThumbnail()) {
                Log.w(TAG, "Fail to create thumbnail: " + mData.getFile().getName());
            }
        }
        return mData;
    }
}
