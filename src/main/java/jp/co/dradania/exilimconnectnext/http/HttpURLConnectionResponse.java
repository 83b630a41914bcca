package jp.co.dradania.exilimconnectnext.http;

import java.net.HttpURLConnection;

/**
 * The status line and the body of an answer that a JsonHttpURLConnectionTask received.
 */
public class HttpURLConnectionResponse {
    private final int mStatusCode;
    private final String mContentType;
    private final byte[] mBody;

    public HttpURLConnectionResponse(int statusCode, String contentType, byte[] body) {
        mStatusCode = statusCode;
        mContentType = contentType;
        mBody = body;
    }

    /**
     * True for an answer with status 200. A null response (no answer at all) is not OK.
     */
    public static boolean isOK(HttpURLConnectionResponse response) {
        return response != null && response.mStatusCode == HttpURLConnection.HTTP_OK;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getContentType() {
        return mContentType;
    }

    /**
     * The whole body, or null when a stream handler consumed it.
     */
    public byte[] getBody() {
        return mBody;
    }

    @Override
    public String toString() {
        return "HTTP " + mStatusCode + " " + mContentType + " " + (mBody != null ? mBody.length : -1) + " bytes";
    }
}
