/*
 * Drives a native 3D box renderer from the box-lib library on a transparent GLSurfaceView laid
 * over other content. Public methods, called from the app's thread, only store a pose, box type,
 * view type or full mode in fields and request a render; onDrawFrame on the GL thread pushes those
 * fields into the native side and draws. GetGLImage asks for one capture: the next frame is drawn
 * with a separate pose, read back into imagemap, reported to the listener, and then the live pose
 * is put back. Every native call carries the view's hash code string as its id.
 */
package jp.dradania.box3dtool;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.Surface;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLBox3DTool implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
    static {
        System.loadLibrary("box-lib");
    }

    private String glhashcode = null;
    private boolean showGL = true;
    /**
     * Counts clearing frames drawn since the box was hidden; onDrawFrame stops clearing once it
     * reaches maxEmpty (6).
     */
    private int emptycount = 0;
    final int maxEmpty = 6;
    private final GLSurfaceView mglSurfaceView;
    private Surface surface;
    private int m_boxtype = 0;
    private int m_viewtype = 0;
    private boolean m_isFull = false;

    GLBox3DTool(GLSurfaceView sglSurfaceView) {
        glhashcode = String.valueOf(sglSurfaceView.hashCode());
        mglSurfaceView = sglSurfaceView;
        mglSurfaceView.setZOrderOnTop(true);
        // Client version and config chooser must be set before setRenderer, and the render mode
        // after it, as GLSurfaceView requires; the config asks for 8 bits per RGBA channel, a
        // 16-bit depth buffer and no stencil, and with the translucent holder format unrendered
        // areas stay see-through.
        mglSurfaceView.setEGLContextClientVersion(2);
        mglSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        mglSurfaceView.setRenderer(this);
        mglSurfaceView.setRenderMode(
                GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mglSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
    }

    /**
     * Both branches request a frame; hiding also resets emptycount so the following frames clear
     * the view up to maxEmpty times.
     */
    public void setBoxShow(boolean isshow) {
        showGL = isshow;
        if (showGL) {
            mglSurfaceView.requestRender();
        } else {
            emptycount = 0;
            mglSurfaceView.requestRender();
        }
    }

    public void RemoveGL() {
        RemoveGL(glhashcode);
    }

    public void ChangeBoxType(int n) {
        m_boxtype = n;
    }

    public void SetViewType(int n){
        m_viewtype = n;
    }

    public void SetFullMode(boolean b){
        m_isFull = b;
    }

    private boolean is_Euler = true;

    /**
     * Stores the pose and the Euler flag and requests a frame; the native overload with the id
     * argument is only called from onDrawFrame on the GL thread. Clearing isOutMode here drops a
     * GetGLImage capture that has not been drawn yet.
     */
    public void EulerRotationWithTranslation(final float rX,
                                             final float rY,
                                             final float rZ,
                                             final float tX,
                                             final float tY,
                                             final float tZ) {
        isOutMode = false;
        is_Euler = true;
        newRotationX = rX;
        newRotationY = rY;
        newRotationZ = rZ;
        newX = tX;
        newY = tY;
        newZ = tZ;
        mglSurfaceView.requestRender();
    }

    /**
     * Same as the Euler setter, but marks the pose as Rodrigues so onDrawFrame calls the Rodrigues
     * native method.
     */
    public void RodriguesRotationWithTranslation(final float rX,
                                                 final float rY,
                                                 final float rZ,
                                                 final float tX,
                                                 final float tY,
                                                 final float tZ) {
        isOutMode = false;
        is_Euler = false;

        newRotationX = rX;
        newRotationY = rY;
        newRotationZ = rZ;
        newX = tX;
        newY = tY;
        newZ = tZ;
        mglSurfaceView.requestRender();
    }

    /**
     * Live pose set by the public rotation methods and reapplied to the native side on every shown
     * frame.
     */
    private float newRotationX = 0f;
    private float newRotationY = 0f;
    private float newRotationZ = 0f;
    private float newX = 0f;
    private float newY = 0f;
    private float newZ = 0f;

    /**
     * Pose used only for the next GetGLImage capture, written and read under the instance lock.
     */
    private float mnewRotationX = 0f;
    private float mnewRotationY = 0f;
    private float mnewRotationZ = 0f;
    private float mnewX = 0f;
    private float mnewY = 0f;
    private float mnewZ = 0f;
    public Boolean isOutMode = false;
    public Bitmap imagemap = null;

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        surface = new Surface(surfaceTexture);
    }

    public int[] imagedata;

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        Initialize(glhashcode);
        SetWinsize(mglSurfaceView.getWidth(), mglSurfaceView.getHeight(), glhashcode);
        EulerRotationWithTranslation(newRotationX, newRotationY, newRotationZ, newX, newY, newZ, glhashcode);
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int i, int i1) {
        SetWinsize(mglSurfaceView.getWidth(), mglSurfaceView.getHeight(), glhashcode);
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        if (glhashcode != null) {
            // isOutMode is checked without the lock; the capture pose itself is read inside
            // synchronized so all six values come from the same GetGLImage call.
            if (isOutMode) {
                SetFullMode(m_isFull, glhashcode);
                ChangeBoxType(m_boxtype, glhashcode);
                ChangeViewType(m_viewtype, glhashcode);
                synchronized (this) {
                    isOutMode = false;
                    EulerRotationWithTranslation(mnewRotationX, mnewRotationY, mnewRotationZ, mnewX, mnewY, mnewZ, glhashcode);
                }
                Render(glhashcode);
                GLES20.glFlush();
                imagedata = null;
                imagedata = new int[mglSurfaceView.getWidth() * mglSurfaceView.getHeight()];
                IntBuffer pixelBuffer = IntBuffer.wrap(imagedata);
                pixelBuffer.position(0);
                // Reads the frame just drawn back from the GL buffer; glFlush above only submits
                // commands, and glReadPixels waits for them to finish before copying.
                GLES20.glReadPixels(0, 0, mglSurfaceView.getWidth(), mglSurfaceView.getHeight(), GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
                imagemap = createBitmap(imagedata, mglSurfaceView.getWidth(), mglSurfaceView.getHeight(), Bitmap.Config.ARGB_8888);
                if(mlistener != null){
                    mlistener.OnBox3DImageComplete();
                }
                EulerRotationWithTranslation(newRotationX, newRotationY, newRotationZ, newX, newY, newZ, glhashcode);
            } else if (showGL) {
                SetFullMode(m_isFull, glhashcode);
                ChangeBoxType(m_boxtype, glhashcode);
                ChangeViewType(m_viewtype, glhashcode);
                // The form set by the last public rotation call picks which native method receives
                // the stored pose.
                if (is_Euler) {
                    EulerRotationWithTranslation(newRotationX, newRotationY, newRotationZ, newX, newY, newZ, glhashcode);
                } else {
                    RodriguesRotationWithTranslation(newRotationX, newRotationY, newRotationZ, newX, newY, newZ, glhashcode);
                }
                Render(glhashcode);
                GLES20.glFinish();
            } else {
                // Once hidden, only the first maxEmpty frames clear the view; later frames draw
                // nothing until setBoxShow(true) or a capture.
                if (emptycount < maxEmpty) {
                    emptycount++;
                    ClearGLView(glhashcode);
                    GLES20.glFinish();
                }
            }
        }
    }

    /**
     * Stores the capture pose and sets isOutMode under the lock, then requests a frame; the result
     * appears in imagemap and the listener is told from the GL thread.
     */
    public void GetGLImage(final float rX,
                           final float rY,
                           final float rZ,
                           final float tX,
                           final float tY,
                           final float tZ) {
        synchronized (this) {
            isOutMode = true;
            imagedata = null;
            mnewRotationX = rX;
            mnewRotationY = rY;
            mnewRotationZ = rZ;
            mnewX = tX;
            mnewY = tY;
            mnewZ = tZ;
        }
        mglSurfaceView.requestRender();
    }

    static public interface OnBox3DImageCompleteListener {
        public void OnBox3DImageComplete();
    }

    private OnBox3DImageCompleteListener mlistener = null;

    public void SetOnBox3DImageCompleteListener(OnBox3DImageCompleteListener listener){
        mlistener = listener;
        mlistener = listener;
    }

    /**
     * Converts pixels read with glReadPixels into a Bitmap: the lowest and third bytes of each int
     * swap, the other two stay, and rows are flipped because GL row 0 is the bottom. For example
     * 0x11223344 becomes 0x11443322, and with height 4 row 0 lands in row 3. colors must hold at
     * least width times height entries.
     */
    public static final Bitmap createBitmap(int[] colors, int width, int height, Bitmap.Config config) {
        Bitmap newBitmap = null;
        int pixelarray[] = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int gl_pixel = colors[(width * y) + x];
                int trans = gl_pixel & 0xFF00FF00;
                int red = gl_pixel & 0x000000FF;
                int blue = gl_pixel & 0x00FF0000;
                pixelarray[(width * Math.abs(y - height + 1)) + x] = trans | (red << 16) | (blue >> 16);
            }
        }
        newBitmap = Bitmap.createBitmap(pixelarray, width, height, config);
        return newBitmap;
    }

    private native void Initialize(String id);
    private native void Render(String id);

    private native void RemoveGL(String id);

    private native void SetWinsize(int w, int h, String id);

    private native void EulerRotationWithTranslation(final float rX,
                                                     final float rY,
                                                     final float rZ,
                                                     final float tX,
                                                     final float tY,
                                                     final float tZ, String id);

    private native void RodriguesRotationWithTranslation(final float rX,
                                                        final float rY,
                                                        final float rZ,
                                                        final float tX,
                                                        final float tY,
                                                        final float tZ, String id);

    private native void ClearGLView(String id);
    private native void ChangeBoxType(int n, String id);
    private native void ChangeViewType(int n, String id);
    private native void SetFullMode(boolean b, String id);
}
