package com.jallemex.constructioncostmanager;

import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the tests: the stand-ins keep their state per process, so each test starts
 * signed out with an empty cloud tree; the app's tasks poll on background threads while their
 * callbacks run on the paused main looper, so waiting idles it in a bounded loop.
 */
public class AppTestSupport {

    public static final String EMAIL = "builder@example.com";

    public static void resetCloud() {
        FirebaseAuth.getInstance().signOut();
        FirebaseDatabase.getInstance().getReference().removeValue();
        idle();
    }

    public static void signIn() {
        FirebaseAuth.getInstance().signIn(EMAIL);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper in 100 ms steps until done, at most 300 steps; each step also gives the
     * background threads, which sleep in real time, 50 ms. Returns done.
     */
    public static boolean idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        idle();
        return done.getAsBoolean();
    }
}
