// Stand-in for the Cyrizo commons SDK (com.cyrizo.commons.library), which is not available here.
package com.cyrizo.commons.library.api;

import android.content.Context;

import com.cyrizo.commons.library.models.User;

/**
 * A module's part in the SDK lifecycle. The commons SDK (here: the host) calls these as users
 * connect, opt in or out, and disconnect, and as the SDK starts and stops.
 */
public abstract class CyrizoScope {

    private final String name;

    /**
     * @param name name of the module
     */
    protected CyrizoScope(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * A user connected.
     */
    public abstract void onConnected(Context context, User user);

    /**
     * The SDK started.
     */
    public abstract void onStart();

    /**
     * The SDK stopped.
     */
    public abstract void onStop();

    /**
     * The user with the given JWT disconnected.
     */
    public abstract void onDisconnected(Context context, String jwtToken);

    /**
     * The account of the user with the given JWT was deleted.
     */
    public abstract void onAccountDestroyed(Context context, String jwtToken);

    /**
     * The user opted in (true) or out (false).
     */
    public abstract void onOptedStateChange(Context context, boolean optedState);
}
