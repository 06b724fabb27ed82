/*
 * Carries one position as ContextData, with JSON and Parcel forms. The JSON keys are "latitude",
 * "longitude" and "accuracy", and the parcel writes those three and then the base class time.
 * Equality compares the values bitwise through Double.compare and Float.compare. Unlike ==, that
 * makes NaN equal NaN and makes 0.0 differ from -0.0.
 */
package com.cyrizo.context.plugins.location;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.cyrizo.context.ReservedContextPlugin;
import com.cyrizo.context.models.ContextData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Location context snapshot: latitude and longitude in degrees, accuracy in meters.
 */
public class LocationData extends ContextData implements Parcelable {

    private double latitude;
    private double longitude;
    private float accuracy;

    /**
     * All fields stay 0 until fromJson fills them.
     */
    public LocationData() {

    }

    /**
     * Read order must match writeToParcel: latitude, longitude, accuracy, then time.
     */
    public LocationData(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
        accuracy = in.readFloat();
        setTime(in.readLong());
    }

    /**
     * Copies the values at construction, so later changes to the Location object do not affect
     * this snapshot; the time is not taken from the Location.
     */
    public LocationData(Location location) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        // getAccuracy is the estimated horizontal radius in meters, and it is 0 when the Location
        // has no accuracy.
        this.accuracy = location.getAccuracy();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    @Override
    public String toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("latitude", latitude);
            object.put("longitude", longitude);
            // The float is stored as a JSON number, so 12.5f appears as 12.5.
            object.put("accuracy", accuracy);
        } catch (JSONException e) {
        }
        return object.toString();
    }

    @Override
    public void fromJson(String json) {
        try {
            JSONObject jsonObj = new JSONObject(json);
            // Keys are read in order, so JSON missing "accuracy" still updates latitude and
            // longitude before the exception skips the rest.
            latitude = jsonObj.getDouble("latitude");
            longitude = jsonObj.getDouble("longitude");
            // getDouble returns a double, which is narrowed back to float to match the field.
            accuracy = (float) jsonObj.getDouble("accuracy");
        } catch (JSONException ignored) {
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LocationData that = (LocationData) o;

        if (Double.compare(latitude, that.latitude) != 0) return false;
        if (Double.compare(longitude, that.longitude) != 0) return false;
        return Float.compare(accuracy, that.accuracy) == 0;
    }

    @Override
    public String getPluginID() {
        return ReservedContextPlugin.LOCATION.getKey();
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
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeFloat(accuracy);
        dest.writeLong(getTime());
    }

    public static final Parcelable.Creator<LocationData> CREATOR = new Parcelable.Creator<LocationData>() {
        @Override
        public LocationData createFromParcel(Parcel in) {
            return new LocationData(in);
        }

        @Override
        public LocationData[] newArray(int size) {
            return new LocationData[size];
        }
    };
}
