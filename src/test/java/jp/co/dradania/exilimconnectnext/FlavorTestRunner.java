package jp.co.dradania.exilimconnectnext;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityThread;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Collections;
import java.util.Locale;
import java.util.Properties;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import jp.co.dradania.exilimconnectnext.app.App;

/**
 * Runs a test class in another flavor of the app, named by {@link Flavor} (GOLF or BIZ), within the
 * same test run: Robolectric reads that flavor's manifest and resource package, which resources.sh
 * builds beside the default ones (target/flavors/golf, target/flavors/biz). The package name picks
 * the flavor (app/AppType). Robolectric names the process after the package, while App sets up only
 * in the process "jp.co.dradania.exilimconnect" (the manifest's android:process): such a test class
 * is {@code @LazyApplication(LazyLoad.ON)} and calls {@link #startApp()} first, which also starts
 * the app on a phone with Bluetooth LE switched on.
 */
public class FlavorTestRunner extends RobolectricTestRunner {
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Flavor {
        String value();
    }

    private final String mFlavor;

    public FlavorTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        mFlavor = testClass.getAnnotation(Flavor.class).value().toLowerCase(Locale.ROOT);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        Properties properties = new Properties();
        properties.putAll(super.getBuildSystemApiProperties());
        properties.setProperty("android_merged_manifest", "target/flavors/" + mFlavor + "/AndroidManifest.xml");
        properties.setProperty("android_resource_apk", "target/flavors/" + mFlavor + "/resources.ap_");
        return properties;
    }

    /**
     * Names this process as Android does from the manifest's android:process, switches Bluetooth on
     * (the app's bound services run), then creates App.
     */
    public static App startApp() {
        Context system = ActivityThread.currentActivityThread().getSystemContext();
        ActivityManager manager = (ActivityManager) system.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                "jp.co.dradania.exilimconnect", Process.myPid(), null);
        info.uid = Process.myUid();
        shadowOf(manager).setProcesses(Collections.singletonList(info));
        System.setProperty("robolectric.bindRealServices", "true");
        // a new app of each test gets its own local broadcasts
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        shadowOf(system.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return (App) RuntimeEnvironment.getApplication();
    }
}
