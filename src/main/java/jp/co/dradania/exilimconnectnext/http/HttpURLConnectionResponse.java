package jp.co.dradania.exilimconnectnext.http;

import java.net.HttpURLConnection;

/**
 * The status line and the body of an answer that a JsonHttpURLConnectionTask received.
 */
public class HttpURLConnectionResponse {
    private final int mStatusCode;
    private final byte[] mBody;

    public HttpURLConnectionResponse(int statusCode, byte[] body) {
        mStatusCode = statusCode;
        mBody = body;
    }

    /**
     * True for an answer with status 200. A null response (no answer at all) is not OK.
     */
    public static boolean isOK(HttpURLConnectionResponse response) {
        return response != null && response.mStatusCode == HttpURLConnection.HTTP_OK;
    }

    /**
     * The whole body, or null when a stream handler consumed it.
     */
    public byte[] getBody() {
        return mBody;
    }

    @Override
    public String toString() {
        return "HTTP " + mStatusCode + " " + (mBody != null ? mBody.length : -1) + " bytes";
    }
}
