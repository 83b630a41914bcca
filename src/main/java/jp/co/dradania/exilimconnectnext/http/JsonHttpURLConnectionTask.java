package jp.co.dradania.exilimconnectnext.http;

import android.net.Network;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One HTTP request: a GET, or a POST whose body is a JSON object. The answer reaches the
 * CompletionHandler on a worker thread (execute) or on the calling thread (run), with its JSON
 * object when the body is one. A binary body (an image) goes to a StreamHandler instead when one
 * is set. When a Network is given the connection is opened on it, so a Wi-Fi network without
 * Internet access is used even while another network is the default.
 */
public class JsonHttpURLConnectionTask {
    private static final String TAG = JsonHttpURLConnectionTask.class.getSimpleName();

    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    public interface CompletionHandler {
        void onResponse(HttpURLConnectionResponse response, JSONObject json, Exception error);
    }

    /**
     * Reads the body of a 200 answer as it arrives. The length is -1 when the server did not
     * give one.
     */
    public interface StreamHandler {
        void onStream(InputStream in, long length) throws IOException;
    }

    private final String mUrl;
    private final JSONObject mBody;
    private final int mTimeoutMillis;
    private final Network mNetwork;
    private StreamHandler mStreamHandler;

    /**
     * @param body null for a GET
     */
    public JsonHttpURLConnectionTask(String url, JSONObject body, int timeoutMillis, Network network) {
        mUrl = url;
        mBody = body;
        mTimeoutMillis = timeoutMillis;
        mNetwork = network;
    }

    public JsonHttpURLConnectionTask setStreamHandler(StreamHandler handler) {
        mStreamHandler = handler;
        return this;
    }

    public void execute(final CompletionHandler handler) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JsonHttpURLConnectionTask.this.run(handler);
            }
        });
    }

    /**
     * Performs the request on the calling thread. The error is null only when an answer arrived
     * and its body, if it is a JSON object, parsed.
     */
    public void run(CompletionHandler handler) {
        HttpURLConnectionResponse response = null;
        JSONObject json = null;
        Exception error = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(mUrl);
            connection = (HttpURLConnection) (mNetwork != null ? mNetwork.openConnection(url) : url.openConnection());
            connection.setConnectTimeout(mTimeoutMillis);
            connection.setReadTimeout(mTimeoutMillis);
            connection.setUseCaches(false);
            if (mBody != null) {
                byte[] bytes = mBody.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                out.write(bytes);
                out.close();
            }
            Log.v(TAG, ">> " + mUrl + (mBody != null ? " " + mBody : ""));
            int code = connection.getResponseCode();
            InputStream in = (code < 400) ? connection.getInputStream() : connection.getErrorStream();
            byte[] bytes = null;
            if (code == HttpURLConnection.HTTP_OK && mStreamHandler != null) {
                mStreamHandler.onStream(in, connection.getContentLengthLong());
            } else if (in != null) {
                bytes = readAll(in);
            }
            if (in != null) {
                in.close();
            }
            response = new HttpURLConnectionResponse(code, bytes);
            if (bytes != null && bytes.length > 0 && bytes[0] == '{') {
                json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            }
            Log.v(TAG, "<< " + mUrl + " " + response + (json != null ? " " + json : ""));
        } catch (Exception e) {
            Log.w(TAG, mUrl + " failed: " + e);
            error = e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (handler != null) {
            handler.onResponse(response, json, error);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
