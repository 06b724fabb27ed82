/*
 * Holds one stored context value as a Room row in the contextData table, keyed by the data type
 * id, with a last-update time, a sent flag and the value text. A row can be copied, built from its
 * fields, or rebuilt from a Parcel. It is written back to a Parcel in the same field order.
 * toString wraps the fields in JSON-style text and picks its key by whether the value parses as a
 * JSON array. Equality and hash code look only at the value text.
 */
package com.cyrizo.context.models;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;

@Entity(tableName = "contextData")
public class BasicData implements Parcelable {
    @ColumnInfo(name = "lastUpdated")
    private long timestamp;

    /**
     * This is the primary key, so each data type id names at most one row in the table.
     */
    @PrimaryKey
    @ColumnInfo(name = "contextID")
    @NonNull
    private String dataTypeID;

    @ColumnInfo(name = "isSent")
    private boolean isSent;

    @ColumnInfo(name = "data")
    private String valueAsString;

    public String getDataTypeID() {
        return dataTypeID;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getValueAsString() {
        return valueAsString;
    }

    public boolean isSent() {
        return isSent;
    }

    // Copy constructor
    @Ignore
    public BasicData(BasicData object) {
        this.dataTypeID = object.dataTypeID;
        this.timestamp = object.timestamp;
        this.isSent = object.isSent;
        this.valueAsString = object.valueAsString;
    }

    @Ignore
    public BasicData(String dataTypeID, long timestamp, boolean isSent, String valueAsString) {
        this.dataTypeID = dataTypeID;
        this.timestamp = timestamp;
        this.isSent = isSent;

        this.valueAsString = valueAsString;
    }

    public BasicData() {}

    @Ignore
    public BasicData(Parcel in) {
        // Reads must follow the order writeToParcel uses: timestamp, id, sent flag as an int, then
        // the value. A change on either side must be mirrored on the other.
        timestamp = in.readLong();
        dataTypeID = in.readString();
        // The flag travels as an int, 1 for true and 0 for false.
        isSent = in.readInt() == 1;
        valueAsString = in.readString();
    }

    public void setDataTypeID(String dataTypeID) {
        this.dataTypeID = dataTypeID;
    }

    public void setSent(boolean sent) {
        isSent = sent;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setValueAsString(String valueAsString) {
        this.valueAsString = valueAsString;
    }
    @Override
    public String toString() {
        // A JSON array value is reported under "values"
        try {
            new JSONArray(valueAsString);
            // The array text is inserted as it is, so a value of [1,2] yields "values" : [1,2].
            // Other text also goes in unquoted, under "value" instead.
            return String.format("{\"timestamp\" : %1$s, \"dataTypeID\" : \"%2$s\", \"values\" : %3$s}", timestamp, dataTypeID, valueAsString);
        } catch (JSONException e) {
            // The value was not a JSON array
            return String.format("{\"timestamp\" : %1$s, \"dataTypeID\" : \"%2$s\", \"value\" : %3$s}", timestamp, dataTypeID, valueAsString);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BasicData basicData = (BasicData) o;

        // Rows with different ids or timestamps but the same value text are equal, and two null
        // values are equal too.
        return valueAsString != null ? valueAsString.equals(basicData.valueAsString) : basicData.valueAsString == null;
    }

    @Override
    public int hashCode() {
        // Hashes only the value text, so it agrees with equals; a null value hashes to 0.
        return valueAsString != null ? valueAsString.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(timestamp);
        out.writeString(dataTypeID);
        out.writeInt(isSent ? 1 : 0);
        out.writeString(valueAsString);
    }

    public static final Parcelable.Creator<BasicData> CREATOR = new Parcelable.Creator<BasicData>() {

        public BasicData createFromParcel(Parcel in) {
            return new BasicData(in);
        }

        public BasicData[] newArray(int size) {
            return new BasicData[size];
        }
    };
}
