/*
 * Reads a raw resource fully into a String using a named charset, with a close helper that never
 * throws. readRawTextResource opens the resource, wraps it in a reader and reads it one character
 * at a time, returning null at the first failure and closing what it opened through close.
 */
package jp.co.dradania.exilimconnectnext.util;

import android.content.Context;
import android.util.Log;

import java.io.Closeable;
import java.io.EOFException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TextUtil {

    private static final String TAG = "TextUtil";

    /**
     * 例外処理を含めClose()する
     */
    public static boolean close(Closeable closeable) {
        // Null counts as already closed and returns true; any Throwable from close is logged and
        // reported as false.
        if (closeable == null) {
            return true;
        }
        try {
            closeable.close();
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "closeable.close() failed. " + e);
        }
        return false;
    }

    /**
     * 生テキストを読み込む
     *
     * @param resId       リソースID
     * @param charsetName 文字コード
     * @param context     コンテキスト
     * @return 読み込んだ文字列
     */
    public static String readRawTextResource(int resId, String charsetName, Context context) {
        InputStream inputStream = null;
        try {
            inputStream = context.getResources().openRawResource(resId);
        } catch (Exception e) {
            Log.e(TAG, "openRawResource failed. " + e);
            // A missing resource id ends up here, returning null with nothing to close.
            return null;
        }

        if (inputStream == null) {
            Log.e(TAG, "openRawResource failed. return null.");
            return null;
        }

        InputStreamReader inputStreamReader = null;
        try {
            // An unknown charset name fails here; the raw stream is closed because no reader owns
            // it yet.
            inputStreamReader = new InputStreamReader(inputStream, charsetName);
        } catch (Exception e) {
            Log.e(TAG, "new InputStreamReader failed. " + e);
            close(inputStream);
            return null;
        }

        try {
            StringBuilder builder = new StringBuilder();
            while (true) {
                try {
                    int ch = inputStreamReader.read();
                    if (ch < 0) {
                        break;
                    }
                    builder.append((char) ch);
                } catch (EOFException e) {
                    // EOFException is treated like the normal end of stream, keeping what was read
                    // so far.
                    break;
                } catch (Exception e) {
                    Log.e(TAG, "InputStreamReader.read failed. " + e);
                    return null;
                }
            }
            return builder.toString();
        } finally {
            // Closing the reader also closes the underlying resource stream, on success and on
            // read failure alike.
            close(inputStreamReader);
        }
    }
}
