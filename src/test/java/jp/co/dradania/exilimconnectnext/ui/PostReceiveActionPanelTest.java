package jp.co.dradania.exilimconnectnext.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.scene.SceneAlbumApi;
import jp.co.dradania.exilimconnectnext.scene.SceneLauncher;
import jp.co.dradania.exilimconnectnext.ui.PostReceiveActionPanel.ActionType;
import standin.scene.SceneAlbumProvider;

/** The actions offered after a transfer: share to a SCENE album, preview in SCENE, cancel. */
@RunWith(RobolectricTestRunner.class)
public class PostReceiveActionPanelTest {
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Filled by the panel's callback; each test checks the order of entries across its two panels.
     */
    private final List<ActionType> mSelected = new ArrayList<>();

    private ShadowAlertDialog showPanel(boolean isReturnToTop) {
        PostReceiveActionPanel.Image image = new PostReceiveActionPanel.Image();
        image.mLocalPath = "/sdcard/EXILIM Connect/IMG_1.JPG";
        image.mFileName = "IMG_1.JPG";
        // A panel shown later becomes the latest dialog, which is the one returned here.
        new PostReceiveActionPanel(Arrays.asList(image), mActivity, isReturnToTop).show(true, mSelected::add);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sharesToTheChosenSceneAlbumAndPreviewsInScene() {
        SceneAlbumProvider.install(mActivity);
        SceneAlbumApi albums = ((App) mActivity.getApplication()).getSceneAlbumApi();
        long tripId = albums.addAlbum("Trip");

        ShadowAlertDialog panel = showPanel(true);
        assertEquals(mActivity.getString(R.string.transfer_complete) + " (" + mActivity.getString(R.string.with_geo_tag) + ")",
                panel.getTitle().toString());
        assertEquals(mActivity.getString(R.string.quit_wi_fi), panel.getItems()[3].toString());
        // Item 0 shares; item 1 previews.
        panel.clickOnItem(0);
        // The album panel: "New album", then the SCENE albums.
        ShadowAlertDialog albumPanel = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Trip", albumPanel.getItems()[1].toString());
        albumPanel.clickOnItem(1);
        idle();
        assertEquals(Arrays.asList(ActionType.SHARE_BY_SCENE), mSelected);
        // Reloads the albums, so the counts reflect the share.
        albums.loadAlbums();
        assertEquals(tripId, albums.getAlbums().get(0).id);
        // The single image has been added to the Trip album.
        assertEquals(1, albums.getAlbums().get(0).photoCount);

        showPanel(true).clickOnItem(1);
        idle();
        assertEquals(ActionType.PREVIEW_BY_SCENE, mSelected.get(1));
        // The preview opens a SCENE link with the scn-jp scheme and the app's referer.
        Uri album = shadowOf(mActivity).getNextStartedActivity().getData();
        assertEquals("scn-jp", album.getScheme());
        assertEquals(SceneLauncher.REFERER_ST, album.getQueryParameter("referer"));
    }

    @Test
    public void previewWithoutSceneOffersItsInstallAndCancelEndsThePanel() {
        // No provider is installed here, so preview asks for the SCENE app to be installed.
        showPanel(false).clickOnItem(1);
        idle();
        AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mActivity.getString(R.string.scene_app_needed), shadowOf(install).getTitle().toString());
        // Declining the install still reports the preview, as not found.
        install.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Arrays.asList(ActionType.PREVIEW_BY_SCENE_BUT_APP_NOT_FOUND), mSelected);

        ShadowAlertDialog panel = showPanel(false);
        assertEquals(mActivity.getString(R.string.cancel), panel.getItems()[3].toString());
        panel.clickOnItem(3);
        idle();
        assertEquals(ActionType.CANCEL, mSelected.get(1));
    }
}
