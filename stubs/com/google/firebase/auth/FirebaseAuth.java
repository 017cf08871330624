// Stand-in for Firebase Auth (a sign-in service, not served by any registry): signIn(email) signs in whoever asks; the user lasts for the process.
package com.google.firebase.auth;

import java.nio.charset.Charset;
import java.util.UUID;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** The uid is derived from the email, so the same email always gets the same uid. */
    public FirebaseUser signIn(String email) {
        String uid = UUID.nameUUIDFromBytes(email.getBytes(Charset.forName("UTF-8"))).toString().replace("-", "");
        currentUser = new FirebaseUser(uid, email);
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }
}
