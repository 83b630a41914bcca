/*
 * Builds and draws a flat-colored box with OpenGL ES 2.0 for BoxLayer. initCube must run on the GL
 * thread before draw: it links the shader pair, looks up attribute and uniform locations, and
 * uploads vertex, color and index buffers. The camera and box setters may run on other threads;
 * each builds a fresh matrix and swaps the reference under the object's lock. draw combines
 * projection, view, translation and rotation under that same lock, then issues one indexed
 * triangle draw.
 */
package jp.co.dradania.exilimconnectnext.mt;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class BoxLayerCubeShader {

    /**
     * The vertex stage multiplies each position by the combined matrix and passes the vertex color
     * on for interpolation.
     */
    private static final String SOLID_VSHADER_SOURCE = "" +
            "attribute vec4 a_Position;\n" +
            "attribute vec4 a_Color;\n" +
            "uniform mat4 u_MvpMatrix;\n" +
            "varying vec4 v_Color;\n" +
            "void main() {\n" +
            "  gl_Position = u_MvpMatrix * a_Position;\n" +
            "  v_Color = a_Color;\n" +
            "}\n";

    /**
     * The fragment stage outputs the interpolated color unchanged; the precision line is needed
     * because GLSL ES fragment shaders have no default float precision.
     */
    private static final String SOLID_FSHADER_SOURCE = "" +
            "#ifdef GL_ES\n" +
            "precision mediump float;\n" +
            "#endif\n" +
            "varying vec4 v_Color;\n" +
            "void main() {\n" +
            "  gl_FragColor = v_Color;\n" +
            "}\n";

    private Shader mSolidShader;
    private Model mCube;
    private float[] mProjMatrix, mViewMatrix;
    private float[] mTranslationMatrix, mRotationMatrix;

    /**
     * All four matrices start as identity, so a draw before any setter shows the box
     * untransformed.
     */
    BoxLayerCubeShader() {
        mProjMatrix = new float[16];
        mViewMatrix = new float[16];
        mTranslationMatrix = new float[16];
        mRotationMatrix = new float[16];
        Matrix.setIdentityM(mProjMatrix, 0);
        Matrix.setIdentityM(mViewMatrix, 0);
        Matrix.setIdentityM(mTranslationMatrix, 0);
        Matrix.setIdentityM(mRotationMatrix, 0);
    }

    private void initVertexBuffers(float x, float y, float z) {

        final ByteBuffer indices = BoxLayerUtils.makeByteBuffer(new byte[]{
                0, 1, 2, 0, 2, 3,    // 表
                4, 5, 6, 4, 6, 7,    // 右側
                8, 9, 10, 8, 10, 11,    // 上
                12, 13, 14, 12, 14, 15,    // 左側
                16, 17, 18, 16, 18, 19,    // 下
                20, 21, 22, 20, 22, 23     // 裏
        });

        // There are four vertices per face, 24 in all, so each face carries its own color. Every
        // coordinate is plus or minus x, y or z, so the arguments are half-extents, e.g. x=0.5
        // gives a box 1 unit wide.
        final float[] verticesColors = {
                x, y, z, -x, y, z, -x, -y, z, x, -y, z,     // 表
                x, y, z, x, -y, z, x, -y, -z, x, y, -z,     // 右側
                x, y, z, x, y, -z, -x, y, -z, -x, y, z,     // 上
                -x, y, z, -x, y, -z, -x, -y, -z, -x, -y, z,    // 左側
                -x, -y, -z, x, -y, -z, x, -y, z, -x, -y, z,    // 下
                x, -y, -z, -x, -y, -z, -x, y, -z, x, y, -z     // 裏
        };

        // Three components per vertex to match num=3; the shader's vec4 a_Color gets alpha 1 for
        // the missing fourth component.
        final float[] colors = {
                1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f,    // 白
                0.73f, 0.82f, 0.93f, 0.73f, 0.82f, 0.93f, 0.73f, 0.82f, 0.93f, 0.73f, 0.82f, 0.93f,   // 薄い青
                0.73f, 0.82f, 0.93f, 0.73f, 0.82f, 0.93f, 0.73f, 0.82f, 0.93f, 0.73f, 0.82f, 0.93f,   // 薄い青
                0.73f, 0.82f, 0.93f, 0.73f, 0.82f, 0.93f, 0.73f, 0.82f, 0.93f, 0.73f, 0.82f, 0.93f,   // 薄い青
                0.73f, 0.82f, 0.93f, 0.73f, 0.82f, 0.93f, 0.73f, 0.82f, 0.93f, 0.73f, 0.82f, 0.93f,   // 薄い青
                1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f // 白
        };

        mCube.vertexBuffer = this.initArrayBufferForLaterUse(BoxLayerUtils.makeFloatBuffer(verticesColors), 3, GLES20.GL_FLOAT);
        mCube.colorBuffer = initArrayBufferForLaterUse(BoxLayerUtils.makeFloatBuffer(colors), 3, GLES20.GL_FLOAT);
        // Unsigned-byte indices limit the model to 256 vertices; numIndices is the byte length of
        // the index buffer, 36 for six faces of six indices.
        mCube.indexBuffer = initElementArrayBufferForLaterUse(indices, GLES20.GL_UNSIGNED_BYTE);
        mCube.numIndices = indices.limit();
    }

    private BufferObject initArrayBufferForLaterUse(FloatBuffer data, int num, int type) {
        int[] buffers = new int[1];
        GLES20.glGenBuffers(1, buffers, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[0]);
        // The size is in bytes, four per float; the data is uploaded once and left bound to
        // GL_ARRAY_BUFFER.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, data.limit() * 4, data, GLES20.GL_STATIC_DRAW);
        BufferObject buffObj = new BufferObject();
        buffObj.buffer = buffers[0];
        buffObj.num = num;
        buffObj.type = type;
        return buffObj;
    }

    private BufferObject initElementArrayBufferForLaterUse(ByteBuffer data, int type) {
        int[] buffers = new int[1];
        GLES20.glGenBuffers(1, buffers, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffers[0]);
        // One byte per index, so the limit is the byte size. num stays 0 because glDrawElements
        // reads this buffer, not an attribute pointer.
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, data.limit(), data, GLES20.GL_STATIC_DRAW);
        BufferObject buffObj = new BufferObject();
        buffObj.buffer = buffers[0];
        buffObj.type = type;
        return buffObj;
    }

    public void initCube(float x, float y, float z) {
        // Attribute and uniform locations are then looked up by the names declared in the two
        // shader sources.
        int sProgram = BoxLayerUtils.createProgram(SOLID_VSHADER_SOURCE, SOLID_FSHADER_SOURCE);

        mSolidShader = new Shader();
        mSolidShader.program = sProgram;
        mSolidShader.a_Position = GLES20.glGetAttribLocation(mSolidShader.program, "a_Position");
        mSolidShader.u_MvpMatrix = GLES20.glGetUniformLocation(mSolidShader.program, "u_MvpMatrix");
        mSolidShader.a_Color = GLES20.glGetAttribLocation(mSolidShader.program, "a_Color");
        // GL returns -1 for a name it cannot find, including one the linker dropped as unused; any
        // such miss aborts setup.
        if (mSolidShader.a_Position == -1 || mSolidShader.a_Color == -1 || mSolidShader.u_MvpMatrix == -1) {
            throw new RuntimeException("attribute、uniform変数の格納場所の取得に失敗");
        }

        // The Model must exist before initVertexBuffers, which stores its buffers and index count
        // into mCube.
        mCube = new Model();
        initVertexBuffers(x, y, z);
    }

    public void releaseShader() {
        // The handle is reset to -1 after deletion so the Shader no longer names the deleted
        // program.
        GLES20.glDeleteProgram(mSolidShader.program);
        mSolidShader.program = -1;
    }

    public void draw() {
        Shader shader = mSolidShader;
        Model model = mCube;

        GLES20.glUseProgram(shader.program);
        initAttributeVariable(shader.a_Position, model.vertexBuffer);
        initAttributeVariable(shader.a_Color, model.colorBuffer);

        // 描画
        float[] mvpMatrix = new float[16];
        // Locked so a setter's swap cannot land between the three multiplies. The product is
        // P·V·T·R, so each vertex is rotated about the box's own center, then moved, then viewed
        // and projected.
        synchronized (this) {
            float[] projViewMatrix = new float[16];
            Matrix.multiplyMM(projViewMatrix, 0, mProjMatrix, 0, mViewMatrix, 0);
            float[] transRotMatrix = new float[16];
            Matrix.multiplyMM(transRotMatrix, 0, mTranslationMatrix, 0, mRotationMatrix, 0);
            Matrix.multiplyMM(mvpMatrix, 0, projViewMatrix, 0, transRotMatrix, 0);
        }
        // Bound here because initAttributeVariable rebinds only GL_ARRAY_BUFFER, while
        // glDrawElements reads indices from the bound element buffer at offset 0.
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, model.indexBuffer.buffer);
        // Transpose must be false in ES 2.0; android.opengl.Matrix arrays are already
        // column-major.
        GLES20.glUniformMatrix4fv(shader.u_MvpMatrix, 1, false, mvpMatrix, 0);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, model.numIndices, GLES20.GL_UNSIGNED_BYTE, 0);
    }

    private void initAttributeVariable(int a_attribute, BufferObject bufferObject) {
        // Stride 0 means tightly packed components, and offset 0 starts at the beginning of the
        // bound buffer.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferObject.buffer);
        GLES20.glVertexAttribPointer(a_attribute, bufferObject.num, bufferObject.type, false, 0, 0);
        GLES20.glEnableVertexAttribArray(a_attribute);
    }

    /**
     * 透視投影行列を設定
     *
     * @param fovy
     * @param aspect
     * @param near
     * @param far
     */
    public void setCameraPerspective(double fovy, double aspect, double near, double far) {
        float[] matrix = new float[16];
        // Built in a fresh array with only the reference swapped under the lock, so draw never
        // sees a half-written matrix.
        BoxLayerUtils.setPerspectiveM(matrix, 0, fovy, aspect, near, far);
        synchronized (this) {
            mProjMatrix = matrix;
        }
    }

    /**
     * ビュー変換行列を設定
     *
     * @param eyeX
     * @param eyeY
     * @param eyeZ
     * @param centerX
     * @param centerY
     * @param centerZ
     * @param upX
     * @param upY
     * @param upZ
     */
    public void setCameraPosition(float eyeX, float eyeY, float eyeZ,
                                  float centerX, float centerY, float centerZ,
                                  float upX, float upY, float upZ) {
        float[] matrix = new float[16];
        Matrix.setLookAtM(matrix, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
        synchronized (this) {
            mViewMatrix = matrix;
        }
    }

    /**
     * 平行移動行列を設定
     *
     * @param posX
     * @param posY
     * @param posZ
     */
    public void setPosition(float posX, float posY, float posZ) {
        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        Matrix.translateM(matrix, 0, posX, posY, posZ);
        synchronized (this) {
            mTranslationMatrix = matrix;
        }
    }

    /**
     * 回転行列を設定
     * オイラー角を指定
     *
     * @param rotationX 回転x軸
     * @param rotationY 回転y軸
     * @param rotationZ 回転z軸
     */
    public void setEulerRotation(float rotationX, float rotationY, float rotationZ) {
        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        // rotateM multiplies on the right, so the result is Rx·Ry·Rz and a vertex turns about Z
        // first, then Y, then X; angles are in degrees.
        Matrix.rotateM(matrix, 0, rotationX, 1.0f, 0.0f, 0.0f);
        Matrix.rotateM(matrix, 0, rotationY, 0.0f, 1.0f, 0.0f);
        Matrix.rotateM(matrix, 0, rotationZ, 0.0f, 0.0f, 1.0f);
        synchronized (this) {
            mRotationMatrix = matrix;
        }
    }

    /**
     * 回転行列を設定
     * ロドリゲス関数での回転を指定
     *
     * @param rotationX
     * @param rotationY
     * @param rotationZ
     */
    public void setRodriguesRotation(float rotationX, float rotationY, float rotationZ) {
        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        // The vector's length becomes the angle in degrees and its direction the axis, e.g. (0, 0,
        // 90) gives norm 90 and a 90-degree turn about Z. A zero vector keeps the identity, which
        // also avoids dividing by zero.
        float norm = (float) Math.sqrt(rotationX * rotationX + rotationY * rotationY + rotationZ * rotationZ);
        if (norm != 0.0) {
            Matrix.rotateM(matrix, 0, norm, rotationX / norm, rotationY / norm, rotationZ / norm);
        }
        synchronized (this) {
            mRotationMatrix = matrix;
        }
    }

    public class Shader {
        /**
         * Each location starts at -1, GL's value for not found, until initCube fills it.
         */
        public int program = -1;
        public int a_Position = -1;
        public int u_MvpMatrix = -1;
        public int a_Color = -1;
    }

    public class Model {
        public BufferObject vertexBuffer;
        public BufferObject colorBuffer;
        public BufferObject indexBuffer;
        public int numIndices;
    }

    public class BufferObject {
        /**
         * Holds the GL buffer name, components per vertex and component type; num stays 0 for the
         * index buffer.
         */
        public int buffer;
        public int num;
        public int type;
    }
}
