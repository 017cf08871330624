// Small working replacement for Firebase Storage (a server, not served by any registry): object bytes kept in memory by path.
package com.google.firebase.storage;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {

    static final String URL_PREFIX = "memory://storage/";
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();
    static final Map<String, byte[]> OBJECTS = new HashMap<>();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    /** Takes back a URL that StorageReference.getDownloadUrl handed out. */
    public StorageReference getReferenceFromUrl(String fullUrl) {
        if (fullUrl == null || !fullUrl.startsWith(URL_PREFIX)) {
            throw new IllegalArgumentException("The storage Uri could not be parsed: " + fullUrl);
        }
        return new StorageReference(Uri.decode(fullUrl.substring(URL_PREFIX.length())));
    }
}
