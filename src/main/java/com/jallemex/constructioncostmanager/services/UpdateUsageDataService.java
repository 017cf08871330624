/*
 * Background service that keeps the current user's usage record up to date. onCreate starts a
 * timer that fires every 10 seconds, and each tick posts the update onto mHandler's thread.
 * onStartCommand loads the local record for the uid passed in the intent and creates the billing
 * processor; until a record is loaded, ticks log a warning and return. On each tick the record is
 * saved locally, and it is written to Firebase only when at least 720 seconds have passed since
 * the last usage stamp and one of the checked purchases is owned.
 */
package com.jallemex.constructioncostmanager.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.jallemex.constructioncostmanager.model.UserModel;
import com.jallemex.constructioncostmanager.utils.DateHelper;
import com.jallemex.constructioncostmanager.utils.PaidContentHelper;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Project: Construction Cost Manager
 */
public class UpdateUsageDataService extends Service
{
    /**
     * 720 seconds (12 minutes) is the least time allowed between usage stamps and remote writes.
     */
    public static final long WRITE_INTERVAL_SEC = 720;              //!< Update interval.
    public static final long RERUN_INTERVAL_MS = (1000 * 10);      //!< Update every 10 seconds
    private UserModel userModel;        //!< Userdata -> need to be updated in background.
    /**
     * Created together with the service, so posted updates run on that thread and not on the
     * Timer's background thread.
     */
    private Handler mHandler = new Handler();
    private Timer mTimer = null;
    private DatabaseReference mDatabase;

    private BillingProcessor billingProcessor;

    @Override
    public IBinder onBind(Intent intent)
    {
        Log.d("ccm", this.getClass().getName() + ">onBind> executed");
        return null;
    }

    @Override
    public void onCreate()
    {
        mDatabase = FirebaseDatabase.getInstance().getReference();

        if (this.mTimer != null)
        {
            this.mTimer.cancel();
        } else
        {
            this.mTimer = new Timer();
        }
        // A zero delay makes the first tick run at once, normally before onStartCommand has loaded
        // userModel, so that tick does nothing.
        this.mTimer.scheduleAtFixedRate(new TimeDisplayTimerTask(), 0, RERUN_INTERVAL_MS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d("ccm", this.getClass().getName() + ">onStartCommand> executed");
        super.onStartCommand(intent, startId, startId);
        // A sticky restart delivers a null intent.
        if (intent != null)
        {
            String userId = intent.getStringExtra("firebaseUid");
            // Looks up the Sugar column user_id mapped from userId; with several matches the first
            // one is used, and with none userModel keeps its earlier value.
            List<UserModel> userList = UserModel.find(UserModel.class, "user_id = ?", userId);
            if (userList.size() != 0)
            {
                Log.i("ccm",this.getClass().getName() + ">initData > local data available and update it.");
                userModel = userList.get(0);
            }
        }

        Context app = getApplication().getApplicationContext();

        // Google Play license key of the app.
        String pubKey = "YOUR_GOOGLE_PLAY_LICENSE_KEY";
        // A new billing processor is built on each start command, and later ticks use the newest
        // one.
        billingProcessor = new BillingProcessor(app, pubKey, null);
        billingProcessor.initialize();
        // After a sticky restart the intent is null, so userModel stays null and ticks do nothing
        // until a start command brings a uid.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        Log.d("ccm", this.getClass().getName() + ">onDestroy> Cancel Timer.");
        // Cancelling stops further ticks, but updates already posted to the handler still run.
        mTimer.cancel();
    }


    class TimeDisplayTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            // Moves the work off the Timer thread onto the handler's thread, the same thread that
            // runs onStartCommand, so the two never overlap.
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Log.d("ccm", this.getClass().getName() + "> Service at time " + DateHelper.getDateCurrent());
                    updateUserUsageData();
                }
            });
        }


        /**
         * Update the user usage data (time); the remote database is written at most once per write interval.
         */
        private void updateUserUsageData()
        {
            // Because ticks and onStartCommand share a thread, a non-null userModel also means
            // billingProcessor has been set.
            if (userModel == null)
            {
                Log.w("ccm", this.getClass().getName() + ">updateUserUsageData: The userModel is null! ");
                return;
            }

            // Read the last update and, if it is at least the write interval ago, set the last update to now.
            // Otherwise do nothing to avoid to update the database too often.
            Date lastUsageTime = userModel.getLastUsageDateFormat();
            Date currentTime = DateHelper.getDateCurrent();
            // Trace: a last usage at the epoch gives a huge difference, so the record is stamped
            // now; the next tick, 10 seconds later, sees 10 and does nothing until 720 is reached.
            long diffInSec = DateHelper.getDifferenceSeconds(lastUsageTime, currentTime);
            if (diffInSec >= WRITE_INTERVAL_SEC)
            {
                // Update the last update attribute.
                userModel.setLastUsageDate();
            }

            // The stored version and build are replaced with fixed values whenever they differ,
            // and are then included in the save below.
            if (!"1.1.10".equals(userModel.getVersionNumber()))
            {
                userModel.setVersionNumber("1.1.10");
            }

            if (!String.valueOf(72).equals(userModel.getBuildNumber()))
            {
                userModel.setBuildNumber(String.valueOf(72));
            }

            // Write the data to the database.
            userModel.save();

            // diffInSec was computed before the stamp was moved, so the remote write happens on
            // the same tick that stamps the record, at most once per interval, and only if one of
            // these four purchases is owned.
            if (diffInSec >= WRITE_INTERVAL_SEC && (PaidContentHelper.isPurchasedPremium2018(billingProcessor) || PaidContentHelper.isPurchasedPremium2019(billingProcessor) || PaidContentHelper.isPurchasedSubscriptionOneGb2019(billingProcessor)
                    || PaidContentHelper.isPurchasedSubscriptionFiveGb2019(billingProcessor)))
            {
                userModel.writeToFirebase(mDatabase);
                Log.i("ccm",this.getClass().getName() + ">updateUserUsageData > write userModel to firebase" );
            }
        }
    }
}
