// Stand-in for the Cyrizo commons SDK's user table (com.cyrizo.internal.db), which is not
// available here. The active user is kept as JSON in the commons preferences.
package com.cyrizo.internal.db;

import android.content.SharedPreferences;

import com.cyrizo.commons.library.models.User;
import com.google.gson.Gson;

/**
 * Reads and writes the user connected to Cyrizo.
 */
public class UserDao {

    private static final String KEY_ACTIVE_USER = "activeUser";

    private final SharedPreferences preferences;

    UserDao(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * @return the connected user, or null when no user is connected
     */
    public User getActiveUser() {
        final String json = preferences.getString(KEY_ACTIVE_USER, null);
        return json == null ? null : new Gson().fromJson(json, User.class);
    }

    /**
     * Connects the given user, or disconnects the current one when user is null. The host (the
     * commons SDK) calls this.
     */
    public void setActiveUser(User user) {
        if (user == null) {
            preferences.edit().remove(KEY_ACTIVE_USER).apply();
        } else {
            preferences.edit().putString(KEY_ACTIVE_USER, new Gson().toJson(user)).apply();
        }
    }
}
