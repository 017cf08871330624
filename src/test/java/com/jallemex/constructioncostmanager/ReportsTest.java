/*
 * Tests the reports folder end to end: reaching it from the dashboard drawer, the storage
 * permission flow, and the premium gate on creating reports. It also runs PdfReportTask and
 * CsvReportTask directly on the thread pool. The generated files are checked by content. PDF text
 * is extracted with PdfBox, image XObjects are counted per page, and image placement is read from
 * the page content stream. CSV lines are matched whole. Helpers open the folder with storage
 * granted, run a task until it finishes and return its closing dialog message, build JPEG photos
 * as Base64 strings, and find report files and list cards.
 */
package com.jallemex.constructioncostmanager;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.provider.OpenableColumns;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.CombinedChart;
import com.jallemex.constructioncostmanager.Activity.DashBoard;
import com.jallemex.constructioncostmanager.Activity.PdfFolder;
import com.jallemex.constructioncostmanager.Activity.PurchaseActivity;
import com.jallemex.constructioncostmanager.Database.ImageDatabase;
import com.jallemex.constructioncostmanager.Database.PositionImageDatabase;
import com.jallemex.constructioncostmanager.Database.PropertyDatabase;
import com.jallemex.constructioncostmanager.tasks.CsvReportTask;
import com.jallemex.constructioncostmanager.tasks.PdfReportTask;
import com.jallemex.constructioncostmanager.utils.CommunicationHelper;
import com.jallemex.constructioncostmanager.utils.Constant;
import com.tom_roush.pdfbox.contentstream.operator.Operator;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.cos.COSNumber;
import com.tom_roush.pdfbox.pdfparser.PDFStreamParser;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J12: the reports folder, PDF and CSV reports, opening, sharing and deleting them. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    /**
     * The same array feeds the grant, the deny and the result callback. The result arrays
     * therefore line up index by index: read first, write second.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Before
    public void setUp() {
        AppTestSupport.reset();
        AppTestSupport.signIn();
    }

    @Test
    public void drawerOpensReportsAndCreatingNeedsPremium() {
        GraphTest.seedCosts();
        DashBoard dashBoard = Robolectric.buildActivity(DashBoard.class).setup().get();
        // idleUntil returns false if the overlay never hides. Clicks on the drawer are meant only
        // after the dashboard has loaded.
        assertTrue(AppTestSupport.idleUntil(() -> !dashBoard.findViewById(R.id.dont_allow_to_click).isShown()));
        dashBoard.findViewById(R.id.pdf).performClick();
        Intent next = shadowOf(dashBoard).getNextStartedActivity();
        assertEquals(PdfFolder.class.getName(), next.getComponent().getClassName());

        PdfFolder folder = Robolectric.buildActivity(PdfFolder.class, next).setup().get();
        // the app asks for storage first; the user agrees and grants both
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        // Request code 100 is the one passed to onRequestPermissionsResult below.
        assertEquals(100, shadowOf(folder).getLastRequestedPermission().requestCode);
        // The grant is recorded on the application as well as in the result arrays, so later
        // permission checks inside the folder also see it.
        shadowOf(folder.getApplication()).grantPermissions(STORAGE);
        folder.onRequestPermissionsResult(100, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // No report exists yet, so the empty-state layout is visible.
        assertEquals(View.VISIBLE, folder.findViewById(R.id.empty_pdf_layout).getVisibility());
        CombinedChart chart = folder.findViewById(R.id.graph);
        // These values come from GraphTest.seedCosts. The first entry of the first line data set
        // is 42000, and the first entry of the second bar data set is 17000.
        assertEquals(42000f, chart.getData().getLineData().getDataSets().get(0).getValues().get(0).getY(), 0f);
        assertEquals(17000f, chart.getData().getBarData().getDataSets().get(1).getValues().get(0).getY(), 0f);

        // billing answers unpaid on this host: creating leads to the purchase screen
        folder.findViewById(R.id.pdf_add).performClick();
        // Billing answers that nothing was paid, so the tap starts the purchase screen. The folder
        // is named as caller and the limit-reached hint is set, so back can return here.
        Intent purchase = shadowOf(folder).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        assertEquals(PdfFolder.class.getName(), purchase.getStringExtra(Constant.INTENT_CALLER_ACTIVITY_CLASS_NAME));
        assertTrue(purchase.getBooleanExtra(Constant.INTENT_HINT_PREMIUM_REQUIRED_LIMIT_REACHED, false));
    }

    /** Behind the purchase check: the tasks the export dialog starts, then open, share and delete. */
    @Test
    public void reportsHoldTheInputAndAreOpenedSharedDeleted() throws Exception {
        GraphTest.seedCosts();
        // The seed is widened by a second property with no spending, a photo attached to the
        // Gutter position, and a photo of the property.
        new PropertyDatabase("Garage", "Hill Road 5", 12000.0, 0.0, AppTestSupport.EMAIL).save();
        new PositionImageDatabase("Villa Nord", "Roof", "Gutter", AppTestSupport.EMAIL, "0", "Loan", photo(60, 40, Color.RED), "").save();
        new ImageDatabase("Front view", photo(30, 50, Color.BLUE), "Villa Nord", AppTestSupport.EMAIL, "").save();
        PdfFolder folder = openFolderWithStorage();

        // The tasks are built directly, as the export dialog builds them. The PDF task gets the
        // chart view so it can place the chart in the report.
        String pdfMessage = runReport(folder, new PdfReportTask(folder, folder.findViewById(R.id.graph)));
        assertEquals(folder.getString(R.string.dialog_pdf_report_message_success), pdfMessage);
        String csvMessage = runReport(folder, new CsvReportTask(folder));
        assertEquals(folder.getString(R.string.dialog_csv_report_message_success), csvMessage);
        // Both tasks leave the temporary folder empty after they succeed.
        assertEquals(0, Constant.getWorkingDirectoryTemp(folder).listFiles().length);

        // report returns the first file in the PDF folder named CCM-Report_ with this extension.
        File pdf = report(folder, ".pdf");
        try (PDDocument doc = PDDocument.load(pdf)) {
            String text = new PDFTextStripper().getText(doc);
            // The numbering follows the nesting: 1. is a property, 1.1. a topic within it and
            // 1.1.1. a position within that. Amounts are printed with thousands separators and two
            // decimals.
            for (String s : new String[]{"Construction Cost Manager", "1. Property: Villa Nord", "Estimated cost: 250,000.00",
                    "1.1. Topic: Roof", "Budget used: 20,000.00", "1.1.1. Position: Tiles", "Estimated cost: 30,000.75",
                    "Savings 5,000.00 2024-03-01 first rate", "1.1.2. Position: Gutter", "Budget used: 12,000.00",
                    "Loan 9,000.00 2024-04-02 rest", "Image: gutter note", "Image: Front view", "2. Property: Garage",
                    "Estimated cost: 12,000.00"}) {
                // The message carries the whole extracted text, so a failure shows what the PDF
                // really contains.
                assertTrue(s + " in\n" + text, text.contains(s));
            }
            // the bill photo, the property photo and the chart each stand on a page beside the two header images
            int picturePages = 0;
            // Counts the image XObjects in each page's resources.
            for (PDPage page : doc.getPages()) {
                int images = 0;
                for (COSName name : page.getResources().getXObjectNames()) {
                    if (page.getResources().getXObject(name) instanceof PDImageXObject) images++;
                }
                // Every page carries two header images. Only a page with a third image, from a
                // photo or the chart, counts, and three such pages are expected.
                if (images > 2) picturePages++;
            }
            assertEquals(3, picturePages);
        }

        // ISO-8859-1 maps every byte to one character, so reading can't fail whatever encoding the
        // task wrote.
        List<String> csv = Files.readAllLines(report(folder, ".csv").toPath(), StandardCharsets.ISO_8859_1);
        // Fields are separated by semicolons. The first columns hold raw doubles such as 250000.0,
        // while the payment columns hold formatted amounts.
        assertTrue(csv.contains("1. ;Villa Nord;250000.0;20000.0"));
        assertTrue(csv.contains("1.1. ;Roof;40000.0;20000.0"));
        assertTrue(csv.contains("1.1.1. ;Tiles;30000.75;5000.0;;Savings;5,000.00;2024-03-01;first rate"));
        assertTrue(csv.contains("1.1.2. ;Gutter;8000.0;12000.0;;Loan;3,000.00;2024-03-02;"));
        assertTrue(csv.contains("2. ;Garage;12000.0;0.0"));

        // the list shows both reports; the PDF card opens the file through the FileProvider
        RecyclerView list = folder.findViewById(R.id.pdf_recycler);
        // One card for the PDF and one for the CSV.
        assertEquals(2, list.getAdapter().getItemCount());
        // card looks up a row by the text in its pdf_id view.
        View card = card(list, "CCM-Report PDF");
        // The date shown on the card must have the digit pattern four-two-two, separated by
        // hyphens.
        assertTrue(((TextView) card.findViewById(R.id.pdf_date)).getText().toString().matches("\\d{4}-\\d{2}-\\d{2}"));
        card.performClick();
        Intent open = shadowOf(folder).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        // Without the read-grant flag, the receiving viewer could not open the content URI.
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Querying the URI returns the file's name and size, which shows the provider resolves it
        // to this exact report.
        try (Cursor served = folder.getContentResolver().query(open.getData(), null, null, null, null)) {
            assertTrue(served.moveToFirst());
            assertEquals(pdf.getName(), served.getString(served.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(pdf.length(), served.getLong(served.getColumnIndex(OpenableColumns.SIZE)));
        }

        card.findViewById(R.id.share_pdf).performClick();
        Intent chooser = shadowOf(folder).getNextStartedActivity();
        // The share goes through a chooser, and the real send intent sits in its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Sharing and opening hand out the same URI for the file.
        assertEquals(open.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));

        card.findViewById(R.id.delete_pdf).performClick();
        // Deleting needs a confirmation, which is accepted here.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertFalse(pdf.exists());
        // The adapter drops the deleted card, leaving the CSV.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(folder.getString(R.string.file_is_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nothingEnteredGivesNoReportAndDeniedStorageShowsNoList() {
        // No data is seeded in this test, so both tasks have nothing to report.
        PdfFolder folder = openFolderWithStorage();
        // An empty PDF run shows both a failure dialog and a no-data toast.
        assertEquals(folder.getString(R.string.dialog_pdf_report_message_failed), runReport(folder, new PdfReportTask(folder, folder.findViewById(R.id.graph))));
        assertEquals(folder.getString(R.string.hint__pdf_no_data_found), ShadowToast.getTextOfLatestToast());
        assertEquals(folder.getString(R.string.dialog_csv_report_message_failed), runReport(folder, new CsvReportTask(folder)));
        // Failed runs leave no report file behind.
        assertEquals(0, Constant.getWorkingDirectoryPdf(folder).listFiles().length);
        assertEquals(View.VISIBLE, folder.findViewById(R.id.empty_pdf_layout).getVisibility());

        // The denial is set before the second folder is built, so its startup sees no storage
        // permission.
        shadowOf(folder.getApplication()).denyPermissions(STORAGE);
        PdfFolder denied = Robolectric.buildActivity(PdfFolder.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        // Read is granted and write denied. A single denial is enough for the failure toast.
        denied.onRequestPermissionsResult(100, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(denied.getString(R.string.msg__unable_to_get_permission), ShadowToast.getTextOfLatestToast());
        // With storage refused, even the empty-state layout stays hidden, so nothing about the
        // list is shown.
        assertEquals(View.GONE, denied.findViewById(R.id.empty_pdf_layout).getVisibility());
    }

    @Test
    public void reportsThatCannotMakeTheirTemporaryFileEndWithTheirFailureMessage() throws Exception {
        GraphTest.seedCosts();
        PdfFolder folder = openFolderWithStorage();
        // a file where the temporary folder belongs
        File temp = Constant.getWorkingDirectoryTemp(folder);
        // delete only removes an empty directory, which the new temporary folder is. A plain file
        // then takes its path, so the tasks can't create their temporary files there.
        assertTrue(temp.delete() && temp.createNewFile());
        List<Throwable> crashes = new ArrayList<>();
        // Exceptions on background threads are collected rather than lost. The previous handler is
        // put back in the finally block.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // The PDF task stops at the step that saves the chart image and reports that specific
            // message.
            assertEquals(folder.getString(R.string.dialog_pdf_report_message_failed_to_determine_graph_path),
                    runReport(folder, new PdfReportTask(folder, folder.findViewById(R.id.graph))));
            assertEquals(folder.getString(R.string.dialog_csv_report_message_failed), runReport(folder, new CsvReportTask(folder)));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Comparing with an empty list makes a failure print the collected throwables.
        assertEquals(new ArrayList<Throwable>(), crashes);
    }

    /** A square photo larger than the page is drawn within the printable width as well. */
    @Test
    public void squarePhotoStaysWithinThePrintableArea() throws Exception {
        GraphTest.seedCosts();
        // The 800 by 800 photo is wider than the space between the page margins.
        new ImageDatabase("Front view", photo(800, 800, Color.BLUE), "Villa Nord", AppTestSupport.EMAIL, "").save();
        PdfFolder folder = openFolderWithStorage();
        assertEquals(folder.getString(R.string.dialog_pdf_report_message_success), runReport(folder, new PdfReportTask(folder, folder.findViewById(R.id.graph))));
        try (PDDocument doc = PDDocument.load(report(folder, ".pdf"))) {
            for (PDPage page : doc.getPages()) {
                // Splits the page content stream into operand and operator tokens.
                PDFStreamParser parser = new PDFStreamParser(page);
                parser.parse();
                List<Object> tokens = parser.getTokens();
                // The cm operator takes six operands, a b c d e f, so i starts at 6. tokens[i-6]
                // is a, the horizontal scale, which is the drawn width for an image. tokens[i-2]
                // is e, the x offset.
                for (int i = 6; i < tokens.size(); i++) {
                    if (tokens.get(i) instanceof Operator && "cm".equals(((Operator) tokens.get(i)).getName())) {
                        float width = ((COSNumber) tokens.get(i - 6)).floatValue(), x = ((COSNumber) tokens.get(i - 2)).floatValue();
                        // For example, "cm 500 0 0 500 50 100" gives x = 50 and width = 500. This
                        // passes only if 50 ≥ 19.9 and 550 ≤ page width − 19.9. The check applies
                        // to every cm on every page.
                        assertTrue(x + " + " + width, x >= 19.9f && x + width <= page.getMediaBox().getWidth() - 19.9f);
                    }
                }
            }
        }
    }

    /** The share the helper builds for a report carries a content URI, which Android 7 and later let it start with. */
    @Test
    public void sharedReportGoesThroughTheFileProvider() throws Exception {
        PdfFolder folder = openFolderWithStorage();
        // A one-byte file named like a report is enough for the helper to build a share.
        File pdf = new File(Constant.getWorkingDirectoryPdf(folder), "CCM-Report_1.pdf");
        Files.write(pdf.toPath(), new byte[]{1});
        Intent send = new CommunicationHelper().onSharePdfFileClick(folder, pdf.getPath());
        ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
        try {
            folder.startActivity(Intent.createChooser(send, "Share"));
        } finally {
            ReflectionHelpers.callStaticMethod(StrictMode.class, "disableDeathOnFileUriExposure");
        }
        // The receiving app needs the read grant to open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    private static PdfFolder openFolderWithStorage() {
        // Permissions are granted before the activity is built, so its startup already sees
        // storage as allowed.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        return Robolectric.buildActivity(PdfFolder.class).setup().get();
    }

    /** Runs a report task as the export dialog does and returns the message of its closing dialog. */
    private static String runReport(PdfFolder folder, AsyncTask<Object, String, String> task) {
        // The task runs on the thread pool, as the export dialog runs it. idleUntil then waits
        // until FINISHED, which comes after onPostExecute has run on the main looper.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        assertTrue(AppTestSupport.idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED));
        // When a task ends, the touch-blocking overlay must be hidden again.
        assertEquals(View.GONE, folder.findViewById(R.id.dont_allow_to_click).getVisibility());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The closing dialog is dismissed so it doesn't remain showing into the next steps.
        dialog.dismiss();
        return message;
    }

    /**
     * Builds a solid-colour bitmap, compresses it as JPEG at quality 30, and returns the bytes
     * Base64-encoded, as the image tables store them.
     */
    private static String photo(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 30, out);
        // Base64.DEFAULT inserts line breaks into the output.
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    private static File report(PdfFolder folder, String extension) {
        for (File f : Constant.getWorkingDirectoryPdf(folder).listFiles()) {
            // Matches by prefix and extension, because the rest of the file name varies.
            if (f.getName().startsWith("CCM-Report_") && f.getName().endsWith(extension)) return f;
        }
        throw new AssertionError("no " + extension + " report");
    }

    private static View card(RecyclerView list, String id) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // findViewHolderForAdapterPosition returns only rows that are laid out, so the list
            // must be short enough for every card to be on screen.
            View item = list.findViewHolderForAdapterPosition(i).itemView;
            if (id.equals(((TextView) item.findViewById(R.id.pdf_id)).getText().toString())) return item;
        }
        throw new AssertionError("no card " + id);
    }
}
