/*
 * Stores the battery charge as a percentage plus a charging flag. The object is either built from
 * the system's sticky battery broadcast or rebuilt from JSON or a Parcel. As with the other
 * snapshots, the time goes into the parcel but is left out of the JSON and out of equals.
 */
package com.cyrizo.context.plugins.battery;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.cyrizo.context.ReservedContextPlugin;
import com.cyrizo.context.models.ContextData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Battery context snapshot: charge level in percent and whether the device is charging.
 */
public class BatteryData extends ContextData implements Parcelable {

    private int level;
    private boolean isCharging;

    /**
     * Empty snapshot, level 0 and not charging, for fromJson or the Parcel constructor to fill.
     */
    public BatteryData() {

    }

    /**
     * Read order must match writeToParcel: level, charging flag as 1/0, then time.
     */
    public BatteryData(Parcel in) {
        level = in.readInt();
        isCharging = in.readInt() == 1;
        setTime(in.readLong());
    }

    /**
     * Reads the sticky battery broadcast that the filter (ACTION_BATTERY_CHANGED) matches; no
     * receiver is registered. A full battery that is still plugged in counts as charging.
     */
    public BatteryData(Context mContext, IntentFilter filter) {
        Intent batteryStatus = mContext.registerReceiver(null, filter);
        int rawLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // For example level 37 of scale 50 gives 74.
        level = rawLevel * 100 / scale;
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Every other status counts as not charging, including discharging, not charging, unknown,
        // and the -1 default when the extra is absent.
        isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    public int getLevel() {
        return level;
    }

    public boolean isCharging() {
        return isCharging;
    }

    @Override
    public String toJson() {
        // Writes the keys level and isCharging, e.g. {"level":74,"isCharging":true}. The time is
        // not written.
        JSONObject object = new JSONObject();
        try {
            object.put("level", level);
            object.put("isCharging", isCharging);
        } catch (JSONException e) {
        }
        return object.toString();
    }

    @Override
    public void fromJson(String json) {
        try {
            JSONObject jsonObj = new JSONObject(json);
            // getInt also accepts a double or a numeric string and truncates, so 74.9 becomes 74.
            // If isCharging then fails, level has already changed.
            level = jsonObj.getInt("level");
            isCharging = jsonObj.getBoolean("isCharging");
        } catch (JSONException ignored) {
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BatteryData that = (BatteryData) o;

        // Only the level and the flag are compared, not the time.
        if (level != that.level) return false;
        return isCharging == that.isCharging;
    }

    @Override
    public String getPluginID() {
        return ReservedContextPlugin.BATTERY.getKey();
    }

    @Override
    public String toString() {
        return toJson();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is level, flag as 1 or 0, then time. The Parcel constructor reads the values in
        // this same order.
        dest.writeInt(level);
        dest.writeInt(isCharging ? 1 : 0);
        dest.writeLong(getTime());
    }

    public static final Parcelable.Creator<BatteryData> CREATOR = new Parcelable.Creator<BatteryData>() {
        @Override
        public BatteryData createFromParcel(Parcel in) {
            return new BatteryData(in);
        }

        @Override
        public BatteryData[] newArray(int size) {
            return new BatteryData[size];
        }
    };
}
