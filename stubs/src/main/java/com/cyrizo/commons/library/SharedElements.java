// Stand-in for the Cyrizo commons SDK (com.cyrizo.commons.library), which is not available here.
// Values are kept in the commons preferences.
package com.cyrizo.commons.library;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyrizo.internal.db.CommonsDatabase;

/**
 * Values the commons SDK shares with its modules: the saved JWT and the last location
 * permission state. Get one through {@link SharedElementsFactory}.
 */
public class SharedElements {

    private static final String KEY_JWT = "jwtToken";
    private static final String KEY_LOCATION_PERMISSION = "locationPermission";

    private final SharedPreferences preferences;

    SharedElements(Context context) {
        preferences = context.getSharedPreferences(CommonsDatabase.PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * @return the JWT of the connected user, "" when none is saved
     */
    public String getSavedJWTToken() {
        return preferences.getString(KEY_JWT, "");
    }

    /**
     * Saves the JWT the gateway gave the connected user. The host (the commons SDK) calls this.
     */
    public void setSavedJWTToken(String jwtToken) {
        preferences.edit().putString(KEY_JWT, jwtToken).apply();
    }

    /**
     * Saves the location permission state, e.g. "always".
     *
     * @return true when the state changed, false when it was already saved
     */
    public boolean setLocationPermission(String permission) {
        if (permission.equals(preferences.getString(KEY_LOCATION_PERMISSION, null))) {
            return false;
        }
        preferences.edit().putString(KEY_LOCATION_PERMISSION, permission).apply();
        return true;
    }
}
