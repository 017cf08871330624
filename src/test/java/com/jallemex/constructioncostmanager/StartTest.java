/*
 * Starts the splash activity, lets its delayed step run, and follows it to the sign-in fragment
 * and the dashboard. FirebaseAuth's current user shows whether sign-in or sign-out took effect.
 * The main looper is advanced two seconds after each splash launch, which is enough for the
 * delayed step in these tests. Each test resets the app first. Only the sign-out test signs in
 * before the splash, to show that a signed-in user goes straight to the dashboard. Back on the
 * splash must stop its pending step, and back on sign-in must close the app.
 */
package com.jallemex.constructioncostmanager;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.jallemex.constructioncostmanager.Activity.DashBoard;
import com.jallemex.constructioncostmanager.Activity.FlashScreen;
import com.jallemex.constructioncostmanager.Fragment.FlashScreenFragment;
import com.jallemex.constructioncostmanager.Fragment.Property;
import com.jallemex.constructioncostmanager.Fragment.SignInFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1: splash, sign-in, dashboard with the property tab. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        AppTestSupport.reset();
    }

    @Test
    public void splashSignInReachesDashboardWithPropertyTab() {
        ActivityController<FlashScreen> flash = Robolectric.buildActivity(FlashScreen.class).setup();
        // idleFor runs the messages due within two seconds, including the splash's delayed switch
        // to the sign-in fragment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(flash.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof SignInFragment);

        EditText email = flash.get().findViewById(R.id.sign_in_email);
        // Text that isn't an address must sign nobody in and start nothing.
        email.setText("not an address");
        flash.get().findViewById(R.id.sign_in_button).performClick();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(flash.get()).getNextStartedActivity());

        email.setText(AppTestSupport.EMAIL);
        flash.get().findViewById(R.id.sign_in_button).performClick();
        Intent next = shadowOf(flash.get()).getNextStartedActivity();
        assertEquals(DashBoard.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("FromSignIn", false));
        // The splash finishes, so back from the dashboard won't return to it.
        assertTrue(flash.get().isFinishing());

        DashBoard dashBoard = Robolectric.buildActivity(DashBoard.class, next).setup().get();
        // Polls until the dashboard has finished loading, then checks the tab it shows.
        assertTrue(AppTestSupport.idleUntil(() -> AppTestSupport.dashBoardReady(dashBoard)));
        assertTrue(dashBoard.getSupportFragmentManager().findFragmentById(R.id.container_dashboard) instanceof Property);
    }

    @Test
    public void signOutReturnsToSignInAndAnotherAccountSignsIn() {
        AppTestSupport.signIn();
        ActivityController<FlashScreen> flash = Robolectric.buildActivity(FlashScreen.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(flash.get()).getNextStartedActivity();
        // With a user already signed in, the splash hands off straight to the dashboard and no
        // form is shown.
        assertEquals("a signed-in user skips the sign-in", DashBoard.class.getName(), next.getComponent().getClassName());
        DashBoard dashBoard = Robolectric.buildActivity(DashBoard.class, next).setup().get();
        assertTrue(AppTestSupport.idleUntil(() -> AppTestSupport.dashBoardReady(dashBoard)));

        dashBoard.findViewById(R.id.sign_out).performClick();
        // Signing out clears the Firebase user, finishes the dashboard and restarts the splash.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(dashBoard.isFinishing());
        next = shadowOf(dashBoard).getNextStartedActivity();
        assertEquals(FlashScreen.class.getName(), next.getComponent().getClassName());

        FlashScreen again = Robolectric.buildActivity(FlashScreen.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SignInFragment);
        ((EditText) again.findViewById(R.id.sign_in_email)).setText("site.manager@example.com");
        again.findViewById(R.id.sign_in_button).performClick();
        // The current user now holds the address typed into the form, so a second account can sign
        // in after sign-out.
        assertEquals("site.manager@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        DashBoard second = Robolectric.buildActivity(DashBoard.class, shadowOf(again).getNextStartedActivity()).setup().get();
        assertTrue(AppTestSupport.idleUntil(() -> AppTestSupport.dashBoardReady(second)));
        assertTrue(second.getSupportFragmentManager().findFragmentById(R.id.container_dashboard) instanceof Property);
    }

    @Test
    public void backOnSplashOrOnSignInLeavesTheApp() {
        ActivityController<FlashScreen> flash = Robolectric.buildActivity(FlashScreen.class).setup();
        // Back is pressed before the delay has run.
        flash.get().onBackPressed();
        assertTrue(flash.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After back, the pending step neither starts an activity nor replaces the splash
        // fragment.
        assertNull("the splash does not go on after back", shadowOf(flash.get()).getNextStartedActivity());
        assertTrue(flash.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof FlashScreenFragment);

        // A fresh splash reaches sign-in normally, and back from there closes it too.
        FlashScreen again = Robolectric.buildActivity(FlashScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SignInFragment);
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }
}
