// Part of a small in-memory working replacement for Firebase Storage (a server, not served by any registry): a path to one object.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;

public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "").replaceAll("/+", "/");
        if (child.isEmpty()) return this;
        return new StorageReference(path.isEmpty() ? child : path + "/" + child);
    }

    public String getPath() {
        return "/" + path;
    }

    public UploadTask putBytes(byte[] bytes) {
        synchronized (FirebaseStorage.OBJECTS) {
            FirebaseStorage.OBJECTS.put(path, Arrays.copyOf(bytes, bytes.length));
        }
        return new UploadTask();
    }

    public Task<Uri> getDownloadUrl() {
        synchronized (FirebaseStorage.OBJECTS) {
            if (!FirebaseStorage.OBJECTS.containsKey(path)) return Tasks.forException(notFound());
        }
        // Real Firebase Storage gives an HTTPS download URL that any client can fetch, but this
        // stub's URL resolves only through getReferenceFromUrl here.
        return Tasks.forResult(Uri.parse(FirebaseStorage.URL_PREFIX + Uri.encode(path, "/")));
    }

    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        byte[] bytes;
        synchronized (FirebaseStorage.OBJECTS) {
            bytes = FirebaseStorage.OBJECTS.get(path);
        }
        if (bytes == null) return Tasks.forException(notFound());
        if (bytes.length > maxDownloadSizeBytes) {
            return Tasks.forException(new IndexOutOfBoundsException("the maximum allowed buffer size was exceeded."));
        }
        return Tasks.forResult(Arrays.copyOf(bytes, bytes.length));
    }

    public Task<Void> delete() {
        synchronized (FirebaseStorage.OBJECTS) {
            if (FirebaseStorage.OBJECTS.remove(path) == null) return Tasks.forException(notFound());
        }
        return Tasks.forResult(null);
    }

    /**
     * Real Firebase Storage fails with a StorageException carrying an object-not-found code, but
     * this stub fails with a plain Exception.
     */
    private Exception notFound() {
        return new Exception("Object does not exist at location: " + getPath());
    }
}
