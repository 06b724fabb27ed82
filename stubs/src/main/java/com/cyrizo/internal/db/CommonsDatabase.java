// Stand-in for the Cyrizo commons SDK's database (com.cyrizo.internal.db), which is not
// available here. It keeps what the commons SDK stores in its private SharedPreferences.
package com.cyrizo.internal.db;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The commons SDK's local store.
 */
public class CommonsDatabase {

    /**
     * Preferences file shared by the commons stand-ins.
     */
    public static final String PREFERENCES = "CYRIZO_PREF_COMMONS";

    private final SharedPreferences preferences;

    private CommonsDatabase(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static CommonsDatabase getDatabase(Context context) {
        return new CommonsDatabase(context);
    }

    public UserDao userDao() {
        return new UserDao(preferences);
    }
}
