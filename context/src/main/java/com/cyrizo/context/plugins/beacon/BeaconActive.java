/*
 * BeaconActive records one observed iBeacon or Eddystone beacon both as a Room row in the
 * beaconsActive table, keyed by a composite id, and as context data reported under the reserved
 * beacon plugin key. Instances come from an AltBeacon scan result, from explicit ids checked by
 * setBeaconType, from a Parcel, or from fromJson run on an empty instance. Each non-empty
 * constructor builds compositeID from id1, id2 and id3 by the same rule, while the setters and
 * fromJson leave it as it is. The Parcel and JSON layouts both depend on type, because only
 * IBeacon carries a third id.
 */
package com.cyrizo.context.plugins.beacon;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.cyrizo.context.ReservedContextPlugin;
import com.cyrizo.context.models.ContextData;

import org.altbeacon.beacon.Beacon;
import org.json.JSONException;
import org.json.JSONObject;

@Entity(tableName = "beaconsActive")
public class BeaconActive extends ContextData implements Parcelable {

    /**
     * Built as id1, then "_"+id2 if present, then "_"+id3 for IBeacon only. For example, iBeacon
     * ("U", "1", "2") gives "U_1_2" and Eddystone ("N", "I") gives "N_I".
     */
    @PrimaryKey
    @ColumnInfo(name = "id")
    @NonNull
    private String compositeID;
    @ColumnInfo(name = "id1")
    private String id1;
    @ColumnInfo(name = "id2")
    private String id2;
    @ColumnInfo(name = "id3")
    private String id3;
    /**
     * The id and Beacon constructors start this as false, and only setIsSent changes it
     * afterwards.
     */
    @ColumnInfo(name = "isSent")
    private boolean isSent;
    @ColumnInfo(name = "isInRange")
    private boolean isInRange;
    /**
     * When built from a Beacon this holds epoch seconds; the other constructors store whatever
     * value they are given.
     */
    @ColumnInfo(name = "lastSeen")
    private long lastSeen;
    @ColumnInfo(name = "type")
    private BeaconType type;

    public BeaconActive() {
    }

    /**
     * Must read in the order writeToParcel writes. id3 is present only for IBeacon, and
     * compositeID is not parceled but rebuilt here.
     */
    @Ignore
    protected BeaconActive(Parcel in) {
        id1 = in.readString();
        id2 = in.readString();
        // The type string is read before any id3 because type decides whether an id3 string
        // follows in the parcel.
        type = BeaconType.fromValue(in.readString());
        // Eddystone has no case, so no string is read for it and the next read is the isSent int.
        switch (type) {
            case IBeacon:
                id3 = in.readString();
                break;
        }
        // The flags were written as 1 or 0, so any other value reads as false.
        isSent = in.readInt() == 1;
        isInRange = in.readInt() == 1;
        lastSeen = in.readLong();
        // Rebuilt here because writeToParcel never writes compositeID; an Eddystone with id1 "N"
        // and id2 null gives just "N".
        String rs = id1;
        if (id2 != null) {
            rs += "_" + id2;
        }
        if (type == BeaconType.IBeacon && id3 != null) {
            rs += "_" + id3;
        }
        compositeID = rs;
    }

    public static final Creator<BeaconActive> CREATOR = new Creator<BeaconActive>() {
        @Override
        public BeaconActive createFromParcel(Parcel in) {
            return new BeaconActive(in);
        }

        @Override
        public BeaconActive[] newArray(int size) {
            return new BeaconActive[size];
        }
    };

    /**
     * Throws IllegalStateException if a required id for the type is null. id3 is ignored for
     * Eddystone.
     */
    @Ignore
    public BeaconActive(@NonNull final BeaconType type,
                        @NonNull final String id1,
                        final String id2,
                        final String id3,
                        final long lastSeen) throws IllegalStateException {
        setBeaconType(type, id1, id2, id3);
        this.lastSeen = lastSeen;
        this.isSent = false;
        // After validation an IBeacon has all three ids, so it gives id1_id2_id3, and an Eddystone
        // never adds an id3 argument because of the type check.
        String rs = id1;
        if (id2 != null) {
            rs += "_" + id2;
        }
        if (type == BeaconType.IBeacon && id3 != null) {
            rs += "_" + id3;
        }
        this.compositeID = rs;
    }

    /**
     * More than two identifiers means IBeacon, otherwise Eddystone. lastSeen is in epoch seconds.
     */
    @Ignore
    public BeaconActive(final Beacon beacon) {
        // Only the identifier count sets the type: with one id, id2 stays null and compositeID is
        // id1 alone, with three or more ids the beacon is IBeacon and id3 is set.
        id1 = beacon.getId1().toString();
        if (beacon.getIdentifiers().size() > 1) {
            id2 = beacon.getId2().toString();
        }
        if (beacon.getIdentifiers().size() > 2) {
            id3 = beacon.getId3().toString();
            type = BeaconType.IBeacon;
        } else {
            type = BeaconType.Eddystone;
        }
        // Integer division truncates the millisecond clock, so 1,700,500 ms becomes 1,700 seconds.
        lastSeen = System.currentTimeMillis() / 1000;
        isSent = false;
        String rs = id1;
        if (id2 != null) {
            rs += "_" + id2;
        }
        if (type == BeaconType.IBeacon && id3 != null) {
            rs += "_" + id3;
        }
        this.compositeID = rs;
    }

    public String getCompositeID() {
        return compositeID;
    }

    public String getId1() {
        return id1;
    }

    public String getId2() {
        return id2;
    }

    public String getId3() {
        return id3;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public BeaconType getType() {
        return type;
    }

    public boolean isInRange() {
        return isInRange;
    }

    public boolean isSent() {
        return isSent;
    }

    /**
     * Changing id1, id2 or id3 through these setters does not rebuild compositeID. Set it too so
     * the primary key and equals stay consistent.
     */
    public void setCompositeID(String compositeID) {
        this.compositeID = compositeID;
    }

    public void setId1(String id1) {
        this.id1 = id1;
    }

    public void setId2(String id2) {
        this.id2 = id2;
    }

    public void setId3(String id3) {
        this.id3 = id3;
    }

    public void setInRange(boolean inRange) {
        isInRange = inRange;
    }

    public void setIsSent(boolean isSent) {
        this.isSent = isSent;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    /**
     * Same field as setLastSeen.
     */
    public void setTimestamp(long timestamp) {
        this.lastSeen = timestamp;
    }

    public void setType(BeaconType type) {
        this.type = type;
    }

    @Override
    public String getPluginID() {
        // Every instance reports under the same reserved beacon key, whichever beacon type it
        // holds.
        return ReservedContextPlugin.BEACON.getKey();
    }

    @Override
    public String toString() {
        return toJson();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the contents mask is 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id1);
        dest.writeString(id2);
        // type goes out before id3 so the reading constructor can decide whether to read an id3
        // string.
        dest.writeString(type.getValue());
        switch (type) {
            case IBeacon:
                dest.writeString(id3);
                break;
        }
        // Written as ints, 1 for true and 0 for false, matching how the Parcel constructor reads
        // them back.
        dest.writeInt((isSent) ? 1 : 0);
        dest.writeInt((isInRange) ? 1 : 0);
        dest.writeLong(lastSeen);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        BeaconActive that = (BeaconActive) obj;

        // Compares composite ids ignoring case, so "ABC_1" equals "abc_1".
        return getCompositeID().equalsIgnoreCase(that.getCompositeID());

    }

    /**
     * A non-null majorID selects the iBeacon keys, otherwise instance and namespace are read.
     * compositeID, lastSeen and isSent are left unchanged. A JSONException stops parsing and keeps
     * the fields already set.
     */
    @Override
    public void fromJson(String jsonString) {
        try {
            JSONObject jsonObj = new JSONObject(jsonString);

            // type and inRange are needed for both beacon kinds; a missing one throws before any
            // id is touched.
            this.type = BeaconType.fromValue(jsonObj.getString("type"));
            this.isInRange = jsonObj.getBoolean("inRange");

            // isNull is true both for a missing key and for an explicit JSON null, so an Eddystone
            // payload without majorID takes the instance and namespace branch.
            if (!jsonObj.isNull("majorID")) {
                this.id2 = jsonObj.getString("majorID");
                this.id3 = jsonObj.getString("minorID");
                this.id1 = jsonObj.getString("uuid");
            } else {
                this.id2 = jsonObj.getString("instance");
                this.id1 = jsonObj.getString("namespace");
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Keys mirror fromJson. lastSeen and isSent are not written. Used by toString.
     */
    @Override
    public String toJson() {
        JSONObject object = new JSONObject();
        try {
            switch (type) {
                case IBeacon:
                    // The same id fields map to different keys per type, so fromJson can tell the
                    // kind apart by whether majorID is present.
                    object.put("majorID", this.id2);
                    object.put("minorID", this.id3);
                    object.put("uuid", this.id1);
                    break;
                case Eddystone:
                    object.put("instance", this.id2);
                    object.put("namespace", this.id1);
                    break;
            }

            // Written for both types, after the id keys, so every output carries the two keys
            // fromJson requires.
            object.put("type", this.type.getValue());
            object.put("inRange", this.isInRange());

        } catch (JSONException e) {
        }

        // For an IBeacon with ids "U", "1", "2" that is not in range, the object holds uuid U,
        // majorID 1, minorID 2, its type value and inRange false.
        return object.toString();
    }

    private void setBeaconType(final BeaconType type,
                               final String id1,
                               final String id2,
                               final String id3) throws IllegalStateException {

        // Validation runs before any assignment, so a rejected beacon leaves all fields untouched.
        if (type == BeaconType.Eddystone && (id1 == null || id2 == null))
            throw new IllegalStateException("You have entered an invalid EddyStone Beacon");
        else if (type == BeaconType.IBeacon && (id1 == null || id2 == null || id3 == null))
            throw new IllegalStateException("You have entered an invalid iBeacon Beacon");

        // Eddystone leaves id3 unassigned, so any id3 argument for that type is dropped.
        switch (type) {
            case IBeacon:
                this.id1 = id1;
                this.id2 = id2;
                this.id3 = id3;
                break;
            case Eddystone:
                this.id1 = id1;
                this.id2 = id2;
                break;
        }
        // type is set only after the ids, once the check above has passed.
        this.type = type;
    }
}
