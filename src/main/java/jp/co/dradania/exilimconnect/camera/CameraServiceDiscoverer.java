/*
 * Tracks one camera advertised over mDNS and reports it to a subclass through onServiceFound and
 * onServiceLost. A private worker thread, started in the constructor, opens or closes a
 * ServiceDiscoverer whenever start or stop changes the requested state, and attaches the
 * list-change listener once discovery is open. Each list change is handled under this object's
 * lock: with no current camera, the first service the subclass accepts is reported. Otherwise the
 * current one is kept if it is still listed with the same name, address and port, or else reported
 * lost and replaced by the list's first entry.
 */
package jp.co.dradania.exilimconnect.camera;

import android.content.Context;
import android.util.Log;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.jmdns.ServiceInfo;

public abstract class CameraServiceDiscoverer {
    public static final String    REMOTE_VIEW_SERVICE_TYPE  = "_remote-view._tcp.local.";
    public static final String    REMOTE_VIEW_SERVICE_TYPE_OLD  = "_remote_view._tcp.local.";
    /**
     * Open is given this array, so a camera advertising either spelling of the remote-view type is
     * seen.
     */
    public static final String[]  mServiceTypes             = new String[]{REMOTE_VIEW_SERVICE_TYPE, REMOTE_VIEW_SERVICE_TYPE_OLD};

    public static final String    HTTP_SERVICE_TYPE = "_http._tcp.local.";
    public static final String    GUPIX_SERVICE_TYPE = "gucam-http._tcp.local.";
    public static final String    REMOTE_SHUTTER_SERVICE_TYPE = "_remote-shutter._tcp.local.";
    public static final String    IMAGE_PUSH_SERVICE_TYPE = "_image-push._tcp.local.";

    /**
     * notifyServiceFound keeps only a host address that resolves to this many bytes, so IPv6
     * addresses are skipped.
     */
    public static final int       IPADDRESS_BYTES_COUNT     = 4;


    private static final String TAG = CameraServiceDiscoverer.class.getSimpleName();

    private ServiceDiscoverer          mServiceDiscoverer;

    private ServiceDiscoverer.OnServiceListChangedListener mListener = new ServiceDiscoverer.OnServiceListChangedListener() {
        @Override
        public void onServiceListChanged() {
            synchronized (CameraServiceDiscoverer.this) {
                // Once stop has been requested, list changes are dropped even if discovery is
                // still open.
                if (!mThread.isRequestStart()) {
                    return;
                }
                boolean bFound = false;
                List<ServiceInfo> services = mServiceDiscoverer.getServices();
                for (int i = 0; i < services.size(); i++) {
                    ServiceInfo service = services.get(i);
                    // With no current camera, the first connectable entry is reported and the
                    // handler returns before the loss step. If no entry is connectable, bFound
                    // stays false; notifyServiceLost then does nothing because mName is null, and
                    // entry 0 is checked again.
                    if (mName == null) {
                        if (isConnectableService(service)) {
                            notifyServiceFound(service);
                            return;
                        }
                    }
                    else if (equalsFoundedTo(service)) {
                        bFound = true;
                        break;
                    }
                }
                // Example: camera A was reported and the list now holds only B. A is reported
                // lost, then B is reported found if connectable. An empty list reports only the
                // loss.
                if (bFound == false) {
                    notifyServiceLost();
                    if (services.size() > 0 && isConnectableService(services.get(0))) {
                        notifyServiceFound(services.get(0));
                    }
                }
            }
        }
    };

    private ProcessRequestThread mThread = new ProcessRequestThread();


    /**
     * Discovery is not opened here; the worker waits until start() is called.
     */
    public CameraServiceDiscoverer(Context context) {
        mServiceDiscoverer = new ServiceDiscoverer(context);
        mThread.start();
    }


    /**
     * Only records the request and wakes the worker. open runs later on the worker thread, so
     * onServiceFound can arrive afterwards on another thread.
     */
    public void start() {
        mThread.doRequest(true);
    }

    /**
     * The loss is reported on the caller's thread after the close request is posted, so a later
     * list change reports nothing. The argument is not read.
     */
    public void stop(boolean bWaitServiceUnePublished) {
        mThread.doRequest(false);
        notifyServiceLost();
    }


    /**
     * Re-delivers the current camera. It does nothing before discovery has opened or when no
     * camera is current.
     */
    public void notifyService() {
        if (mServiceDiscoveryStarted && mName != null) {
            onServiceFound(mName, mAddress, mPort, mInfo);
        }
    }

    /**
     * Takes the first host address that parses to a 4-byte address; addresses that fail to parse
     * are logged and skipped. If none qualifies, nothing is reported, mAddress is left null and
     * mName keeps its old value.
     */
    private void notifyServiceFound(ServiceInfo service) {
        mAddress = null;
        for (String address: service.getHostAddresses()) {
            Log.i(TAG, "service found: address="+address);

            InetAddress inetAddress;
            try {
                inetAddress = InetAddress.getByName(address);
            } catch (Exception e) {
                Log.e(TAG, "InetAddress.getByName failed. "+e);
                continue;
            }


            if (inetAddress.getAddress().length == IPADDRESS_BYTES_COUNT) {
                mAddress = address;
                break;
            }
        }

        if (mAddress != null) {
            mName = service.getName();
            mPort = service.getPort();

            // Only the TYP and MDL TXT properties are forwarded, in a new map per report; absent
            // ones are left out rather than stored as null.
            String theTYP = service.getPropertyString("TYP");
            String theMDL = service.getPropertyString("MDL");
            mInfo = new HashMap<String, String>();
            if (theTYP != null) mInfo.put("TYP", theTYP);
            if (theMDL != null) mInfo.put("MDL", theMDL);
            onServiceFound(mName, mAddress, mPort, mInfo);
        }
    }

    /**
     * Clearing mName makes repeated calls, from stop and from the listener, report the loss only
     * once.
     */
    private void notifyServiceLost() {
        if (mName != null) {
            mName = null;
            onServiceLost();
        }
    }

    private boolean equalsFoundedTo(ServiceInfo service) {
        // Compares every host address with the stored one.
        return service.getName().equals(mName) &&
                Arrays.asList(service.getHostAddresses()).contains(mAddress) &&
                service.getPort() == mPort;
    }

    private String   mName;
    private String   mAddress;
    private int      mPort;
    private HashMap<String, String> mInfo;
    /**
     * Written only by the worker thread; true from a finished open until the matching close.
     */
    private boolean  mServiceDiscoveryStarted;

    /**
     * Turns the latest requested state into open and close calls on one thread. Because doRequest
     * only overwrites a flag, start followed by stop before the worker wakes leads to no open at
     * all.
     */
    private class ProcessRequestThread extends Thread {
        private boolean mIsRequestStart;
        private boolean mDone;

        public synchronized void doRequest(boolean isRequestStart) {
            mIsRequestStart = isRequestStart;
            notify();
        }

        @Override
        protected void finalize() throws Throwable {
            Log.e(TAG, "ProcessRequestThread.finalize:");

            synchronized (this) {
                mDone = true;
                notify();
            }
            try {
                join();
            } catch (Exception e) {
                Log.e(TAG, "join failed. "+e);
            }
            super.finalize();
        }

        private synchronized boolean isRequestStart() {
            return mIsRequestStart;
        }

        /**
         * Sleeps only while the requested state already matches the actual one. Checking inside
         * the lock that doRequest also takes means a request made after run's own check is still
         * seen, so no wake-up is lost.
         */
        private synchronized void waitRequest() {
            try {
                if (mDone == false && mIsRequestStart == mServiceDiscoveryStarted) {
                    wait();
                }
            } catch (Exception e) {
                Log.e(TAG, "wait failed. "+e);
            }
        }
        
        public void run() {
            while (mDone == false) {
                // The listener is attached after open, so the immediate callback from
                // addOnServiceListChangedListener reads the new discoverer's list.
                if (isRequestStart() && mServiceDiscoveryStarted == false) {
                    Log.i(TAG, "start request.");

                    mServiceDiscoverer.open(mServiceTypes);
                    mServiceDiscoverer.addOnServiceListChangedListener(mListener);
                    mServiceDiscoveryStarted = true;

                    Log.i(TAG, "started.");
                }
                else if (!isRequestStart() && mServiceDiscoveryStarted == true) {
                    Log.i(TAG, "stop request.");

                    // The listener is detached before close, so close's empty-list notification
                    // does not reach it; stop has already reported the loss.
                    mServiceDiscoverer.removeOnServiceListChangedListener(mListener);
                    mServiceDiscoverer.close();
                    mServiceDiscoveryStarted = false;

                    Log.i(TAG, "stopped.");
                }
                else {
                    waitRequest();
                }

            }
        }
    }


    /**
     * Called with this object's lock held when a list change triggers it, and without the lock
     * from notifyService.
     */
    protected abstract void onServiceFound(String strName, String strAddress, int port, HashMap<String, String> info);
    protected abstract void onServiceLost();
    /**
     * Consulted only while no camera is current, to pick which listed service may be reported.
     */
    protected abstract boolean isConnectableService(ServiceInfo serviceInfo);
}
