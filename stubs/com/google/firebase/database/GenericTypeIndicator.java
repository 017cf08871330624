// Part of a small in-memory working replacement for the Firebase Realtime Database (a server, not served by any registry): subclassed anonymously to keep a generic type at runtime.
package com.google.firebase.database;

public abstract class GenericTypeIndicator<T> {
}
