/*
 * Pairs a file with a small thumbnail bitmap that is built lazily. The pair can be written to and
 * read from a Parcel together with the bitmap. createListWithFiles sorts the files by
 * last-modified time and wraps each one. createThumbnail then fills in the bitmap once, from a
 * video frame or from a downsampled image decode, and falls back to a bundled placeholder when
 * decoding yields nothing.
 */
package jp.co.dradania.exilimconnectnext.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.util.FileUtil;

/**
 * create and cache thumbnail of (image) file
 */
public class ImageFileWithThumbnail implements Parcelable {
    private File mFile;
    private Bitmap mBitmap;

    // sort by last-modified time, oldest first
    static class FileSort implements Comparator<File> {
        @Override
        public int compare(File f1, File f2) {
            // Files with equal timestamps compare as equal, so their relative order follows
            // Arrays.sort's stable merge of the input.
            return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
        }
    }

    public static List<ImageFileWithThumbnail> createListWithFiles(File[] files) {
        List<ImageFileWithThumbnail> result = new ArrayList<ImageFileWithThumbnail>(files.length);
        // The caller's array is reordered in place, not copied.
        Arrays.sort(files, new FileSort());
        for (File i : files) {
            result.add(new ImageFileWithThumbnail(i));
        }
        return result;
    }

    public ImageFileWithThumbnail(File file) {
        mFile = file;
    }

    public File getFile() {
        return mFile;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    private void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public boolean hasThumbnail() {
        return getBitmap() != null;
    }

    public boolean isMovie() {
        String ext = FileUtil.pathExtension(getFile());
        // The extension is compared case-insensitively, so "clip.MOV", "clip.mov" and "clip.MP4"
        // all count as movies.
        return ext.equalsIgnoreCase("MOV") || ext.equalsIgnoreCase("mp4");
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getFile() + ", " + getBitmap() + "]@" + Integer.toHexString(hashCode());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The path, then the bitmap; the Parcel constructor must read them back in this same
        // order.
        dest.writeString(mFile.getPath());
        dest.writeParcelable(mBitmap, flags);
    }
    @Override
    public int describeContents() {
        return 0;
    }
    private ImageFileWithThumbnail(Parcel in) {
        mFile = new File(in.readString());
        mBitmap = (Bitmap) in.readParcelable(Bitmap.class.getClassLoader());
    }
    public static final Parcelable.Creator<ImageFileWithThumbnail> CREATOR = new Parcelable.Creator<ImageFileWithThumbnail>() {
        @Override
        public ImageFileWithThumbnail createFromParcel(Parcel source) {
            return new ImageFileWithThumbnail(source);
        }
        @Override
        public ImageFileWithThumbnail[] newArray(int size) {
            return new ImageFileWithThumbnail[size];
        }
    };

    // call this from a background thread
    public boolean createThumbnail(Context context) {
        // Returns false only when a bitmap already exists. Any real attempt returns true, even
        // when the placeholder ends up being used.
        if (getBitmap() != null) {
            // do nothing
            return false;
        }

        if (isMovie()) {
            // A MINI_KIND frame is taken from the video, then cropped and scaled to exactly
            // 160x120.
            setBitmap(ThumbnailUtils.extractThumbnail(ThumbnailUtils.createVideoThumbnail(getFile().getPath(), MediaStore.Video.Thumbnails.MINI_KIND), 160, 120));
        } else {
            // resize
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first pass decodes only the dimensions into opts, not the pixels.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(getFile().getPath(), opts);
            // The +1 keeps the scale at least 1. For example, a 4000x3000 image gives
            // max(4000/120+1, 3000/160+1) = max(34, 19) = 34.
            final int scale = Math.max(opts.outWidth / 120 + 1, opts.outHeight / 160 + 1);
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = scale;
            setBitmap(BitmapFactory.decodeFile(getFile().getPath(), opts));
        }
        if (getBitmap() == null) {
            // A null result, from either branch, is replaced by the placeholder drawable, so
            // hasThumbnail is true after this method returns.
            setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.thumbnail_tmp));
        }
        return true;
    }
}
