/*
 * Holds six independent activity flags and moves them between three forms: JSON text through
 * toJson and fromJson, a Parcel for passing between components, and comparison through equals. The
 * time inherited from ContextData goes into the parcel but not into the JSON. equals ignores the
 * time, so two snapshots taken at different moments with the same flags compare equal.
 */
package com.cyrizo.context.plugins.activity;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyrizo.context.ReservedContextPlugin;
import com.cyrizo.context.models.ContextData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity context snapshot: one flag per recognised activity. Several flags can be set at once,
 * and none is set when no activity was recognised.
 */
public class ActivityData extends ContextData implements Parcelable {

    /**
     * Activities as recognition reports them; each sets one flag of ActivityData.
     */
    public enum ActivityType {
        /**
         * UNKNOWN has its own flag, so "nothing recognised" (all flags false) and "recognised as
         * unknown" (unknown true) stay distinct.
         */
        IN_VEHICLE, ON_BICYCLE, STILL, RUNNING, WALKING, UNKNOWN
    }

    private boolean onBicycle;
    private boolean inVehicle;
    private boolean running;
    private boolean still;
    private boolean walking;
    private boolean unknown;

    /**
     * Every flag starts false. fromJson or the Parcel constructor fills the object in.
     */
    public ActivityData() {

    }

    /**
     * Read order must match writeToParcel: the six flags as 1/0 in constructor order, then time.
     */
    public ActivityData(Parcel in) {
        onBicycle = in.readInt() == 1;
        inVehicle = in.readInt() == 1;
        running = in.readInt() == 1;
        still = in.readInt() == 1;
        walking = in.readInt() == 1;
        unknown = in.readInt() == 1;
        setTime(in.readLong());
    }

    /**
     * Time isn't set here, so it stays at the ContextData default until setTime is called.
     */
    public ActivityData(boolean onBicycle, boolean inVehicle, boolean running, boolean still,
                        boolean walking, boolean unknown) {
        this.onBicycle = onBicycle;
        this.inVehicle = inVehicle;
        this.running = running;
        this.still = still;
        this.walking = walking;
        this.unknown = unknown;
    }

    public boolean isOnBicycle() {
        return onBicycle;
    }

    public boolean isInVehicle() {
        return inVehicle;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isStill() {
        return still;
    }

    public boolean isWalking() {
        return walking;
    }

    public boolean isUnknown() {
        return unknown;
    }

    @Override
    public String toJson() {
        // All six keys are always written as true or false, e.g. walking alone gives walking:true
        // and the other five keys false.
        JSONObject object = new JSONObject();
        try {
            object.put("onBicycle", onBicycle);
            object.put("inVehicle", inVehicle);
            object.put("running", running);
            object.put("still", still);
            object.put("walking", walking);
            object.put("unknown", unknown);
        } catch (JSONException e) {
        }
        return object.toString();
    }

    @Override
    public void fromJson(String json) {
        // On a JSON error the flags parsed before the failure keep their new values and the rest
        // keep their old ones.
        try {
            // A malformed string throws here, before any flag changes, so the object keeps all its
            // old values.
            JSONObject jsonObj = new JSONObject(json);
            // getBoolean also accepts the strings "true" and "false" in any case. A missing key
            // throws, which ends the parsing at that flag.
            onBicycle = jsonObj.getBoolean("onBicycle");
            inVehicle = jsonObj.getBoolean("inVehicle");
            running = jsonObj.getBoolean("running");
            still = jsonObj.getBoolean("still");
            walking = jsonObj.getBoolean("walking");
            unknown = jsonObj.getBoolean("unknown");
        } catch (JSONException ignored) {
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass instead of instanceof, so an instance of a subclass never equals an
        // ActivityData.
        if (o == null || getClass() != o.getClass()) return false;

        ActivityData that = (ActivityData) o;

        return onBicycle == that.onBicycle && inVehicle == that.inVehicle && running == that.running
                && still == that.still && walking == that.walking && unknown == that.unknown;
    }

    @Override
    public String getPluginID() {
        // The same for every instance, which ties the snapshot to the reserved activity plugin.
        return ReservedContextPlugin.ACTIVITY.getKey();
    }

    @Override
    public String toString() {
        // Log output therefore shows the flags as JSON, without the time.
        return toJson();
    }

    @Override
    public int describeContents() {
        // 0: the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each flag is written as 1 or 0. The Parcel constructor reads it back with == 1.
        dest.writeInt(onBicycle ? 1 : 0);
        dest.writeInt(inVehicle ? 1 : 0);
        dest.writeInt(running ? 1 : 0);
        dest.writeInt(still ? 1 : 0);
        dest.writeInt(walking ? 1 : 0);
        dest.writeInt(unknown ? 1 : 0);
        // The time goes last, after the six flags, in the same position the Parcel constructor
        // reads it from.
        dest.writeLong(getTime());
    }

    /**
     * Android finds this public static field named CREATOR by reflection when it rebuilds the
     * object from a Parcel.
     */
    public static final Parcelable.Creator<ActivityData> CREATOR = new Parcelable.Creator<ActivityData>() {
        @Override
        public ActivityData createFromParcel(Parcel in) {
            return new ActivityData(in);
        }

        @Override
        public ActivityData[] newArray(int size) {
            return new ActivityData[size];
        }
    };
}
