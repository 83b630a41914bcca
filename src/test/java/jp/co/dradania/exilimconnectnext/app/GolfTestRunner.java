package jp.co.dradania.exilimconnectnext.app;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.util.Properties;

/**
 * Runs a test class as the golf app in any build: with the golf flavor's manifest and resources
 * (its package), which resources.sh writes to target/flavors/golf. App's process name is then the
 * golf package, so such tests also set the process up (BluetoothTestApp does).
 */
public class GolfTestRunner extends RobolectricTestRunner {
    public GolfTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        Properties properties = new Properties();
        properties.putAll(super.getBuildSystemApiProperties());
        properties.setProperty("android_merged_manifest", "target/flavors/" + flavor() + "/AndroidManifest.xml");
        properties.setProperty("android_resource_apk", "target/flavors/" + flavor() + "/resources.ap_");
        return properties;
    }

    /** The flavor's directory under target/flavors. */
    protected String flavor() {
        return "golf";
    }
}
