/*
 * Checks local backup and restore through SettingsActivity. Each test first clears the sign-in and
 * the cloud tree, signs in and builds a settings screen. The tests compare the tables before and
 * after, using snapshot's per-row JSON. seed fills every table, change alters some rows, and
 * awaitDialog idles until an alert with a given title shows. The tests cover the purchase gate for
 * unpaid users and a full backup, share and restore cycle. They also cover a missing file, version
 * and table checks, a double tap on backup, and files that cannot be written or read.
 */
package com.jallemex.constructioncostmanager;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.jallemex.constructioncostmanager.Activity.DashBoard;
import com.jallemex.constructioncostmanager.Activity.PurchaseActivity;
import com.jallemex.constructioncostmanager.Activity.SettingsActivity;
import com.jallemex.constructioncostmanager.Database.BankDatabase;
import com.jallemex.constructioncostmanager.Database.BankForparticularPropertyDatabase;
import com.jallemex.constructioncostmanager.Database.ImageDatabase;
import com.jallemex.constructioncostmanager.Database.PositionDatabase;
import com.jallemex.constructioncostmanager.Database.PositionImageDatabase;
import com.jallemex.constructioncostmanager.Database.PropertyDatabase;
import com.jallemex.constructioncostmanager.Database.TopicDatabase;
import com.jallemex.constructioncostmanager.dialog_fragment.RestoreLocalStartDialogFragment;
import com.jallemex.constructioncostmanager.helper.backup.RestoreHelper;
import com.jallemex.constructioncostmanager.model.SettingsModel;
import com.jallemex.constructioncostmanager.tasks.BackupLocalTask;
import com.jallemex.constructioncostmanager.tasks.RestoreLocalTask;
import com.jallemex.constructioncostmanager.utils.PaidContentHelper;
import com.orm.SugarRecord;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J13 local backup and J14 local restore; both premium, so the work behind the gate starts directly. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    /**
     * Owner id written into every seeded row.
     */
    private static final String UID = "u1";
    private SettingsActivity settings;

    @Before
    public void setUp() {
        // The reset runs before signIn, so the sign-in and the cloud tree left by an earlier test
        // do not carry over.
        AppTestSupport.reset();
        AppTestSupport.signIn();
        settings = Robolectric.buildActivity(SettingsActivity.class, new Intent()).setup().get();
    }

    @Test
    public void unpaidUserGetsPurchaseScreenForBackupAndRestore() {
        DashBoard dashBoard = Robolectric.buildActivity(DashBoard.class, new Intent()).setup().get();
        // Only the lock overlay is awaited here, since the settings button must not be clicked
        // while the overlay covers the screen.
        AppTestSupport.idleUntil(() -> !dashBoard.findViewById(R.id.dont_allow_to_click).isShown());
        dashBoard.findViewById(R.id.settings).performClick();
        Intent toSettings = shadowOf(dashBoard).getNextStartedActivity();
        // DashBoard may start other activities before settings; the loop drops intents until the
        // SettingsActivity one or until none are left, which leaves null.
        while (toSettings != null && !SettingsActivity.class.getName().equals(toSettings.getComponent().getClassName()))
            toSettings = shadowOf(dashBoard).getNextStartedActivity();
        assertNotNull(toSettings);
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup().get();
        // Both entries are clicked in turn, and each must open PurchaseActivity with the
        // not-for-free flag and the settings class as caller.
        for (int id : new int[]{R.id.wrapperBackup, R.id.wrapperRestore}) {
            screen.findViewById(id).performClick();
            Intent next = shadowOf(screen).getNextStartedActivity();
            assertEquals(PurchaseActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(next.getBooleanExtra("intent.hint_premium_required.not_for_free", false));
            assertEquals(SettingsActivity.class.getName(), next.getStringExtra("intent.caller.activity.class.name"));
        }
        assertFalse(backupFile().exists());
    }

    @Test
    public void backupSharedThenRestoreBringsBackTheRows() throws Exception {
        seed();
        List<String> before = snapshot();

        // J13: the task the backup entry starts, then OK offers the file in a chooser
        new BackupLocalTask(settings).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        AlertDialog done = awaitDialog(R.string.dialog_backup_title_finished);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(backupFile().toPath()), StandardCharsets.UTF_8));
        assertEquals("1.1.10", json.getJSONArray("backup_information").getJSONObject(0).getString("version_name"));
        // Each of the seven tables holds exactly the two rows seed saved, and the settings table
        // holds its single row.
        for (String key : new String[]{"bank_database", "bank_forparticular_property_database", "image_database",
                "position_database", "position_image_database", "property_database", "topic_database"})
            assertEquals(key, 2, json.getJSONArray(key).length());
        assertEquals(1, json.getJSONArray("settings_model").length());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser's EXTRA_INTENT is the share intent, whose EXTRA_STREAM is the shared file. A
        // content URI with the package name as authority means the file is shared through a
        // provider and not as a file path.
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        assertEquals(settings.getPackageName(), shared.getAuthority());
        assertTrue(shared.getPath().endsWith("/ccm_backup.json"));

        // the user changes and deletes rows after the backup
        change();
        assertFalse(before.equals(snapshot()));

        // J14: the date read where the backup was written, the confirmation dialog, cancel first, then OK
        RestoreHelper helper = openRestoreStream();
        String date = helper.readBackupDate();
        RestoreLocalStartDialogFragment confirm = showConfirm(date);
        assertTrue(((TextView) confirm.getDialog().findViewById(R.id.textTopColumnSingle)).getText().toString().contains(date));
        confirm.getDialog().findViewById(R.id.btn_cancel).performClick();
        // One second of idling lets the cancelled dialog finish dismissing; the tables must still
        // hold the changed rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(confirm.isAdded());
        assertFalse(before.equals(snapshot()));

        // A fresh dialog is shown, since the cancelled one is no longer added.
        showConfirm(date).getDialog().findViewById(R.id.btn_ok).performClick();
        awaitDialog(R.string.dialog_restore_title_success);
        assertEquals(before, snapshot());
        // The restored tax rate of 19f is shown as "19.0%" on the settings screen.
        assertEquals("19.0%", ((TextView) settings.findViewById(R.id.explainTaxRate)).getText().toString());
    }

    @Test
    public void missingFileAndIncompatibleVersionLeaveTheTables() throws Exception {
        seed();
        List<String> before = snapshot();
        // Before any backup exists the lookup returns null.
        assertNull(openRestoreStream());
        new RestoreLocalTask(settings).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        AlertDialog notFound = awaitDialog(R.string.dialog_restore_title_error_file_not_found);
        assertTrue(messageOf(notFound).endsWith(Environment.DIRECTORY_DOWNLOADS + "/ccm_backup.json"));
        assertEquals(before, snapshot());

        new BackupLocalTask(settings).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        awaitDialog(R.string.dialog_backup_title_finished);
        // The version is rewritten after a good backup, and the tables are changed after that. A
        // rejected restore must then leave exactly the changed rows.
        setBackupVersion("1.1.5");
        change();
        List<String> changed = snapshot();
        new RestoreLocalTask(settings).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        AlertDialog notCompatible = awaitDialog(R.string.dialog_restore_title_error_file_not_compatible);
        // The message ends with 1.1.10, the version_name that the round-trip test reads from a
        // fresh backup.
        assertTrue(messageOf(notCompatible).endsWith("1.1.10"));
        assertEquals(changed, snapshot());

        // an older version named in Common.BACKUP_COMPATIBLE_VERSIONS is restored
        setBackupVersion("1.1.6");
        new RestoreLocalTask(settings).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        awaitDialog(R.string.dialog_restore_title_success);
        assertEquals(before, snapshot());
    }

    @Test
    public void twoQuickTapsOnBackupMakeOneBackup() {
        seed();
        // test-only: the billing cache holds the premium product, as after a purchase
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putString(settings.getPackageName()
                + "_preferences.products.cache.v2_6", PaidContentHelper.getProductIdForPremium() + ">>>>>{}").commit();
        // Both storage permissions are granted before the paid screen is built, so the backup
        // entry finds them.
        shadowOf(settings.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A new screen is built after the cache write, so it reads the premium product from the
        // cache.
        SettingsActivity paid = Robolectric.buildActivity(SettingsActivity.class, new Intent()).setup().get();
        paid.findViewById(R.id.wrapperBackup).performClick();
        // The second tap comes before any idling, while the first backup has not yet run.
        paid.findViewById(R.id.wrapperBackup).performClick();
        awaitDialog(R.string.dialog_backup_title_finished);
        assertTrue(backupFile().exists());
    }

    @Test
    public void backupThatCannotBeWrittenAndRestoreThatCannotBeReadAreNotShownAsDone() throws Exception {
        seed();
        File file = backupFile();
        // a folder where the file belongs: it opens neither for the backup nor for the restore
        assertTrue(file.mkdirs());
        backupEndsWithoutFinishedDialog();
        new RestoreLocalTask(settings).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The dialog is dismissed so that the next check, which needs no dialog showing, is not
        // fooled by it.
        awaitDialog(R.string.dialog_restore_title_error_file_not_found).dismiss();
        assertTrue(file.delete());

        // a full disk: the file opens, the writing fails
        Files.createSymbolicLink(file.toPath(), Paths.get("/dev/full"));
        backupEndsWithoutFinishedDialog();
        // Deleting the path removes only the link.
        assertTrue(file.delete());

        // a backup of this version that lacks a table
        new BackupLocalTask(settings).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        awaitDialog(R.string.dialog_backup_title_finished).dismiss();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // The file keeps this version's version_name, so only the missing settings_model table can
        // make it not compatible.
        json.remove("settings_model");
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        new RestoreLocalTask(settings).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        awaitDialog(R.string.dialog_restore_title_error_file_not_compatible);
    }

    private void backupEndsWithoutFinishedDialog() {
        // The task is kept so its status can be polled.
        AsyncTask<?, ?, ?> task = new BackupLocalTask(settings).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        assertTrue(AppTestSupport.idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED));
        // After the task ends, the lock overlay must be gone and no dialog may be showing, so no
        // finished dialog was shown.
        assertFalse(settings.findViewById(R.id.dont_allow_to_click).isShown());
        Dialog latest = ShadowDialog.getLatestDialog();
        assertTrue(latest == null || !latest.isShowing());
    }

    /**
     * Saves two rows in each table, linked by the names House, Roof, Tiles and Savings, and sets
     * the tax rate of the first settings row to 19.
     */
    private void seed() {
        new PropertyDatabase("House", "Main St 1", 300000.0, 1200.0, UID).save();
        new PropertyDatabase("Barn", "Field Rd 2", 50000.0, 0.0, UID).save();
        new TopicDatabase("Roof", 20000.0, 1200.0, "House", UID, 0).save();
        new TopicDatabase("Walls", 30000.0, 0.0, "House", UID, 1).save();
        new PositionDatabase("House", "Roof", "Tiles", UID, 8000.0, "2024-01-02", 1200.0, "red", 0).save();
        new PositionDatabase("House", "Roof", "Gutter", UID, 900.0, "", 0.0, "", 1).save();
        new BankDatabase("Savings", 100000.0, 1200.0, UID).save();
        new BankDatabase("Loan", 200000.0, 0.0, UID).save();
        new BankForparticularPropertyDatabase("Savings", 100000.0, 1000.0, UID, "2024-01-02", "House", "Roof", "Tiles", "first", "b1").save();
        new BankForparticularPropertyDatabase("Savings", 100000.0, 200.0, UID, "2024-01-03", "House", "Roof", "Tiles", "second", "b2").save();
        new PositionImageDatabase("House", "Roof", "Tiles", UID, "b1", "Savings", "QmlsbDE=", "").save();
        new PositionImageDatabase("House", "Roof", "Tiles", UID, "b2", "Savings", "QmlsbDI=", "").save();
        new ImageDatabase("front", "RnJvbnQ=", "House", UID, "").save();
        new ImageDatabase("back", "QmFjaw==", "House", UID, "").save();
        // first returns the settings row that already exists; seed edits that row and adds none.
        SettingsModel setting = SettingsModel.first(SettingsModel.class);
        setting.setTaxRatePercent(19f);
        setting.save();
    }

    /**
     * Renames one property and deletes every topic, the second image and the second bank. It adds
     * a new bank and sets the tax rate to 7. The ids 1 and 2 assume the seeded rows were saved
     * into empty tables.
     */
    private void change() {
        PropertyDatabase house = PropertyDatabase.findById(PropertyDatabase.class, 1L);
        house.setPropertyName("Villa");
        house.save();
        TopicDatabase.deleteAll(TopicDatabase.class);
        ImageDatabase.findById(ImageDatabase.class, 2L).delete();
        BankDatabase.findById(BankDatabase.class, 2L).delete();
        new BankDatabase("Cash", 500.0, 0.0, UID).save();
        SettingsModel setting = SettingsModel.first(SettingsModel.class);
        setting.setTaxRatePercent(7f);
        setting.save();
    }

    /** Every row of every table as its backup JSON, with its id. */
    private List<String> snapshot() {
        // Gson includes each record's id, so a restore that brings back the same values under new
        // ids still counts as a difference.
        com.google.gson.Gson gson = new com.google.gson.Gson();
        List<String> rows = new ArrayList<>();
        for (Class<? extends SugarRecord> table : new Class[]{PropertyDatabase.class, TopicDatabase.class, PositionDatabase.class,
                BankDatabase.class, BankForparticularPropertyDatabase.class, PositionImageDatabase.class, ImageDatabase.class, SettingsModel.class})
            for (SugarRecord row : SugarRecord.listAll(table))
                rows.add(table.getSimpleName() + gson.toJson(row));
        return rows;
    }

    private File backupFile() {
        // The backup file sits in the app's external Downloads folder; the not-found message
        // asserted above ends with the same path.
        return new File(settings.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ccm_backup.json");
    }

    private void setBackupVersion(String version) throws Exception {
        // Only the version_name of the first backup_information entry changes; the rest of the
        // file is written back as read.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(backupFile().toPath()), StandardCharsets.UTF_8));
        json.getJSONArray("backup_information").getJSONObject(0).put("version_name", version);
        Files.write(backupFile().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The restore entry's own file lookup, behind its purchase check. */
    private RestoreHelper openRestoreStream() throws Exception {
        // openRestoreStream is private, so it is called by reflection.
        Method open = SettingsActivity.class.getDeclaredMethod("openRestoreStream");
        open.setAccessible(true);
        return (RestoreHelper) open.invoke(settings);
    }

    private RestoreLocalStartDialogFragment showConfirm(String date) {
        Bundle args = new Bundle();
        args.putString(RestoreLocalStartDialogFragment.BACKUP_DATE, date);
        RestoreLocalStartDialogFragment dialog = new RestoreLocalStartDialogFragment();
        dialog.setArguments(args);
        // showForResult is given settings and its request code, as the restore entry does.
        dialog.showForResult(settings, SettingsActivity.REQUEST_RESTORE_LOCAL_START_DIALOG);
        AppTestSupport.idle();
        return dialog;
    }

    private AlertDialog awaitDialog(int title) {
        String text = settings.getString(title);
        // The expected title is the assertion's message, so a timeout reports which dialog never
        // appeared.
        assertTrue(text, AppTestSupport.idleUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing() && text.equals(titleOf((AlertDialog) d));
        }));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String titleOf(AlertDialog dialog) {
        // The title view is looked up by appcompat's alertTitle id; without one, the title counts
        // as null and no title matches.
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        return title == null ? null : title.getText().toString();
    }

    private static String messageOf(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
