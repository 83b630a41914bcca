package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDrawable;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Android's part of a phone that runs the app under Robolectric, for the start command (Start) and
 * for the tests that go through the screens as the app joins them. Robolectric creates activities
 * and services only when asked; this class does what Android does and no more: it names the app's
 * process, gives the phone Bluetooth LE and Wi-Fi, creates App, opens the manifest's launcher
 * activity, opens each activity that the app starts (with its request code, the back stack, the
 * results, FLAG_ACTIVITY_CLEAR_TOP), runs the services that the app starts, shows the permission
 * prompt, and stands for the screens of other apps (an intent that leaves the app shows as such a
 * screen until the user goes back), and has a location when given one. The user's part is press(): a
 * button, list row, menu item, dialog or popup button by its text, image description or id name, a
 * cell by its position ("#1" the first), "back" or "up"; "hold:" before one of them holds it.
 */
public class Phone {
    /** The process that App sets itself up in (Robolectric names the process after the package). */
    public static final String PROCESS = "jp.co.dradania.exilimconnect";
    /** The permission prompt's answers. */
    public static final String ALLOW = "Allow", DENY = "Deny", DONT_ASK_AGAIN = "Don't ask again";

    private static final long STEP_MS = 50;

    /** One screen of the back stack: an activity of the app, or another app's screen. */
    private static class Screen {
        ActivityController<? extends Activity> controller;
        Activity activity;
        String foreign;
        Intent intent;
        int requestCode = -1;
        Screen caller;
        final List<Object[]> results = new ArrayList<>();
        boolean paused;
        boolean stopped;

        void pause() {
            if (activity != null && !paused) {
                controller.pause();
                paused = true;
            }
        }

        void stop() {
            pause();
            if (activity != null && !stopped) {
                controller.stop();
                stopped = true;
            }
        }

        void resume() {
            if (activity != null && stopped) {
                controller.restart();
                stopped = false;
            }
            if (activity != null && paused) {
                controller.resume();
                paused = false;
            }
        }

        String name() {
            return activity != null ? activity.getClass().getSimpleName() : foreign;
        }
    }

    private final Application mApp;
    private final PrintStream mOut;
    private final long mStart = SystemClock.uptimeMillis();
    private final long mRealStart = System.currentTimeMillis();
    private final List<Screen> mStack = new ArrayList<>();
    private final Map<ComponentName, ServiceController<? extends Service>> mServices = new HashMap<>();
    private final Set<String> mDeniedOnce = new HashSet<>();
    private final Set<String> mDeniedForGood = new HashSet<>();
    private final Map<ShadowActivity.PermissionsRequest, Boolean> mAnswered = new IdentityHashMap<>();
    private final Map<String, String> mInRange = new LinkedHashMap<>();
    /** The network that the phone dropped off as it went out of range: Android rejoins it once it is back. */
    private String mDropped;
    private Pair<Integer, Boolean> mEnabledNetwork;
    private Set<ConnectivityManager.NetworkCallback> mRequests = new HashSet<>();
    private long mNextScan;
    private Location mLocation;
    private long mNextFix;
    private long mJoinAt;
    private ShadowActivity.PermissionsRequest mPrompt;
    private Screen mPromptScreen;
    private int mToasts;
    private String mShown = "";
    private String mSeen = "";
    private String mWindow = "";
    private long mSeenSince;

    /**
     * The phone as it is before the app starts: the app's process named, Bluetooth LE, sound, the OS
     * settings screens that the app opens; then App is created (the test class runs with
     * @LazyApplication(LazyLoad.ON)) as Bluetooth is switched on (Robolectric creates the application
     * when the Bluetooth adapter is first asked for), its camera address set to 127.0.0.1; then Wi-Fi
     * on or off and, when ssid is not null, joined to that network.
     */
    public static Phone boot(String ssid, boolean wifiOn, PrintStream out) {
        Context system = ActivityThread.currentActivityThread().getSystemContext();
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(PROCESS, Process.myPid(), null);
        info.uid = Process.myUid();
        shadowOf((ActivityManager) system.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
        System.setProperty("robolectric.bindRealServices", "true");
        // a new process: no singleton of an earlier app in this class loader (Robolectric keeps it
        // between tests)
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(jp.co.dradania.exilimconnectnext.app.WiFiDirectManager.class, "sInstance", null);
        PackageManager pm = system.getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        for (String action : new String[] { Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_BLUETOOTH_SETTINGS,
                Settings.ACTION_LOCATION_SOURCE_SETTINGS, Settings.ACTION_APPLICATION_DETAILS_SETTINGS }) {
            ResolveInfo resolve = new ResolveInfo();
            resolve.activityInfo = new ActivityInfo();
            resolve.activityInfo.packageName = "com.android.settings";
            resolve.activityInfo.name = "com.android.settings.Settings";
            shadowOf(pm).addResolveInfoForIntent(new Intent(action), resolve);
        }
        // the phone plays the app's sounds (each 200 ms long)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        Phone phone = new Phone(RuntimeEnvironment.getApplication(), out);
        // the camera's address is this machine's (a test or the start command sets the stand-in's port)
        PreferenceManager.getDefaultSharedPreferences(phone.mApp).edit().putString("camera_address", "127.0.0.1").commit();
        phone.wifi(wifiOn, ssid);
        return phone;
    }

    /**
     * The phone's Wi-Fi: switched on or off, and when ssid is not null, joined to that network (from
     * another network, it leaves that one first and joins 2 s later); as Android does, it tells the apps.
     */
    public void wifi(boolean on, String ssid) {
        // each context has its own WifiManager under Robolectric; the app reads the app's
        WifiManager wifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(on);
        if (on && ssid != null && joined() != null && !ssid.equals(joined())) {
            leave();
            run(2000);
        }
        if (on && ssid != null) {
            mDropped = null;
            WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
            shadowOf(wifiInfo).setSSID(ssid);
            shadowOf(wifiInfo).setSupplicantState(SupplicantState.COMPLETED);
            shadowOf(wifi).setConnectionInfo(wifiInfo);
            NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
            ReflectionHelpers.setField(network, "mTypeName", "WIFI");
            shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
            mApp.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.COMPLETED));
            mApp.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
        }
    }

    private Phone(Application app, PrintStream out) {
        mApp = app;
        mOut = out;
    }

    /**
     * The Wi-Fi networks in range (a camera's access point) with their passwords: Android lists them
     * in its scans, every 2 s, and joins one when the app enables its configuration with that
     * password. A new password for a network in range restarts it: a phone joined to it drops off.
     */
    public void inRange(String ssid, String password) {
        String old = mInRange.put(ssid, password);
        scanResults();
        if (old != null && !old.equals(password) && ssid.equals(joined())) {
            leave();
        }
    }

    /**
     * A network goes out of range (its access point is off): Android lists it no more, and a phone
     * joined to it drops off, then rejoins it as soon as a scan finds it again. Returns its password.
     */
    public String outOfRange(String ssid) {
        String password = mInRange.remove(ssid);
        scanResults();
        if (ssid.equals(joined())) {
            leave();
            mDropped = ssid;
        }
        return password;
    }

    private void scanResults() {
        WifiManager wifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> results = new ArrayList<>();
        for (String each : mInRange.keySet()) {
            ScanResult accessPoint = new ScanResult();
            accessPoint.SSID = each;
            accessPoint.BSSID = String.format("02:00:00:00:01:%02x", results.size());
            accessPoint.capabilities = "[WPA2-PSK-CCMP][ESS]";
            results.add(accessPoint);
        }
        shadowOf(wifi).setScanResults(results);
    }

    /** The network that the phone's Wi-Fi is joined to, or null. */
    public String joined() {
        NetworkInfo active = ((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        boolean onWifi = active != null && active.isConnected() && active.getType() == ConnectivityManager.TYPE_WIFI;
        return onWifi ? ((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID().replace("\"", "") : null;
    }

    /** The phone's Wi-Fi leaves its network; as Android does, it tells the apps. */
    private void leave() {
        shadowOf((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(ShadowWifiInfo.newInstance());
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false);
        ReflectionHelpers.setField(network, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        mApp.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.DISCONNECTED));
        mApp.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
    }

    /**
     * The phone's location, as its GPS and network providers find it: location is on, and each
     * second both providers have a new fix (their last known one), which LocationManager hands to the
     * apps that asked for updates.
     */
    public void location(double latitude, double longitude) {
        mLocation = new Location(LocationManager.GPS_PROVIDER);
        mLocation.setLatitude(latitude);
        mLocation.setLongitude(longitude);
        mLocation.setAccuracy(10);
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
    }

    /** Another app is on the phone: its package, with a screen that opens the links of this URL scheme. */
    public void install(String packageName, String scheme) {
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = packageName;
        shadowOf(mApp.getPackageManager()).installPackage(app);
        ResolveInfo screen = new ResolveInfo();
        screen.activityInfo = new ActivityInfo();
        screen.activityInfo.packageName = packageName;
        screen.activityInfo.name = packageName + ".Launcher";
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, new Uri.Builder().scheme(scheme).authority("").build()), screen);
    }

    public Application getApp() {
        return mApp;
    }

    /** Taps the app's icon: its launcher activity opens. */
    public void launch() {
        Intent intent = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        if (intent == null) {
            throw new IllegalStateException("the manifest names no launcher activity");
        }
        open(intent, -1, null);
    }

    /** The app's activity in front, or null when another app's screen or nothing is in front. */
    public Activity top() {
        Screen top = topScreen();
        return top != null ? top.activity : null;
    }

    /** True once every screen of the app has closed. */
    public boolean isClosed() {
        return mStack.isEmpty();
    }

    /** Lets the phone run for this long (the main looper's clock; background threads in real time). */
    public void run(long ms) {
        long end = SystemClock.uptimeMillis() + ms;
        while (SystemClock.uptimeMillis() < end) {
            step();
        }
    }

    /** Runs until the screen's text holds this text, for at most 20 s (and 10 s of real time). */
    public void waitFor(String text) {
        long end = SystemClock.uptimeMillis() + 20000, realEnd = System.currentTimeMillis() + 10000;
        while (!screen().contains(text)) {
            if (SystemClock.uptimeMillis() > end && System.currentTimeMillis() > realEnd) {
                throw new AssertionError("\"" + text + "\" did not show; the screen is " + screen());
            }
            step();
        }
    }

    /** The screen in front with its visible text: its name, then each text, separated by " | ". */
    public String screen() {
        Screen top = topScreen();
        if (mPrompt != null) {
            return "[Android] " + mApp.getApplicationInfo().loadLabel(mApp.getPackageManager()) + " asks for "
                    + String.join(", ", mPrompt.requestedPermissions) + " | " + ALLOW + " | " + DENY
                    + (mDeniedOnce.containsAll(java.util.Arrays.asList(mPrompt.requestedPermissions)) ? " | " + DONT_ASK_AGAIN : "");
        }
        if (top == null) {
            return "(the app has closed)";
        }
        if (top.foreign != null) {
            return "[another app] " + top.foreign;
        }
        List<String> texts = new ArrayList<>();
        texts.add(top.name());
        collect(top.activity.getWindow().getDecorView(), texts);
        for (Dialog dialog : dialogs()) {
            texts.add("\n    [dialog]");
            collect(dialog.getWindow().getDecorView(), texts);
        }
        if (popup() != null) {
            texts.add("\n    [popup]");
            collect(popup().getContentView(), texts);
        }
        return String.join(" | ", texts);
    }

    /**
     * Presses what the user sees as this text, image description or id name (a button, a list row,
     * a menu item, a dialog or popup button, the permission prompt's answers), a list or grid cell
     * as "#N" (the Nth, from 1), or "back" or "up", once it shows and is enabled (at most 20 s and
     * 10 s of real time), then lets the phone run for a moment. "hold:WHAT" holds a finger on it for
     * 1 s, "hold:WHAT:MS" for MS ms.
     */
    public void press(String what) {
        long end = SystemClock.uptimeMillis() + 20000, realEnd = System.currentTimeMillis() + 10000;
        while (!tryPress(what)) {
            if (SystemClock.uptimeMillis() > end && System.currentTimeMillis() > realEnd) {
                throw new AssertionError("nothing to press as \"" + what + "\"; the screen is " + screen());
            }
            step();
        }
        run(300);
    }

    /** The phone switches off: the app's screens and services end (their timers with them). */
    public void shutdown() {
        while (!mStack.isEmpty()) {
            Screen screen = mStack.remove(mStack.size() - 1);
            if (screen.activity != null) {
                screen.activity.finish();
                destroy(screen);
            }
        }
        for (ServiceController<? extends Service> service : mServices.values()) {
            service.destroy();
        }
        mServices.clear();
    }

    /** Types this text into the text field with this id name or hint, of the top dialog or the activity. */
    public void type(String field, String text) {
        View view = top() != null ? find(front(), field) : null;
        if (view == null) {
            throw new AssertionError("no text field \"" + field + "\"; the screen is " + screen());
        }
        ((TextView) view).setText(text);
        run(300);
    }

    /** The user denied this permission for good before: Android denies it without asking. */
    public void deniedForGood(String permission) {
        mDeniedOnce.add(permission);
        mDeniedForGood.add(permission);
    }

    private View find(View view, String field) {
        if (view instanceof android.widget.EditText && view.isShown()
                && (matches(idName(view), field) || matches(((TextView) view).getHint(), field))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), field);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Draws the screen in front (with its dialogs and popup) to a PNG file; none for another app's screen. */
    public void screenshot(File file) throws Exception {
        file.delete();
        Activity activity = top();
        if (activity == null) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog dialog : dialogs()) {
            View view = dialog.getWindow().getDecorView();
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            canvas.save();
            canvas.translate((bitmap.getWidth() - view.getWidth()) / 2f, (bitmap.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
        }
        if (popup() != null) {
            View view = popup().getContentView().getRootView();
            int[] at = new int[2];
            view.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            view.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // Android's part

    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        try {
            // the main looper's clock keeps to real time, which the app's threads and the stand-ins use
            long ahead = (SystemClock.uptimeMillis() - mStart) - (System.currentTimeMillis() - mRealStart);
            Thread.sleep(Math.max(ahead, 1));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        runServices();
        locate();
        wifiScanAndJoin();
        answerNetworkRequests();
        openStartedActivities();
        closeFinishedActivities();
        prompt();
        toasts();
        show();
    }

    private void wifiScanAndJoin() {
        WifiManager wifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        if (mInRange.isEmpty() || !wifi.isWifiEnabled()) {
            return;
        }
        if (SystemClock.uptimeMillis() >= mNextScan) {
            mNextScan = SystemClock.uptimeMillis() + 2000;
            mApp.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            if (mDropped != null && mInRange.containsKey(mDropped) && joined() == null) {
                wifi(true, mDropped);
            }
        }
        Pair<Integer, Boolean> enabled = shadowOf(wifi).getLastEnabledNetwork();
        if (enabled == null || enabled == mEnabledNetwork || SystemClock.uptimeMillis() < mJoinAt) {
            return;
        }
        for (WifiConfiguration network : wifi.getConfiguredNetworks()) {
            String ssid = network.SSID.replace("\"", "");
            // only with the network's current password; from another network, Android leaves that
            // one first and joins 2 s later
            if (network.networkId == enabled.first && mInRange.containsKey(ssid)
                    && ("\"" + mInRange.get(ssid) + "\"").equals(network.preSharedKey)) {
                if (joined() != null && !ssid.equals(joined())) {
                    leave();
                    mJoinAt = SystemClock.uptimeMillis() + 2000;
                    return;
                }
                wifi(true, ssid);
            }
        }
        mEnabledNetwork = enabled;
    }

    /** As Android does, each new network request hears of the connected networks that meet it (onAvailable). */
    private void answerNetworkRequests() {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mRequests.equals(shadowOf(cm).getNetworkCallbacks())) {
            return;
        }
        mRequests = new HashSet<>(shadowOf(cm).getNetworkCallbacks());
        shadowOf(cm).setNetworkCallbacksEnabled(true);
        for (Network network : cm.getAllNetworks()) {
            if (cm.getNetworkInfo(network).isConnected()) {
                shadowOf(cm).setNetworkCapabilities(network, cm.getNetworkCapabilities(network));
            }
        }
    }

    private void locate() {
        if (mLocation == null || SystemClock.uptimeMillis() < mNextFix) {
            return;
        }
        mNextFix = SystemClock.uptimeMillis() + 1000;
        LocationManager manager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            Location fix = new Location(mLocation);
            fix.setProvider(provider);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(fix);
        }
    }

    private Screen topScreen() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
    }

    private void openStartedActivities() {
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        for (ShadowActivity.IntentForResult next; (next = shadowOf(mApp).getNextStartedActivityForResult()) != null; ) {
            started.add(0, next);
        }
        shadowOf(mApp).clearNextStartedActivities();
        for (ShadowActivity.IntentForResult next : started) {
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(next.intent.getAction())) {
                continue;   // Android's permission prompt: prompt()
            }
            open(next.intent, next.requestCode, topScreen());
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, int requestCode, Screen caller) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo resolve = mApp.getPackageManager().resolveActivity(intent, 0);
            if (resolve != null && resolve.activityInfo.packageName.equals(mApp.getPackageName())) {
                component = new ComponentName(mApp.getPackageName(), resolve.activityInfo.name);
            }
        }
        Screen screen = new Screen();
        screen.intent = intent;
        screen.requestCode = requestCode;
        screen.caller = caller;
        if (component == null || !component.getPackageName().equals(mApp.getPackageName())) {
            screen.foreign = intent.toUri(0);
        } else {
            try {
                mApp.getPackageManager().getActivityInfo(component, 0);
            } catch (PackageManager.NameNotFoundException e) {
                throw new android.content.ActivityNotFoundException(component.getClassName() + " is not in the manifest");
            }
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                clearTop(component.getClassName());
            }
        }
        Screen below = topScreen();
        if (below != null) {
            below.pause();
        }
        mStack.add(screen);
        if (screen.foreign == null) {
            try {
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
                screen.controller = Robolectric.buildActivity(type, intent);
                screen.activity = screen.controller.get();
                screen.controller.setup();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        if (below != null) {
            below.stop();
        }
        showNow();
    }

    /** FLAG_ACTIVITY_CLEAR_TOP: the screens above the named activity and the activity itself close. */
    private void clearTop(String className) {
        for (int i = mStack.size() - 1; i >= 0; i--) {
            Screen screen = mStack.get(i);
            if (screen.activity != null && screen.activity.getClass().getName().equals(className)) {
                while (mStack.size() > i) {
                    Screen gone = mStack.remove(mStack.size() - 1);
                    if (gone.activity != null) {
                        gone.activity.finish();
                        destroy(gone);
                    }
                }
                return;
            }
        }
    }

    private void closeFinishedActivities() {
        for (int i = mStack.size() - 1; i >= 0; i--) {
            Screen screen = mStack.get(i);
            if (screen.activity == null || !screen.activity.isFinishing()) {
                continue;
            }
            boolean wasTop = i == mStack.size() - 1;
            mStack.remove(i);
            if (wasTop) {
                close(screen, shadowOf(screen.activity).getResultCode(), shadowOf(screen.activity).getResultIntent());
            } else {
                handBack(screen, shadowOf(screen.activity).getResultCode(), shadowOf(screen.activity).getResultIntent());
                destroy(screen);
            }
        }
    }

    /** The screen in front closes: the result goes to its caller, and the screen below comes back. */
    private void close(Screen screen, int resultCode, Intent result) {
        screen.pause();
        handBack(screen, resultCode, result);
        Screen below = topScreen();
        if (below != null && below.activity != null) {
            for (Object[] each : below.results) {
                shadowOf(below.activity).receiveResult((Intent) each[0], (Integer) each[1], (Intent) each[2]);
            }
            below.results.clear();
            below.resume();
        }
        destroy(screen);
    }

    /** A screen started for a result hands it to its caller, which receives it as it comes back. */
    private void handBack(Screen screen, int resultCode, Intent result) {
        if (screen.requestCode >= 0 && mStack.contains(screen.caller)) {
            screen.caller.results.add(new Object[] { screen.intent, resultCode, result });
        }
    }

    private void destroy(Screen screen) {
        if (screen.activity != null) {
            screen.stop();
            screen.controller.destroy();
        }
    }

    private void runServices() {
        List<Intent> started = new ArrayList<>();
        for (Intent next; (next = shadowOf(mApp).getNextStartedService()) != null; ) {
            started.add(0, next);
        }
        for (Intent intent : started) {
            ServiceController<? extends Service> service = mServices.get(intent.getComponent());
            if (service == null) {
                service = Robolectric.buildService(serviceClass(intent), intent).create();
                mServices.put(intent.getComponent(), service);
            }
            service.withIntent(intent).startCommand(0, mServices.size());
        }
        for (Intent next; (next = shadowOf(mApp).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = mServices.remove(next.getComponent());
            if (service != null) {
                service.destroy();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A permission request shows Android's prompt over the screen (which pauses), unless the user
     * has denied the permission for good: then Android denies it without asking.
     */
    private void prompt() {
        Screen top = topScreen();
        if (mPrompt != null || top == null || top.activity == null) {
            return;
        }
        ShadowActivity.PermissionsRequest request = shadowOf(top.activity).getLastRequestedPermission();
        if (request == null || mAnswered.containsKey(request)) {
            return;
        }
        mAnswered.put(request, true);
        if (mDeniedForGood.containsAll(java.util.Arrays.asList(request.requestedPermissions))) {
            answer(top, request, DENY);
            return;
        }
        mPrompt = request;
        mPromptScreen = top;
        top.pause();
        showNow();
    }

    private void answer(Screen screen, ShadowActivity.PermissionsRequest request, String answer) {
        int[] results = new int[request.requestedPermissions.length];
        ShadowApplicationPackageManager pm = (ShadowApplicationPackageManager) shadowOf(mApp.getPackageManager());
        for (int i = 0; i < results.length; i++) {
            String permission = request.requestedPermissions[i];
            if (answer.equals(ALLOW)) {
                shadowOf(mApp).grantPermissions(permission);
                results[i] = PackageManager.PERMISSION_GRANTED;
            } else {
                // as from Android 11: a second denial is for good
                if (answer.equals(DONT_ASK_AGAIN) && mDeniedOnce.contains(permission)) {
                    mDeniedForGood.add(permission);
                }
                mDeniedOnce.add(permission);
                pm.setShouldShowRequestPermissionRationale(permission, !mDeniedForGood.contains(permission));
                results[i] = PackageManager.PERMISSION_DENIED;
            }
        }
        // delivered as Android delivers it, which also ends the activity's open request
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(screen.activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
    }

    private boolean tryPress(String what) {
        if (mPrompt != null) {
            if (!what.equals(ALLOW) && !what.equals(DENY) && !what.equals(DONT_ASK_AGAIN)) {
                return false;
            }
            Screen screen = mPromptScreen;
            ShadowActivity.PermissionsRequest request = mPrompt;
            mPrompt = null;
            mPromptScreen = null;
            answer(screen, request, what);
            if (topScreen() == screen) {
                screen.resume();
            }
            return true;
        }
        Screen top = topScreen();
        if (top == null) {
            return false;
        }
        if (top.foreign != null) {
            if (what.equals("back")) {
                mStack.remove(top);
                close(top, Activity.RESULT_CANCELED, null);
                return true;
            }
            return false;
        }
        List<Dialog> dialogs = dialogs();
        if (what.equals("back")) {
            if (popup() != null) {
                popup().dismiss();
            } else if (!dialogs.isEmpty()) {
                dialogs.get(dialogs.size() - 1).onBackPressed();
            } else {
                top.activity.onBackPressed();
            }
            return true;
        }
        long hold = 0;
        if (what.startsWith("hold:")) {
            what = what.substring("hold:".length());
            hold = 1000;
            if (what.matches(".+:\\d+")) {
                hold = Long.parseLong(what.substring(what.lastIndexOf(':') + 1));
                what = what.substring(0, what.lastIndexOf(':'));
            }
        }
        if (pressIn(front(), what, hold)) {
            return true;
        }
        if (dialogs.isEmpty() && popup() == null) {
            if (what.equals("up")) {
                boolean pressed = shadowOf(top.activity).clickMenuItem(android.R.id.home);
                // Android's Up to the manifest's parent (Activity.navigateUpTo, a no-op under
                // Robolectric): the screens above the parent close, or the screen alone without it.
                Intent parent = top.activity.getParentActivityIntent();
                if (pressed && parent != null && !top.activity.isFinishing()) {
                    int below = mStack.size() - 2;
                    while (below >= 0 && (mStack.get(below).activity == null
                            || !mStack.get(below).activity.getComponentName().equals(parent.getComponent()))) {
                        below--;
                    }
                    for (int i = mStack.size() - 1; i > below && (below >= 0 || i == mStack.size() - 1); i--) {
                        if (mStack.get(i).activity != null) {
                            mStack.get(i).activity.finish();
                        }
                    }
                }
                return pressed;
            }
            Menu menu = shadowOf(top.activity).getOptionsMenu();
            for (int i = 0; menu != null && i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible() && item.isEnabled() && matches(item.getTitle(), what)) {
                    return shadowOf(top.activity).clickMenuItem(item.getItemId());
                }
            }
        }
        return false;
    }

    /** The window in front: the popup, the top dialog or the activity. */
    private View front() {
        List<Dialog> dialogs = dialogs();
        return popup() != null ? popup().getContentView().getRootView()
                : !dialogs.isEmpty() ? dialogs.get(dialogs.size() - 1).getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    private PopupWindow popup() {
        PopupWindow popup = shadowOf(mApp).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? popup : null;
    }

    /** Presses (hold 0) or holds for this long what shows as this text, id name or cell position (#1 is the first). */
    private boolean pressIn(View view, String what, long hold) {
        if (!view.isShown()) {
            return false;
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            Adapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                List<String> texts = new ArrayList<>();
                collect(row(list, i), texts);
                // a checkable row by its text, without its state
                if ((what.equals("#" + (i + 1)) || texts.stream().anyMatch(t -> matches(t.replaceFirst(" \\((on|off)\\)$", ""), what)))
                        && (!(adapter instanceof android.widget.ListAdapter) || ((android.widget.ListAdapter) adapter).isEnabled(i))) {
                    View row = list.getChildAt(i - list.getFirstVisiblePosition());
                    if (hold > 0 && row != null) {
                        touch(row, hold);
                    } else {
                        list.performItemClick(row != null ? row : adapter.getView(i, null, list), i, adapter.getItemId(i));
                    }
                    return true;
                }
            }
            return false;
        }
        boolean hit = (view.getId() != View.NO_ID && view.getId() > 0 && matches(idName(view), what))
                || (view instanceof TextView && matches(((TextView) view).getText(), what))
                || matches(view.getContentDescription(), what);
        if (hit) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.isClickable() || touchOnly(v)) {
                    return v.isEnabled() && press(v, hold);
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (pressIn(group.getChildAt(i), what, hold)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A click, done once the view has acted on it or, for a checkable view, has toggled; a view that
     * takes only touches, and a hold, get a down and an up.
     */
    private boolean press(View view, long hold) {
        if (hold > 0 || !view.isClickable()) {
            touch(view, Math.max(hold, 100));
            return true;
        }
        // a checkable view toggles as it is clicked (its app may turn it back at once)
        if (view.performClick() || view instanceof Checkable) {
            return true;
        }
        if (touchOnly(view)) {
            touch(view, 100);
            return true;
        }
        return false;
    }

    /** A view with a touch listener (that may take no clicks). */
    private static boolean touchOnly(View view) {
        Object listeners = ReflectionHelpers.getField(view, "mListenerInfo");
        return listeners != null && ReflectionHelpers.getField(listeners, "mOnTouchListener") != null;
    }

    /** The user's finger on the middle of this view for this long: a down and an up, through its window. */
    private void touch(View view, long ms) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        run(ms);
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    private static boolean matches(CharSequence text, String what) {
        return text != null && text.toString().trim().equalsIgnoreCase(what);
    }

    private String idName(View view) {
        try {
            return view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                shown.add(dialog);
            }
        }
        return shown;
    }

    /** The view of a list's row, checked as its list has it (as the list does for the rows that it shows). */
    private static View row(AdapterView<?> list, int i) {
        View row = list.getAdapter().getView(i, null, list);
        if (row instanceof Checkable && list instanceof AbsListView && ((AbsListView) list).getChoiceMode() != AbsListView.CHOICE_MODE_NONE) {
            ((Checkable) row).setChecked(((AbsListView) list).isItemChecked(i));
        }
        return row;
    }

    /** The texts that the user sees in this view: texts, switch states, image descriptions, list rows. */
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            Adapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                List<String> row = new ArrayList<>();
                collect(row(list, i), row);
                texts.add("[" + (row.isEmpty() ? "#" + (i + 1) : String.join(" / ", row)) + "]");
            }
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                String s = text.toString().trim().replaceAll("\\s+", " ");
                texts.add((s.length() > 100 ? s.substring(0, 100) + "..." : s)
                        + (view instanceof Checkable ? (((Checkable) view).isChecked() ? " (on)" : " (off)") : ""));
            } else if (view instanceof Checkable) {
                texts.add(((Checkable) view).isChecked() ? "(on)" : "(off)");
            }
        } else if (view instanceof Checkable) {
            texts.add(((Checkable) view).isChecked() ? "(on)" : "(off)");
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            texts.add("(" + view.getContentDescription() + ")");
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null
                && Shadow.extract(((ImageView) view).getDrawable()) instanceof ShadowDrawable) {
            String icon = iconName((ImageView) view);
            if (icon != null) {
                texts.add("(" + icon + ")");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** The name of the drawable resource that an image shows, when it comes from one. */
    private static String iconName(ImageView view) {
        try {
            int id = ((ShadowDrawable) Shadow.extract(view.getDrawable())).getCreatedFromResId();
            return id > 0 ? view.getResources().getResourceEntryName(id) : null;
        } catch (RuntimeException e) {
            return null;    // an image made in code
        }
    }

    private void toasts() {
        List<Toast> toasts = shadowOf(mApp).getShownToasts();
        for (; mToasts < toasts.size(); mToasts++) {
            View view = toasts.get(mToasts).getView();
            List<String> texts = new ArrayList<>();
            if (view != null) {
                collect(view, texts);
            }
            print("toast: " + (texts.isEmpty() ? org.robolectric.shadows.ShadowToast.getTextOfLatestToast() : String.join(" | ", texts)));
        }
    }

    /** Prints a screen as it opens. */
    private void showNow() {
        if (mOut != null) {
            mWindow = String.valueOf(topScreen()) + dialogs() + mPrompt;
            mSeen = screen();
            mSeenSince = SystemClock.uptimeMillis();
            if (!mSeen.equals(mShown)) {
                mShown = mSeen;
                print(mShown);
            }
        }
    }

    /** Prints each screen or dialog as it shows, and each other text that stays for 300 ms, once. */
    private void show() {
        if (mOut == null) {
            return;
        }
        String screen = screen();
        long now = SystemClock.uptimeMillis();
        String window = String.valueOf(topScreen()) + dialogs() + mPrompt;
        if (!window.equals(mWindow)) {
            mWindow = window;
            showNow();
        } else if (!screen.equals(mSeen)) {
            mSeen = screen;
            mSeenSince = now;
        } else if (now - mSeenSince >= 300 && !screen.equals(mShown)) {
            mShown = screen;
            print(screen);
        }
        if (mStack.isEmpty() && ShadowProcess.wasKilled(Process.myPid()) && !mShown.endsWith("ended)")) {
            mShown = "(the app's process has ended)";
            print(mShown);
        }
    }

    private void print(String line) {
        if (mOut != null) {
            mOut.printf("[%5.1f s] %s%n", (SystemClock.uptimeMillis() - mStart) / 1000.0, line);
        }
    }
}
