/*
 * Robolectric tests drive the dashboard through sign-in, the upgrade offer and the hint dialog,
 * the drawer's links and screens, and the recording of usage data. Each test starts from
 * AppTestSupport.reset(), builds DashBoard activities and then advances the main looper with the
 * idle helpers until the asserted state appears, because the dashboard finishes its work in later
 * looper turns. Assertions read shared state through small helpers: the "Synchronize" preferences,
 * the local UserModel table and the Firebase database. The usage tests take the service intent
 * that DashBoard started and replay it through a ServiceController, so each replay runs one
 * service tick on demand.
 */
package com.jallemex.constructioncostmanager;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.jallemex.constructioncostmanager.Activity.DashBoard;
import com.jallemex.constructioncostmanager.Activity.FlashScreen;
import com.jallemex.constructioncostmanager.Activity.PdfFolder;
import com.jallemex.constructioncostmanager.Activity.PurchaseActivity;
import com.jallemex.constructioncostmanager.Activity.SettingsActivity;
import com.jallemex.constructioncostmanager.dialog_fragment.HintTestPhaseDialogFragment;
import com.jallemex.constructioncostmanager.model.UserModel;
import com.jallemex.constructioncostmanager.services.UpdateUsageDataService;
import com.jallemex.constructioncostmanager.tasks.ShowHintTestPhaseDialogTask;
import com.jallemex.constructioncostmanager.utils.DateHelper;
import com.jallemex.constructioncostmanager.utils.SharedPreferencesCommon;
import com.jallemex.constructioncostmanager.utils.SharedPreferencesDialog;
import com.jallemex.constructioncostmanager.utils.SharedPreferencesFirebaseBank;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J18 drawer, J19 dashboard dialogs, J20 usage data. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * Milliseconds in one day, 86,400,000. The L suffix makes products built from it, such as 14 *
     * DAY, use long arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Application context used for string resources, preferences and intents in every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before every test so that each one starts from the baseline AppTestSupport.reset
        // sets up.
        AppTestSupport.reset();
    }

    // ---- J19 ----

    @Test
    public void afterSignInUserAnswersUpgradeOfferAndHintThenClosesApp() {
        // Marks the local data as changed, which the upgrade offer needs before it shows; see
        // upgradeOfferOpensPurchaseOnlyAfterSignInWithUnsyncedChanges.
        new SharedPreferencesCommon(app).setDatabaseModified();
        FlashScreen flash = Robolectric.buildActivity(FlashScreen.class).setup().get();
        // Two seconds of looper time let the flash screen's delayed steps run before the sign-in
        // form is filled in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ((EditText) flash.findViewById(R.id.sign_in_email)).setText(AppTestSupport.EMAIL);
        flash.findViewById(R.id.sign_in_button).performClick();
        // Builds the dashboard from the exact intent the sign-in click started, so it gets the
        // same extras a real sign-in passes.
        DashBoard dashBoard = Robolectric.buildActivity(DashBoard.class, shadowOf(flash).getNextStartedActivity()).setup().get();

        // This overlay blocks touches while the dashboard is busy; two clicks on it must raise the
        // please-wait toast.
        View overlay = dashBoard.findViewById(R.id.dont_allow_to_click);
        assertTrue(AppTestSupport.idleUntil(overlay::isShown));
        overlay.performClick();
        overlay.performClick();
        assertEquals(app.getString(R.string.please_wait), ShadowToast.getTextOfLatestToast());

        // The offer is found as the first showing support AlertDialog; its message must contain
        // the cloud purchase text.
        assertTrue(AppTestSupport.idleUntil(() -> upgradeOffer() != null));
        AlertDialog offer = upgradeOffer();
        assertTrue(((TextView) offer.findViewById(android.R.id.message)).getText().toString()
                .contains(app.getString(R.string.dialogMessagePurchaseRequiredForCloud)));
        // The negative "not now" answer stores a one-week quiet period and a timestamp from the
        // last minute, and starts no activity.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idle();
        assertEquals(1, synchronize().getInt("showSyncUpgradeHintAgainInWeeks", -1));
        assertTrue(System.currentTimeMillis() - synchronize().getLong("notNowClickedTimeStamp", 0) < 60_000);
        assertNull(shadowOf(dashBoard).getNextStartedActivity());

        // The hint fragment appears after the offer; the wait also covers its view, which btn_ok
        // is looked up in.
        assertTrue(AppTestSupport.idleUntil(() -> hint(dashBoard) != null && hint(dashBoard).getView() != null));
        assertFalse(new SharedPreferencesDialog(app).getDialogRetrieveDoneHintTestPhase());
        // OK on the hint turns the retrieve-done flag true and the hint-required flag false.
        hint(dashBoard).getView().findViewById(R.id.btn_ok).performClick();
        AppTestSupport.idle();
        assertTrue(new SharedPreferencesDialog(app).getDialogRetrieveDoneHintTestPhase());
        assertFalse(new SharedPreferencesDialog(app).getDialogRequiredHintTestPhase());

        // Back is pressed only after the overlay hides. The first close dialog is refused with the
        // negative button, so the activity must stay open; the positive button then finishes it.
        assertTrue(AppTestSupport.idleUntil(() -> !overlay.isShown()));
        dashBoard.onBackPressed();
        // ShadowAlertDialog tracks the framework AlertDialog, not the support class that
        // upgradeOffer looks for.
        android.app.AlertDialog close = ShadowAlertDialog.getLatestAlertDialog();
        close.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idle();
        assertFalse(close.isShowing());
        assertFalse(dashBoard.isFinishing());
        dashBoard.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertTrue(dashBoard.isFinishing());
    }

    @Test
    public void upgradeOfferWaitsOutItsQuietWeeksAndEachNotNowDoublesThem() {
        new SharedPreferencesCommon(app).setDatabaseModified();
        AppTestSupport.signIn();
        // Last "not now" was 14 days minus one hour ago with a 2-week period, so one hour of quiet
        // time is still left and no offer shows.
        new SharedPreferencesCommon(app).setDatabaseHintNotNowClicked(System.currentTimeMillis() - 14 * DAY + 3_600_000, 2);
        startFromSignIn();
        assertNull(upgradeOffer());

        // One hour past the 2 weeks, the offer shows again, and answering "not now" doubles the
        // period from 2 to 4 weeks.
        new SharedPreferencesCommon(app).setDatabaseHintNotNowClicked(System.currentTimeMillis() - 14 * DAY - 3_600_000, 2);
        startFromSignIn();
        upgradeOffer().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idle();
        assertEquals(4, synchronize().getInt("showSyncUpgradeHintAgainInWeeks", -1));
    }

    @Test
    public void upgradeOfferOpensPurchaseOnlyAfterSignInWithUnsyncedChanges() {
        // Signed in, but the data was never marked as changed, so no offer may appear.
        AppTestSupport.signIn();
        startFromSignIn();
        assertNull("nothing modified", upgradeOffer());

        new SharedPreferencesCommon(app).setDatabaseModified();
        // Started without the FromSignIn extra, so no offer shows even though the data is now
        // changed.
        Robolectric.buildActivity(DashBoard.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull("not after a sign-in", upgradeOffer());

        DashBoard dashBoard = startFromSignIn();
        // The positive button opens PurchaseActivity with the caller's class name and the cloud
        // flag set.
        upgradeOffer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        Intent purchase = shadowOf(dashBoard).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        assertEquals(DashBoard.class.getName(), purchase.getStringExtra("intent.caller.activity.class.name"));
        assertTrue(purchase.getBooleanExtra("intent.hint_premium_required.first_before_cloud", false));
        // getLong falls back to 0, so this holds whether the timestamp key was cleared or never
        // written.
        assertEquals(0, synchronize().getLong("notNowClickedTimeStamp", 0));
    }

    // ---- J18 ----

    @Test
    public void drawerShowsFreePackageAndOpensItsLinksAndScreens() throws Exception {
        // A fresh signed-in user on the free package.
        DashBoard dashBoard = startSignedIn();
        // The version row is the label string followed directly by "1.1.10".
        assertEquals(app.getString(R.string.app_version_current) + "1.1.10", text(dashBoard, R.id.appVersion));
        assertEquals(app.getString(R.string.app_purchase_version_free), text(dashBoard, R.id.appPurchase));
        // For the free package both cloud-space views are INVISIBLE, so they are hidden but still
        // keep their layout space.
        assertEquals(View.INVISIBLE, dashBoard.findViewById(R.id.appCloudSpace).getVisibility());
        assertEquals(View.INVISIBLE, dashBoard.findViewById(R.id.appProgressBarCloudSpace).getVisibility());

        // The policy entry opens the policy_link resource with ACTION_VIEW.
        dashBoard.findViewById(R.id.policy).performClick();
        Intent policy = shadowOf(dashBoard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals(app.getString(R.string.policy_link), policy.getDataString());

        dashBoard.findViewById(R.id.feedback).performClick();
        // The package manager has no activity that handles mail at this point, so the feedback
        // click must start nothing.
        assertNull("no mail app installed", shadowOf(dashBoard).getNextStartedActivity());
        installMailApp();
        dashBoard.findViewById(R.id.feedback).performClick();
        // With a mail app registered, feedback sends ACTION_SEND to the feedback address, with a
        // mailto: selector intent.
        Intent mail = shadowOf(dashBoard).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{app.getString(R.string.feedback_email_sent_to)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("mailto:", mail.getSelector().getDataString());

        dashBoard.findViewById(R.id.upgrade).performClick();
        Intent upgrade = shadowOf(dashBoard).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), upgrade.getComponent().getClassName());
        assertEquals(DashBoard.class.getName(), upgrade.getStringExtra("intent.caller.activity.class.name"));

        dashBoard.findViewById(R.id.settings).performClick();
        Intent settings = shadowOf(dashBoard).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Each opened screen is built from its intent and must not finish itself during setup.
        assertFalse(Robolectric.buildActivity(SettingsActivity.class, settings).setup().get().isFinishing());

        dashBoard.findViewById(R.id.pdf).performClick();
        Intent pdf = shadowOf(dashBoard).getNextStartedActivity();
        assertEquals(PdfFolder.class.getName(), pdf.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(PdfFolder.class, pdf).setup().get().isFinishing());
    }

    // ---- J20 ----

    @Test
    public void firstStartCreatesLocalUsageDataAndWritesNothingToTheCloudForAnUnpaidUser() {
        DashBoard dashBoard = startSignedIn();
        // The first start must create exactly one local row for this uid, with the app's version
        // 1.1.10 and build 72.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        List<UserModel> users = UserModel.find(UserModel.class, "user_id = ?", uid);
        assertEquals(1, users.size());
        UserModel user = users.get(0);
        assertEquals("1.1.10", user.getVersionNumber());
        assertEquals("72", user.getBuildNumber());
        // Both usage dates are set to about now on a first start.
        assertTrue(secondsAgo(user.getFirstUsageDate()) < 60);
        assertTrue(secondsAgo(user.getLastUsageDate()) < 60);
        // An unpaid user's usage data is not written under users/<uid>/usageData.
        assertNull(cloudUsageData(uid));

        // The service intent passes the Firebase uid to UpdateUsageDataService.
        assertEquals(uid, usageService(dashBoard).getStringExtra("firebaseUid"));
    }

    @Test
    public void returningUserKeepsCloudFirstUsageAndServiceRefreshesUsageAfterTwelveMinutes() {
        AppTestSupport.signIn();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Seeds cloud usage data as an earlier install would have left it, with an older
        // first-usage date and version 1.0.5, plus a LastSignInDate node under the uid root.
        UserModel before = new UserModel(uid);
        before.setFirstUsageDate("2019-03-01 10:00:00");
        before.setVersionNumber("1.0.5");
        before.setBuildNumber("60");
        before.writeToFirebase(FirebaseDatabase.getInstance().getReference());
        FirebaseDatabase.getInstance().getReference().child(uid).child("LastSignInDate").setValue("2019-03-01 10:00:00");

        DashBoard dashBoard = startSignedIn();
        UserModel user = UserModel.find(UserModel.class, "user_id = ?", uid).get(0);
        // The local row takes the cloud's first-usage date but the version of the app now running.
        assertEquals("2019-03-01 10:00:00", user.getFirstUsageDate());
        assertEquals("1.1.10", user.getVersionNumber());
        assertTrue(secondsAgo(user.getLastUsageDate()) < 60);
        // The cloud copy still holds 1.0.5, so starting the app did not write this user's usage
        // data up.
        assertEquals("1.0.5", cloudUsageData(uid).getVersionNumber());
        // After the start, no value is left at uid/LastSignInDate.
        assertNull(cloudValue(uid + "/LastSignInDate"));

        Intent serviceIntent = usageService(dashBoard);
        // Last usage five minutes ago is under the twelve minutes from the test name: the tick
        // brings the version to 1.1.10 but leaves the date unchanged.
        String fiveMinutesAgo = DateHelper.convertToString(new Date(System.currentTimeMillis() - 5 * 60_000));
        user.setLastUsageDate(fiveMinutesAgo);
        user.setVersionNumber("1.1.9");
        user.save();
        // runServiceTick returns once the predicate holds for the stored row, here once the
        // version has been updated.
        runServiceTick(serviceIntent, uid, u -> "1.1.10".equals(u.getVersionNumber()));
        assertEquals(fiveMinutesAgo, UserModel.find(UserModel.class, "user_id = ?", uid).get(0).getLastUsageDate());

        user = UserModel.find(UserModel.class, "user_id = ?", uid).get(0);
        // Thirteen minutes ago is past the twelve-minute mark, so the tick moves the last usage
        // date to now.
        user.setLastUsageDate(new Date(System.currentTimeMillis() - 13 * 60_000));
        user.save();
        runServiceTick(serviceIntent, uid, u -> secondsAgo(u.getLastUsageDate()) < 60);
        // The cloud copy is still 1.0.5 after the ticks.
        assertEquals("1.0.5", cloudUsageData(uid).getVersionNumber());
    }

    @Test
    public void serviceTickCompletesAUserRecordMadeWithOnlyItsUserId() {
        DashBoard dashBoard = startSignedIn();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Replaces the row the start created with one that holds only the user id.
        UserModel.deleteAll(UserModel.class);
        new UserModel(uid).save();
        // The tick must fill in both the version and the build number.
        runServiceTick(usageService(dashBoard), uid, u -> "1.1.10".equals(u.getVersionNumber()) && "72".equals(u.getBuildNumber()));
    }

    @Test
    public void hintTaskCancelledBeforeTheRetrieveEndsLeavesTheHintRequired() throws InterruptedException {
        DashBoard dashBoard = startSignedIn();
        // Waits for the dashboard's own hint to appear before starting a second task.
        assertTrue(AppTestSupport.idleUntil(() -> hint(dashBoard) != null));
        SharedPreferencesDialog dialog = new SharedPreferencesDialog(app);
        // Marks the hint as active and a retrieve as required, so the task must wait for the
        // retrieve.
        dialog.setDialogHintTestPhaseActive();
        new SharedPreferencesFirebaseBank(app).setRetrieveRequired();
        // Runs on the thread pool, so the task's background work goes on while this thread sleeps.
        AsyncTask<?, ?, ?> task = new ShowHintTestPhaseDialogTask(dashBoard).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Thread.sleep(300); // cancelled while it waits for the retrieve
        // cancel(true) also interrupts the background thread.
        task.cancel(true);
        // A cancelled AsyncTask only reaches FINISHED after its completion runs on the main
        // looper, which idleUntil drives.
        assertTrue(AppTestSupport.idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED));
        // Because the task was cancelled, the hint-required flag stays set.
        assertTrue(dialog.getDialogRequiredHintTestPhase());
    }

    // ---- helpers ----

    private DashBoard startSignedIn() {
        // Signs in, builds a dashboard without extras and waits until the overlay is hidden and
        // exactly one local UserModel row exists for the uid.
        AppTestSupport.signIn();
        DashBoard dashBoard = Robolectric.buildActivity(DashBoard.class).setup().get();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertTrue(AppTestSupport.idleUntil(() -> !dashBoard.findViewById(R.id.dont_allow_to_click).isShown()
                && UserModel.find(UserModel.class, "user_id = ?", uid).size() == 1));
        return dashBoard;
    }

    /** A dashboard started as SignInFragment starts it, idled past its one-second sync check. */
    private DashBoard startFromSignIn() {
        // The FromSignIn extra is what makes the dashboard consider the upgrade offer.
        Intent intent = new Intent(app, DashBoard.class).putExtra("FromSignIn", true);
        DashBoard dashBoard = Robolectric.buildActivity(DashBoard.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return dashBoard;
    }

    /** Waits longer than one idleUntil: the retrieve task sleeps 250 ms per step on its thread. */
    /** The usage service DashBoard.onStart starts (billing's bind intents are recorded as well). */
    private static Intent usageService(DashBoard dashBoard) {
        // Each getNextStartedService call removes one intent from the recorded queue, so this loop
        // uses up the queue until it finds the usage service; it returns null if that service is
        // not there.
        for (Intent intent; (intent = shadowOf(dashBoard).getNextStartedService()) != null; ) {
            // Bind intents may have no component, so the null check must come before the class
            // name is compared.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(UpdateUsageDataService.class.getName())) return intent;
        }
        return null;
    }

    /**
     * Returns the first support AlertDialog that is still showing, or null. Dismissed dialogs stay
     * in the shown list, so isShowing filters them out.
     */
    private static AlertDialog upgradeOffer() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) return (AlertDialog) dialog;
        }
        return null;
    }

    private static Fragment hint(DashBoard dashBoard) {
        // The hint fragment is looked up by the tag equal to its class name.
        return dashBoard.getSupportFragmentManager().findFragmentByTag(HintTestPhaseDialogFragment.class.getName());
    }

    private SharedPreferences synchronize() {
        // The "Synchronize" preferences file, read with the key names the dashboard writes.
        return app.getSharedPreferences("Synchronize", Context.MODE_PRIVATE);
    }

    private static String text(DashBoard dashBoard, int id) {
        return ((TextView) dashBoard.findViewById(id)).getText().toString();
    }

    private static long secondsAgo(String stored) {
        // Parses the stored date string with DateHelper and returns the seconds between it and
        // now. The tests accept anything under 60 as "now".
        return DateHelper.getDifferenceSeconds(DateHelper.convertToDate(stored), DateHelper.getDateCurrent());
    }

    private void installMailApp() throws Exception {
        // Registers a fake mail activity for SENDTO with the mailto scheme and for plain SEND,
        // both DEFAULT category, so the feedback intent can resolve.
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        packageManager.addActivityIfNotPresent(mail);
        IntentFilter sendTo = new IntentFilter(Intent.ACTION_SENDTO);
        sendTo.addCategory(Intent.CATEGORY_DEFAULT);
        sendTo.addDataScheme("mailto");
        packageManager.addIntentFilterForActivity(mail, sendTo);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addIntentFilterForActivity(mail, send);
    }

    private void runServiceTick(Intent intent, String uid, java.util.function.Predicate<UserModel> done) {
        // create() followed by startCommand(flags 0, startId 1) runs exactly one onStartCommand
        // with the replayed intent.
        ServiceController<UpdateUsageDataService> service = Robolectric.buildService(UpdateUsageDataService.class, intent).create().startCommand(0, 1);
        // Polls the stored row through get(0), so the row for uid must exist while waiting.
        assertTrue(AppTestSupport.idleUntil(() -> done.test(UserModel.find(UserModel.class, "user_id = ?", uid).get(0))));
        // Destroys the service once the predicate has held.
        service.destroy();
    }

    private static UserModel cloudUsageData(String uid) {
        return read("users/" + uid + "/usageData", UserModel.class);
    }

    private static Object cloudValue(String path) {
        return read(path, Object.class);
    }

    /**
     * Attaches a one-shot listener, idles the looper so its callback runs, and returns the value
     * at path as type, or null if nothing is there or the read was cancelled.
     */
    private static <T> T read(String path, final Class<T> type) {
        // A one-element array holds the result because the anonymous listener can only capture
        // effectively final locals.
        final Object[] value = new Object[1];
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference().child(path);
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue(type);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        AppTestSupport.idle();
        // type.cast(null) returns null, so a missing node comes back as null rather than an
        // exception.
        return type.cast(value[0]);
    }
}
