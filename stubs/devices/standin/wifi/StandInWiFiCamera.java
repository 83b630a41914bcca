package standin.wifi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import jp.co.dradania.exilimconnectnext.camera.params.ParamId;
import jp.co.dradania.exilimconnectnext.camera.params.RecMode;

/**
 * Stand-in for the Wi-Fi camera (a device): an HTTP server on 127.0.0.1 that answers the camlink
 * commands that the app's CameraManager, ImagePushManager, LookInManager and RemoteCaptureManager
 * send, from the image files of one folder (file list, thumbnails, images, protect flag), and
 * keeps the settings of the camera setup screens (auto-transfer flag, clock) and the golf settings. It can
 * answer as a camera used by another phone or with an unsupported API version, calls the phone
 * back as a camera does (terminate, startPush, stopPush, startShutter) and, while live view runs,
 * sends the folder's images as frames, one JPEG per UDP datagram. Its shutter saves the current
 * frame as a new file of the folder (CIMGnnnn.JPG), the latest image, after the self-timer's
 * countdown. What the camera's user does on the camera: switchAppMode, push, endSession,
 * setGolfSetting, setRecMode. In FREE and REQUEST it serves no image, and an image under way ends as it leaves its mode.
 * On the phone's wifiOff it shuts its network down 3 s later (nothing reaches it) until its user switches its mode or pushes.
 *
 * Start it on its own (after mvn test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt):
 * java -cp target/test-classes:target/classes:$(cat target/cp.txt) standin.wifi.StandInWiFiCamera FOLDER [PORT]
 * and point the app at it with the preferences camera_address=127.0.0.1, camera_port=PORT.
 */
public class StandInWiFiCamera {
    private static final int FRAME_WIDTH = 320;
    private static final int THUMBNAIL_WIDTH = 160;

    private final HttpServer mServer;
    private final File mFolder;
    private final Set<String> mProtected = Collections.synchronizedSet(new HashSet<String>());
    private final Map<String, JSONObject> mLastRequests = Collections.synchronizedMap(new HashMap<String, JSONObject>());
    private final Map<String, Object> mSetting = Collections.synchronizedMap(new HashMap<String, Object>());

    private volatile String mApiVersion = "8.0.0";
    private volatile String mSeries = "EX";
    private volatile String mModel = "EX100";
    private volatile String mAppMode = "LIVEVIEW";
    private volatile String mMode = "live";
    private volatile String mType = "";
    private volatile String mBusyWith;
    private volatile List<String> mPushFiles;
    private volatile String mPhoneAddress;
    private volatile int mPhonePort;
    private volatile boolean mHasLatest;
    private volatile File mLatest;
    private volatile File mFrame;
    private volatile Thread mShutterThread;
    private volatile boolean mPushOnConnect;
    private volatile int mSendPace;
    private volatile Thread mLiveThread;
    private volatile boolean mAutoTransfer;
    private volatile Consumer<String> mOnWiFiPassword;
    private volatile Consumer<Boolean> mOnWiFi;
    private volatile boolean mWiFiOff;
    private volatile Thread mShutDownThread;
    private volatile Supplier<String> mName = () -> "STAND-IN " + mModel;
    /** The camera's clock less the machine's, in ms; a clock never set starts at 2000-01-01. */
    private volatile long mClockOffset = new GregorianCalendar(2000, Calendar.JANUARY, 1).getTimeInMillis() - System.currentTimeMillis();

    public StandInWiFiCamera(File folder, int port) throws IOException {
        mFolder = folder;
        mSetting.put("rec-mode", 0);
        mSetting.put("zoom", 0);
        mSetting.put("delay", 0);
        mSetting.put("flash", 0);
        for (ParamId golf : new ParamId[]{ParamId.GOLF_LEFTY, ParamId.GOLF_GUIDE, ParamId.GOLF_MIRROR, ParamId.GOLF_TRIM}) {
            setGolfSetting(golf, false);
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/camlink/", this::handle);
        // a request at a time would keep the heartbeat waiting while an image is sent
        mServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "StandInWiFiCamera");
            thread.setDaemon(true);
            return thread;
        }));
        mServer.start();
    }

    public static void main(String[] args) throws IOException {
        StandInWiFiCamera camera = new StandInWiFiCamera(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 18080);
        System.out.println("Stand-in camera on 127.0.0.1:" + camera.getPort() + " serving " + args[0]);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The camera goes away: it answers nothing any more. */
    public void stop() {
        mShutterThread = null;
        stopLive();
        mServer.stop(0);
    }

    /** The name that getCamName answers: the network that the phone is on (by default "STAND-IN " and the model). */
    public void setName(Supplier<String> name) {
        mName = name;
    }

    public void setApiVersion(String version) {
        mApiVersion = version;
    }

    /** "TYP" series (EX, TR, FR, FC) and "MDL" model. */
    public void setModel(String series, String model) {
        mSeries = series;
        mModel = model;
    }

    /** LIVEVIEW, WEBSERVER, IMAGEPUSH, REQUEST or FREE; connect then answers mode web, push or live. */
    public void setAppMode(String appMode) {
        mAppMode = appMode;
        mMode = appMode.equals("WEBSERVER") ? "web" : appMode.equals("IMAGEPUSH") ? "push" : "live";
    }

    /** The camera's user switches the app mode on the camera: a session with the phone ends (terminate). */
    public void switchAppMode(String appMode) throws Exception {
        wiFiOn();
        if (!appMode.equals(mAppMode)) {
            setAppMode(appMode);
            endSession();
        }
    }

    /** The camera's user ends the session with the phone, if one runs: terminate. */
    public void endSession() throws Exception {
        if (mPhoneAddress != null) {
            terminate();
        }
    }

    /**
     * The camera's user sends these files (null: all) to the phone, in that transfer type (usersel,
     * silent, auto, diff, onetimeshare): in a push session of that type at once, otherwise the camera
     * turns to IMAGEPUSH and starts the push once the phone has connected.
     */
    public void push(String type, List<String> names) throws Exception {
        wiFiOn();
        boolean inSession = mPhoneAddress != null && mAppMode.equals("IMAGEPUSH") && type.equals(mType);
        mType = type;
        if (inSession) {
            startPush(names, type.equals("auto"));
        } else {
            mPushFiles = names;
            mPushOnConnect = true;
            setAppMode("IMAGEPUSH");
            endSession();
        }
    }

    /** The time that the camera takes to send one image, in ms (0: as fast as it can). */
    public void setSendPace(int msecs) {
        mSendPace = msecs;
    }

    /** What connect answers: mode live, web or push, and for push the transfer type. */
    public void setConnectAnswer(String mode, String type) {
        mMode = mode;
        mType = type;
    }

    /** Another phone uses the camera (null: none). */
    public void setBusy(String otherPhone) {
        mBusyWith = otherPhone;
    }

    /** The body of the last request of that command, or null. */
    public JSONObject lastRequest(String command) {
        return mLastRequests.get(command);
    }

    public boolean isProtected(String name) {
        return mProtected.contains(name);
    }

    public boolean isAutoTransfer() {
        return mAutoTransfer;
    }

    public void setAutoTransfer(boolean autoTransfer) {
        mAutoTransfer = autoTransfer;
    }

    /** A golf setting (GOLF_LEFTY, GOLF_GUIDE, GOLF_MIRROR, GOLF_TRIM): camSetting reports it under its code. */
    public void setGolfSetting(ParamId param, boolean on) {
        mSetting.put(String.valueOf(param.intValue()), on ? 1 : 0);
    }

    /** The recording mode that the camera's user picks on the camera: camSetting and camStatus report it. */
    public void setRecMode(RecMode recMode) {
        mSetting.put("rec-mode", recMode.jsonValue());
    }

    /** Gets each new Wi-Fi password that the phone sets (on the server's thread). */
    public void setOnWiFiPassword(Consumer<String> onWiFiPassword) {
        mOnWiFiPassword = onWiFiPassword;
    }

    /** Gets each change of the camera's network: false as it shuts it down (3 s after the phone's wifiOff), true as its user brings it back. */
    public void setOnWiFi(Consumer<Boolean> onWiFi) {
        mOnWiFi = onWiFi;
    }

    /** The camera's user acts on the camera: the network stays on, or the one that it shut down comes back. */
    private synchronized void wiFiOn() {
        mShutDownThread = null;
        if (mWiFiOff) {
            mWiFiOff = false;
            if (mOnWiFi != null) {
                mOnWiFi.accept(true);
            }
        }
    }

    /** The camera's clock now, in local time. */
    public Date getDateTime() {
        return new Date(System.currentTimeMillis() + mClockOffset);
    }

    // The camera calls the phone

    public void terminate() throws Exception {
        callPhone("terminate", new JSONObject().put("cause", 0));
        mPhoneAddress = null;
    }

    /** Offers these files (null: all) to the phone. */
    public void startPush(List<String> names, boolean background) throws Exception {
        mPushFiles = names;
        callPhone("startPush", new JSONObject().put("background", background ? 1 : 0));
    }

    public void stopPush(int cause) throws Exception {
        callPhone("stopPush", new JSONObject().put("cause", cause));
    }

    public void startShutter(int countdown) throws Exception {
        callPhone("startShutter", new JSONObject().put("countdown", countdown));
    }

    private void callPhone(String command, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + mPhoneAddress + ":" + mPhonePort + "/camlink/" + command).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() != 200) {
            throw new IOException("phone answered " + connection.getResponseCode());
        }
        connection.disconnect();
    }

    // Requests

    private void handle(HttpExchange exchange) throws IOException {
        if (mWiFiOff) { // its network is off: no request reaches it
            exchange.close();
            return;
        }
        String path = exchange.getRequestURI().getPath().substring("/camlink/".length());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        byte[] raw = readAll(exchange.getRequestBody());
        try {
            JSONObject body = new JSONObject(raw.length > 0 ? new String(raw, StandardCharsets.UTF_8) : "{}");
            mLastRequests.put(path, body);
            answer(exchange, path, query, body);
        } catch (Exception e) {
            send(exchange, 400, json("resp", -8));
        }
        exchange.close();
    }

    private void answer(HttpExchange exchange, String command, Map<String, String> query, JSONObject body) throws Exception {
        switch (command) {
            case "getApiVersion":
                send(exchange, 200, json("resp", mApiVersion, "TYP", mSeries, "MDL", mModel));
                return;
            case "getCamName":
                send(exchange, 200, json("resp", mName.get()));
                return;
            case "getAppMode":
                send(exchange, 200, json("resp", 0, "app_mode", mAppMode));
                return;
            case "setAppMode":
                setAppMode(body.getString("app_mode"));
                break;
            case "connect":
                if (mBusyWith != null) {
                    send(exchange, 200, json("resp", -1, "name", mBusyWith));
                    return;
                }
                mPhoneAddress = exchange.getRemoteAddress().getAddress().getHostAddress();
                mPhonePort = body.getInt("port");
                send(exchange, 200, json("resp", 0, "mode", mMode, "type", mType));
                if (mPushOnConnect && mMode.equals("push")) {
                    mPushOnConnect = false;
                    later(500, () -> startPush(mPushFiles, mType.equals("auto")));
                }
                return;
            case "getPushList":
                send(exchange, 200, fileList(mPushFiles != null ? files(mPushFiles) : files(), false));
                return;
            case "getTotal":
                send(exchange, 200, json("resp", 0, "images", files().size()));
                return;
            case "getList":
                List<File> all = files();
                Collections.reverse(all);
                int pos = Math.min(Integer.parseInt(query.get("pos")), all.size());
                int num = Math.min(Integer.parseInt(query.get("num")), all.size() - pos);
                send(exchange, 200, fileList(all.subList(pos, pos + num), true));
                return;
            case "getThumbnail":
            case "getImage":
                File file = file(query.get("file"));
                String appMode = mAppMode;
                if (file == null || appMode.equals("FREE") || appMode.equals("REQUEST")) { // no session in these modes
                    send(exchange, 404, json("resp", -9));
                } else {
                    byte[] bytes = command.equals("getImage") ? Files.readAllBytes(file.toPath()) : jpeg(file, THUMBNAIL_WIDTH);
                    exchange.getResponseHeaders().set("Content-Type", command.equals("getImage") ? "application/octet-stream" : "image/jpeg");
                    exchange.sendResponseHeaders(200, bytes.length);
                    // an image goes in ten parts at the sending pace, a thumbnail at once
                    int parts = (command.equals("getImage") && mSendPace > 0) ? 10 : 1;
                    for (int i = 0; i < parts; i++) {
                        Thread.sleep(command.equals("getImage") ? mSendPace / parts : 0);
                        if (!mAppMode.equals(appMode)) {
                            throw new IOException("the camera has left " + appMode); // the phone gets a part
                        }
                        exchange.getResponseBody().write(bytes, bytes.length * i / parts, bytes.length * (i + 1) / parts - bytes.length * i / parts);
                        exchange.getResponseBody().flush();
                    }
                }
                return;
            case "protectImage":
                String name = body.getString("file");
                if (file(name) == null) {
                    send(exchange, 404, json("resp", -9));
                    return;
                }
                if (body.getInt("protect") == 1) {
                    mProtected.add(name);
                } else {
                    mProtected.remove(name);
                }
                break;
            case "startLive":
                startLive(exchange.getRemoteAddress().getAddress(), body.getInt("port"), body.optInt("rate", 30));
                break;
            case "endLive":
                stopLive();
                break;
            case "camSetting":
                send(exchange, 200, new JSONObject(mSetting).put("resp", 0).put("liveview-type", 0));
                return;
            case "camStatus":
                send(exchange, 200, new JSONObject(mSetting).put("resp", 0).put("latest-thumb", mHasLatest ? 1 : 0)
                        .put("latest-image", mHasLatest ? 1 : 0).put("cont-done", 0).put("wait-msg", 0).put("captureEnable", 1));
                return;
            case "shutter":
                shutter(body.getInt("action"));
                break;
            case "recMode":
                for (RecMode recMode : RecMode.values()) {
                    if (body.getString("mode").equals(recMode.recModeString())) {
                        mSetting.put("rec-mode", recMode.jsonValue());
                    }
                }
                break;
            case "timer":
                mSetting.put("delay", body.getInt("delay"));
                break;
            case "flash":
                mSetting.put("flash", body.getInt("flash"));
                break;
            case "zoom":
                mSetting.put("zoom", (Integer) mSetting.get("zoom") + body.getInt("speed"));
                break;
            case "endRecMovie":
                mHasLatest = true;
                mLatest = null;
                break;
            case "getAutoTransfer":
                send(exchange, 200, json("resp", mAutoTransfer ? 1 : 0));
                return;
            case "setAutoTransfer":
                mAutoTransfer = body.getInt("enable") == 1;
                break;
            case "setDateTime":
                mClockOffset = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(body.getString("TimeStamp")).getTime()
                        - System.currentTimeMillis();
                break;
            case "setWiFiPassword":
                if (mOnWiFiPassword != null) {
                    mOnWiFiPassword.accept(body.getString("password"));
                }
                break;
            case "disconnect":
                mPhoneAddress = null;
                break;
            case "wifiOff":
                mShutDownThread = later(3000, () -> {
                    synchronized (this) {
                        if (mShutDownThread == Thread.currentThread()) {
                            mPhoneAddress = null;
                            mWiFiOff = true;
                            if (mOnWiFi != null) {
                                mOnWiFi.accept(false);
                            }
                        }
                    }
                });
                break;
            case "heartBeat":
            case "progressPush":
            case "endPush":
            case "camMode":
            case "contParam":
            case "startRecMovie":
                break;
            default:
                send(exchange, 404, json("resp", -14));
                return;
        }
        send(exchange, 200, json("resp", 0));
    }

    // Shutter

    /**
     * Action 1 takes a shot, with the self-timer on after its countdown, which the phone learns
     * (startShutter); action 0 cancels the countdown.
     */
    private void shutter(int action) throws IOException {
        mShutterThread = null;
        int delay = (Integer) mSetting.get("delay");
        final int countdown = (delay == 100) ? 10 : Math.max(delay, 0); // 100: the triple timer, from 10 s
        if (action == 1 && countdown == 0) {
            shot();
        } else if (action == 1) {
            final boolean hadLatest = mHasLatest;
            mHasLatest = false; // no latest image while the timer runs: the new one comes with the shot
            mShutterThread = later(0, () -> {
                Thread timer = Thread.currentThread();
                startShutter(countdown);
                Thread.sleep(countdown * 1000L);
                if (mShutterThread == timer) {
                    shot();
                } else {
                    mHasLatest = hadLatest;
                }
            });
        }
    }

    /** Saves the current live-view frame (a grey one when the folder has no image) as the folder's next CIMGnnnn.JPG. */
    private synchronized void shot() throws IOException {
        int number = 0;
        for (File file : files()) {
            if (file.getName().matches("CIMG\\d{4}\\..*")) {
                number = Math.max(number, Integer.parseInt(file.getName().substring(4, 8)));
            }
        }
        File frame = mFrame;
        File shot = new File(mFolder, String.format(Locale.US, "CIMG%04d.JPG", number + 1));
        Files.write(shot.toPath(), (frame != null && frame.isFile()) ? Files.readAllBytes(frame.toPath()) : jpeg(mFolder, FRAME_WIDTH));
        mLatest = shot;
        mHasLatest = true;
    }

    private interface Job {
        void run() throws Exception;
    }

    /** Runs the job on a thread of its own after that many ms. */
    private static Thread later(long msecs, Job job) {
        Thread thread = new Thread(() -> {
            try {
                Thread.sleep(msecs);
                job.run();
            } catch (Exception e) {
                System.err.println("StandInWiFiCamera: " + e);
            }
        }, "StandInWiFiCamera.later");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    // Files

    private List<File> files() {
        File[] list = mFolder.listFiles(f -> f.isFile() && !f.getName().startsWith("."));
        List<File> files = new ArrayList<>(Arrays.asList(list != null ? list : new File[0]));
        files.sort((a, b) -> a.getName().compareTo(b.getName()));
        return files;
    }

    private List<File> files(List<String> names) {
        List<File> files = new ArrayList<>();
        for (String name : names) {
            File file = file(name);
            if (file != null) {
                files.add(file);
            }
        }
        return files;
    }

    /** A file of the folder; latest.jpg is the last shot (else, as latest.mov, the folder's last file). */
    private File file(String name) {
        if (name == null) {
            return null;
        }
        List<File> files = files();
        File latest = mLatest;
        if (name.startsWith("latest.") && latest != null && latest.isFile()) {
            return latest;
        }
        if (name.startsWith("latest.") && !files.isEmpty()) {
            return files.get(files.size() - 1);
        }
        for (File file : files) {
            if (file.getName().equals(name)) {
                return file;
            }
        }
        return null;
    }

    private JSONObject fileList(List<File> files, boolean details) throws Exception {
        JSONArray array = new JSONArray();
        for (File file : files) {
            JSONObject entry = new JSONObject().put("name", file.getName()).put("size", file.length());
            if (details) {
                String time = String.format(Locale.US, "%tY:%<tm:%<td %<tH:%<tM:%<tS", file.lastModified());
                entry.put("mtime", time).put("ctime", time).put("type", isImage(file) ? 0 : 1)
                        .put("attr", mProtected.contains(file.getName()) ? 1 : 0).put("orientation", 1);
            }
            array.put(entry);
        }
        return new JSONObject().put("resp", 0).put("images", files.size()).put("files", array);
    }

    private static boolean isImage(File file) {
        String name = file.getName().toLowerCase(Locale.US);
        return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png");
    }

    /** The file scaled to that width as JPEG; a grey frame for a file that is no image. */
    private static byte[] jpeg(File file, int width) throws IOException {
        BufferedImage image = isImage(file) ? ImageIO.read(file) : null;
        int height = (image != null) ? Math.max(1, image.getHeight() * width / image.getWidth()) : width * 3 / 4;
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        if (image != null) {
            g.drawImage(image, 0, 0, width, height, null);
        } else {
            g.setColor(Color.GRAY);
            g.fillRect(0, 0, width, height);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, "jpg", out);
        return out.toByteArray();
    }

    // Live view

    private synchronized void startLive(final InetAddress phone, final int port, int rate) {
        stopLive();
        final long interval = 1000 / Math.max(1, Math.min(rate, 10));
        mLiveThread = new Thread(() -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                for (int i = 0; mLiveThread == Thread.currentThread(); i++) {
                    List<File> images = files();
                    images.removeIf(f -> !isImage(f));
                    if (!images.isEmpty()) {
                        mFrame = images.get(i % images.size());
                        byte[] frame = jpeg(mFrame, FRAME_WIDTH);
                        socket.send(new DatagramPacket(frame, frame.length, phone, port));
                    }
                    Thread.sleep(interval);
                }
            } catch (Exception e) {
                // live view ends
            }
        }, "StandInWiFiCamera.live");
        mLiveThread.setDaemon(true);
        mLiveThread.start();
    }

    private synchronized void stopLive() {
        mLiveThread = null;
    }

    // HTTP helpers

    private static JSONObject json(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            try {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return json;
    }

    private static void send(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
