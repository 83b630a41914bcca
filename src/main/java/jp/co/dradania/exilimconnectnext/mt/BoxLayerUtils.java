/*
 * Helpers for BoxLayer's GL drawing. They wrap Java arrays in direct buffers that GL can read,
 * compile and link a pair of shaders into a program, and fill a perspective projection matrix. The
 * GL calls need a current GL context on the calling thread.
 */
package jp.co.dradania.exilimconnectnext.mt;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * BoxLayerの描画で使うバッファ, シェーダー, 行列のユーティリティ. GL呼び出しはGLスレッドで行うこと.
 */
public class BoxLayerUtils {

    private static final String TAG = BoxLayerUtils.class.getSimpleName();

    /**
     * Holds static helpers only, so there are no instances.
     */
    private BoxLayerUtils() {
    }

    /** 配列を内容に持つネイティブ順のダイレクトバッファ (位置0) を返す. */
    public static ByteBuffer makeByteBuffer(byte[] array) {
        // Direct and in native order because GL reads this memory directly rather than through a
        // Java array.
        ByteBuffer buffer = ByteBuffer.allocateDirect(array.length).order(ByteOrder.nativeOrder());
        // put leaves the position at the end; resetting it to 0 lets readers start from the first
        // byte.
        buffer.put(array).position(0);
        return buffer;
    }

    /** 配列を内容に持つネイティブ順のダイレクトバッファ (位置0) を返す. */
    public static FloatBuffer makeFloatBuffer(float[] array) {
        // Four bytes per float; the float view keeps the native order set on the byte buffer.
        FloatBuffer buffer = ByteBuffer.allocateDirect(array.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        buffer.put(array).position(0);
        return buffer;
    }

    /**
     * 頂点シェーダーとフラグメントシェーダーをコンパイルしてリンクする.
     *
     * @return プログラムID. 失敗した場合は0
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // Deleting the shaders after linking only marks them for deletion; the linked program
        // keeps working, and they are freed along with it.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // A shader that failed to compile is still attached, so its failure surfaces here as a
        // link failure.
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            // 0 never names a GL program, so callers can test for it.
            return 0;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // Only logs the error; the shader id is returned either way, and the link check in
        // createProgram decides the result.
        if (status[0] == 0) {
            Log.e(TAG, "compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /** Matrix.perspectiveMと同じ透視投影行列 (fovyは度). */
    public static void setPerspectiveM(float[] m, int offset, double fovy, double aspect,
            double zNear, double zFar) {
        // The doubles are narrowed to float; Matrix.perspectiveM writes 16 values into m, starting
        // at offset.
        Matrix.perspectiveM(m, offset, (float) fovy, (float) aspect, (float) zNear, (float) zFar);
    }
}
