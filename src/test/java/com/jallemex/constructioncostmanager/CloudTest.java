/*
 * Checks the round trip between the local Sugar tables and the signed-in user's node in Firebase
 * Realtime Database plus Firebase Storage. Tests seed two rows per table with photo bytes and run
 * SyncDataWithFirebaseTask directly, as the drawer does after its subscription check. They then
 * read the cloud tree and the stored files back. Retrieve is tested by starting a fresh DashBoard
 * and waiting until its retrieve task exists and the dashboard is ready. Table contents are
 * compared as sorted pipe-joined strings, so row ids and order do not matter, and photos are
 * compared by decoded bytes.
 */
package com.jallemex.constructioncostmanager;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.jallemex.constructioncostmanager.Activity.DashBoard;
import com.jallemex.constructioncostmanager.Activity.PurchaseActivity;
import com.jallemex.constructioncostmanager.Database.BankDatabase;
import com.jallemex.constructioncostmanager.Database.BankForparticularPropertyDatabase;
import com.jallemex.constructioncostmanager.Database.ImageDatabase;
import com.jallemex.constructioncostmanager.Database.PositionDatabase;
import com.jallemex.constructioncostmanager.Database.PositionImageDatabase;
import com.jallemex.constructioncostmanager.Database.PropertyDatabase;
import com.jallemex.constructioncostmanager.Database.TopicDatabase;
import com.jallemex.constructioncostmanager.Fragment.Property;
import com.jallemex.constructioncostmanager.model.SettingsModel;
import com.jallemex.constructioncostmanager.tasks.SyncDataWithFirebaseTask;
import com.jallemex.constructioncostmanager.utils.SharedPreferencesCommon;
import com.orm.SugarRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J15 cloud sync (started as the drawer starts it behind its check) and J16 cloud retrieve (as DashBoard starts it). */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    /**
     * Firebase id of the signed-in account, used both as the rows' user id and as the root child
     * of every cloud node read.
     */
    private String uid;

    @Before
    public void setUp() {
        AppTestSupport.reset();
        // Must precede the getUid call below, which needs a current user.
        AppTestSupport.signIn();
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    @Test
    public void syncStoresEveryTableAndPhotoAndRetrieveBringsThemBackIntoEmptyTables() {
        // The first dashboard runs its own retrieve against an empty cloud before any rows are
        // saved.
        DashBoard first = startDashBoardUntilRetrieved();
        // Arrays with negative and zero bytes as well as text, so the Base64 round trip is checked
        // on arbitrary bytes.
        byte[][] photos = {{1, 2, 3, -1, 0, 42}, "front view".getBytes(), {9, 8, 7, -128}, "bill two".getBytes()};
        saveRowsOfEveryTable(photos);

        sync(first);
        // After a finished sync, the preference reads synchronized and the blocking overlay is
        // hidden.
        assertTrue(new SharedPreferencesCommon(first).isDatabaseSynchronized());
        assertFalse(first.findViewById(R.id.dont_allow_to_click).isShown());
        for (ImageDatabase image : ImageDatabase.listAll(ImageDatabase.class)) {
            // Each photo row carries a Storage URL whose file holds exactly the bytes of its
            // Base64 column.
            assertArrayEquals(Base64.decode(image.getImage(), Base64.DEFAULT), storedBytes(image.getUrl()));
        }
        for (PositionImageDatabase bill : PositionImageDatabase.listAll(PositionImageDatabase.class)) {
            assertArrayEquals(Base64.decode(bill.getBillImage(), Base64.DEFAULT), storedBytes(bill.getUrlBillImage()));
        }
        for (String node : Arrays.asList("propertyDatabase", "topicDatabase", "positionDatabase", "BankDatabase",
                "bankForparticularPropertyDatabase", "imageDatabase", "positionImage", "settings", "imageUrl")) {
            // Each table node holds its two seeded rows, while imageUrl holds one entry per
            // uploaded file: two photos plus two bills make 4.
            assertEquals(node, node.equals("imageUrl") ? 4 : 2, ((List<?>) cloud(node)).size());
        }
        // The photo entry has no image field, because the bytes live only in Storage.
        assertNull(((Map<?, ?>) ((List<?>) cloud("imageDatabase")).get(0)).get("image"));
        List<List<String>> before = snapshotOfEveryTable();

        // Emptying every table makes the next dashboard's retrieve the only source of the data.
        for (Class<? extends SugarRecord> table : tables()) SugarRecord.deleteAll(table);
        DashBoard second = startDashBoardUntilRetrieved();

        // The sorted snapshots match, URLs included, so retrieve restores every compared column.
        assertEquals(before, snapshotOfEveryTable());
        List<byte[]> back = new ArrayList<>();
        for (ImageDatabase image : ImageDatabase.listAll(ImageDatabase.class)) back.add(Base64.decode(image.getImage(), Base64.DEFAULT));
        for (PositionImageDatabase bill : PositionImageDatabase.listAll(PositionImageDatabase.class)) back.add(Base64.decode(bill.getBillImage(), Base64.DEFAULT));
        assertEquals(photos.length, back.size());
        // Both properties have a photo named "front": each comes back with its own bytes.
        for (byte[] photo : photos) assertTrue(back.stream().anyMatch(b -> Arrays.equals(b, photo)));
        // The new dashboard's property list shows both retrieved properties.
        RecyclerView list = second.findViewById(R.id.property_recycler);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void nextSyncDeletesThePhotosOfTheLastSyncAndUploadsOnlyTheCurrentOnes() {
        DashBoard dashBoard = startDashBoardUntilRetrieved();
        saveRowsOfEveryTable(new byte[][]{{5, 5}, {6, 6}, {7, 7}, {8, 8}});
        sync(dashBoard);
        // Deleting one photo locally before the second sync leaves one photo and two bills.
        ImageDatabase dropped = ImageDatabase.listAll(ImageDatabase.class).get(0);
        String droppedUrl = dropped.getUrl();
        dropped.delete();

        sync(dashBoard);

        // The dropped photo's file is gone from Storage, while the kept one is still there.
        assertFalse(exists(droppedUrl));
        ImageDatabase kept = ImageDatabase.listAll(ImageDatabase.class).get(0);
        assertTrue(exists(kept.getUrl()));
        // imageUrl now lists one photo plus two bills.
        assertEquals(1, ((List<?>) cloud("imageDatabase")).size());
        assertEquals(3, ((List<?>) cloud("imageUrl")).size());
    }

    @Test
    public void retrieveWithNothingStoredUnlocksAndReadsBanksStoredInTheOldFormat() {
        // Only the signed-in user's node is read.
        FirebaseDatabase.getInstance().getReference().child("someoneElse").child("propertyDatabase")
                .setValue(Arrays.asList(new PropertyDatabase("Other", "Elsewhere", 1.0, 0.0, "someoneElse")));
        // With nothing under the user's node, the retrieve still finishes, the Property tab is
        // shown and every table stays empty.
        DashBoard empty = startDashBoardUntilRetrieved();
        assertTrue(empty.getSupportFragmentManager().findFragmentById(R.id.container_dashboard) instanceof Property);
        for (Class<? extends SugarRecord> table : tables()) assertEquals(0, SugarRecord.count(table));

        // Older versions stored the amounts as text: the retrieve converts them.
        Map<String, Object> oldBank = new HashMap<>();
        oldBank.put("bankName", "Savings");
        oldBank.put("totalAmount", "2500.5");
        oldBank.put("usedAmount", "0.0");
        oldBank.put("userId", uid);
        // Copy of the first bank that differs only in name and total, so both entries share the
        // text used amount and the user id.
        Map<String, Object> oldLoan = new HashMap<>(oldBank);
        oldLoan.put("bankName", "Loan");
        oldLoan.put("totalAmount", "90000");
        // Written as a list, the same shape the sync tests read back for each node.
        FirebaseDatabase.getInstance().getReference().child(uid).child("BankDatabase").setValue(Arrays.asList(oldBank, oldLoan));
        // A further dashboard runs the retrieve again, now that the node has data.
        startDashBoardUntilRetrieved();

        List<String> banks = snapshot(BankDatabase.class, b -> b.getBankName() + "|" + b.getTotalAmount() + "|" + b.getUserId());
        // The text "90000" becomes 90000.0, and the sorted snapshot puts Loan first.
        assertEquals(Arrays.asList("Loan|90000.0|" + uid, "Savings|2500.5|" + uid), banks);
    }

    @Test
    public void synchronizeInTheDrawerOfAnUnpaidUserOpensThePurchaseScreenAndSendsNothing() {
        DashBoard dashBoard = startDashBoardUntilRetrieved();
        saveRowsOfEveryTable(new byte[][]{{1}, {2}, {3}, {4}});

        // Goes through the drawer button, so the subscription check runs for this unpaid user.
        dashBoard.findViewById(R.id.synchronize).performClick();
        AppTestSupport.idle();

        Intent purchase = shadowOf(dashBoard).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        // The extras set the premium hint for the cloud and name DashBoard as the caller.
        assertTrue(purchase.getBooleanExtra("intent.hint_premium_required.first_before_cloud", false));
        assertEquals(DashBoard.class.getName(), purchase.getStringExtra("intent.caller.activity.class.name"));
        // Nothing reached the cloud: the node reads null and the photo row still has no URL.
        assertNull(cloud("propertyDatabase"));
        assertNull(ImageDatabase.listAll(ImageDatabase.class).get(0).getUrl());
    }

    // ---- steps

    private DashBoard startDashBoardUntilRetrieved() {
        // setup() takes the activity through create, start and resume.
        DashBoard dashBoard = Robolectric.buildActivity(DashBoard.class, new Intent()).setup().get();
        // Reads the private task field by reflection and waits until it is set and dashBoardReady
        // holds; a false result from idleUntil fails the test.
        assertTrue(AppTestSupport.idleUntil(() -> ReflectionHelpers.getField(dashBoard, "retrieveDataFromFirebaseTask") != null
                && AppTestSupport.dashBoardReady(dashBoard)));
        return dashBoard;
    }

    /** As the drawer's synchronize starts it once the subscription check has passed. */
    private void sync(DashBoard dashBoard) {
        // Sets the modified flag first, so the run starts from the modified state that the first
        // test later sees replaced by synchronized.
        new SharedPreferencesCommon(dashBoard).setDatabaseModified();
        // Runs on the thread pool rather than the default serial executor; the wait below polls
        // until the task reports FINISHED.
        AsyncTask<?, ?, ?> task = new SyncDataWithFirebaseTask(dashBoard, FirebaseDatabase.getInstance().getReference(), uid)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        assertTrue(AppTestSupport.idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED));
    }


    private void saveRowsOfEveryTable(byte[][] photos) {
        // Two rows per table, all under the signed-in uid.
        new PropertyDatabase("Villa", "Lake Road 1", 250000.0, 1200.5, uid).save();
        new PropertyDatabase("Barn", "Hill 7", 80000.0, 0.0, uid).save();
        new TopicDatabase("Roof", 30000.0, 1200.5, "Villa", uid, 0).save();
        new TopicDatabase("Walls", 15000.0, 0.0, "Villa", uid, 1).save();
        PositionDatabase tiles = new PositionDatabase("Villa", "Roof", "Tiles", uid, 11900.0, "2024-03-01", 0.0, "red", 0);
        // The raw estimate is set apart from the constructor's 11900, so both columns carry
        // distinct values through the round trip.
        tiles.setEstimateCostRaw(10000.0);
        tiles.save();
        new PositionDatabase("Villa", "Walls", "Bricks", uid, 5000.0, "", 0.0, "", 1).save();
        new BankDatabase("Savings", 50000.0, 0.0, uid).save();
        new BankDatabase("Loan", 200000.0, 0.0, uid).save();
        new BankForparticularPropertyDatabase("Savings", 50000.0, 1000.5, uid, "2024-03-02", "Villa", "Roof", "Tiles", "deposit", "1").save();
        new BankForparticularPropertyDatabase("Loan", 200000.0, 200.0, uid, "2024-03-05", "Villa", "Roof", "Tiles", "", "2").save();
        // Both photos are named "front" under different properties, and their URLs start null for
        // the sync to fill.
        new ImageDatabase("front", Base64.encodeToString(photos[0], Base64.DEFAULT), "Villa", uid, null).save();
        new ImageDatabase("front", Base64.encodeToString(photos[1], Base64.DEFAULT), "Barn", uid, null).save();
        new PositionImageDatabase("Villa", "Roof", "Tiles", uid, "1", "Savings", Base64.encodeToString(photos[2], Base64.DEFAULT), null).save();
        new PositionImageDatabase("Villa", "Roof", "Tiles", uid, "2", "Loan", Base64.encodeToString(photos[3], Base64.DEFAULT), null).save();
        // Two settings rows with different rates, so this table also has two cloud entries.
        SettingsModel settings = new SettingsModel();
        settings.setTaxRatePercent(19f);
        settings.save();
        SettingsModel reduced = new SettingsModel();
        reduced.setTaxRatePercent(7.5f);
        reduced.save();
    }

    private static List<Class<? extends SugarRecord>> tables() {
        // Eight tables, the same ones snapshotOfEveryTable covers, in the same order.
        return Arrays.asList(PropertyDatabase.class, TopicDatabase.class, PositionDatabase.class, BankDatabase.class,
                BankForparticularPropertyDatabase.class, ImageDatabase.class, PositionImageDatabase.class, SettingsModel.class);
    }

    /** Every synced column of every table (photos are compared by their bytes). */
    private static List<List<String>> snapshotOfEveryTable() {
        return Arrays.asList(
                snapshot(PropertyDatabase.class, p -> p.getPropertyName() + "|" + p.getPropertyAddress() + "|" + p.getEstimateCost() + "|" + p.getUsed() + "|" + p.getUserId()),
                snapshot(TopicDatabase.class, t -> t.getTopicName() + "|" + t.getBudgetPlaned() + "|" + t.getBudgetUsed() + "|" + t.getPropertyName() + "|" + t.getUserId() + "|" + t.getRecyclerPosition()),
                snapshot(PositionDatabase.class, p -> p.getPropertyName() + "|" + p.getTopicName() + "|" + p.getPositionName() + "|" + p.getUserId() + "|" + p.getEstimateCost()
                        + "|" + p.getEstimateCostRaw() + "|" + p.getPaidDate() + "|" + p.getTotalPaid() + "|" + p.getNote() + "|" + p.getRecyclerPosition()),
                snapshot(BankDatabase.class, b -> b.getBankName() + "|" + b.getTotalAmount() + "|" + b.getUsedAmount() + "|" + b.getUserId()),
                snapshot(BankForparticularPropertyDatabase.class, b -> b.getBankName() + "|" + b.getBankLimitForThisProperty() + "|" + b.getUsedAmount() + "|" + b.getUserID()
                        + "|" + b.getPaidDate() + "|" + b.getPropertyName() + "|" + b.getTopicName() + "|" + b.getPositionName() + "|" + b.getNote() + "|" + b.getBillIdPermanent()),
                snapshot(ImageDatabase.class, i -> i.getImageName() + "|" + i.getPropertyName() + "|" + i.getUserId() + "|" + i.getUrl()),
                snapshot(PositionImageDatabase.class, i -> i.getPropertyName() + "|" + i.getTopicName() + "|" + i.getPositionName() + "|" + i.getUserId()
                        + "|" + i.getPositionBankId() + "|" + i.getBankName() + "|" + i.getUrlBillImage()),
                snapshot(SettingsModel.class, s -> String.valueOf(s.getTaxRatePercent())));
    }

    private static <T extends SugarRecord> List<String> snapshot(Class<T> table, Function<T, String> row) {
        List<String> rows = new ArrayList<>();
        for (T t : SugarRecord.listAll(table)) rows.add(row.apply(t));
        // Sorting makes the result independent of the row ids and order a retrieve produces.
        Collections.sort(rows);
        return rows;
    }

    /** The plain value of the user's node, read as the app reads it. */
    private Object cloud(String node) {
        // One-element arrays let the anonymous listener hand its results back to this method.
        final Object[] value = {null};
        final boolean[] read = {false};
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child(uid).child(node);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // getValue(Object.class) yields plain maps, lists, strings and numbers, or null
                // when the node is absent.
                value[0] = snapshot.getValue(Object.class);
                read[0] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Idling lets the listener run; the assert then separates an absent node, read as null,
        // from a read that never completed or was cancelled.
        AppTestSupport.idle();
        assertTrue(read[0]);
        return value[0];
    }

    private static byte[] storedBytes(String url) {
        assertNotNull(url);
        // Long.MAX_VALUE puts no size cap on the download; getResult reads the task at once, so it
        // must already be complete, and a failed task throws.
        return FirebaseStorage.getInstance().getReferenceFromUrl(url).getBytes(Long.MAX_VALUE).getResult();
    }

    private static boolean exists(String url) {
        // isSuccessful is false for a missing file as well as for an unfinished or failed
        // download.
        return FirebaseStorage.getInstance().getReferenceFromUrl(url).getBytes(Long.MAX_VALUE).isSuccessful();
    }
}
