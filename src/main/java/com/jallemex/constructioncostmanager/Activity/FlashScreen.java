/*
 * A full-screen start activity that puts FlashScreenFragment into its container when created. Back
 * presses are steered by a stored back state: "1" replaces the content with SignInFragment, and
 * "0" or any other value finishes the activity.
 */
package com.jallemex.constructioncostmanager.Activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.jallemex.constructioncostmanager.Fragment.FlashScreenFragment;
import com.jallemex.constructioncostmanager.Fragment.SignInFragment;
import com.jallemex.constructioncostmanager.R;
import com.jallemex.constructioncostmanager.utils.Log;
import com.jallemex.constructioncostmanager.utils.SharedPreferencesCommon;

public class FlashScreen extends AppCompatActivity {

    private static final String LOG_TAG = "ccm";

    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;

    /**
     * Source of the back state read on each back press.
     */
    SharedPreferencesCommon sharedCommon = new SharedPreferencesCommon(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title must be removed before setContentView, which is why it comes first here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_flash_screen);

        Log.i(LOG_TAG, "FlashScreen-->onCreate--> Call FlashScreenFragment");
        fragmentManager = getSupportFragmentManager();

        fragmentTransaction = fragmentManager.beginTransaction();
        FlashScreenFragment fragment = new FlashScreenFragment();
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed() {

        // The back state is a string; only "1" keeps the activity open, by returning to the
        // sign-in screen.
        switch (sharedCommon.getBackState()) {
            case "0":
                //finish activity!!!!
                Log.i(LOG_TAG, "FlashScreen-->onBackPressed--> Case 0 call SignInFragment");
                finish();
                break;
            case "1":
                Log.i(LOG_TAG, "FlashScreen-->onBackPressed--> Case 1 call SignInFragment");
                //Call the sign in screen !!!!
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                SignInFragment fragment = new SignInFragment();
                fragmentTransaction.replace(R.id.container, fragment);
                fragmentTransaction.commit();
                break;
            default:
                Log.i(LOG_TAG, "FlashScreen-->onBackPressed--> Default call SignInFragment");
                //Close the app
                finish();
        }
    }
}
