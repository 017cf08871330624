/*
 * Robolectric tests of a position's payments, run with native graphics and PhotosTest's decoding
 * shadow so picked images keep their real sizes. setUp seeds property Villa with topic Roof,
 * positions Tiles (estimate 1000) and Gutter (400), banks Savings (5000) and Loan (2000), and a
 * 500 Loan payment on Gutter. Each test opens a screen with the extras the app passes, follows
 * each started intent with next(), and checks the stored payments, bill images and bank totals.
 * Photo picking goes through PhotosTest's permission and picker helpers; bills are also seeded
 * directly as Base64 JPEGs.
 */
package com.jallemex.constructioncostmanager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Base64;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jallemex.constructioncostmanager.Activity.AddEditPaymentActivity;
import com.jallemex.constructioncostmanager.Activity.PositionDetailsActivity;
import com.jallemex.constructioncostmanager.Activity.Positions;
import com.jallemex.constructioncostmanager.Activity.PurchaseActivity;
import com.jallemex.constructioncostmanager.Activity.ShowPaymentImagesActivity;
import com.jallemex.constructioncostmanager.Database.BankDatabase;
import com.jallemex.constructioncostmanager.Database.BankForparticularPropertyDatabase;
import com.jallemex.constructioncostmanager.Database.PositionDatabase;
import com.jallemex.constructioncostmanager.Database.PositionImageDatabase;
import com.jallemex.constructioncostmanager.Database.PropertyDatabase;
import com.jallemex.constructioncostmanager.Database.TopicDatabase;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.jallemex.constructioncostmanager.PhotosTest.grantPhotoPermissions;
import static com.jallemex.constructioncostmanager.PhotosTest.answerPicker;
import static com.jallemex.constructioncostmanager.PhotosTest.row;
import static org.robolectric.Shadows.shadowOf;

/** J9: a position's payments: add and edit with bank, date, amount, note and bill photos; delete; show the photos. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhotosTest.DecodingMediaImages.class)
public class PaymentsTest {

    private static final String PROPERTY = "Villa", TOPIC = "Roof";
    /**
     * Row id of the Tiles position, passed as the position.id extra.
     */
    private long tiles;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // Photo permissions are granted first so the camera and gallery buttons go straight to
        // their pickers.
        grantPhotoPermissions();
        new PropertyDatabase(PROPERTY, "Main Street 1", 0.0, 0.0, AppTestSupport.EMAIL).save();
        new TopicDatabase(TOPIC, 0.0, 0.0, PROPERTY, AppTestSupport.EMAIL, 0).save();
        tiles = position("Tiles", 1000.0);
        position("Gutter", 400.0);
        new BankDatabase("Savings", 5000.0, 0.0, AppTestSupport.EMAIL).save();
        new BankDatabase("Loan", 2000.0, 0.0, AppTestSupport.EMAIL).save();
        // the loan already paid 500 on another position
        new BankForparticularPropertyDatabase("Loan", 500.0, 500.0, AppTestSupport.EMAIL, "1/2/24", PROPERTY, TOPIC, "Gutter", "", "-1").save();
    }

    @Test
    public void addPaymentWithGalleryAndCameraBillsListsItAndShowsTheBills() throws IOException {
        // Opens the Positions list for Villa/Roof; row 0 is Tiles.
        Positions positions = Robolectric.buildActivity(Positions.class, new Intent()
                .putExtra("property_name", PROPERTY).putExtra("topic_name", TOPIC)).setup().get();
        row(positions.findViewById(R.id.positions_recycler), 0).performClick();
        PositionDetailsActivity details = next(positions, PositionDetailsActivity.class);
        // Tiles has no payments yet, so the screen's message to the user is visible.
        assertEquals(View.VISIBLE, details.findViewById(R.id.textViewMessageToUser).getVisibility());

        details.findViewById(R.id.fab).performClick();
        AddEditPaymentActivity add = next(details, AddEditPaymentActivity.class);
        // Nothing is paid yet on Tiles, so the estimate left is the full 1,000.00.
        assertEquals("1,000.00", text(add, R.id.text_estimate_cost_left_amount));
        Spinner banks = add.findViewById(R.id.spinner_bank_list);
        // Idling lets the spinner's selection callback fill in the first bank's limit, Savings
        // with 5,000.00.
        AppTestSupport.idle();
        assertEquals("5,000.00", text(add, R.id.text_bank_limit_amount));
        banks.setSelection(1);
        AppTestSupport.idle();
        // Loan's limit is 2000 minus the 500 it already paid: 1,500.00.
        assertEquals("1,500.00", text(add, R.id.text_bank_limit_amount));

        EditText date = input(add, R.id.textInputLayoutPaidDate);
        date.performClick();
        add.getFragmentManager().executePendingTransactions();
        // The picker month is zero-based, so (2024, 2, 15) is shown as 3/15/24.
        DatePickerDialog picker = (DatePickerDialog) add.getFragmentManager().findFragmentByTag("Datepickerdialog");
        picker.onDayOfMonthSelected(2024, 2, 15);
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        assertEquals("3/15/24", date.getText().toString());

        EditText amount = input(add, R.id.textInputLayoutPaidCost);
        // The field keeps a single decimal point: "250.5.0" is stored as "2505.0".
        amount.setText("250.5.0");
        assertEquals("2505.0", amount.getText().toString());
        amount.setText("250.50");
        input(add, R.id.textInputLayoutPaidCostNote).setText("first instalment");

        // Adds a 60x40 gallery bill and a 30x50 camera bill, each saved from the preview.
        pick(add, R.id.btnTakeFromGallery, Intent.ACTION_GET_CONTENT, 60, 40);
        pick(add, R.id.btnTakeFromCamera, MediaStore.ACTION_IMAGE_CAPTURE, 30, 50);
        assertEquals(2, items(add, R.id.recyclerViewBillImages));

        add.findViewById(R.id.buttonSave).performClick();
        // The payment is stored with the bank, amount, date and note entered above.
        List<BankForparticularPropertyDatabase> payments = BankForparticularPropertyDatabase.find(BankForparticularPropertyDatabase.class, "position_Name = ?", "Tiles");
        assertEquals(1, payments.size());
        BankForparticularPropertyDatabase payment = payments.get(0);
        assertEquals("Loan", payment.getBankName());
        assertEquals(250.5, payment.getUsedAmount(), 0.001);
        assertEquals("3/15/24", payment.getPaidDate());
        assertEquals("first instalment", payment.getNote());
        // Bills are linked to the payment by its permanent bill id; both keep their picked sizes.
        List<PositionImageDatabase> bills = PositionImageDatabase.find(PositionImageDatabase.class, "position_Bank_Id = ?", payment.getBillIdPermanent());
        assertEquals(2, bills.size());
        assertEquals("60x40", size(bills.get(0)));
        assertEquals("30x50", size(bills.get(1)));
        // Loan's used amount becomes 500 + 250.5 = 750.5.
        assertEquals(750.5, BankDatabase.find(BankDatabase.class, "bank_Name = ?", "Loan").get(0).getUsedAmount(), 0.001);

        // Saving starts the details screen, which is built here from that intent.
        details = next(add, PositionDetailsActivity.class);
        View paymentRow = row(details.findViewById(R.id.recycler_payment_list), 0);
        assertEquals("Loan", ((TextView) paymentRow.findViewById(R.id.bank_name)).getText().toString());
        // The list shows the paid amount with two decimals.
        assertEquals("250.50", ((TextView) paymentRow.findViewById(R.id.paid)).getText().toString());

        paymentRow.findViewById(R.id.image_see).performClick();
        // Tapping the row's eye opens the image screen with both bills.
        assertEquals(2, items(next(details, ShowPaymentImagesActivity.class), R.id.recyclerViewBillImages));
    }

    @Test
    public void editPreselectsItsBankKeepsItsBillsAndShowsPaidExtra() {
        // The Loan payment has 300 and bill id "0"; a Savings payment of 900 has id "1"; only "0"
        // gets a bill.
        long loan = payment("Loan", 300.0, "0");
        payment("Savings", 900.0, "1");
        bill("0", "Loan");
        PositionDetailsActivity details = open(PositionDetailsActivity.class);
        row(details.findViewById(R.id.recycler_payment_list), 0).findViewById(R.id.edit).performClick();
        AddEditPaymentActivity edit = next(details, AddEditPaymentActivity.class);
        Spinner banks = edit.findViewById(R.id.spinner_bank_list);
        // Index 1 in bank order Savings, Loan, so editing row 0, the Loan payment, preselects
        // Loan.
        assertEquals(1, banks.getSelectedItemPosition());
        assertEquals("300.00", input(edit, R.id.textInputLayoutPaidCost).getText().toString());
        // The estimate-left block is hidden when editing.
        assertEquals(View.GONE, edit.findViewById(R.id.wrapper_text_estimated_cost_left).getVisibility());
        // Paid extra is 300 + 900 - 1000 estimate = 200.00.
        assertEquals("200.00", text(edit, R.id.text_paid_extra_amount));
        assertEquals(1, items(edit, R.id.recyclerViewBillImages));

        banks.setSelection(0);
        input(edit, R.id.textInputLayoutPaidCost).setText("350");
        edit.findViewById(R.id.buttonSave).performClick();
        // Saving an edit changes the same row: there are still two payments for Tiles.
        assertEquals(2, BankForparticularPropertyDatabase.count(BankForparticularPropertyDatabase.class, "position_Name = ?", new String[]{"Tiles"}));
        BankForparticularPropertyDatabase saved = BankForparticularPropertyDatabase.findById(BankForparticularPropertyDatabase.class, loan);
        assertEquals("Savings", saved.getBankName());
        assertEquals(350.0, saved.getUsedAmount(), 0.001);
        // The position's total paid becomes 350 + 900 = 1250.
        assertEquals(1250.0, PositionDatabase.findById(PositionDatabase.class, tiles).getTotalPaid(), 0.001);

        details = next(edit, PositionDetailsActivity.class);
        row(details.findViewById(R.id.recycler_payment_list), 0).findViewById(R.id.image_see).performClick();
        // The edited payment still has its one bill.
        assertEquals(1, items(next(details, ShowPaymentImagesActivity.class), R.id.recyclerViewBillImages));
    }

    @Test
    public void deletingPaymentsOneByOneDropsOnlyTheirBills() {
        payment("Loan", 300.0, "0");
        payment("Loan", 200.0, "1");
        bill("0", "Loan");
        bill("1", "Loan");
        PositionDetailsActivity details = open(PositionDetailsActivity.class);
        RecyclerView list = details.findViewById(R.id.recycler_payment_list);
        // Deletes the Loan 300 payment in row 0 after confirming the dialog.
        delete(list, 0);
        List<BankForparticularPropertyDatabase> left = BankForparticularPropertyDatabase.find(BankForparticularPropertyDatabase.class, "position_Name = ?", "Tiles");
        assertEquals(1, left.size());
        assertEquals(200.0, left.get(0).getUsedAmount(), 0.001);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.GONE, details.findViewById(R.id.textViewMessageToUser).getVisibility());
        List<PositionImageDatabase> bills = PositionImageDatabase.listAll(PositionImageDatabase.class);
        assertEquals(1, bills.size());
        // Only bill "0", the deleted payment's bill, is gone.
        assertEquals("1", bills.get(0).getPositionBankId());
        // Loan's used amount is now its remaining payments, 500 on Gutter plus 200 on Tiles.
        assertEquals(700.0, BankDatabase.find(BankDatabase.class, "bank_Name = ?", "Loan").get(0).getUsedAmount(), 0.001);

        delete(list, 0);
        assertEquals(0, PositionImageDatabase.count(PositionImageDatabase.class));
        // Once the last payment is gone the list loses its adapter and the message shows again.
        assertEquals(null, list.getAdapter());
        assertEquals(View.VISIBLE, details.findViewById(R.id.textViewMessageToUser).getVisibility());
    }

    @Test
    public void aPaymentAddedAfterADeleteTakesABillIdNoOtherPaymentHolds() {
        payment("Loan", 300.0, "0");
        payment("Savings", 200.0, "1");
        PositionDetailsActivity details = open(PositionDetailsActivity.class);
        delete(details.findViewById(R.id.recycler_payment_list), 0);
        details.findViewById(R.id.fab).performClick();
        AddEditPaymentActivity add = next(details, AddEditPaymentActivity.class);
        input(add, R.id.textInputLayoutPaidCost).setText("100");
        add.findViewById(R.id.buttonSave).performClick();
        // Set.add returns false on a repeat, so each bill id must be new: the seeded "-1", the
        // remaining payment's id and the new payment's id make 3.
        Set<String> billIds = new HashSet<>();
        for (BankForparticularPropertyDatabase payment : BankForparticularPropertyDatabase.listAll(BankForparticularPropertyDatabase.class))
            assertTrue(billIds.add(payment.getBillIdPermanent()));
        assertEquals(3, billIds.size());
    }

    @Test
    public void sixteenthBillPhotoOfAnUnpaidUserOpensPurchase() throws IOException {
        // Fourteen stored bills plus the picked one make 15, so the next add is the sixteenth.
        for (int i = 0; i < 14; i++) bill("9", "Savings");
        AddEditPaymentActivity add = open(AddEditPaymentActivity.class);
        pick(add, R.id.btnTakeFromGallery, Intent.ACTION_GET_CONTENT, 20, 20);
        add.findViewById(R.id.floatingActionButtonAddImage).performClick();
        Intent purchase = shadowOf(add).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        assertTrue(purchase.getBooleanExtra("intent.hint_premium_required.limit_reached", false));
        // The camera and gallery popup stays closed when the limit is hit.
        assertEquals(View.GONE, add.findViewById(R.id.card_popup_camera_gallery).getVisibility());
    }

    @Test
    public void cameraWithoutPermissionAsksAndACancelledCameraUnlocksAndAddsNothing() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        AddEditPaymentActivity add = open(AddEditPaymentActivity.class);
        add.findViewById(R.id.floatingActionButtonAddImage).performClick();
        add.findViewById(R.id.btnTakeFromCamera).performClick();
        // Robolectric records a permission request as a started activity whose action ends with
        // REQUEST_PERMISSIONS.
        assertEquals(Manifest.permission.CAMERA, shadowOf(add).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(shadowOf(add).getNextStartedActivityForResult().intent.getAction().endsWith("REQUEST_PERMISSIONS"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        add.findViewById(R.id.btnTakeFromCamera).performClick();
        ShadowActivity.IntentForResult request = shadowOf(add).getNextStartedActivityForResult();
        // While the camera is open, the blocking overlay is shown.
        assertEquals(View.VISIBLE, add.findViewById(R.id.dont_allow_to_click).getVisibility());
        // A cancelled result must hide the overlay, open no preview and keep the hint that there
        // are no bill images.
        shadowOf(add).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, add.findViewById(R.id.dont_allow_to_click).getVisibility());
        assertEquals(View.GONE, add.findViewById(R.id.cardPopupPreviewImage).getVisibility());
        assertEquals(View.VISIBLE, add.findViewById(R.id.wrapperNoBillImageHint).getVisibility());
    }

    @Test
    public void savingWhenNoBankIsLeftAsksForABank() {
        // Payments are removed before their banks, so the bank spinner has no entries.
        BankForparticularPropertyDatabase.deleteAll(BankForparticularPropertyDatabase.class);
        BankDatabase.deleteAll(BankDatabase.class);
        AddEditPaymentActivity add = open(AddEditPaymentActivity.class);
        input(add, R.id.textInputLayoutPaidCost).setText("100");
        add.findViewById(R.id.buttonSave).performClick();
        assertEquals(add.getString(R.string.please_add_bank), ShadowToast.getTextOfLatestToast());
        // Without a bank, saving shows the please-add-bank toast and stores nothing.
        assertEquals(0, BankForparticularPropertyDatabase.count(BankForparticularPropertyDatabase.class));
    }

    @Test
    public void aSecondTapOnARemovedBillDeletesNoOtherBill() {
        long loan = payment("Loan", 300.0, "0");
        bill("0", "Loan");
        bill("0", "Loan");
        // Opens the Loan payment in edit mode through its payment.id extra, with two bills loaded.
        AddEditPaymentActivity edit = Robolectric.buildActivity(AddEditPaymentActivity.class, new Intent().putExtra("property_name", PROPERTY)
                .putExtra("topic_name", TOPIC).putExtra("position.id", tiles).putExtra("payment.id", loan)).setup().get();
        View delete = row(edit.findViewById(R.id.recyclerViewBillImages), 0).findViewById(R.id.imageViewDelete);
        delete.performClick();
        // The second tap lands on the same view after its bill was removed and must not delete the
        // other bill.
        delete.performClick();
        AppTestSupport.idle();
        assertEquals(1, items(edit, R.id.recyclerViewBillImages));
        assertEquals(1, PositionImageDatabase.count(PositionImageDatabase.class));
    }

    @Test
    public void scrolledPaymentRowsShowAndOpenOnlyTheirOwnBills() {
        // Twelve payments of 100 to 111; only b4 to b7, amounts 104 to 107, have a bill.
        for (int i = 0; i < 12; i++) {
            payment("Loan", 100.0 + i, "b" + i);
            if (i >= 4 && i < 8) bill("b" + i, "Loan");
        }
        PositionDetailsActivity details = open(PositionDetailsActivity.class);
        RecyclerView list = details.findViewById(R.id.recycler_payment_list);
        // A 300 px high list lays out only a few rows, so scrolling reuses row views for other
        // payments.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 300);
        for (int step = 0; step < 40; step++) {
            list.scrollBy(0, 50);
            for (int c = 0; c < list.getChildCount(); c++) {
                View paymentRow = list.getChildAt(c);
                // Rows with a bill are recognised by their paid text, 104.00 to 107.00.
                boolean hasBill = ((TextView) paymentRow.findViewById(R.id.paid)).getText().toString().matches("10[4-7]\\.00");
                // The bill icon is fully opaque (255) for rows with bills and faded (80) for the
                // others.
                assertEquals(hasBill ? 255 : 80, ((ImageView) paymentRow.findViewById(R.id.show_bill_images)).getImageAlpha());
                if (!hasBill) {
                    paymentRow.findViewById(R.id.image_see).performClick();
                    // Tapping the eye on a row without bills starts nothing.
                    assertEquals(null, shadowOf(details).getNextStartedActivity());
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------

    /** The screen as the position row or the details screen opens it for Tiles. */
    private <T extends Activity> T open(Class<T> screen) {
        // Every screen gets the property, topic and Tiles id extras.
        return Robolectric.buildActivity(screen, new Intent().putExtra("property_name", PROPERTY)
                .putExtra("topic_name", TOPIC).putExtra("position.id", tiles)).setup().get();
    }

    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        // Uses up the next started intent of from and builds the target screen with it.
        return Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    private static int items(Activity a, int recycler) {
        return ((RecyclerView) a.findViewById(recycler)).getAdapter().getItemCount();
    }

    private static long payment(String bank, double amount, String billId) {
        // Saves a Tiles payment dated 3/1/24 with the amount in both amount fields and returns its
        // row id.
        return new BankForparticularPropertyDatabase(bank, amount, amount, AppTestSupport.EMAIL,
                "3/1/24", PROPERTY, TOPIC, "Tiles", "a note", billId).save();
    }

    private static void bill(String billId, String bank) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 20x10 JPEG at quality 80, stored Base64 with the given bill id and bank.
        Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        new PositionImageDatabase(PROPERTY, TOPIC, "Tiles", AppTestSupport.EMAIL, billId, bank,
                Base64.encodeToString(jpeg.toByteArray(), Base64.DEFAULT), null).save();
    }

    private static String size(PositionImageDatabase bill) {
        // Decodes the stored Base64 JPEG and reports its width x height.
        byte[] jpeg = Base64.decode(bill.getBillImage(), Base64.DEFAULT);
        Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        return b.getWidth() + "x" + b.getHeight();
    }

    private static void delete(RecyclerView list, int i) {
        // Taps the row's delete, confirms with the dialog's positive button and idles so the
        // deletion completes.
        row(list, i).findViewById(R.id.delete_bank_from_position).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
    }

    private static long position(String name, double estimate) {
        // Saves a position with the given estimate and -1 as its last argument, and returns its
        // row id.
        return new PositionDatabase(PROPERTY, TOPIC, name, AppTestSupport.EMAIL, estimate, "", 0.0, "", -1).save();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static EditText input(Activity a, int id) {
        // The fields sit inside TextInputLayouts, so the EditText comes from getEditText.
        return ((TextInputLayout) a.findViewById(id)).getEditText();
    }

    /**
     * Opens the add popup, picks the source, answers the picker with a w x h image and saves the
     * preview.
     */
    private void pick(AddEditPaymentActivity add, int source, String action, int w, int h) throws IOException {
        add.findViewById(R.id.floatingActionButtonAddImage).performClick();
        add.findViewById(source).performClick();
        answerPicker(add, action, w, h);
        savePreview(add);
    }

    private void savePreview(AddEditPaymentActivity add) {
        View preview = add.findViewById(R.id.cardPopupPreviewImage);
        assertEquals(View.VISIBLE, preview.getVisibility());
        // The preview must be visible with an image before saving, and saving must close it.
        assertNotNull(((ImageView) add.findViewById(R.id.captured_image)).getDrawable());
        preview.findViewById(R.id.buttonSave).performClick();
        assertEquals(View.GONE, preview.getVisibility());
    }
}
