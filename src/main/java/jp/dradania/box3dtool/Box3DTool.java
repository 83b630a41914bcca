/*
 * Wraps a GL surface view in a layout and forwards box, view and motion commands to a GLBox3DTool
 * that drives it. The constructor reads up to three XML attributes, inflates the layout, then
 * posts a task that applies any non-default settings once the view is attached, marks the tool
 * initialised and notifies the listener. Images are asynchronous: a call with angles and offsets
 * starts rendering, the completion callback is relayed as OnBoxImageFinished, and only then should
 * the no-argument GetBoxImage be read.
 */
package jp.dradania.box3dtool;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

public class Box3DTool extends RelativeLayout {
    private GLBox3DTool boxView;
    private OnBox3DToolListener mListener = null;
    private Context mContext;
    /**
     * Set only by the posted task, so the listener setter can tell whether the init callback has
     * already passed.
     */
    private boolean isInited = false;
    private boolean isfull = false;

    private BoxType boxType = BoxType.WHITEBOX;
    private ViewType viewType = ViewType.FRONTDIR;

    public interface OnBox3DToolListener {
        void OnBoxInitFinished();
        void OnBoxImageFinished();
    }

    public enum BoxType {
        /**
         * Indexes are passed as ints to the GL view and match the XML attribute values read in the
         * constructor.
         */
        WHITEBOX(0), BLACKBOX(1), COLORBOX(2);

        private int index = 0;

        BoxType(int _index) {
            index = _index;
        }

        public int getIndex() {
            return index;
        }
    }

    public enum ViewType {
        FRONTDIR(0), BACKDIR(1), RIGHTDIR(2), LEFTDIR(3), TOPDIR(4), BOTTOMDIR(
                5);

        private int index = 0;

        ViewType(int _index) {
            index = _index;
        }

        public int getIndex() {
            return index;
        }
    }

    public Box3DTool(Context context) {
        this(context, null);
    }

    public Box3DTool(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Box3DTool(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Each entry's attribute id is compared with the three declared attributes; out-of-range
        // ints fall back to WHITEBOX or FRONTDIR.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.Box3DTool, defStyleAttr, 0);
        int n = a.length();
        for (int i = 0; i < n; i++) {
            int attr = a.getIndex(i);

            if (attr == R.styleable.Box3DTool_BoxType) {
                int value = a.getInt(attr, 0);
                if (value == 0) {
                    boxType = BoxType.WHITEBOX;
                } else if (value == 1) {
                    boxType = BoxType.BLACKBOX;
                } else if (value == 2) {
                    boxType = BoxType.COLORBOX;
                } else {
                    boxType = BoxType.WHITEBOX;
                }
            } else if (attr == R.styleable.Box3DTool_FullMode) {
                isfull = a.getBoolean(attr, false);
            } else if (attr == R.styleable.Box3DTool_ViewType) {
                int value = a.getInt(attr, 0);
                if (value == 0) {
                    viewType = ViewType.FRONTDIR;
                } else if (value == 1) {
                    viewType = ViewType.BACKDIR;
                } else if (value == 2) {
                    viewType = ViewType.RIGHTDIR;
                } else if (value == 3) {
                    viewType = ViewType.LEFTDIR;
                } else if (value == 4) {
                    viewType = ViewType.TOPDIR;
                } else if (value == 5) {
                    viewType = ViewType.BOTTOMDIR;
                } else {
                    viewType = ViewType.FRONTDIR;
                }
            }
        }
        // Must follow the reads, since the array is returned for reuse.
        a.recycle();

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, so the layout root's own params are ignored and addView
        // applies default ones.
        View view = inflater.inflate(R.layout.view_box3_dtool, null);

        boxView = new GLBox3DTool((GLSurfaceView) view.findViewById(R.id.box3d));

        addView(view);

        // Apply the non-default attributes once the view is laid out
        view.post(new Runnable() {

            @Override
            public void run() {
                if (boxType != BoxType.WHITEBOX) {
                    ChangeBoxType(boxType);
                }
                if (viewType != ViewType.FRONTDIR) {
                    SetViewType(viewType);
                }

                if(isfull){
                    SetFullMode(isfull);
                }

                // The flag is set after the settings, so a listener that registers later still
                // sees a finished setup.
                isInited = true;
                if (mListener != null) {
                    mListener.OnBoxInitFinished();
                }
            }
        });
        // Relays GL image completion to the outer listener; nothing is forwarded while none is
        // set.
        boxView.SetOnBox3DImageCompleteListener(new GLBox3DTool.OnBox3DImageCompleteListener() {

            @Override
            public void OnBox3DImageComplete() {
                if (mListener != null) {
                    mListener.OnBoxImageFinished();
                }
            }
        });
    }

    public Bitmap GetBoxImage() {
        // Returns the GL view's current bitmap field as is; read it after OnBoxImageFinished to
        // get the result of the latest request.
        return boxView.imagemap;
    }
    
    /**
     * @description: request the box image for the given rotation and position
     */
    public void GetBoxImage(float fAngleX, float fAngleY, float fAngleZ, float fx, float fy, float fz) {

        this.boxView.GetGLImage(fAngleX, fAngleY, fAngleZ, fx, fy, fz);

    }

    public void SetOnBox3DToolListener(OnBox3DToolListener _listener) {
        mListener = _listener;
        // Registration after the posted task has run gets the init callback at once.
        if (isInited && mListener != null) {
            mListener.OnBoxInitFinished();
        }
    }

    public void ChangeBoxType(BoxType _ToolBoxType) {
        // Can be called at any time; the posted task also uses it to apply the XML setting.
        boxView.ChangeBoxType(_ToolBoxType.getIndex());
    }

    public void SetViewType(ViewType _viewType) {
        boxView.SetViewType(_viewType.getIndex());
    }

    public void SetFullMode(boolean isfull){
        boxView.SetFullMode(isfull);
    }

    /**
     * @description: translation and rotation using Euler method
     */
    public void EulerRotationWithTranslation(float rotateX, float rotateY,
            float rotateZ, float translateX, float translateY, float translateZ) {
        boxView.EulerRotationWithTranslation(rotateX, rotateY, rotateZ, translateX,
                translateY, translateZ);
    }
    
    /**
     * @description: translation and rotation using Rodrigues method
     */
    public void RodriguesRotationWithTranslation(float rotateX, float rotateY, float rotateZ, float translateX, float translateY, float translateZ){
        boxView.RodriguesRotationWithTranslation(rotateX, rotateY, rotateZ, translateX, translateY, translateZ);
    }

    /**
     * @description: set current box visibility 
     */
    public void setBoxVisibility(boolean isVisible) {
        if (isVisible) {

            this.boxView.setBoxShow(true);
            
        } else {

            this.boxView.setBoxShow(false);

        }
    }

    /**
     * @description: current box Clear
     */
    public void BoxClear(){
        // Delegates teardown to the GL view; this wrapper keeps its reference and its initialised
        // flag.
        this.boxView.RemoveGL();
    }
}
