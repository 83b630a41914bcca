/*
 * Draws a translucent box above other views through a GLSurfaceView, rendering only on request.
 * The constructor configures the view and installs itself as renderer. The GL thread then calls
 * onSurfaceCreated to build the cube's program and buffers, onSurfaceChanged to set the viewport,
 * projection and current camera, and onDrawFrame to clear and draw. The public setters store the
 * requested camera, position or rotation, hand it to BoxLayerCubeShader as a matrix, and ask for
 * one redraw.
 */
package jp.co.dradania.exilimconnectnext.mt;

import android.graphics.PixelFormat;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class BoxLayer implements GLSurfaceView.Renderer {

    private GLSurfaceView mGLSurfaceView;
    private BoxLayerCubeShader mCube;
    private float mExpansionX, mExpansionY, mExpansionZ;
    private float mMinZoomLevel, mZoomLevel, mMaxZoomLevel;
    private CameraAngleMode mCameraAngle = CameraAngleMode.FRONT;
    private float[] mPosition = new float[3];  // x:0, y:1, z:2
    private float[] mRotationAngle = new float[3];  // x:0, y:1, z:2

    public BoxLayer(GLSurfaceView view, float x, float y, float z) {
        // 透明化するための記述
        mGLSurfaceView = view;
        // The client version and config chooser must be set before setRenderer, which
        // GLSurfaceView enforces. The config asks for 8 bits per RGBA channel, a 16-bit depth
        // buffer and no stencil, so alpha reaches the compositor.
        mGLSurfaceView.setEGLContextClientVersion(2);
        mGLSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        // A translucent surface kept on top lets views beneath show through wherever the
        // zero-alpha clear color is left.
        mGLSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        mGLSurfaceView.setZOrderOnTop(true);

        mGLSurfaceView.setRenderer(this);

        // 自動描画させない
        mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        mExpansionX = x;
        mExpansionY = y;
        mExpansionZ = z;
        mCube = new BoxLayerCubeShader();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs on the GL thread where a context exists, so the program and buffers are rebuilt
        // whenever the surface is recreated.
        mCube.initCube(mExpansionX, mExpansionY, mExpansionZ);

        // Enable depth test
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);

        // Clear color and depth buffer
        GLES20.glClearColor(0.f, 0.f, 0.f, 0.f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        // Uses a 30-degree vertical field of view with near 1 and far 100; e.g. 1080x1920 gives
        // aspect 0.5625. Reapplying the stored angle sets the view matrix, which otherwise stays
        // identity until the first angle change.
        mCube.setCameraPerspective(30.0, (double)width / (double)height, 1.0, 100.0);
        setCameraAngleMode(mCameraAngle);
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        mCube.draw();
    }

    /**
     * カメラの角度を変更
     *
     * @param mode
     */
    public void setCameraAngleMode(CameraAngleMode mode) {
        // Each mode puts the eye 2 units from the origin on one axis, looking at the origin.
        // RIGHT_SIDE puts the eye on -X and LEFT_SIDE on +X. TOP uses -Z as up because a +Y up
        // vector would be parallel to its view direction. A null mode throws at the switch.
        switch (mode) {
            case FRONT:
                mCameraAngle = CameraAngleMode.FRONT;
                mCube.setCameraPosition(0.f, 0.f, 2.f, 0.f, 0.f, 0.f, 0.f, 1.f, 0.f);
                mGLSurfaceView.requestRender();
                break;

            case BACK:
                mCameraAngle = CameraAngleMode.BACK;
                mCube.setCameraPosition(0.f, 0.f, -2.f, 0.f, 0.f, 0.f, 0.f, 1.f, 0.f);
                mGLSurfaceView.requestRender();
                break;

            case TOP:
                mCameraAngle = CameraAngleMode.TOP;
                mCube.setCameraPosition(0.f, 2.f, 0.f, 0.f, 0.f, 0.f, 0.f, 0.f, -1.f);
                mGLSurfaceView.requestRender();
                break;

            case RIGHT_SIDE:
                mCameraAngle = CameraAngleMode.RIGHT_SIDE;
                mCube.setCameraPosition(-2.f, 0.f, 0.f, 0.f, 0.f, 0.f, 0.f, 1.f, 0.f);
                mGLSurfaceView.requestRender();
                break;

            case LEFT_SIDE:
                mCameraAngle = CameraAngleMode.LEFT_SIDE;
                mCube.setCameraPosition(2.f, 0.f, 0.f, 0.f, 0.f, 0.f, 0.f, 1.f, 0.f);
                mGLSurfaceView.requestRender();
                break;
        }

    }

    /**
     * 現在のカメラの角度を取得
     *
     * @return CameraAngleMode
     */
    public CameraAngleMode getCameraAngle() {
        return mCameraAngle;
    }

    /**
     * ズームレベルの設定
     *
     * @param level
     */
    public void setZoomLevel(float level) {
        // Zero or negative levels return without a redraw.
        if (level <= 0.f) return;
        switch (Float.compare(mMaxZoomLevel, mZoomLevel * level)) {
            case -1:
                break;
            case 0:
                break;
            case 1:
                break;
        }
        mGLSurfaceView.requestRender();
    }

    /**
     * ズームレベルを取得
     *
     * @return float
     */
    public float getZoomLevel() {
        return mZoomLevel;
    }

    /**
     * 3D空間上でのボックスの位置を設定
     *
     * @param x
     * @param y
     * @param z
     */
    public void setBoxPosition(float x, float y, float z) {
        mPosition[0] = x;
        mPosition[1] = y;
        mPosition[2] = z;
        mCube.setPosition(x, y, z);
        mGLSurfaceView.requestRender();
    }

    /**
     * 3D空間上でのボックスの位置を取得
     *
     * @return float[3]
     */
    public float[] getBoxPosition() {
        // Returns the stored array itself; writing into it does not move the cube, which changes
        // only through setBoxPosition.
        return mPosition;
    }

    /**
     * 3D空間上でのボックスの回転値を設定
     * オイラー角で指定
     *
     * @param rotationX
     * @param rotationY
     * @param rotationZ
     */
    public void setBoxEulerRotation(float rotationX, float rotationY, float rotationZ) {
        mRotationAngle[0] = rotationX;
        mRotationAngle[1] = rotationY;
        mRotationAngle[2] = rotationZ;

        mCube.setEulerRotation(rotationX, rotationY, rotationZ);
        mGLSurfaceView.requestRender();
    }

    /**
     * 3D空間上でのボックスの回転値を設定
     * ロドリゲスを使用して指定する
     *
     * @param rotationX
     * @param rotationY
     * @param rotationZ
     */
    public void setBoxRodriguesRotation(float rotationX, float rotationY, float rotationZ) {
        // Shares the array with the Euler setter, so getBoxRotation returns the last values given
        // without telling which form they were in.
        mRotationAngle[0] = rotationX;
        mRotationAngle[1] = rotationY;
        mRotationAngle[2] = rotationZ;
        mCube.setRodriguesRotation(rotationX, rotationY, rotationZ);
        mGLSurfaceView.requestRender();
    }

    /**
     * 3D空間上でのボックスの回転値を取得
     *
     * @return float[3]
     */
    public float[] getBoxRotation() {
        return mRotationAngle;
    }

    public enum CameraAngleMode {
        FRONT, BACK, TOP, RIGHT_SIDE, LEFT_SIDE
    }
}
