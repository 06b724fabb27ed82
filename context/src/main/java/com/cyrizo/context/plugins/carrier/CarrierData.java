/*
 * Wraps one operator string as a context snapshot that can be turned into JSON or a Parcel and is
 * compared by the operator alone. A null operator survives the parcel but not JSON: toJson drops
 * the key, so fromJson throws on the missing key and keeps the previous value.
 */
package com.cyrizo.context.plugins.carrier;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyrizo.context.ReservedContextPlugin;
import com.cyrizo.context.models.ContextData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carrier context snapshot: the SIM operator as MCC+MNC, e.g. "310260".
 */
public class CarrierData extends ContextData implements Parcelable {

    private String simOperator;

    /**
     * Starts with a null operator, for fromJson or the Parcel constructor to fill.
     */
    public CarrierData() {

    }

    /**
     * Read order must match writeToParcel: operator, then time.
     */
    public CarrierData(Parcel in) {
        // readString gives back null when writeString was given null.
        simOperator = in.readString();
        setTime(in.readLong());
    }

    /**
     * The time stays at the ContextData default until setTime is called.
     */
    public CarrierData(String simOperator) {
        this.simOperator = simOperator;
    }

    public String getSimOperator() {
        return simOperator;
    }

    /**
     * A null operator leaves the key out.
     */
    @Override
    public String toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("simOperator", simOperator);
        } catch (JSONException e) {
        }
        return object.toString();
    }

    @Override
    public void fromJson(String json) {
        try {
            JSONObject jsonObj = new JSONObject(json);
            // getString also turns a number into text, e.g. 12345 gives "12345". A missing key
            // throws, and the old value is kept.
            simOperator = jsonObj.getString("simOperator");
        } catch (JSONException ignored) {
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CarrierData that = (CarrierData) o;

        // Null-safe: two null operators are equal, while null and any text are not. The time is
        // ignored.
        return simOperator != null ? simOperator.equals(that.simOperator) : that.simOperator == null;
    }

    @Override
    public String getPluginID() {
        return ReservedContextPlugin.CARRIER.getKey();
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
        // The operator first, then the time. The Parcel constructor reads them in this order.
        dest.writeString(simOperator);
        dest.writeLong(getTime());
    }

    public static final Parcelable.Creator<CarrierData> CREATOR = new Parcelable.Creator<CarrierData>() {
        @Override
        public CarrierData createFromParcel(Parcel in) {
            return new CarrierData(in);
        }

        @Override
        public CarrierData[] newArray(int size) {
            return new CarrierData[size];
        }
    };
}
