package jp.co.dradania.exilimconnectnext.media;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

import jp.co.dradania.exilimconnectnext.util.FileUtil;

public class ImageFileWithThumbnailListLoader extends AsyncTaskLoader<List<ImageFileWithThumbnail>> {
    private File mDirectory;
    private List<ImageFileWithThumbnail> mList;

    public ImageFileWithThumbnailListLoader(Context context, File dir) {
        super(context);
        mDirectory = dir;
    }

    @Override
    public void deliverResult(List<ImageFileWithThumbnail> data) {
        // Results that arrive after reset are dropped.
        if (isReset()) {
            return;
        }
        mList = data;
        super.deliverResult(data);
    }

    @Override
    protected void onStartLoading() {
        if (mList != null) {
            deliverResult(mList);
        }
        // The cached list is delivered first. A background load runs only if nothing is cached or
        // the content changed.
        if (takeContentChanged() || mList == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        mList = null;
    }

    @Override
    public List<ImageFileWithThumbnail> loadInBackground() {
        // The directory is scanned once. Later loads return the cached list until reset clears it.
        if (mList == null && mDirectory != null) {
            mList = ImageFileWithThumbnail.createListWithFiles(mDirectory.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    String ext = FileUtil.pathExtension(pathname);
                    // Keeps only files that have an extension other than JPG, in any case. Files
                    // with no extension are skipped.
                    return (ext != null && !ext.equalsIgnoreCase("JPG"));
                }
            }));
        }
        return mList;
    }
}
