package start;

import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import standin.ble.StandInCamera;
import standin.ble.StandInMtSensor;
import standin.scene.SceneAlbumProvider;
import standin.wifi.StandInWiFiCamera;

import jp.co.dradania.exilimconnectnext.camera.params.ParamId;
import jp.co.dradania.exilimconnectnext.camera.params.RecMode;

/**
 * The start command (README): runs the app under Robolectric as a phone would, from App and the
 * manifest's launcher activity on, with the stand-ins that it reaches: the Wi-Fi camera on
 * 127.0.0.1 (the app finds it through its camera_address/camera_port setting), the camera's
 * Bluetooth LE side, in GOLF the MT sensor, and the SCENE album app. It prints each screen with its visible text,
 * presses what -Dpress names, and saves a screenshot of the last screen to target/start/screen.png.
 *
 * mvn -B -q test -Dtest=Start [-Dflavor=GOLF] [-Dpress=Agree,Next,...] [-Dseconds=8] [-Dwifi=camera|none|off]
 *     [-Dcamera_api=8.0.0] [-Dcamera_mode=REQUEST] [-Dcamera_model=EX100] [-Dcamera_series=EX] [-Dpush_pace=2000]
 *     [-Dscene=installed|none] [-Dlocation=LAT,LON] [-Dapps=album,analyzer] [-Dcameras=1]
 *
 * -Dflavor: NORMAL (default), GOLF or BIZ. -Dpress: what the user presses, in turn, separated by
 * commas: a text or id name on the screen, a menu item, a dialog or popup button, a list or grid
 * cell by its position (#1 is the first), "back", "up", an answer to Android's permission prompt
 * (Allow, Deny, Don't ask again), hold:WHAT or hold:WHAT:MS to hold a finger on it (1 s or MS ms),
 * or FIELD=TEXT to type into the text field with that id name or hint, or camera:WHAT for what the camera's user does on the camera:
 * camera:MODE switches its app mode (REQUEST, LIVEVIEW, WEBSERVER, IMAGEPUSH, FREE; a session with
 * the phone ends), camera:push=TYPE or camera:push=TYPE:FILE;FILE sends the folder's images or these
 * files to the phone in that transfer type (usersel, silent, auto, diff, onetimeshare),
 * camera:stoppush stops the push, camera:busy=NAME gives the camera to another phone of that name
 * (camera:busy takes it back), camera:off turns the camera off (terminate, then no answer),
 * camera:guide=on|off (lefty, mirror, trim the same) sets a golf setting and camera:recmode=MODE the
 * recording mode (a name of RecMode, e.g. GOLF_OB), which the phone reads as remote capture starts.
 * In GOLF what the sensor's wearer does: sensor:swing[=TOP_ROTATION;DOWNSWING_MS] (degrees at the top,
 * negative; ms from the top to past the impact; by default -45 and 300), sensor:move[=SECONDS]
 * (moving during the calibration, for this long). bleN:WHAT is what Bluetooth camera N (1
 * if left out) sends over Bluetooth LE (connect: asks the phone to join its Wi-Fi; time or
 * time=YYYY:MM:DD HH:MM:SS: an image's capture time, by default now; album=NAME: a one-time-share
 * album name), wifi:N the phone's user joining camera N's network in Android's Wi-Fi
 * settings (with the password that the camera shows).
 * The camera serves target/start/camera: three generated images and the files that the user put there.
 * -Dseconds: how long the phone runs after the last press. -Dwifi: the phone's Wi-Fi at the start: joined to the camera's network
 * (default), on without a network, or off. -Dcamera_api: the API version that the camera reports.
 * -Dcamera_mode: the camera's app mode at the start (REQUEST: waiting for the phone's request).
 * -Dcamera_model, -Dcamera_series: the model and series that the camera reports (the series by
 * default the model's letters: FR10 gives FR). -Dpush_pace: the ms that the camera takes to send one image.
 * -Dscene: whether the SCENE album app is on the phone (its stand-in provider). -Dlocation: the phone's
 * location (degrees). -Dapps: the EXILIM ALBUM and Analyzer apps that are on the phone. -Dcameras: how many
 * Bluetooth cameras are around (1 to 3), each with its own name and network: camera N names itself
 * "EX-" and its SSID over Bluetooth LE; camera 1's network is the Wi-Fi camera's name ("STAND-IN " and
 * its model), and it is also around as a Wi-Fi Direct device; camera N's is that name and " N" (all
 * networks in range; the Wi-Fi camera answers on each). A new Wi-Fi password that the phone sets on the
 * Wi-Fi camera goes to the Bluetooth camera whose network the phone is on, and its network restarts with it.
 * On the app's wifiOff that network goes away 3 s later (the phone drops off) until the camera's user's next
 * camera:MODE or camera:push, after which the phone rejoins it.
 * Not in the normal test run: surefire runs classes named *Test.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = WifiP2pService.class)
public class Start {
    /** The camera's Wi-Fi network: its name ("STAND-IN " and its model, as it reports it over Wi-Fi and Bluetooth LE). */
    private static String sCameraSsid;

    /** The one-time-share album names that the cameras sent (their request ids). */
    private int mAlbumRequests;

    /** The network of Bluetooth camera n (from 1). */
    private static String ssid(int n) {
        return n == 1 ? sCameraSsid : sCameraSsid + " " + n;
    }

    @Test
    public void start() throws Exception {
        File dir = new File("target/start");
        File images = new File(dir, "camera");
        images.mkdirs();
        for (int i = 1; i <= 3; i++) {
            BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = image.getGraphics();
            g.setColor(new Color(60 * i, 120, 200));
            g.fillRect(0, 0, 640, 480);
            ImageIO.write(image, "jpg", new File(images, "CIMG000" + i + ".JPG"));
        }
        StandInWiFiCamera camera = new StandInWiFiCamera(images, 0);
        camera.setAppMode(System.getProperty("camera_mode", "REQUEST"));
        camera.setApiVersion(System.getProperty("camera_api", "8.0.0"));
        String model = System.getProperty("camera_model", "EX100");
        camera.setModel(System.getProperty("camera_series", model.replaceAll("[0-9].*", "")), model);
        sCameraSsid = "STAND-IN " + model;
        camera.setSendPace(Integer.parseInt(System.getProperty("push_pace", "2000")));

        // only the phone's own lines on the console, and the errors without Robolectric's broadcast matching
        PrintStream out = System.out, err = System.err;
        System.setOut(new PrintStream(OutputStream.nullOutputStream()));
        System.setErr(new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream mLine = new ByteArrayOutputStream();

            @Override
            public synchronized void write(int b) {
                mLine.write(b);
                if (b == '\n') {
                    String line = mLine.toString();
                    mLine.reset();
                    if (!line.startsWith("Intent = ")) {
                        err.print(line);
                    }
                }
            }
        }, true));
        String wifi = System.getProperty("wifi", "camera");
        Phone phone = Phone.boot(wifi.equals("camera") ? sCameraSsid : null, !wifi.equals("off"), out);
        String location = System.getProperty("location", "");
        if (!location.isEmpty()) {
            phone.location(Double.parseDouble(location.split(",")[0]), Double.parseDouble(location.split(",")[1]));
        }
        // the apps that the app's launchers find by URL scheme (the package names are the stand-ins' own)
        String apps = System.getProperty("apps", "");
        if (apps.contains("album")) {
            phone.install("standin.exilimalbum", "exilimalbum");
        }
        if (apps.contains("analyzer")) {
            phone.install("jp.co.dradania.exilimanalyzerforgolf", "casiogolfviewer");
        }
        out.println("Start: " + phone.getApp().getPackageName() + ", camera on 127.0.0.1:" + camera.getPort()
                + ", Wi-Fi " + wifi);
        PreferenceManager.getDefaultSharedPreferences(phone.getApp()).edit()
                .putString("camera_address", "127.0.0.1").putString("camera_port", String.valueOf(camera.getPort())).commit();
        StandInCamera[] cameras = new StandInCamera[Integer.parseInt(System.getProperty("cameras", "1"))];
        for (int n = 1; n <= cameras.length; n++) {
            String password = n == 1 ? "12345678" : String.valueOf(n).repeat(8);
            cameras[n - 1] = new StandInCamera("00:11:22:33:44:5" + n, "EX-" + ssid(n), ssid(n), password);
            cameras[n - 1].powerOn();
            phone.inRange(ssid(n), password);
        }
        WifiP2pService.around(sCameraSsid, "02:00:00:00:02:01");
        // the Wi-Fi camera names itself after the camera network that the phone is on
        camera.setName(() -> {
            String ssid = phone.joined();
            for (int n = 2; n <= cameras.length; n++) {
                if (ssid(n).equals(ssid)) {
                    return ssid;
                }
            }
            return sCameraSsid;
        });
        Handler main = new Handler(Looper.getMainLooper());
        // the camera answers the phone, then restarts its network with the new password
        camera.setOnWiFiPassword(password -> main.postDelayed(() -> {
            String ssid = phone.joined();
            for (int n = 1; n <= cameras.length; n++) {
                if (ssid(n).equals(ssid)) {
                    cameras[n - 1].setPassword(password);
                    phone.inRange(ssid, password);
                }
            }
        }, 1000));
        // the camera shuts its network down on the phone's wifiOff; its user's next act brings it back
        String[] off = new String[2];   // the network and its password
        camera.setOnWiFi(on -> main.post(() -> {
            if (!on) {
                for (int n = 1; n <= cameras.length; n++) {
                    if (ssid(n).equals(phone.joined())) {
                        off[0] = ssid(n);
                        off[1] = phone.outOfRange(off[0]);
                    }
                }
            } else if (off[0] != null) {
                phone.inRange(off[0], off[1]);
                off[0] = null;
            }
        }));
        StandInMtSensor sensor = null;
        if (phone.getApp().getPackageName().endsWith("forgolf")) {
            sensor = new StandInMtSensor("00:11:22:33:44:66", "CMT-STANDIN");
            sensor.powerOn();
        }
        if (!System.getProperty("scene", "installed").equals("none")) {
            SceneAlbumProvider.install(phone.getApp());
        }

        long seconds = Long.parseLong(System.getProperty("seconds", "8"));
        try {
            phone.launch();
            phone.run(3000);
            String press = System.getProperty("press", "");
            for (String what : press.isEmpty() ? new String[0] : press.split(",")) {
                if (phone.isClosed()) {
                    break;
                }
                out.println("           press: " + what.trim());
                if (what.startsWith("camera:")) {
                    cameraPress(camera, what.substring("camera:".length()).trim());
                } else if (what.startsWith("sensor:") && sensor != null) {
                    sensor(sensor, what.substring("sensor:".length()).trim(), phone, out);
                } else if (what.matches("ble[1-3]?:.*")) {
                    int n = what.charAt(3) == ':' ? 1 : what.charAt(3) - '0';
                    if (n > cameras.length || !ble(cameras[n - 1], what.substring(what.indexOf(':') + 1).trim())) {
                        out.println("           (camera " + n + " sent nothing: none such, not connected, or the phone does not listen)");
                    } else if (what.contains(":album=")) {
                        phone.run(1000);
                        out.println("           (camera " + n + " got the album URL \"" + cameras[n - 1].getAlbumUrl() + "\")");
                    }
                } else if (what.startsWith("wifi:")) {
                    phone.wifi(true, ssid(Integer.parseInt(what.substring("wifi:".length()).trim())));
                } else if (what.contains("=")) {
                    phone.type(what.substring(0, what.indexOf('=')).trim(), what.substring(what.indexOf('=') + 1));
                } else {
                    phone.press(what.trim());
                }
                phone.run(1000);
            }
            for (long t = 0; t < seconds * 1000 && !phone.isClosed(); t += 500) {
                phone.run(500);
            }
        } finally {
            out.println("Last screen: " + phone.screen());
            File shot = new File(dir, "screen.png");
            phone.screenshot(shot);
            out.println(shot.exists() ? "Screenshot: " + shot.getAbsolutePath() : "No screenshot: no screen of the app is in front");
            camera.stop();
            System.setOut(out);
            System.setErr(err);
        }
    }

    /**
     * What the golfer who wears the sensor does: move[=SECONDS], or swing[=TOP_ROTATION;DOWNSWING_MS]
     * once the sensor measures a swing (waiting for that up to 20 s).
     */
    private static void sensor(StandInMtSensor sensor, String what, Phone phone, PrintStream out) {
        String[] args = what.contains("=") ? what.substring(what.indexOf('=') + 1).split(";") : new String[0];
        if (what.startsWith("move")) {
            sensor.move(args.length > 0 ? (long) (Float.parseFloat(args[0]) * 1000) : 0);
            return;
        }
        float top = args.length > 0 ? Float.parseFloat(args[0]) : StandInMtSensor.TOP_ROTATION;
        float downswing = args.length > 1 ? Float.parseFloat(args[1]) : StandInMtSensor.DOWNSWING_MS;
        for (int t = 0; !sensor.swing(top, downswing); t += 500) {
            if (t >= 20000) {
                out.println("           (the sensor measures no swing)");
                return;
            }
            phone.run(500);
        }
    }

    /** What the camera's user does on the camera (camera:WHAT, see above). */
    private static void cameraPress(StandInWiFiCamera camera, String what) throws Exception {
        String value = what.contains("=") ? what.substring(what.indexOf('=') + 1) : null;
        switch (what.split("=")[0]) {
            case "push":
                String[] typeAndFiles = value.split(":", 2);
                camera.push(typeAndFiles[0], typeAndFiles.length > 1 ? Arrays.asList(typeAndFiles[1].split(";")) : null);
                break;
            case "stoppush":
                camera.stopPush(0);
                break;
            case "busy":
                camera.setBusy(value);
                if (value != null) {
                    camera.endSession();
                }
                break;
            case "off":
                camera.endSession();
                camera.stop();
                break;
            case "guide":
            case "lefty":
            case "mirror":
            case "trim":
                camera.setGolfSetting(ParamId.valueOf("GOLF_" + what.split("=")[0].toUpperCase(Locale.US)), value.equals("on"));
                break;
            case "recmode":
                camera.setRecMode(RecMode.valueOf(value));
                break;
            default:
                camera.switchAppMode(what);
        }
    }

    /** What the Bluetooth camera sends for a ble: press; false when it could not. */
    private boolean ble(StandInCamera camera, String what) throws Exception {
        if (what.equals("connect")) {
            return camera.requestConnection();
        } else if (what.equals("time") || what.startsWith("time=")) {
            // the camera's clock as an image's DateTimeOriginal (local time, read as UTC), in seconds
            SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
            String time = what.equals("time") ? format.format(System.currentTimeMillis()) : what.substring("time=".length());
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return camera.notifyCaptureTime(format.parse(time).getTime() / 1000);
        } else if (what.startsWith("album=")) {
            return camera.sendAlbumName(String.format(Locale.US, "%02d", ++mAlbumRequests % 100), what.substring("album=".length()));
        }
        throw new IllegalArgumentException("ble: connect, time[=YYYY:MM:DD HH:MM:SS] or album=NAME, not " + what);
    }
}
