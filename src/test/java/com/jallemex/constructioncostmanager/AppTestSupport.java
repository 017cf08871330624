package com.jallemex.constructioncostmanager;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.jallemex.constructioncostmanager.Activity.DashBoard;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the tests: the stand-ins keep their state per process, so each test starts
 * signed out with an empty cloud tree; the app's tasks poll on background threads while their
 * callbacks run on the paused main looper, so waiting idles it in a bounded loop.
 */
public class AppTestSupport {

    public static final String EMAIL = "builder@example.com";

    /**
     * Signed out, an empty cloud tree, and no FileProvider roots cached from an earlier test (each
     * test has its own files folder).
     */
    public static void reset() {
        FirebaseAuth.getInstance().signOut();
        FirebaseDatabase.getInstance().getReference().removeValue();
        idle();
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** DashBoard as a signed-in user starts it, once its start tasks have ended. */
    public static DashBoard startDashBoard() {
        signIn();
        DashBoard dashBoard = Robolectric.buildActivity(DashBoard.class, new Intent()).setup().get();
        assertTrue(idleUntil(() -> dashBoardReady(dashBoard)));
        return dashBoard;
    }

    /** Answers the latest alert dialog with its positive button. */
    public static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The list measured and laid out on a tall screen, so that its rows are bound. */
    public static RecyclerView laidOut(RecyclerView recycler) {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 4000);
        return recycler;
    }

    /** The text of view nameId in each row of the laid-out list, in order. */
    public static List<String> shown(RecyclerView recycler, int nameId) {
        laidOut(recycler);
        List<String> names = new ArrayList<>();
        for (int i = 0; recycler.getAdapter() != null && i < recycler.getAdapter().getItemCount(); i++) {
            names.add(text(recycler.findViewHolderForAdapterPosition(i).itemView, nameId));
        }
        return names;
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** DashBoard's start tasks have ended and its lock overlay is gone. */
    public static boolean dashBoardReady(DashBoard dashBoard) {
        return startTasksEnded(dashBoard) && !dashBoard.findViewById(R.id.dont_allow_to_click).isShown();
    }

    /** DashBoard's start tasks (the init and, on a first run, the cloud retrieve) have ended. */
    public static boolean startTasksEnded(DashBoard dashBoard) {
        try {
            for (String name : new String[]{"initDataTask", "retrieveDataFromFirebaseTask"}) {
                Field field = DashBoard.class.getDeclaredField(name);
                field.setAccessible(true);
                AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) field.get(dashBoard);
                if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
                    return false;
                }
            }
            return true;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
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
