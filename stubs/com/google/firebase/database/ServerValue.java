// Stand-in for the Firebase Realtime Database (a server that can't be had here).
package com.google.firebase.database;

public class ServerValue {
    /**
     * Stands for the time of the write: the database stores that time in its place.
     */
    public static final Object TIMESTAMP = new Object();
}
