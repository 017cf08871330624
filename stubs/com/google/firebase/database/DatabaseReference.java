// Part of a small in-memory working replacement for the Firebase Realtime Database (a server, not served by any registry): a path into the tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class DatabaseReference {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    // Single-event listeners not yet called; removeEventListener takes them out.
    private static final Set<ValueEventListener> PENDING = Collections.synchronizedSet(new HashSet<ValueEventListener>());

    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        if (pathString.matches(".*[.#$\\[\\]].*")) {
            throw new DatabaseException("Invalid Firebase Database path: " + pathString
                    + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
        }
        String child = pathString.replaceAll("^/+|/+$", "").replaceAll("/+", "/");
        if (child.isEmpty()) return this;
        return new DatabaseReference(path.isEmpty() ? child : path + "/" + child);
    }

    public Task<Void> setValue(Object value) {
        FirebaseDatabase.write(path, CustomClassMapper.serialize(value));
        // Listeners added to a completed task still run on the main looper.
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void removeValue(final CompletionListener listener) {
        FirebaseDatabase.write(path, null);
        FirebaseDatabase.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(null, DatabaseReference.this);
            }
        });
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        PENDING.add(listener);
        FirebaseDatabase.post(new Runnable() {
            @Override
            public void run() {
                if (PENDING.remove(listener)) {
                    listener.onDataChange(new DataSnapshot(FirebaseDatabase.read(path)));
                }
            }
        });
    }

    public void removeEventListener(ValueEventListener listener) {
        PENDING.remove(listener);
    }
}
