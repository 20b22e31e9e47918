// Stand-in for the Firebase Realtime Database (a server that can't be had here): the in-memory
// replacement has no errors to report, so none is made.
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }
}
