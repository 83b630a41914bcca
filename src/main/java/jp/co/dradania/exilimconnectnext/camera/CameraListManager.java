package jp.co.dradania.exilimconnectnext.camera;

import android.content.Context;
import android.net.Network;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The cameras found on the network, one CameraManager each, in the order they were found.
 */
public class CameraListManager {
    private static final String TAG = CameraListManager.class.getSimpleName();

    private final Context mContext;
    private final List<CameraManager> mCameraManagers = new ArrayList<>();

    public CameraListManager(Context context) {
        mContext = context;
    }

    /**
     * Adds a manager for the camera unless one with an equal address info exists.
     */
    public synchronized void addCameraManagerIfNeed(CameraAddressInfo info, Network network, String albumName) {
        if (findWithCameraAddressInfo(info) == null) {
            Log.d(TAG, "add " + info);
            mCameraManagers.add(new CameraManager(mContext, info, network, albumName));
        }
    }

    public synchronized CameraManager findWithCameraAddressInfo(CameraAddressInfo info) {
        for (CameraManager manager : mCameraManagers) {
            if (manager.getCameraAddressInfo().equals(info)) {
                return manager;
            }
        }
        return null;
    }

    /**
     * Removes the camera of that service name and returns its address info, or null when no such
     * camera is listed.
     */
    public synchronized CameraAddressInfo removeCameraManagerIfNeed(String serviceName) {
        for (CameraManager manager : mCameraManagers) {
            CameraAddressInfo info = manager.getCameraAddressInfo();
            if (info.getServiceName() != null && info.getServiceName().equals(serviceName)) {
                removeCameraManager(manager);
                return info;
            }
        }
        return null;
    }

    public synchronized void removeCameraManager(CameraManager manager) {
        if (mCameraManagers.remove(manager)) {
            Log.d(TAG, "remove " + manager);
            manager.cleanup();
        }
    }

    public synchronized boolean isEmpty() {
        return mCameraManagers.isEmpty();
    }

    public synchronized boolean existsConnectedCamera() {
        for (CameraManager manager : mCameraManagers) {
            if (manager.isConnected()) {
                return true;
            }
        }
        return false;
    }

    public synchronized CameraManager firstCameraManager() {
        return mCameraManagers.isEmpty() ? null : mCameraManagers.get(0);
    }

    /**
     * The managers of the given cameras that are listed, in the order of the given list. Null or
     * unknown infos are skipped.
     */
    public synchronized List<CameraManager> cameraManagerListFromCameraAddressList(List<CameraAddressInfo> infos) {
        List<CameraManager> list = new ArrayList<>();
        if (infos != null) {
            for (CameraAddressInfo info : infos) {
                CameraManager manager = findWithCameraAddressInfo(info);
                if (manager != null) {
                    list.add(manager);
                }
            }
        }
        return list;
    }

    public synchronized void clear() {
        for (CameraManager manager : mCameraManagers) {
            manager.cleanup();
        }
        mCameraManagers.clear();
    }

    public synchronized void cancelCameraConnectionSequence() {
        for (CameraManager manager : mCameraManagers) {
            manager.cancelConnect();
        }
    }
}
