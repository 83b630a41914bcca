/*
 * Checks which ModeSelectorParams subclass and popup layout each camera gets, and that each popup
 * agrees with its parameter arrays. Cameras are built through CameraListManager from a
 * CameraAddressInfo that carries series and model attributes, so the factories get a manager made
 * by the app's own code. assertPopupMatches inflates the chosen layout, checks each view id
 * against it, and then checks every parallel array against the number of ids.
 */
package jp.co.dradania.exilimconnectnext.ui.mode_selector_params;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.camera.CameraAddressInfo;
import jp.co.dradania.exilimconnectnext.camera.CameraListManager;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModeSelectorParamsTest {

    /**
     * Registers the info in a new list and looks it back up, so every call gets its own manager
     * and cases share no state.
     */
    private static CameraManager camera(String series, String model) {
        CameraAddressInfo info = new CameraAddressInfo("SA10G-XXXXXX", "_remote-view._tcp", "127.0.0.1", 80,
                Map.of(CameraAddressInfo.ATTRIBUTE_SERIES, series, CameraAddressInfo.ATTRIBUTE_MODEL, model));
        CameraListManager list = new CameraListManager(RuntimeEnvironment.getApplication());
        list.addCameraManagerIfNeed(info, null, "EXILIM Connect");
        return list.findWithCameraAddressInfo(info);
    }

    /** Each id is an ImageButton (clickable ids any view) of the popup, and the arrays agree. */
    private static void assertPopupMatches(ModeSelectorParams params) {
        View popup = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(params.getLayoutResID(), null);
        // n is the number of buttons, the length every parallel array must have.
        int n = params.getViewIds().length;
        for (int id : params.getViewIds()) {
            assertTrue(popup.findViewById(id) instanceof ImageButton);
        }
        // Clickable ids are optional; when given there must be one per button, and each only has
        // to exist somewhere in the layout.
        if (params.getClickableViewIds() != null) {
            assertEquals(n, params.getClickableViewIds().length);
            for (int id : params.getClickableViewIds()) {
                assertTrue(popup.findViewById(id) != null);
            }
        }
        assertEquals(n, params.getValues().length);
        assertEquals(n, params.getButtonBackgroundIds().length);
        assertEquals(n, params.getNormalDrawableResIDs().length);
        assertEquals(n, params.getSelectedDrawableResIDs().length);
    }

    @Test
    public void recordingModesFollowTheCameraSeriesAndModel() {
        // Each row holds the camera, the boolean passed to RecMode, the expected class and the
        // expected layout; only the SA10 row passes true. KX1504 and KX1507 get their own classes
        // but share the FR10 layout.
        Object[][] cases = {
                {camera("EX", "EX100"), false, RecModeSelectorParams.class, R.layout.btn_mode_select},
                {camera("TR", "TR50"), false, RecModeSelectorParamsTR.class, R.layout.btn_mode_select},
                {camera("FR", "FR10"), false, RecModeSelectorParamsFR.class, R.layout.btn_fr_mode_select},
                {camera("FR", "FR200"), false, RecModeSelectorParamsFR200.class, R.layout.btn_fr200_mode_select},
                {camera("FR", "KX1504"), false, RecModeSelectorParamskx1504.class, R.layout.btn_fr_mode_select},
                {camera("FR", "KX1507"), false, RecModeSelectorParamskx1507.class, R.layout.btn_fr_mode_select},
                {camera("FC", "SA10"), true, RecModeSelectorParamsSA.class, R.layout.btn_golfmode_select},
        };
        for (Object[] c : cases) {
            ModeSelectorParams params = ModeSelectorParams.RecMode((CameraManager) c[0], (Boolean) c[1]);
            // The classes are compared exactly, so a subclass of the expected class fails.
            assertEquals(c[2], params.getClass());
            assertEquals(c[3], params.getLayoutResID());
            assertPopupMatches(params);
        }

        // Interval gives KX1507 its own layout, while FR10 gets the general interval layout.
        ModeSelectorParams kx1507 = ModeSelectorParams.Interval(camera("FR", "KX1507"));
        assertEquals(R.layout.btn_kx1507_interval_select, kx1507.getLayoutResID());
        assertPopupMatches(kx1507);
        ModeSelectorParams interval = ModeSelectorParams.Interval(camera("FR", "FR10"));
        assertEquals(R.layout.btn_interval_select, interval.getLayoutResID());
        assertPopupMatches(interval);
        assertPopupMatches(ModeSelectorParams.MakeUp());
        assertNull(ModeSelectorParams.GolfBsMode(camera("FC", "SA10")));
    }
}
