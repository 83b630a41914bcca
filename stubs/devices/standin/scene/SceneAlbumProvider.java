package standin.scene;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the SCENE album app, another program whose album provider SceneAlbumApi uses. It
 * keeps albums and their photos in memory and answers the requests that SceneAlbumApi makes: auth
 * (insert; any non-empty key), version (query), albums and albums/# (query), albums (insert) and
 * albums/#/photos (insert). Before auth every other request throws SecurityException, as the
 * provider of a not yet authorized caller would. Tests register it under Robolectric as the provider
 * of an installed package "jp.scn.android", by this class's name (install).
 */
public class SceneAlbumProvider extends ContentProvider {
    public static final String AUTHORITY = "jp.scn.android.album.provider";
    public static final int VERSION = 2;    // shared albums need version 2

    private static final String[] ALBUM_COLUMNS = { "_id", "_display_name", "owner_name", "photo_count",
            "type", "caption", "can_add_photos", "web_album_url" };

    private static final int AUTH = 1;
    private static final int VERSION_ROW = 2;
    private static final int ALBUMS = 3;
    private static final int ALBUM_ID = 4;
    private static final int ALBUM_PHOTOS = 5;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(AUTHORITY, "auth", AUTH);
        sUriMatcher.addURI(AUTHORITY, "version", VERSION_ROW);
        sUriMatcher.addURI(AUTHORITY, "albums", ALBUMS);
        sUriMatcher.addURI(AUTHORITY, "albums/#", ALBUM_ID);
        sUriMatcher.addURI(AUTHORITY, "albums/#/photos", ALBUM_PHOTOS);
    }

    /** Installs the SCENE app on the Robolectric phone: this provider and the screen that its links open. */
    public static void install(Context context) {
        PackageInfo scene = new PackageInfo();
        scene.packageName = "jp.scn.android";
        scene.applicationInfo = new ApplicationInfo();
        scene.applicationInfo.packageName = scene.packageName;
        ProviderInfo provider = new ProviderInfo();
        provider.authority = AUTHORITY;
        provider.name = SceneAlbumProvider.class.getName();
        provider.packageName = scene.packageName;
        provider.applicationInfo = scene.applicationInfo;
        provider.exported = true;
        scene.providers = new ProviderInfo[] { provider };
        shadowOf(context.getPackageManager()).installPackage(scene);
        ComponentName launcher = new ComponentName(scene.packageName, "Launcher");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("scn-jp");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    private static class Album {
        long mId;
        String mName;
        String mCaption;
        int mType;
        String mWebAlbumUrl;
        final List<String> mPhotos = new ArrayList<>();
    }

    private final List<Album> mAlbums = new ArrayList<>();
    private long mNextId = 1;
    private boolean mAuthorized;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        if (match == VERSION_ROW) {
            MatrixCursor cursor = new MatrixCursor(new String[] { "version" });
            cursor.addRow(new Object[] { VERSION });
            return cursor;
        }
        if (match != ALBUMS && match != ALBUM_ID) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        MatrixCursor cursor = new MatrixCursor(ALBUM_COLUMNS);
        for (Album album : mAlbums) {
            if (match == ALBUMS || (match == ALBUM_ID && album.mId == Long.parseLong(uri.getPathSegments().get(1)))) {
                // Every album row here has owner_name fixed to "owner" and can_add_photos fixed to
                // 1, whatever album was inserted; a real album provider would report each album's
                // own owner and whether photos may be added.
                cursor.addRow(new Object[] { album.mId, album.mName, "owner", album.mPhotos.size(), album.mType,
                        album.mCaption, 1, album.mWebAlbumUrl });
            }
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        if (sUriMatcher.match(uri) == AUTH) {
            mAuthorized = !TextUtils.isEmpty(values.getAsString("auth_key"));
            return mAuthorized ? uri.buildUpon().appendPath("1").build() : null;
        }
        Uri albumsUri = new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath("albums").build();
        if (match(uri) == ALBUMS) {
            Album album = new Album();
            album.mId = mNextId++;
            album.mName = values.getAsString("_display_name");
            album.mCaption = values.getAsString("caption");
            boolean shared = Integer.valueOf(1).equals(values.getAsInteger("is_shared"));
            boolean web = Integer.valueOf(1).equals(values.getAsInteger("web_album_enabled"));
            album.mType = shared ? (web ? 2 : 1) : 0;    // open share, closed share, private
            // Web album URLs here use the reserved .invalid top-level domain, which never
            // resolves, unlike the working links a real album service hands out, so opening one
            // reaches no page.
            album.mWebAlbumUrl = web ? "https://scene.invalid/albums/" + album.mId : null;
            mAlbums.add(album);
            getContext().getContentResolver().notifyChange(albumsUri, null);
            return albumsUri.buildUpon().appendPath(String.valueOf(album.mId)).build();
        }
        if (match(uri) == ALBUM_PHOTOS) {
            long albumId = Long.parseLong(uri.getPathSegments().get(1));
            for (Album album : mAlbums) {
                if (album.mId == albumId) {
                    album.mPhotos.add(values.getAsString("_data"));
                    getContext().getContentResolver().notifyChange(albumsUri, null);
                    return uri.buildUpon().clearQuery().appendPath(String.valueOf(album.mPhotos.size())).build();
                }
            }
            throw new IllegalStateException("album " + albumId + " not found");
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private int match(Uri uri) {
        if (!mAuthorized) {
            throw new SecurityException("not authorized");
        }
        return sUriMatcher.match(uri);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
