/*
 * Builds a snapshot of network connectivity (connection type, Wi-Fi SSID and a connected flag) and
 * carries it as context data in JSON and Parcel form for the network connectivity plugin. The
 * Context and NetworkInfo constructor fills the fields through getType, isConnected and getSSID.
 * getType maps mobile subtypes through connectionType, and getSSID reads the name through
 * readSSID. writeToParcel and the Parcel constructor must agree on field order: type key, SSID,
 * connected flag as an int, then time. JSON stores the type as its numeric key and leaves out the
 * time.
 */
package com.cyrizo.context.plugins.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

import com.cyrizo.context.ReservedContextPlugin;
import com.cyrizo.context.models.ContextData;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkData extends ContextData implements Parcelable {

    private NetworkConnectionType connectionType;
    private String ssid;
    private boolean isConnected;

    public NetworkData() {

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so the two methods must
     * change together. A connected flag written as 1 reads back as true, and any other value reads
     * back as false.
     */
    public NetworkData(Parcel in) {
        connectionType = NetworkConnectionType.fromKey(in.readInt());
        ssid = in.readString();
        isConnected = in.readInt() == 1;
        setTime(in.readLong());
    }

    public NetworkData(String ssid, boolean isConnected) {
        this.connectionType = NetworkConnectionType.WIFI;
        this.ssid = ssid;
        this.isConnected = isConnected;
    }

    /**
     * The type is a raw key resolved by fromKey: 3 gives _3G, 1 gives WIFI, and an unlisted key
     * such as 7 gives UNKNOWN.
     */
    public NetworkData(int type, String ssid, boolean isConnected) {
        this.connectionType = NetworkConnectionType.fromKey(type);
        this.ssid = ssid;
        this.isConnected = isConnected;
    }

    public NetworkData(@NonNull Context mContext, NetworkInfo activeNetwork) {
        // A null network (none active) or context gives UNKNOWN, disconnected and an empty SSID
        // instead of throwing.
        if(mContext != null && activeNetwork != null) {
            connectionType = getType(activeNetwork);
            isConnected = isConnected(activeNetwork);
            ssid = getSSID(mContext, activeNetwork);
        } else{
            connectionType = NetworkConnectionType.UNKNOWN;
            isConnected = false;
            ssid = "";
        }
    }

    public NetworkConnectionType getConnectionType() {
        return connectionType;
    }

    public String getSsid() {
        return ssid;
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * The type is written as its numeric key, so WIFI appears as 1. A JSONException is swallowed,
     * and the object built up to that point is still returned.
     */
    @Override
    public String toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("connectionType",connectionType.getKey());
            object.put("ssid",ssid);
            object.put("isConnected",isConnected);
        } catch (JSONException e) {
        }
        return object.toString();
    }

    /**
     * Keys are read one after another, so a missing or mistyped key stops parsing there. Fields
     * read before it keep their new values, and later fields keep their old ones. Time is not
     * restored.
     */
    @Override
    public void fromJson(String json) {
        try {
            JSONObject jsonObj = new JSONObject(json);
            connectionType = NetworkConnectionType.fromKey(jsonObj.getInt("connectionType"));
            ssid = jsonObj.getString("ssid");
            isConnected = jsonObj.getBoolean("isConnected");
        } catch (JSONException ignored) {
        }
    }

    /**
     * Compares type, SSID and connected flag but not time. The SSID of this instance must be
     * non-null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NetworkData that = (NetworkData) o;

        if (connectionType != that.connectionType) return false;
        if (!ssid.equals(that.ssid)) return false;
        return isConnected == that.isConnected;
    }

    @Override
    public String getPluginID() {
        return ReservedContextPlugin.NETWORK_CONNECTIVITY.getKey();
    }

    @Override
    public String toString() {
        return toJson();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match the Parcel constructor, which reads type key, SSID, the 1/0 flag and
     * time in that sequence.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(connectionType.getKey());
        dest.writeString(ssid);
        dest.writeInt(isConnected ? 1 : 0);
        dest.writeLong(getTime());
    }

    /**
     * Android uses this to rebuild instances from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<NetworkData> CREATOR = new Parcelable.Creator<NetworkData>() {
        @Override
        public NetworkData createFromParcel(Parcel in) {
            return new NetworkData(in);
        }

        @Override
        public NetworkData[] newArray(int size) {
            return new NetworkData[size];
        }
    };

    /**
     * Also true while the network is still connecting, whereas getType and getSSID require a
     * completed connection.
     */
    boolean isConnected(NetworkInfo activeNetwork) {
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Stays NONE for a null or not-yet-connected network. A connected mobile network is classified
     * by its subtype, Wi-Fi becomes WIFI, and any other type, such as ethernet, becomes UNKNOWN.
     */
    NetworkConnectionType getType(NetworkInfo activeNetwork) {
        NetworkConnectionType connectionType = NetworkConnectionType.NONE;
        //Check whether wifi or mobile network is connected
        if(activeNetwork!=null && activeNetwork.isConnected()) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                connectionType = connectionType(activeNetwork.getSubtype());
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                connectionType = NetworkConnectionType.WIFI;
            } else {
                connectionType = NetworkConnectionType.UNKNOWN;
            }
        }

        return connectionType;
    }

    /**
     * Only a connected Wi-Fi network has its SSID read; any other case yields an empty string.
     */
    String getSSID(Context context, NetworkInfo activeNetwork) {
        String ssid = "";
        if(activeNetwork != null && activeNetwork.isConnected() && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)) {
            ssid = readSSID(context);
        }
        // WifiInfo reports a UTF-8 SSID wrapped in double quotes, so "\"Home\"" is trimmed to
        // Home, while an unquoted name passes through unchanged.
        if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * Reads the current SSID from WifiManager.
     */
    String readSSID(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getSSID();
    }

    /**
     * Returns the network connection type.
     *
     * @param subType
     *            - {@link TelephonyManager#getNetworkType()}
     * @return - 2G, 3G, 4G, UNKNOWN connectivity
     */
    NetworkConnectionType connectionType(int subType) {
        // 1xRTT, CDMA, EDGE, GPRS and iDEN map to 2G. The EVDO variants, the HSPA family, UMTS and
        // eHRPD map to 3G, and LTE maps to 4G.
        switch (subType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return NetworkConnectionType._2G;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return NetworkConnectionType._2G;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return NetworkConnectionType._2G;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return NetworkConnectionType._3G;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return NetworkConnectionType._3G;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return NetworkConnectionType._3G;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return NetworkConnectionType._2G;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return NetworkConnectionType._3G;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return NetworkConnectionType._3G;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return NetworkConnectionType._3G;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NetworkConnectionType._2G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return NetworkConnectionType._4G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return NetworkConnectionType._3G;

            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return NetworkConnectionType._3G;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return NetworkConnectionType._3G;
        }
        // Any subtype not listed above, including newer or unknown telephony types, falls through
        // to UNKNOWN.
        return NetworkConnectionType.UNKNOWN;
    }
}
