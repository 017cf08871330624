/*
 * Shows the splash layout and, after a fixed delay, moves on. onCreateView sets the back state to
 * "0" and posts a delayed runnable on a Handler of the main thread. When it runs, the runnable
 * first checks that the fragment is still attached and the activity is not finishing. Then it
 * starts DashBoard and finishes the host if a user is signed in, or replaces the container with
 * SignInFragment otherwise.
 */
package com.jallemex.constructioncostmanager.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.auth.FirebaseAuth;
import com.jallemex.constructioncostmanager.Activity.DashBoard;
import com.jallemex.constructioncostmanager.R;
import com.jallemex.constructioncostmanager.utils.Log;
import com.jallemex.constructioncostmanager.utils.SharedPreferencesCommon;

/**
 * Splash shown by FlashScreen. After SPLASH_DELAY a signed-in user goes to the dashboard and
 * anyone else to the sign-in screen.
 */
public class FlashScreenFragment extends Fragment {

    private static final String LOG_TAG = "ccm";
    /**
     * Delay in milliseconds, the unit postDelayed expects: 1500 means 1.5 seconds.
     */
    private static final int SPLASH_DELAY = 1500;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_flash_screen, container, false);

        // Back state "0": back while the splash shows closes FlashScreen.
        new SharedPreferencesCommon(getActivity()).setBackState("0");

        // The Handler is created on the main thread, where onCreateView runs, so the runnable runs
        // there too and may touch views and fragments.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skipped when back already closed the activity or replaced this fragment.
                if (!isAdded() || getActivity().isFinishing()) {
                    return;
                }
                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                    Log.i(LOG_TAG, "FlashScreenFragment-->run--> user signed in, call DashBoard");
                    startActivity(new Intent(getActivity(), DashBoard.class));
                    // The host is finished so that back from the dashboard does not return to the
                    // splash.
                    getActivity().finish();
                } else {
                    Log.i(LOG_TAG, "FlashScreenFragment-->run--> no user, call SignInFragment");
                    // commitAllowingStateLoss is used because the delayed run may come after the
                    // activity has saved its state, where a plain commit would throw.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, new SignInFragment())
                            .commitAllowingStateLoss();
                }
            }
        }, SPLASH_DELAY);

        return view;
    }
}
