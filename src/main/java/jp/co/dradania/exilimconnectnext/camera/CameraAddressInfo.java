package jp.co.dradania.exilimconnectnext.camera;

import android.net.nsd.NsdServiceInfo;
import android.os.Parcel;
import android.os.Parcelable;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Where a camera was found: its service name and type, its IP address and HTTP port, and its
 * attributes ("TYP" camera series, "MDL" model, "API" version). Two infos are equal when name, type, address and
 * port are, so an info that went through an Intent still finds its CameraManager.
 */
public class CameraAddressInfo implements Parcelable {
    public static final String ATTRIBUTE_SERIES = "TYP";
    public static final String ATTRIBUTE_MODEL = "MDL";
    /** The API version that the camera reported when it was found. */
    public static final String ATTRIBUTE_API_VERSION = "API";

    private final String mServiceName;
    private final String mServiceType;
    private final String mAddress;
    private final int mPort;
    private final HashMap<String, String> mAttributes;

    public CameraAddressInfo(String serviceName, String serviceType, String address, int port, Map<String, String> attributes) {
        mServiceName = serviceName;
        mServiceType = serviceType;
        mAddress = address;
        mPort = port;
        mAttributes = (attributes != null) ? new HashMap<>(attributes) : new HashMap<String, String>();
    }

    /**
     * Returns null when the service has no host or no port.
     */
    public static CameraAddressInfo createFromNsdServiceInfo(NsdServiceInfo serviceInfo, Map<String, String> attributes) {
        if (serviceInfo == null) {
            return null;
        }
        InetAddress host = serviceInfo.getHost();
        if (host == null || serviceInfo.getPort() <= 0) {
            return null;
        }
        return new CameraAddressInfo(serviceInfo.getServiceName(), serviceInfo.getServiceType(),
                host.getHostAddress(), serviceInfo.getPort(), attributes);
    }

    public String getServiceName() {
        return mServiceName;
    }

    /**
     * The camera's IP address.
     */
    public String getAddress() {
        return mAddress;
    }

    public int getPort() {
        return mPort;
    }

    public String getCameraName() {
        return mServiceName;
    }

    public String getAttribute(String key) {
        return mAttributes.get(key);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CameraAddressInfo)) {
            return false;
        }
        CameraAddressInfo other = (CameraAddressInfo) o;
        return mPort == other.mPort && equals(mServiceName, other.mServiceName)
                && equals(mServiceType, other.mServiceType) && equals(mAddress, other.mAddress);
    }

    private static boolean equals(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    @Override
    public int hashCode() {
        return (mServiceName + "|" + mServiceType + "|" + mAddress).hashCode() * 31 + mPort;
    }

    @Override
    public String toString() {
        return "CameraAddressInfo(" + mServiceName + ", " + mServiceType + ", " + mAddress + ":" + mPort + ", " + mAttributes + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mServiceName);
        dest.writeString(mServiceType);
        dest.writeString(mAddress);
        dest.writeInt(mPort);
        dest.writeInt(mAttributes.size());
        for (Map.Entry<String, String> entry : mAttributes.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    public static final Parcelable.Creator<CameraAddressInfo> CREATOR = new Parcelable.Creator<CameraAddressInfo>() {
        @Override
        public CameraAddressInfo createFromParcel(Parcel in) {
            String name = in.readString();
            String type = in.readString();
            String address = in.readString();
            int port = in.readInt();
            HashMap<String, String> attributes = new HashMap<>();
            for (int n = in.readInt(); n > 0; n--) {
                attributes.put(in.readString(), in.readString());
            }
            return new CameraAddressInfo(name, type, address, port, attributes);
        }

        @Override
        public CameraAddressInfo[] newArray(int size) {
            return new CameraAddressInfo[size];
        }
    };
}
