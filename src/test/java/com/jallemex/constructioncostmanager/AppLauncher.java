/*
 * Runs the app's start path under Robolectric and prints each screen it reaches. It builds
 * FlashScreen and prints the fragment in its container. It then advances the main looper past the
 * splash delay and fills the sign-in email. After the click, it takes the started intent to build
 * DashBoard and waits until the dashboard is ready. It needs no user to be signed in at the start,
 * or the splash goes to the dashboard and no sign-in views exist.
 */
package com.jallemex.constructioncostmanager;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.jallemex.constructioncostmanager.Activity.DashBoard;
import com.jallemex.constructioncostmanager.Activity.FlashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: Robolectric plays the host. It launches FlashScreen, lets the splash
 * run, signs in as a user does and prints the screens it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() {
        ActivityController<FlashScreen> flash = Robolectric.buildActivity(FlashScreen.class).setup();
        System.out.println("[start] FlashScreen: " + shown(flash.get().getSupportFragmentManager().findFragmentById(R.id.container)));
        // Two seconds on the main looper are more than FlashScreenFragment's 1500 ms delay, so its
        // delayed runnable runs here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("[start] after the splash: " + shown(flash.get().getSupportFragmentManager().findFragmentById(R.id.container)));

        ((EditText) flash.get().findViewById(R.id.sign_in_email)).setText("builder@example.com");
        flash.get().findViewById(R.id.sign_in_button).performClick();
        // The next started activity is the DashBoard intent built by SignInFragment, with its
        // FromSignIn extra.
        Intent next = shadowOf(flash.get()).getNextStartedActivity();
        System.out.println("[start] signed in, starting " + next.getComponent().getShortClassName());

        // Building DashBoard from that intent gives it the same extras as a real launch.
        ActivityController<DashBoard> dashBoard = Robolectric.buildActivity(DashBoard.class, next).setup();
        // idleUntil stops after at most 300 steps; its result is not checked here, so the line
        // below prints whatever tab is shown by then.
        AppTestSupport.idleUntil(() -> AppTestSupport.dashBoardReady(dashBoard.get()));
        System.out.println("[start] DashBoard is up with the tab: "
                + shown(dashBoard.get().getSupportFragmentManager().findFragmentById(R.id.container_dashboard)));
    }

    private static String shown(Fragment fragment) {
        // An empty container prints as "nothing" instead of failing.
        return fragment == null ? "nothing" : fragment.getClass().getSimpleName();
    }
}
