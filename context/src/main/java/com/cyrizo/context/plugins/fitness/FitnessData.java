/*
 * Holds one step count as ContextData, so it can be stored as JSON and passed between components
 * as a Parcel. toJson and fromJson use the single key "steps". The parcel form also carries the
 * base class time, which the JSON form does not. Equality looks at steps only, so two readings
 * with equal counts but different times are equal.
 */
package com.cyrizo.context.plugins.fitness;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyrizo.context.ReservedContextPlugin;
import com.cyrizo.context.models.ContextData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fitness context snapshot: the step count the device's step counter reported.
 */
public class FitnessData extends ContextData implements Parcelable {

    private long steps;

    /**
     * Leaves steps at 0 until fromJson fills it.
     */
    public FitnessData() {

    }

    /**
     * Read order must match writeToParcel: steps, then time.
     */
    public FitnessData(Parcel in) {
        steps = in.readLong();
        setTime(in.readLong());
    }

    /**
     * Sets steps only; the time is not set here.
     */
    public FitnessData(long steps) {
        this.steps = steps;
    }

    public long getSteps() {
        return steps;
    }

    @Override
    public String toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("steps", steps);
        } catch (JSONException e) {
        }
        return object.toString();
    }

    @Override
    public void fromJson(String json) {
        try {
            JSONObject jsonObj = new JSONObject(json);
            // A missing or non-numeric "steps", or unparsable JSON, leaves the previous value in
            // place rather than resetting it.
            steps = jsonObj.getLong("steps");
        } catch (JSONException ignored) {
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FitnessData that = (FitnessData) o;

        return steps == that.steps;
    }

    @Override
    public String getPluginID() {
        return ReservedContextPlugin.FITNESS.getKey();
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
        dest.writeLong(steps);
        dest.writeLong(getTime());
    }

    public static final Parcelable.Creator<FitnessData> CREATOR = new Parcelable.Creator<FitnessData>() {
        @Override
        public FitnessData createFromParcel(Parcel in) {
            return new FitnessData(in);
        }

        @Override
        public FitnessData[] newArray(int size) {
            return new FitnessData[size];
        }
    };
}
