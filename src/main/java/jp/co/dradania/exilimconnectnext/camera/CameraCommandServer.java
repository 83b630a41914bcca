package jp.co.dradania.exilimconnectnext.camera;

import android.util.Log;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The phone's HTTP server for the commands that the camera sends to the phone:
 * POST /camlink/&lt;command&gt; with a JSON body, answered {"resp":0}. It listens on the given port,
 * or on a free one when that port is taken; connect tells the camera which.
 */
class CameraCommandServer {
    private static final String TAG = CameraCommandServer.class.getSimpleName();
    private static final String PREFIX = "/camlink/";

    interface Listener {
        /** Runs on the server's thread after the camera got its answer. */
        void onCommand(String command, JSONObject body);
    }

    private final ServerSocket mSocket;
    private final Listener mListener;

    CameraCommandServer(int port, Listener listener) throws IOException {
        ServerSocket socket;
        try {
            socket = new ServerSocket(port);
        } catch (IOException e) {
            Log.w(TAG, "port " + port + " is taken, using a free one. " + e);
            socket = new ServerSocket(0);
        }
        mSocket = socket;
        mListener = listener;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, TAG);
        thread.setDaemon(true);
        thread.start();
    }

    int getPort() {
        return mSocket.getLocalPort();
    }

    void stop() {
        try {
            mSocket.close();
        } catch (IOException e) {
            Log.w(TAG, "close failed. " + e);
        }
    }

    private void acceptLoop() {
        while (!mSocket.isClosed()) {
            try (Socket socket = mSocket.accept()) {
                handle(socket);
            } catch (IOException e) {
                if (!mSocket.isClosed()) {
                    Log.w(TAG, "request failed. " + e);
                }
            }
        }
    }

    private void handle(Socket socket) throws IOException {
        socket.setSoTimeout(5000);
        InputStream in = new BufferedInputStream(socket.getInputStream());
        String[] requestLine = readLine(in).split(" ");
        int length = 0;
        for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
            int colon = header.indexOf(':');
            if (colon > 0 && header.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                length = Integer.parseInt(header.substring(colon + 1).trim());
            }
        }
        byte[] body = new byte[length];
        for (int read = 0; read < length; ) {
            int n = in.read(body, read, length - read);
            if (n < 0) {
                throw new IOException("body ended early");
            }
            read += n;
        }
        String path = requestLine.length > 1 ? requestLine[1] : "";
        JSONObject json = null;
        int status = 200;
        if (!path.startsWith(PREFIX)) {
            status = 404;
        } else {
            try {
                json = new JSONObject(length > 0 ? new String(body, StandardCharsets.UTF_8) : "{}");
            } catch (Exception e) {
                status = 400;
            }
        }
        byte[] answer = ("{\"resp\":" + (status == 200 ? 0 : -8) + "}").getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: application/json\r\nContent-Length: "
                + answer.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(answer);
        out.flush();
        Log.v(TAG, "<<< " + path + " " + json);
        if (json != null) {
            mListener.onCommand(path.substring(PREFIX.length()), json);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("US-ASCII");
    }
}
