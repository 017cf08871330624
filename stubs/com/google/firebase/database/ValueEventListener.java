// Part of a small in-memory working replacement for the Firebase Realtime Database (a server, not served by any registry).
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
