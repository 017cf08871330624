/*
 * Shows one email field and a button that signs the user in and opens the dashboard. signIn
 * rejects an empty or malformed email by putting an error on the field and returning. A valid
 * email goes to FirebaseAuth, the sign-in is logged as an event and the back state is set to "1".
 * Then DashBoard starts with the FromSignIn extra and the host activity finishes.
 */
package com.jallemex.constructioncostmanager.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.jallemex.constructioncostmanager.Activity.DashBoard;
import com.jallemex.constructioncostmanager.R;
import com.jallemex.constructioncostmanager.utils.FirebaseLogEvent;
import com.jallemex.constructioncostmanager.utils.Log;
import com.jallemex.constructioncostmanager.utils.SharedPreferencesCommon;

/**
 * Sign-in screen of FlashScreen. Signs in with the account's email and starts the dashboard.
 */
public class SignInFragment extends Fragment {

    private static final String LOG_TAG = "ccm";

    View view;
    EditText email;
    Button signInButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_sign_in, container, false);
        email = view.findViewById(R.id.sign_in_email);
        signInButton = view.findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        return view;
    }

    private void signIn() {
        // The email is trimmed first, so spaces around it do not make it fail the pattern check or
        // the empty check.
        String emailText = email.getText().toString().trim();
        if (emailText.length() == 0) {
            email.setError(getResources().getString(R.string.hint__value_left_empty));
            return;
        }
        // Patterns.EMAIL_ADDRESS needs text on both sides of the "@" and a domain after it; a
        // value like "name@" fails.
        if (!Patterns.EMAIL_ADDRESS.matcher(emailText).matches()) {
            email.setError(getResources().getString(R.string.please_check_your_input));
            return;
        }

        // The returned user's email is only used for the log line.
        FirebaseUser user = FirebaseAuth.getInstance().signIn(emailText);
        Log.i(LOG_TAG, "SignInFragment-->signIn--> signed in " + user.getEmail());
        FirebaseLogEvent.signIn(getActivity());

        // Back state "1": a FlashScreen still showing after the sign-in returns to the sign-in
        // screen on back instead of closing.
        new SharedPreferencesCommon(getActivity()).setBackState("1");

        Intent intent = new Intent(getActivity(), DashBoard.class);
        // DashBoard offers its sync reminders only after a sign-in.
        intent.putExtra("FromSignIn", true);
        startActivity(intent);
        // The host is finished so that back from the dashboard does not return to sign-in.
        getActivity().finish();
    }
}
