// Stand-in for the Cyrizo commons SDK (com.cyrizo.commons.library), which is not available here.
package com.cyrizo.commons.library.models;

/**
 * A user connected to Cyrizo, and whether they have opted in to data collection.
 */
public class User {

    private final String id;
    private final boolean optedIn;

    public User(String id, boolean optedIn) {
        this.id = id;
        this.optedIn = optedIn;
    }

    public boolean isOptedIn() {
        return optedIn;
    }

    @Override
    public String toString() {
        return "[ Id: " + id + ", optedIn: " + optedIn + " ]";
    }
}
