package jp.co.dradania.exilimconnectnext.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import jp.co.dradania.exilimconnectnext.R;
import standin.scene.SceneAlbumProvider;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SceneAlbumApiTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void addsAndListsAlbums() {
        // The provider is installed before any API call; without it the calls fail, as the last
        // test shows.
        SceneAlbumProvider.install(mApp);
        SceneAlbumApi api = new SceneAlbumApi(mApp);
        // addAlbum answers -1 when no album is made, so a real id is checked before the list is
        // loaded.
        int id = api.addAlbum("Golf 2024");
        assertNotEquals(-1, id);
        // getAlbums is read only after loadAlbums has reported success.
        assertTrue(api.loadAlbums());
        assertEquals(1, api.getAlbums().size());
        assertEquals(id, api.getAlbums().get(0).id);
        assertEquals("Golf 2024", api.getAlbums().get(0).name);
        assertEquals(SceneAlbumApi.ALBUM_TYPE_PRIVATE, api.getAlbums().get(0).type);
        // the album list screen's loader reads the same albums through ALBUMS_URI
        try (Cursor c = mApp.getContentResolver().query(SceneAlbumApi.ALBUMS_URI, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Golf 2024", c.getString(c.getColumnIndexOrThrow("_display_name")));
        }
    }

    // The one-time share: version 2 or later, a shared album whose web URL goes to the camera.
    @Test
    public void addsSharedAlbumWithWebUrl() {
        SceneAlbumProvider.install(mApp);
        SceneAlbumApi api = new SceneAlbumApi(mApp);
        // Shared albums are only tried on version 2 or later, so a failure here points at the
        // provider rather than at addSharedAlbum.
        assertTrue(api.getVersion(mApp, 0) >= 2);
        long id = api.addSharedAlbum("Share");
        SceneAlbumApi.Album album = api.getAlbum(id);
        assertEquals(SceneAlbumApi.ALBUM_TYPE_OPEN_SHARE, album.type);
        // The web URL ends in the album's own id: with id 7 it must end in /7.
        assertTrue(album.webAlbumUrl.endsWith("/" + id));
        // An id one past the only album matches nothing, so getAlbum answers null.
        assertNull(api.getAlbum(id + 1));
    }

    @Test
    public void unavailableWithoutTheSceneApp() {
        SceneAlbumApi api = new SceneAlbumApi(mApp);
        assertFalse(api.loadAlbums());
        assertNull(api.getAlbum(1));
        // The toast is posted through the main looper, so the looper is idled before the latest
        // toast is read.
        ShadowLooper.idleMainLooper();
        assertEquals(mApp.getString(R.string.scene_api_error_scene_not_found), ShadowToast.getTextOfLatestToast());
    }
}
