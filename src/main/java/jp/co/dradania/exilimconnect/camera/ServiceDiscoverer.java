/*
 * Browses mDNS with jmDNS on the Wi-Fi interface and keeps a list of resolved services, keyed by
 * name, for listeners. open takes a multicast lock, creates jmDNS and registers one listener for
 * every given type. close clears the lists, notifies listeners, unregisters and then releases
 * everything. Added but unresolved services are queued, and a timer asks for them again until they
 * resolve or are removed. Listener callbacks run on whichever thread caused the change, including
 * jmDNS threads.
 */
package jp.co.dradania.exilimconnect.camera;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import jp.co.dradania.exilimconnect.util.Util;

public class ServiceDiscoverer {

    public interface OnServiceListChangedListener {
        void onServiceListChanged();
    }

    private static final String TAG = "ServiceDiscoverer";

    /**
     * Non-null exactly while open; open and close use it as the opened flag.
     */
    private JmDNS               mJmdns;
    private WifiManager.MulticastLock mMulticastLock;
    private WifiManager         mWifiManager;
    private String[]            mServiceTypes;

    private ServiceListener mRemoteViewServiceListener = new ServiceListener() {
        @Override
        public void serviceAdded(ServiceEvent event) {
            Log.v(TAG, "Service added     : " + event.getName());

            // Events carrying info are queued for re-request; the service enters the list only
            // when serviceResolved arrives.
            if (event.getInfo() != null) {
                addToInResolving(event);
            }
        }

        @Override
        public void serviceRemoved(ServiceEvent event) {
            Log.v(TAG, "Service removed   : " + event.getName());

            // Stops re-requesting this name whether it was removed or resolved.
            removeFromInResolving(event);

            if (event.getInfo() != null) {
                removeService(event.getInfo());
            }
        }

        @Override
        public void serviceResolved(ServiceEvent event) {
            Log.v(TAG, "Service resolved  : " + event.getName());

            removeFromInResolving(event);

            if (event.getInfo() != null) {
                addService(event.getInfo());
            }
        }
    };

    private boolean             mServiceListenerAdded;
    private List<OnServiceListChangedListener> mListeners = new ArrayList<OnServiceListChangedListener>();
    private ArrayList<ServiceInfo> mServices = new ArrayList<ServiceInfo>();
    private ArrayList<ServiceInfo>    mServicesInResolving  = new ArrayList<ServiceInfo>();

    public ServiceDiscoverer(Context context) {
        mWifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Without a WifiManager, open still creates jmDNS, with a null address and no multicast
        // lock.
        if (mWifiManager == null) {
            Log.e(TAG, "getSystemService(WIFI_SERVICE) failed.");
        }
    }

    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    /**
     * If already open, it does nothing, keeps the first types and returns true. If jmDNS creation
     * fails, the lock is released and false is returned; CameraServiceDiscoverer does not read the
     * result.
     */
    public boolean open(String[] serviceTypes) {
        if (mJmdns == null) {
            InetAddress inetAddress = null;
            {
                if (mWifiManager != null) {

                    inetAddress = Util.getWifiIpAddress(mWifiManager);
                    Log.i(TAG, "inetAddress="+inetAddress);

                    mMulticastLock = mWifiManager.createMulticastLock("ServiceDiscoverer_MulticastLock");
                    if (mMulticastLock == null) {
                        Log.e(TAG, "createMulticastLock failed.");
                    } else {
                        mMulticastLock.acquire();
                        if (! mMulticastLock.isHeld()) {
                            Log.e(TAG, "can't acquire multicast lock.");
                        }
                    }
                }

            }

            mServiceTypes = serviceTypes;

            try {
                mJmdns = JmDNS.createNoLookup(inetAddress);

            } catch (Throwable e) {
                Log.e(TAG, "JmDNS.create() failed. "+e);
                if (mMulticastLock != null && mMulticastLock.isHeld()) {
                    mMulticastLock.release();
                }
                mMulticastLock = null;
                return false;
            }

            // mServiceListenerAdded keeps the listeners from being registered twice on one jmDNS
            // instance.
            if (mJmdns != null && mServiceListenerAdded == false) {
                for (String serviceType: mServiceTypes) {
                    mJmdns.addServiceListener(serviceType, mRemoteViewServiceListener);
                }
                mServiceListenerAdded = true;
            }
        }
        return true;
    }

    /**
     * Listeners are notified with the emptied list before unregistering, so any still attached see
     * every service vanish. The multicast lock is released only after jmDNS is closed.
     */
    public void close() {
        if (mJmdns != null) {
            clearServicesInResolving();

            mServices.clear();
            onServiceListChanged();

            if (mServiceListenerAdded) {
                for (String serviceType: mServiceTypes) {
                    mJmdns.removeServiceListener(serviceType, mRemoteViewServiceListener);
                }
                mServiceListenerAdded = false;
            }

            try {
                mJmdns.close();
            } catch (Exception e) {
                Log.e(TAG, "JmDNS.close() failed. " + e);
            }
            mJmdns = null;

            if (mMulticastLock != null && mMulticastLock.isHeld()) {
                mMulticastLock.release();
                mMulticastLock = null;

            }
        }
    }

    /**
     * Returns the internal list itself, so callers see later additions and removals.
     */
    public List<ServiceInfo> getServices() {
        return mServices;
    }

    /**
     * Notifies every listener at once, so a listener added after services appeared still learns of
     * them.
     */
    public void addOnServiceListChangedListener(OnServiceListChangedListener listener) {
        mListeners.add(listener);
        onServiceListChanged();
    }

    public void removeOnServiceListChangedListener(OnServiceListChangedListener listener) {
        mListeners.remove(listener);
    }


    private void onServiceListChanged() {
        for (OnServiceListChangedListener listener: mListeners) {
            listener.onServiceListChanged();
        }
    }

    private void requestServiceInfo(String type, String name) {
        if (mJmdns != null) {
            try {
                
                // Asks jmDNS to resolve this service, not persistently, waiting up to 5000 ms on
                // the Timer thread while the queue lock is held. Failures are only logged.
                mJmdns.requestServiceInfo(type, name, false, 5000L);
                
            } catch (Throwable t) {
                Log.e(TAG, "requestServiceInfo("+name+") thrown. "+t);
            }
        }
    }
    
    /**
     * A service whose name is already listed replaces that entry in place and keeps its position,
     * so entry 0, which CameraServiceDiscoverer falls back to, stays stable.
     */
    private void addService(ServiceInfo info) {
        boolean bAdd = filter(info);

        for (int i = 0; i < mServices.size(); i++) {
            ServiceInfo oInfo = mServices.get(i);
            if (oInfo.getName().equals(info.getName())) {

                if (bAdd) {
                    mServices.set(i, info);
                }
                else {
                    mServices.remove(oInfo);
                }

                onServiceListChanged();
                return;
            }
        }

        if (bAdd) {
            mServices.add(info);
            onServiceListChanged();
        }
    }

    /**
     * Matches by name only; removing a name that is not listed notifies no one.
     */
    private void removeService(ServiceInfo info) {
        for (int i = 0; i < mServices.size(); i++) {
            ServiceInfo oInfo = mServices.get(i);
            if (oInfo.getName().equals(info.getName())) {
                mServices.remove(oInfo);

                onServiceListChanged();
                return;
            }
        }
    }

    private boolean filter(ServiceInfo info) {

        return true;

    }

    /**
     * The Timer's thread is created with this object and shared by every task; cancelling a task
     * leaves the Timer itself running.
     */
    private Timer mTimer = new Timer();
    private TimerTask mTimerTask;

    /**
     * The queue is cleared only when a task exists, which is from the first queued service until
     * close.
     */
    private void clearServicesInResolving() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;

            synchronized(mServicesInResolving) {
                mServicesInResolving.clear();
            }
        }
    }

    private void addToInResolving(ServiceEvent event) {
        synchronized(mServicesInResolving) {
            mServicesInResolving.add(event.getInfo());
        }
        // One task serves the whole queue. It first runs 500 ms after the first add and then every
        // 5000 ms, asking again for each queued name.
        if (mTimerTask == null) {
            // periodically re-request info for services that are not resolved yet
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    synchronized(mServicesInResolving) {
                        for (ServiceInfo info: mServicesInResolving) {
                            ServiceDiscoverer.this.requestServiceInfo(info.getType(), info.getName());
                        }
                    }
                }
            };
            mTimer.schedule(mTimerTask, 500L, 5000L);
        }
    }

    /**
     * Removes only the first entry with the event's name; the break also stops the for-each from
     * iterating a list that was just modified.
     */
    private void removeFromInResolving(ServiceEvent event) {
        synchronized(mServicesInResolving) {
            for (ServiceInfo info: mServicesInResolving) {
                if (info.getName().equals(event.getName())) {
                    mServicesInResolving.remove(info);
                    break;
                }
            }
        }
    }


}
