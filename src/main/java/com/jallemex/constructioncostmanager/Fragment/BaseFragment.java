package com.jallemex.constructioncostmanager.Fragment;

import android.support.v4.app.Fragment;

/**
 * Base of the dashboard's fragments. onBackPressed returns true when the fragment has nothing of
 * its own to close, so the dashboard may offer to close the app.
 */
public class BaseFragment extends Fragment {

    public boolean onBackPressed() {
        return true;
    }
}
