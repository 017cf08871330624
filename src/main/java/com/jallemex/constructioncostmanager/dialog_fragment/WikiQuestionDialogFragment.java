/*
 * Asks a yes/no question about a wiki feature and returns the answer to whoever opened the dialog.
 * The question text is rendered from an HTML string resource. The opener first calls a
 * showForResult overload. With a fragment, that fragment becomes the target; with an activity, the
 * request code is saved in the arguments bundle. Yes and No each call sendResult, which tries the
 * target fragment's onActivityResult. When no target fragment exists, it falls back to setResult
 * and the hosting activity's Callback, then dismisses the dialog.
 */
package com.jallemex.constructioncostmanager.dialog_fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.jallemex.constructioncostmanager.R;

/**
 * Dialog Fragment - which asks the wiki feature question (yes / no)
 */
public class WikiQuestionDialogFragment extends DialogFragment
{

    private Button        btnYes, btnNo;
    private TextView      textQuestion;
    private String        title;

    /**
     * {@link #sendResult(int)} Result Codes
     */
    public static final int RESULT_CODE_YES = 2;
    /**
     * Yes arrives as 2 and No as -1. Because of the aliases, a receiver testing for OK or CANCEL
     * sees the same values.
     */
    public static final int RESULT_CODE_OK = RESULT_CODE_YES;
    public static final int RESULT_CODE_CANCEL = -1;
    public static final int RESULT_CODE_NO = RESULT_CODE_CANCEL;
    public static final int RESULT_CODE_ERROR = 0;
    public static final int RESULT_CODE_SAVE = 1;



    @Nullable
    @Override
    public View onCreateView (final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState)
    {

        final View v = inflater.inflate (R.layout.dialog_fragment_wiki_question, container);

        // initialize UI
        textQuestion = v.findViewById (R.id.textQuestion);
        btnYes = v.findViewById (R.id.btn_yes);
        btnNo = v.findViewById (R.id.btn_no);


        // Overridden by hideKeyboard() at the end of this method, so the keyboard ends up hidden
        // when the dialog appears.
        getDialog().getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // set title
        this.getDialog().setTitle(getResources().getString(R.string.question_feature_wiki_title));

        // Html.fromHtml turns markup in the string resource into styled text.
        textQuestion.setText (Html.fromHtml (getResources().getString(R.string.question_feature_wiki_text)));

        onClickListener();

        hideKeyboard();

        return v;
    }



    private void onClickListener ()
    {
        // Both buttons hide the keyboard before sending, so it is closed before the dialog is
        // dismissed.
        btnYes.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                hideKeyboard ();
                sendResult (RESULT_CODE_YES);
            }
        });


        btnNo.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                hideKeyboard ();
                sendResult (RESULT_CODE_NO);
            }
        });
    }





    private void sendResult (int result)
    {
        Intent i = new Intent();
        switch (result)
        {
            // The YES and NO branches are identical apart from the result value passed on.
            case RESULT_CODE_YES:
                try
                {
                    // When the dialog was opened for an activity there is no target fragment. This
                    // call then throws NullPointerException, and the catch delivers through
                    // setResult instead.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), result, i);
                }
                catch (NullPointerException e)
                {
                    setResult(result, i);
                }

                // Dismissed only after the result has been delivered on whichever path was taken.
                getDialog().dismiss();
                break;

            case RESULT_CODE_NO:
                try
                {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), result, i);
                }
                catch (NullPointerException e)
                {
                    setResult(result, i);
                }

                // Same dismissal as in the YES branch, after delivery.
                getDialog().dismiss();
                break;

            default:
                // ERROR (0), SAVE (1) or any other value throws. Only 2 and -1 ever reach a
                // receiver.
                throw new RuntimeException(getClass().getName()+">RemoveContactDialogFragment>>sendResult: Unsupported Result Code given.");
        }
    }



    /**
     * hides keyboard
     */
    private void hideKeyboard ()
    {
        getDialog().getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }



    /**
     * sets fragment as result target and shows the dialog
     *
     * @param fragment
     * @param requestCode
     */
    public void showForResult(Fragment fragment, int requestCode)
    {
        setTargetFragment(fragment, requestCode);
        // Uses the class name as the fragment manager tag.
        show(fragment.getFragmentManager(), this.getClass().getName());
    }



    /**
     * sets activity as result target and shows the dialog
     *
     * @param activity
     * @param requestCode
     */
    public void showForResult(AppCompatActivity activity, int requestCode)
    {
        Bundle args = getArguments();
        if (args == null)
        {
            args = new Bundle();
        }
        // The key joins the activity's class name with "requestCode", e.g.
        // "com.x.MainActivityrequestCode" for an activity class com.x.MainActivity. Existing
        // arguments are preserved.
        args.putInt(activity.getClass().getName() + "requestCode", requestCode);
        setArguments(args);

        show(activity.getSupportFragmentManager(), this.getClass().getName());
    }



    protected void setResult(int result)
    {
        // Passes a null Intent, so the callback's data parameter is null.
        setResult(result, null);
    }



    protected void setResult(int result, Intent data)
    {
        Fragment target;
        Callback callback = null;
        int targetRequestCode = 0;

        // A target fragment gets the result only if it implements Callback. A target that exists
        // but does not implement it receives nothing, because the activity branch requires no
        // target at all.
        if ((target = getTargetFragment()) != null && target instanceof Callback)
        {
            callback = (Callback) target;
            targetRequestCode = getTargetRequestCode();
        }
        else if (target == null)
        {
            FragmentActivity activity = getActivity();
            if (activity != null && activity instanceof Callback)
            {
                callback = (Callback) activity;
                // Reads back the code written by showForResult(AppCompatActivity). The key depends
                // on the current activity's class name, so the same activity class must still host
                // the dialog.
                targetRequestCode = getArguments().getInt(activity.getClass().getName() + "requestCode");
            }
        }
        if (callback != null)
        {
            callback.onDialogResult(targetRequestCode, result, data);
        }
    }



    /**
     * use a callback to communicate with Activity
     */
    public interface Callback
    {
        /**
         * Implemented by the receiver. It gets the registered request code, the answer as 2 or -1,
         * and the Intent created in sendResult.
         */
        void onDialogResult(int requestCodeToBeOverwritten, int resultCode, Intent data);
    }





}
