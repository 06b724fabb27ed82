/*
 * Keeps one BCP 47 language tag as ContextData, with JSON and Parcel forms. The JSON form has only
 * the "language" key, and the parcel adds the base class time after it. Equality compares the tag
 * only.
 */
package com.cyrizo.context.plugins.language;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyrizo.context.ReservedContextPlugin;
import com.cyrizo.context.models.ContextData;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Device language snapshot: the default locale as a language tag, e.g. "en-US".
 */
public class LanguageData extends ContextData implements Parcelable {

    private String language;

    /**
     * Reads the device's current default locale.
     */
    public LanguageData() {
        // toLanguageTag uses hyphens, where Locale.toString would give "en_US" for the same
        // locale; a locale with no language gives "und".
        language = Locale.getDefault().toLanguageTag();
    }

    /**
     * Read order must match writeToParcel: language, then time.
     */
    public LanguageData(Parcel in) {
        language = in.readString();
        setTime(in.readLong());
    }

    public String getLanguage() {
        return language;
    }

    @Override
    public String toJson() {
        JSONObject object = new JSONObject();
        try {
            // JSONObject.put removes the key for a null value, so a null tag would yield {}.
            object.put("language", language);
        } catch (JSONException e) {
        }
        return object.toString();
    }

    @Override
    public void fromJson(String json) {
        try {
            JSONObject jsonObj = new JSONObject(json);
            // getString throws on a missing key, so such JSON keeps the tag read from the current
            // locale at construction.
            language = jsonObj.getString("language");
        } catch (JSONException ignored) {
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LanguageData that = (LanguageData) o;

        // The comparison is exact and case-sensitive, so "en-US" and "en-us" are not equal.
        return language.equals(that.language);
    }

    @Override
    public String getPluginID() {
        return ReservedContextPlugin.LANGUAGE.getKey();
    }

    @Override
    public String toString() {
        // Gives the same text as toJson, for example {"language":"en-US"}.
        return toJson();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(language);
        dest.writeLong(getTime());
    }

    public static final Parcelable.Creator<LanguageData> CREATOR = new Parcelable.Creator<LanguageData>() {
        @Override
        public LanguageData createFromParcel(Parcel in) {
            return new LanguageData(in);
        }

        @Override
        public LanguageData[] newArray(int size) {
            return new LanguageData[size];
        }
    };
}
