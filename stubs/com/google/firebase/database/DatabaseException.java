// Stand-in for the Firebase Realtime Database client's DatabaseException
// (com.google.firebase.database.DatabaseException): thrown for bad keys and unsupported values.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }
}
