package com.jallemex.constructioncostmanager.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.Toast;

import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font;
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.util.PDFBoxResourceLoader;
import com.jallemex.constructioncostmanager.Database.BankForparticularPropertyDatabase;
import com.jallemex.constructioncostmanager.Database.ImageDatabase;
import com.jallemex.constructioncostmanager.Database.PositionDatabase;
import com.jallemex.constructioncostmanager.Database.PositionImageDatabase;
import com.jallemex.constructioncostmanager.Database.PropertyDatabase;
import com.jallemex.constructioncostmanager.Database.TopicDatabase;
import com.jallemex.constructioncostmanager.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Builds the cost report PDF. Each property gets a section with its topics, positions, bank tables
 * and image pages, and a final page holds the graph. The header images and their sizes are static
 * and tied to the document that loaded them, so two reports must not be built at the same time.
 */
public class PdfReport {

    /* Local Variables */
    // This class is a helper class used to do data formating
    private static FormatHelper fHelper = new FormatHelper();

    // Page header image logo
    private static PDImageXObject pageHeaderImageLogo;
    /**
     * Drawn size in points, set by loadPageHeaderImage; the height is always 50.
     */
    private static float widthLogo;
    private static float heightLogo;

    // Page header image icon
    private static PDImageXObject pageHeaderImageIcon;
    /**
     * Drawn size in points, set by loadPageHeaderIcon; the height is always 50.
     */
    private static float widthAppIcon;
    private static float heightAppIcon;

    // Page margins
    public final static float PDF_REPORT_MARGIN_TOP_PAGE = 20;
    /**
     * A cursor at or below 40 counts as the page bottom in isNewPageRequired and bounds the image
     * area.
     */
    public final static float PDF_REPORT_MARGIN_BOTTOM_PAGE = 40;
    public final static float PDF_REPORT_MARGIN_LEFT_PAGE = 20;
    public final static float PDF_REPORT_MARGIN_RIGHT_PAGE = 20;
    /**
     * Gap left below the 50-point header images.
     */
    public final static float PDF_REPORT_MARGIN_BOTTOM_PAGE_HEADER = 30;
    public final static float PDF_REPORT_MARGIN_BOTTOM_TEXT = 30;
    public final static float PDF_REPORT_MARGIN_BOTTOM_TABLE = 30;

    // Font configuration
    public final static float PDF_REPORT_FONT_SIZE_APP_NAME = 25;
    public final static float PDF_REPORT_FONT_SIZE_REPORT_HEADER = 25;
    public final static float PDF_REPORT_FONT_SIZE_PROPERTY_HEADER = 18;
    public final static float PDF_REPORT_FONT_SIZE_TOPIC_HEADER = 16;
    public final static float PDF_REPORT_FONT_SIZE_POSITION_HEADER = 14;
    public final static float PDF_REPORT_FONT_SIZE_IMAGE_HEADER = 20;
    public final static float PDF_REPORT_FONT_SIZE_TEXT = 10;
    public final static float PDF_REPORT_FONT_SIZE_TABLE_ENTRY = 8;

    // Table configuration
    public final static float PDF_REPORT_TABLE_ROW_HEIGHT_MARGIN = 5;
    /**
     * Row pitch of the bank table; isNewPageRequired also uses it to measure a table.
     */
    public final static float PDF_REPORT_TABLE_ROW_HEIGHT = 18;
    public final static float PDF_REPORT_TABLE_CELL_PADDING = 5;
    public final static float PDF_REPORT_TABLE_CELL_PADDING_BOTTOM = 3;
    /**
     * Widths of the first three table columns; the fourth takes the remaining page width.
     */
    public final static float PDF_REPORT_TABLE_CELL_WIDTH_COLUM0 = 135;
    public final static float PDF_REPORT_TABLE_CELL_WIDTH_COLUM1 = 100;
    public final static float PDF_REPORT_TABLE_CELL_WIDTH_COLUM2 = 100;


    /* Constructor */
    public PdfReport() {
    } // End Contructor


    /* PUBLIC PDF CREATE METHOD */

    /**
     * Create the PDF report document
     *
     * @param filePath : The path of the graph image which is added to the last page of the report
     * @return boolean : The status if the operation passed successful
     * @throws Exception : Every pdf error will result in a exception which must be handled
     */
    public static boolean createPdf(Context context, String filePath) throws Exception {
        // Returns false, without writing a file, when there are no properties. Any PDF, asset or
        // file error is thrown to the caller, possibly after pages have already been built.
        Log.i("ccm", "Create the pdf report - Started");
        Log.i("ccm", "Version: 1.1.10 | VersionCode: 72");

        /* Initialization */

        // PDF Box initialization
        PDFBoxResourceLoader.init(context.getApplicationContext());

        // The PDPage created below only supplies the A4 media box, about 595 × 842 points. Every
        // page written to the file is added by createNewPage.
        PDDocument document;
        PDPage page;
        PDRectangle rect;
        PDPageContentStream contentStream = null;

        // Create a new page
        page = new PDPage(PDRectangle.A4);
        // Create a fresh new pdf document
        document = new PDDocument();
        // Size of a A4 paper sheet
        rect = page.getMediaBox();
        // Create the page header image
        pageHeaderImageLogo = loadPageHeaderImage(context, document);
        // The header images are embedded in this document and kept in static fields that
        // addPageHeader reads. They must therefore be loaded here, once per document, before the
        // first page header is drawn.
        pageHeaderImageIcon = loadPageHeaderIcon(context, document);

        // height is the vertical cursor in PDF points, measured up from the bottom edge. Every add
        // method draws at it and returns the lower position for the next block. Each new page
        // restarts it from the full page height.
        float height = rect.getHeight();

        /** Load the fonts for text outputs **/
        Log.i("ccm", "Load fonts - Started");
        // PDType0Font embeds the TTF into the document. The two regular fonts come from the same
        // file but are separate font objects. Bold is used for the app name and for all table
        // text.
        PDFont fontBoldTable = PDType0Font.load(document, context.getAssets().open("fonts/roboto-bold.ttf"));
        PDFont fontRegularTable = PDType0Font.load(document, context.getAssets().open("fonts/roboto-regular.ttf"));
        PDFont fontRegular = PDType0Font.load(document, context.getAssets().open("fonts/roboto-regular.ttf"));
        Log.i("ccm", "Load fonts - Finished");

        /** Collect all data */
        Log.i("ccm", "Collect all data - Started");

        // Get the list of properties from the database
        List<PropertyDatabase> properties = PropertyDatabase.listAll(PropertyDatabase.class);

        /* Build the pdf data model */

        // Check if the list of properties have a size grater than 0
        if (properties.size() > 0) {

            // Iterate through the property list
            for (int i = 0; i < properties.size(); i++) {

                // Create a new pdf page
                contentStream = createNewPage(document, contentStream);

                // Add the page header to the pdf page with logo and static height
                height = addPageHeader(context, document, contentStream, rect, rect.getHeight());

                // If we are on the first pdf page then also add the app name and report header to it
                if (i == 0) {

                    // Add app name to the pdf page
                    height = addAppName(context, contentStream, fontBoldTable, height);

                    // Add report head after the app name
                    height = addReportHeader(context, contentStream, fontRegular, height);
                }

                // Get the property type from the property list
                Log.d("ccm", "Property: " + String.valueOf(i + 1) + ".");

                // Add the property header to the pdf page
                height = addPropertyHeader(context, contentStream, fontRegularTable, height, (i + 1), properties.get(i).getPropertyName(), fHelper.parseDoubleToStringAmount(properties.get(i).getEstimateCost()), fHelper.parseDoubleToStringAmount(properties.get(i).getUsed()));

                // Get the list of topics from the  database for the selected property
                List<TopicDatabase> topics = TopicDatabase.find(TopicDatabase.class, "property_Name = ?", properties.get(i).getPropertyName());

                // Check if the list of topics have a size grater than 0
                if (topics.size() > 0) {

                    // Iterate through the topic list
                    for (int h = 0; h < topics.size(); h++) {

                        // Check if a new page is required because of new position, so that the
                        // whole 90-point topic header stays above the bottom margin
                        if (isNewPageRequired(height - 3 * PDF_REPORT_MARGIN_BOTTOM_TEXT)) {

                            /*Debuggen*/
                            Log.d("ccm", "New page because of new position: " + String.valueOf(i) + "." + String.valueOf(h) + ".");

                            // Create a new pdf page
                            contentStream = createNewPage(document, contentStream);

                            // Add the page header to the pdf page with logo and static height
                            height = addPageHeader(context, document, contentStream, rect, rect.getHeight());
                        } // End Check new page

                        /*Debuggen*/
                        Log.d("ccm", "Topic: " + String.valueOf(i + 1) + "." + String.valueOf(h + 1) + ".");

                        // Add the topic header to the pdf page
                        height = addTopicHeader(context, contentStream, fontRegularTable, height, (i + 1), (h + 1), topics.get(h).getTopicName(), fHelper.parseDoubleToStringAmount(topics.get(h).getBudgetPlaned()), fHelper.parseDoubleToStringAmount(topics.get(h).getBudgetUsed()));

                        // Get the list of positions from the  database for the selected topic
                        List<PositionDatabase> positions = PositionDatabase.find(PositionDatabase.class, "topic_Name = ? and property_Name = ? ", topics.get(h).getTopicName(), properties.get(i).getPropertyName());

                        // Check if the list of positions have a size grater than 0
                        if (positions.size() > 0) {

                            // Iterate through the position list
                            for (int l = 0; l < positions.size(); l++) {

                                // Check if a new page is required because of new position, so that
                                // the whole 60-point position header stays above the bottom margin
                                if (isNewPageRequired(height - 2 * PDF_REPORT_MARGIN_BOTTOM_TEXT)) {

                                                /*Debuggen*/
                                    Log.d("ccm", "New page because of new position: " + String.valueOf(i + 1) + "." + String.valueOf(h + 1) + "." + String.valueOf(l + 1) + ".");

                                    contentStream = createNewPage(document, contentStream);

                                    // Add the page header to the pdf page with logo and static height
                                    height = addPageHeader(context, document, contentStream, rect, rect.getHeight());
                                } // End check new page

                                            /*Debuggen*/
                                Log.d("ccm", "Position: " + String.valueOf(i + 1) + "." + String.valueOf(h + 1) + "." + String.valueOf(l + 1) + ".");

                                // Add the position header to the pdf page
                                height = addPositionHeader(context, contentStream, fontRegularTable, height, (i + 1), (h + 1), (l + 1), positions.get(l).getPositionName(), fHelper.parseDoubleToStringAmount(positions.get(l).getEstimateCost()), fHelper.parseDoubleToStringAmount(positions.get(l).getTotalPaid()));

                                // Example on a first page: 742 after the page header, 682 after
                                // the app name and report header, 592 after the property header,
                                // 502 after the topic header, and 442 here after the position
                                // header.
                                Log.d("ccm", "height is: " + height);

                                // Get the bankEntry list for the selected position
                                List<BankForparticularPropertyDatabase> bankEntry = BankForparticularPropertyDatabase.find(BankForparticularPropertyDatabase.class, "topic_Name = ? and property_Name = ? and position_name = ?", positions.get(l).getTopicName(), positions.get(l).getPropertyName(), positions.get(l).getPositionName());

                                // Convert the list to a string array
                                String[][] bankEntryArray = getBankTableAsArray(context, bankEntry);

                                // Check if a new page is required because of a table
                                if (isNewPageRequired(height, bankEntryArray)) {

                                                /*Debuggen*/
                                    Log.d("ccm", "New page because of table: " + String.valueOf(i + 1) + "." + String.valueOf(h + 1) + "." + String.valueOf(l + 1) + ".");

                                    // Create page and add page header
                                    contentStream = createNewPage(document, contentStream);

                                    // Add the page header to the pdf page with logo and static height
                                    height = addPageHeader(context, document, contentStream, rect, rect.getHeight());
                                } // End check new page

                                // Add the banktransaction table to the pdf page
                                height = addTable(context, contentStream, rect, fontBoldTable, height, bankEntryArray);

                                // Get the list of images for the selected position
                                List<PositionImageDatabase> positionImages = PositionImageDatabase.find(PositionImageDatabase.class, "property_Name = ? and position_Name = ?", properties.get(i).getPropertyName(), positions.get(l).getPositionName());

                                // Check if the list has a size greater than 0
                                if (positionImages.size() > 0) {

                                    // Iterate through the image list
                                    for (int k = 0; k < positionImages.size(); k++) {

                                        // Allways create a new page for each position image
                                        contentStream = createNewPage(document, contentStream);

                                        // Add the page header to the pdf page with logo and static height
                                        height = addPageHeader(context, document, contentStream, rect, rect.getHeight());

                                        // If this is the first image for this position then add also the images header
                                        if (k == 0) {

                                            // Add images header
                                            height = addImageHeader(context, contentStream, fontRegular, height);
                                        }

                                        // Add images name
                                        if (positions.get(l).getNote() != null && positions.get(l).getNote().length() > 0) {

                                            // Add the notes as images name
                                            height = addImageName(context, contentStream, fontRegularTable, height, positions.get(l).getNote());
                                        }

                                        // Flag 0 is Base64.DEFAULT. If the bytes are not a
                                        // decodable image, decodeByteArray returns null and
                                        // addGraph draws the graph file at filePath in its place.
                                        // Each image takes a page of its own. After the last image
                                        // a further page is opened, so the next position starts on
                                        // a fresh page.
                                        byte[] imageData = Base64.decode(positionImages.get(k).getBillImage(), 0);

                                        // Add image to the pdf page
                                        height = addGraph(document, contentStream, rect, height, filePath, BitmapFactory.decodeByteArray(imageData, 0, imageData.length));

                                    } // End iteration through images

                                    // Create for upcoming position or overall image a new page
                                    contentStream = createNewPage(document, contentStream);

                                    // Add the page header to the pdf page with logo and static height
                                    height = addPageHeader(context, document, contentStream, rect, rect.getHeight());

                                } // End check image list size
                                else {

                                    Log.d("ccm", "====image data is 0====");
                                } // End Check image list size else part
                            } // End iteration through position list
                        } // End check position list size
                        else {
                            Log.d("ccm", "====position data is 0====");
                        } // End check position list size else part

                    } // End iteration through topics
                } // End check topics list size
                else {
                    Log.d("ccm", "====topic data is 0====");
                } // End Check topics list size else part

                // Get the image list from the database for the selected property
                List<ImageDatabase> images = ImageDatabase.find(ImageDatabase.class, "property_Name = ?", properties.get(i).getPropertyName());

                // Check if the image list have a size grater than 0
                if (images.size() > 0) {

                    // Iterate through the image list
                    for (int k = 0; k < images.size(); k++) {

                        // Create a new pdf page
                        contentStream = createNewPage(document, contentStream);

                        // Add the page header to the pdf page with logo and static height
                        height = addPageHeader(context, document, contentStream, rect, rect.getHeight());

                        // If this is the first image then also add the image header
                        if (k == 0) {

                            // Add the image header to the pdf page
                            height = addImageHeader(context, contentStream, fontRegular, height);

                        } // End Check if it is the first image

                        // Add the images name to the pdf page
                        height = addImageName(context, contentStream, fontRegularTable, height, images.get(k).getImageName());

                        // Each property image is on its own page with its name above it. The
                        // images header is printed only over the first image.
                        byte[] imageData = Base64.decode(images.get(k).getImage(), 0);

                        // Add image to the pdf page
                        height = addGraph(document, contentStream, rect, height, filePath, BitmapFactory.decodeByteArray(imageData, 0, imageData.length));

                        // Need to be close in every iteration
                        contentStream.close();

                    } //// End iteration through images

                } // End check image list size
                else {
                    Log.d("ccm", "====image data is 0====");
                } // End Check image list size else part

                // Need to be close in every iteration
                contentStream.close();

            } // End iteratzion through propertys
        } // End Check property list size
        else {  // Continue without any data found

            Log.d("ccm", "====property data is 0====");
            // A Toast needs a thread with a Looper and createPdf runs on the task's background
            // thread, so the hint is posted to the main thread.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, R.string.hint__pdf_no_data_found, Toast.LENGTH_SHORT).show());

            document.close();
            return false;
        } // End Check property list size else part

        // Create a new pdf page - Useful if more data need to be added for the last export page
        contentStream = createNewPage(document, contentStream);

        // Add the page header and the graph of the report to the last page
        addGraph(document, contentStream, rect, addPageHeader(context, document, contentStream, rect, rect.getHeight()), filePath, null);

        // Need to be close in every iteration
        contentStream.close();

        Calendar cal = Calendar.getInstance();
        System.out.println("Current time => " + cal.getTime());

        /* Save the document as file */
        Locale loc = context.getResources().getConfiguration().locale;

        // Define the pdf document name
        String pdfName = "CCM-Report_" + DateHelper.convertToStringForFileName(Calendar.getInstance().getTime());
        File file;

        // From API 22, createTempFile adds a generated number to the name, so two reports with the
        // same timestamp do not collide. The prefix must be at least three characters long and the
        // directory must already exist.
        if (Build.VERSION.SDK_INT > 21) {

            // Create a uniquely named pdf file in the working directory
            file = File.createTempFile(pdfName, ".pdf", Constant.getWorkingDirectoryPdf(context));
        } else {

            // Create a new pdf file on the device
            file = new File(Constant.getWorkingDirectoryPdf(context).getAbsolutePath() + "/" + pdfName + ".pdf");
            // Here the name is fixed. An existing file with that name is kept and its contents are
            // overwritten by document.save.
            if (!file.exists()) {
                file.createNewFile();
            }
        }

        // Save the pdf file to the device storage
        document.save(file.getAbsolutePath());
        document.close();

        Log.i("ccm", "Create the pdf report - Finished");

        return true;
    } // End createPdf


    /* Helpers */

    /**
     * Read the app icon from the app assets and convert it into a pdf image
     *
     * @param context  : The app context
     * @param document : The pdf document
     * @return PDImageXObject : The loaded page header icon
     * @throws Exception : The file operation can raise a exception
     */
    private static PDImageXObject loadPageHeaderIcon(Context context, PDDocument document) throws Exception {
        Log.i("ccm", "Load page header icon - Started");

        // Get the icon image from the assets folder
        InputStream inputStream = context.getAssets().open("images/ic_launcher.png");
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        inputStream.close();

        // Scale the icon to a height of 50
        final float scale = 50f / bitmap.getHeight();
        // The scale fixes the drawn height at 50 points whatever the asset size, so a 192 × 192
        // icon is drawn 50 × 50. The bitmap itself is embedded at its full pixel size.
        heightAppIcon = bitmap.getHeight() * scale;
        widthAppIcon = bitmap.getWidth() * scale;

        // Convert the bitmap to a pdf image
        PDImageXObject logoAsImage = LosslessFactory.createFromImage(document, bitmap);

        Log.i("ccm", "Load page header icon - Finished");
        return logoAsImage;
    } // End loadPageHeaderIcon

    /**
     * Read the logo image from the app assets and convert it into a pdf image
     *
     * @param context  : The app context
     * @param document : The pdf document
     * @return PDImageXObject : The loaded page header image
     * @throws Exception : The file operation can raise a exception
     */
    private static PDImageXObject loadPageHeaderImage(Context context, PDDocument document) throws Exception {
        Log.i("ccm", "Load page header image - Started");

        // Get the logo image from the assets folder
        InputStream inputStream = context.getAssets().open("images/wuba_solution_logo.png");
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        inputStream.close();

        // Scale the logo to a height of 50
        final float scale = 50f / bitmap.getHeight();
        // Same 50-point height as the icon. A 400 × 100 logo would be drawn 200 × 50, so the
        // logo's width alone decides how far it reaches in from the right edge.
        heightLogo = bitmap.getHeight() * scale;
        widthLogo = bitmap.getWidth() * scale;

        // Convert the bitmap to a pdf image
        PDImageXObject logoAsImage = LosslessFactory.createFromImage(document, bitmap);

        Log.i("ccm", "Load page header image - Finished");
        return logoAsImage;
    } // End loadPageHeaderImage

    /**
     * Add the page header to the selected page
     *
     * @param context       : The app context
     * @param doc           : The pdf document
     * @param contentStream : The pdf page on which the header should be added
     * @param rect          : The size of the paper
     * @param height        : The height on the page on which the header should start
     * @return float : Returns the height which can be used for the next additions to this page
     * @throws Exception : The file operation can raise a exception
     */
    public static float addPageHeader(Context context, PDDocument doc, PDPageContentStream contentStream, PDRectangle rect, float height) throws Exception {
        // Both images are placed relative to the top of the page, not to the height argument, so
        // the header always lands in the same spot.
        Log.i("ccm", "Create page header - Started");

        // App icon
        contentStream.drawImage(pageHeaderImageIcon, PDF_REPORT_MARGIN_LEFT_PAGE, rect.getHeight() - heightAppIcon - PDF_REPORT_MARGIN_LEFT_PAGE, widthAppIcon, heightAppIcon);

        // Add the image to the pdf document
        contentStream.drawImage(pageHeaderImageLogo, rect.getWidth() - widthLogo - PDF_REPORT_MARGIN_LEFT_PAGE, rect.getHeight() - heightLogo - PDF_REPORT_MARGIN_LEFT_PAGE, widthLogo, heightLogo);

        // Calculate new height for the next content block
        height = height - Math.max(heightAppIcon, heightLogo) - PDF_REPORT_MARGIN_LEFT_PAGE - PDF_REPORT_MARGIN_BOTTOM_PAGE_HEADER;

        Log.i("ccm", "Create page header - Finished");
        // The returned cursor is height - 50 - 20 - 30, about 742 on a fresh A4 page.
        // PDF_REPORT_MARGIN_LEFT_PAGE (20) also serves as the gap to the top edge here.
        return height;
    } // End addPageHeader

    /**
     * Add the app name to the selected page
     *
     * @param context       : The app context
     * @param contentStream : The pdf page on which the app name should be added
     * @param boldTable     : The font
     * @param height        : The height on the page on which the app name should start
     * @return float : Returns the height which can be used for the next additions to this page
     * @throws Exception : The file operation can raise a exception
     */
    public static float addAppName(Context context, PDPageContentStream contentStream, PDFont boldTable, float height) throws Exception {

        // Setup the app name output
        contentStream.beginText();
        // The point given to newLineAtOffset is the text baseline, so the glyphs rise above
        // height. The cursor then drops 25 + 5 = 30 points.
        contentStream.newLineAtOffset(PDF_REPORT_MARGIN_LEFT_PAGE, height);
        contentStream.setLeading(20);
        contentStream.setNonStrokingColor(0, 0, 0);
        contentStream.setFont(boldTable, PDF_REPORT_FONT_SIZE_APP_NAME);
        contentStream.showText(context.getResources().getString(R.string.app_name));

        // Need to close the stream before adding more text
        contentStream.endText();

        // Calculate new height for the next content block
        height = height - PDF_REPORT_FONT_SIZE_APP_NAME - 5;
        return height;
    } // End addAppName

    /**
     * Add a report tag for the first page to the exported pdf
     *
     * @param context       : The app context
     * @param contentStream : The pdf page on which the reportHeader should be added
     * @param regularTable  : The font
     * @param height        : The height on the page on which the reportHeader should start
     * @return float : Returns the height which can be used for the next additions to this page
     * @throws Exception : The operation can raise a exception
     */
    public static float addReportHeader(Context context, PDPageContentStream contentStream, PDFont regularTable, float height) throws Exception {

        // Setup the report header output
        contentStream.beginText();
        contentStream.newLineAtOffset(PDF_REPORT_MARGIN_LEFT_PAGE, height);
        // Set the color to gray
        contentStream.setNonStrokingColor(128, 128, 128);
        // This grey stays set on the stream after endText. Each later text method sets its own
        // colour before it shows text.
        contentStream.setFont(regularTable, PDF_REPORT_FONT_SIZE_REPORT_HEADER);
        contentStream.showText("Report");

        // Need to close the stream before adding more text
        contentStream.endText();

        // Calculate new height for the next content block
        height = height - PDF_REPORT_FONT_SIZE_REPORT_HEADER - 5;

        return height;
    } // End addReportHeader

    /**
     * Add the property header to the selected page
     *
     * @param context               : The app context
     * @param contentStream         : The pdf page on which the property header should be added
     * @param regularTable          : The font
     * @param height                : The height on the page on which the header should start
     * @param propertyNumberCounter : Number of the property
     * @param propertyName          : Name of the property
     * @param propertyProjectCosts  : The project costs assigned to this property
     * @param propertyUsedtCosts    : The used budget from this property
     * @return float : Returns the height which can be used for the next additions to this page
     * @throws Exception : The file operation can raise a exception
     */
    public static float addPropertyHeader(Context context, PDPageContentStream contentStream, PDFont regularTable, float height, int propertyNumberCounter, String propertyName, String propertyProjectCosts, String propertyUsedtCosts) throws Exception {

        // Setup the property name output
        contentStream.beginText();
        contentStream.newLineAtOffset(PDF_REPORT_MARGIN_LEFT_PAGE, height);
        contentStream.setNonStrokingColor(0, 0, 0);
        contentStream.setFont(regularTable, PDF_REPORT_FONT_SIZE_PROPERTY_HEADER);
        // The prefix is the 1-based property counter. The name goes through cleanupStringForPdf
        // because showText rejects line breaks.
        contentStream.showText(String.valueOf(propertyNumberCounter) + ". " + context.getResources().getString(R.string.property_pdf) + ": " + cleanupStringForPdf(propertyName));

        // Need to close the stream before adding more text
        contentStream.endText();

        // Calculate new height for the comming content block
        height = height - PDF_REPORT_MARGIN_BOTTOM_TEXT;

        // Add the property type to the page
        contentStream.beginText();
        // The info block starts 30 points below the title, and its two lines are 18 points apart
        // (the leading). The cursor then drops another 60, so 90 in all. Example: 682 becomes 592.
        contentStream.newLineAtOffset(PDF_REPORT_MARGIN_LEFT_PAGE, height);

        // Add property infos to the page
        contentStream.setLeading(PDF_REPORT_FONT_SIZE_PROPERTY_HEADER);
        // Set the font color
        contentStream.setNonStrokingColor(0, 0, 0);

        contentStream.setFont(regularTable, PDF_REPORT_FONT_SIZE_TEXT);
        contentStream.showText(context.getResources().getString(R.string.estimate_cost) + ": " + propertyProjectCosts);
        contentStream.newLine();
        contentStream.showText(context.getResources().getString(R.string.budget_used) + ": " + propertyUsedtCosts);

        // Need to close the stream before adding more text
        contentStream.endText();

        // Calculate new height for the comming content block
        height = height - (2 * PDF_REPORT_MARGIN_BOTTOM_TEXT);
        return height;
    } // End addPropertyHeader

    /**
     * Add the topic header to the selected page
     *
     * @param context               : The app context
     * @param contentStream         : The pdf page on which the topic header should be added
     * @param regularTable          : The font
     * @param height                : The height on the page on which the header should start
     * @param propertyNumberCounter : Number of the property
     * @param topicNumberCounter    : Number of the topic
     * @param topicName             : Name of the topic
     * @param topicProjectCosts     : The project costs assigned to this topic
     * @param topicUsedCosts        : The used budget from this topic
     * @return float : Returns the height which can be used for the next additions to this page
     * @throws Exception : The file operation can raise a exception
     */
    public static float addTopicHeader(Context context, PDPageContentStream contentStream, PDFont regularTable, float height, int propertyNumberCounter, int topicNumberCounter, String topicName, String topicProjectCosts, String topicUsedCosts) throws Exception {

        // Setup the topic name output
        contentStream.beginText();
        contentStream.newLineAtOffset(PDF_REPORT_MARGIN_LEFT_PAGE, height);
        contentStream.setNonStrokingColor(0, 0, 0);
        contentStream.setFont(regularTable, PDF_REPORT_FONT_SIZE_TOPIC_HEADER);
        contentStream.showText(String.valueOf(propertyNumberCounter) + "." + String.valueOf(topicNumberCounter) + ". " + context.getResources().getString(R.string.topic_pdf) + ": " + cleanupStringForPdf(topicName));

        // Need to close the stream before adding more text
        contentStream.endText();

        // Calculate new height for the comming content block
        height = height - PDF_REPORT_MARGIN_BOTTOM_TEXT;

        // Add the topic infos to the page
        contentStream.beginText();
        // Same layout as the property header, with 16-point leading. The cursor drops 30 + 60 =
        // 90, for example from 592 to 502.
        contentStream.newLineAtOffset(PDF_REPORT_MARGIN_LEFT_PAGE, height);

        // Add topic infos to the page
        contentStream.setLeading(PDF_REPORT_FONT_SIZE_TOPIC_HEADER);
        // Set the font color
        contentStream.setNonStrokingColor(0, 0, 0);

        contentStream.setFont(regularTable, PDF_REPORT_FONT_SIZE_TEXT);
        contentStream.showText(context.getResources().getString(R.string.estimate_cost) + ": " + topicProjectCosts);
        contentStream.newLine();
        contentStream.showText(context.getResources().getString(R.string.budget_used) + ": " + topicUsedCosts);

        // Need to close the stream before adding more text
        contentStream.endText();

        // Calculate new height for the coming content block
        height = height - (2 * PDF_REPORT_MARGIN_BOTTOM_TEXT);
        return height;
    } // End addTopicHeader

    /**
     * Add the position header to the selected page
     *
     * @param context               : The app context
     * @param contentStream         : The pdf page on which the position header should be added
     * @param regularTable          : The font
     * @param height                : The height on the page on which the header should start
     * @param propertyNumberCounter : Number of the property
     * @param topicNumberCounter    : Number of the topic
     * @param positionNumberCounter : Number of the position
     * @param positionName          : Name of the position
     * @param positionProjectCosts  : The project costs assigned to this position
     * @param positionTotaltCosts   : The total paid costs of this position
     * @return float : Returns the height which can be used for the next additions to this page
     * @throws Exception : The file operation can raise a exception
     */
    public static float addPositionHeader(Context context, PDPageContentStream contentStream, PDFont regularTable, float height, int propertyNumberCounter, int topicNumberCounter, int positionNumberCounter, String positionName, String positionProjectCosts, String positionTotaltCosts) throws Exception {

        // Setup the position name output
        contentStream.beginText();
        contentStream.newLineAtOffset(PDF_REPORT_MARGIN_LEFT_PAGE, height);
        contentStream.setNonStrokingColor(0, 0, 0);
        contentStream.setFont(regularTable, PDF_REPORT_FONT_SIZE_POSITION_HEADER);
        contentStream.showText(String.valueOf(propertyNumberCounter) + "." + String.valueOf(topicNumberCounter) + "." + String.valueOf(positionNumberCounter) + ". " + context.getString(R.string.position_pdf) + ": " + cleanupStringForPdf(positionName));

        // Need to close the stream before adding more text
        contentStream.endText();

        // Calculate new height for the coming content block
        height = height - PDF_REPORT_MARGIN_BOTTOM_TEXT;

        // Add the position infos to the page
        contentStream.beginText();
        // Only 30 points are subtracted after the info lines, 60 in total. The second line sits 14
        // below the first, so whatever follows (normally the bank table) starts 16 below it.
        // Example: 502 becomes 442.
        contentStream.newLineAtOffset(PDF_REPORT_MARGIN_LEFT_PAGE, height);

        // Add position infos to the page
        contentStream.setLeading(PDF_REPORT_FONT_SIZE_POSITION_HEADER);
        // Set the font color
        contentStream.setNonStrokingColor(0, 0, 0);

        contentStream.setFont(regularTable, PDF_REPORT_FONT_SIZE_TEXT);
        contentStream.showText(context.getResources().getString(R.string.estimate_cost) + ": " + positionProjectCosts);
        contentStream.newLine();
        contentStream.showText(context.getResources().getString(R.string.budget_used) + ": " + positionTotaltCosts);

        // Need to close the stream before adding more text
        contentStream.endText();

        // Calculate new height for the coming content block
        height = height - PDF_REPORT_MARGIN_BOTTOM_TEXT;
        return height;
    } // End addPositionHeader

    /**
     * Convert the banktransactions list to a string array
     *
     * @param context      : The app context
     * @param transactions : The list containing all bank transactions of the selected position
     * @return String[][] : A string array for the bank table
     */
    public static String[][] getBankTableAsArray(Context context, List<BankForparticularPropertyDatabase> transactions) {

        // Row 0 always holds the four column titles. The result therefore has at least two rows
        // and exactly four columns, matching the fixed four-column grid in addTableNew.
        String[][] array = new String[transactions.size() + 1][4];
        String[][] emptyArray = new String[2][4];

        // Check if there are transactions available for this position
        if (transactions.size() == 0) {

            // Add header descriptions to the banktransaction table
            emptyArray[0][0] = context.getResources().getString(R.string.bank_pdf);
            emptyArray[0][1] = context.getResources().getString(R.string.paid_cost);
            emptyArray[0][2] = context.getResources().getString(R.string.date_payed_pdf);
            emptyArray[0][3] = context.getResources().getString(R.string.title_note);

            // Add empty banktransaction information
            emptyArray[1][0] = context.getResources().getString(R.string.bank_pdf_no_payment);
            // A position without payments still gets a one-row body so the table keeps its shape.
            // The amount here is the literal "0" rather than a formatted value.
            emptyArray[1][1] = "0";
            emptyArray[1][2] = "";
            emptyArray[1][3] = "";

            // Return the empty array
            return emptyArray;
        }

        // Add header descriptions to the banktransaction table
        array[0][0] = context.getResources().getString(R.string.bank_pdf);
        array[0][1] = context.getResources().getString(R.string.paid_cost);
        array[0][2] = context.getResources().getString(R.string.date_payed_pdf);
        array[0][3] = context.getResources().getString(R.string.title_note);

        // Iterate through the database transactions to add them to the pdf table
        for (int i = 0; i < transactions.size(); i++) {

            // Bank name and note go through cleanupStringForPdf and so must be non-null. The paid
            // date is copied as it is, and a null date prints as an empty cell.
            array[i + 1][0] = cleanupStringForPdf(transactions.get(i).getBankName());

            array[i + 1][1] = fHelper.parseDoubleToStringAmount(transactions.get(i).getUsedAmount());

            array[i + 1][2] = transactions.get(i).getPaidDate();

            array[i + 1][3] = cleanupStringForPdf(transactions.get(i).getNote());
        } // End iteration through the banktransactions

        return array;
    } // End getBankTableAsArray

    /**
     * Add a table to the selected page
     *
     * @param context       : The app context
     * @param page          : The pdf page on which the table should be added
     * @param pageRectangle : The size of the paper
     * @param boldTable     : The font
     * @param height        : The height on the page on which the table should start
     * @param table         : The table in a array format
     * @return float : Returns the height which can be used for the next additions to this page
     * @throws Exception : The file operation can raise a exception
     */
    public static float addTable(Context context, PDPageContentStream page, PDRectangle pageRectangle, PDFont boldTable, float height, String[][] table) throws Exception {

        // Use the implementation with the shaded header row
        return addTableNew(context, page, pageRectangle, boldTable, height, table);

    } // End addTable

    /**
     * Draws a full-width grid of 18-point rows starting at height and shades the first row grey.
     * Every cell is written in the given font at 8 points, and each row must have at least four
     * entries. The table is never split across pages, so callers check isNewPageRequired(height,
     * table) first.
     */
    public static float addTableNew(Context context, PDPageContentStream page, PDRectangle pageRectangle, PDFont boldTable, float height, String[][] table) throws Exception {

        float y = height;
        float boundaryTop = y;

        final int rows = table.length;

        // fixed the column size
        float[] cols = {PDF_REPORT_TABLE_CELL_WIDTH_COLUM0, PDF_REPORT_TABLE_CELL_WIDTH_COLUM1, PDF_REPORT_TABLE_CELL_WIDTH_COLUM2};

        // Calculate the table size
        final float tableWidth = (pageRectangle.getWidth() - (PDF_REPORT_MARGIN_RIGHT_PAGE + PDF_REPORT_MARGIN_LEFT_PAGE));
        // Example: 3 rows give a grid 54 points tall, and the row loop draws 4 horizontal lines.
        final float tableHeight = PDF_REPORT_TABLE_ROW_HEIGHT * rows;

        // Draw row seperators
        for (int i = 0; i <= rows; i++) {
            page.moveTo(PDF_REPORT_MARGIN_LEFT_PAGE, y);
            page.lineTo(pageRectangle.getWidth() - PDF_REPORT_MARGIN_RIGHT_PAGE, y);
            page.stroke();
            y -= PDF_REPORT_TABLE_ROW_HEIGHT;
        } // End row separation

        // Draw the column seperators
        float nextX = PDF_REPORT_MARGIN_LEFT_PAGE;

        Log.d("ccm", "Table :" + "Boundary left = " + PDF_REPORT_MARGIN_LEFT_PAGE);
        Log.d("ccm", "Table :" + "Width = " + tableWidth);

        final float boundaryRight = PDF_REPORT_MARGIN_LEFT_PAGE + tableWidth;

        // Lower edge of the shading in the first row
        float fillBottom = boundaryTop - PDF_REPORT_TABLE_ROW_HEIGHT + 0.5f;
        float previousX = 0.0f;
        float colWidth = 0.0f;
        float colWidthForFill = 0.0f;

        Log.d("ccm", "Table :" + "Boundary right = " + boundaryRight);

        Log.d("ccm", "Table :" + "Start with nextX = " + nextX);

        // Five vertical lines mark four columns. i runs from 0 to 4 and the lines land at x = 20,
        // 155, 255, 355 and at the right boundary, which is about 575 on A4. Columns 1 and 2 both
        // advance by cols[1], so PDF_REPORT_TABLE_CELL_WIDTH_COLUM2 never reaches the layout. The
        // last column takes whatever width remains.
        for (int i = 0; i <= cols.length + 1; i++) {

            Log.d("ccm", "Table :" + "Column = " + i + ",  nextX = " + nextX);

            // Draw the table line
            page.moveTo(nextX, boundaryTop);
            page.lineTo(nextX, boundaryTop - tableHeight);
            page.stroke();

            switch (i) {
                case 0:
                    nextX += cols[0];
                    previousX = nextX - cols[0];

                    colWidth = cols[0];
                    colWidthForFill = colWidth;

                    break;
                case 1:
                case 2:
                    nextX += cols[1];
                    previousX = nextX - cols[1];

                    colWidth = cols[1];
                    colWidthForFill = colWidth;

                    break;
                case 3:

                    // Both values come to the space right of x = 355, about 555 - 335 = 220 on A4.
                    colWidthForFill = tableWidth - cols[0] - cols[1] - cols[1];
                    previousX = nextX;

                    colWidth = boundaryRight - nextX;
                    nextX = colWidth + nextX;

                    Log.d("ccm", "Default: " + "Cell Width to Color = " + colWidthForFill);

                    break;
                default:
                    // At i == 4, nextX already sits on the right boundary, so this adds zero.
                    nextX += (boundaryRight - nextX);

                    break;

            } // End nextX switch

            // Shade the header cell of every column, the closing line has no cell
            if (i != 4) {

                // Components are on the 0..255 scale. This grey stays the fill colour until the
                // black set before the text step, so text shown in between would come out grey.
                page.setNonStrokingColor(208, 208, 208);

                // Each header cell is filled from half a point right of its left line and from
                // half a point above the first row line, 17 points high, so the lines stroked
                // earlier stay visible. The cell's right line is stroked in the next iteration, on
                // top of the fill. i == 4 is the closing right edge and has no cell.
                page.addRect(previousX + 0.5f, fillBottom, colWidthForFill - 0.5f, PDF_REPORT_TABLE_ROW_HEIGHT - 1);
                page.fill();
            }

        } // End column

        // Write the entries for the table
        page.setFont(boldTable, PDF_REPORT_FONT_SIZE_TABLE_ENTRY);

        // Set the text color to black
        page.setNonStrokingColor(0, 0, 0);
        // textY starts 15 below the table top and each cell is written 3 points higher. That puts
        // the baseline 12 points below the row's top line and 6 above its bottom line in an
        // 18-point row.
        float textY = height - (PDF_REPORT_TABLE_ROW_HEIGHT - PDF_REPORT_TABLE_CELL_PADDING_BOTTOM);

        Log.d("ccm", "textStartingY = " + (height - PDF_REPORT_TABLE_CELL_PADDING_BOTTOM - 12));

        Log.d("ccm", "offsetY = " + textY);

        for (int i = 0; i < rows; i++) {

            Log.d("ccm", "Table :" + "Start with textX = " + 25f);

            // Write the text
            float textX = 25;

            // Cell text starts 5 points inside each column, at x = 25, 160, 260 and 360. The reset
            // to 0 after the fourth cell is harmless because textX restarts at 25 on each row.
            // Text is neither wrapped nor clipped, so a value wider than its column runs into the
            // next one.
            for (int j = 0; j < 4; j++) {

                Log.d("ccm", "Table :" + "Column = " + j + ",  textX = " + textX);

                String text = table[i][j];

                // Null cells, such as a missing paid date, print as empty instead of reaching
                // showText.
                if (text == null) {
                    text = "";
                }

                page.beginText();
                page.newLineAtOffset(textX, (textY + PDF_REPORT_TABLE_CELL_PADDING_BOTTOM));
                page.showText(text);
                page.endText();

                switch (j) {

                    case 0:
                        textX += cols[0];
                        break;

                    case 1:
                    case 2:
                        textX += cols[1];
                        break;

                    default:
                        textX = 0;
                        break;

                } // End write the text
            }

            textY -= PDF_REPORT_TABLE_ROW_HEIGHT;
        }

        // Example: a two-row table started at 442 leaves textY at 427 - 2 × 18 = 391 after the
        // loop, so 361 is returned. The grid itself ends at 406, which leaves 45 points before the
        // next block.
        height = textY - PDF_REPORT_MARGIN_BOTTOM_TABLE;
        return height;
    } // End addTableNew

    /**
     * Same grid and column steps as addTableNew, without the grey header cells. Text baselines sit
     * 15 points below each row's top instead of 12. Cells reach showText without a null check, so
     * every entry must be non-null.
     */
    public static float addTableOld(Context context, PDPageContentStream page, PDRectangle pageRectangle, PDFont boldTable, float height, String[][] table) throws Exception {

        float y = height;
        float boundaryTop = y;

        final int rows = table.length;

        // fixed the column size
        float[] cols = {PDF_REPORT_TABLE_CELL_WIDTH_COLUM0, PDF_REPORT_TABLE_CELL_WIDTH_COLUM1, PDF_REPORT_TABLE_CELL_WIDTH_COLUM2};

        // Calculate the table size
        final float tableWidth = (pageRectangle.getWidth() - (PDF_REPORT_MARGIN_RIGHT_PAGE + PDF_REPORT_MARGIN_LEFT_PAGE));
        final float tableHeight = PDF_REPORT_TABLE_ROW_HEIGHT * rows;

        // Draw row seperators
        for (int i = 0; i <= rows; i++) {
            page.moveTo(PDF_REPORT_MARGIN_LEFT_PAGE, y);
            page.lineTo(pageRectangle.getWidth() - PDF_REPORT_MARGIN_RIGHT_PAGE, y);
            page.stroke();
            y -= PDF_REPORT_TABLE_ROW_HEIGHT;
        } // End row separation

        // Draw the column seperators
        float nextX = PDF_REPORT_MARGIN_LEFT_PAGE;

        Log.d("ccm", "Table :" + "Boundary left = " + PDF_REPORT_MARGIN_LEFT_PAGE);
        Log.d("ccm", "Table :" + "Width = " + tableWidth);

        final float boundaryRight = PDF_REPORT_MARGIN_LEFT_PAGE + tableWidth;

        Log.d("ccm", "Table :" + "Boundary right = " + boundaryRight);

        Log.d("ccm", "Table :" + "Start with nextX = " + nextX);

        for (int i = 0; i <= cols.length + 1; i++) {

            Log.d("ccm", "Table :" + "Column = " + i + ",  nextX = " + nextX);

            // Draw the table line
            page.moveTo(nextX, boundaryTop);
            page.lineTo(nextX, boundaryTop - tableHeight);
            page.stroke();

            switch (i) {
                case 0:
                    nextX += cols[0];
                    break;
                case 1:
                case 2:
                    nextX += cols[1];
                    break;
                default:
                    nextX += (boundaryRight - nextX);
                    break;

            } // End nextX switch

        } // End column

        // Write the entries for the table
        page.setFont(boldTable, PDF_REPORT_FONT_SIZE_TABLE_ENTRY);

        float textY = height - (PDF_REPORT_TABLE_ROW_HEIGHT - PDF_REPORT_TABLE_CELL_PADDING_BOTTOM);

        Log.d("ccm", "textStartingY = " + (height - PDF_REPORT_TABLE_CELL_PADDING_BOTTOM - 12));

        Log.d("ccm", "offsetY = " + textY);

        for (int i = 0; i < rows; i++) {

            Log.d("ccm", "Table :" + "Start with textX = " + 25f);

            // Write the text
            float textX = 25;

            for (int j = 0; j < 4; j++) {

                Log.d("ccm", "Table :" + "Column = " + j + ",  textX = " + textX);

                String text = table[i][j];

                page.beginText();
                page.newLineAtOffset(textX, textY);
                page.showText(text);
                page.endText();

                switch (j) {

                    case 0:
                        textX += cols[0];
                        break;

                    case 1:
                    case 2:
                        textX += cols[1];
                        break;

                    default:
                        textX = 0;
                        break;

                } // End write the text
            }

            textY -= PDF_REPORT_TABLE_ROW_HEIGHT;
        }

        height = textY - PDF_REPORT_MARGIN_BOTTOM_TABLE;
        return height;
    } // End addTableOld

    /**
     * Add a Image header to the selected page
     *
     * @param context       : The app context
     * @param contentStream : The pdf page on which the header should be added
     * @param regularTable  : The font
     * @param height        : The height used for the imageHeader
     * @return float : Returns the height which can be used for the next additions to this page
     * @throws Exception : The file operation can raise a exception
     */
    public static float addImageHeader(Context context, PDPageContentStream contentStream, PDFont regularTable, float height) throws Exception {

        // Grey 20-point title. The colour stays set after endText, and addImageName sets black
        // again.
        contentStream.beginText();
        contentStream.newLineAtOffset(PDF_REPORT_MARGIN_LEFT_PAGE, height);
        contentStream.setNonStrokingColor(128, 128, 128);
        contentStream.setFont(regularTable, PDF_REPORT_FONT_SIZE_IMAGE_HEADER);
        contentStream.showText(context.getString(R.string.images_pdf));

        // Need to close the stream before adding more text
        contentStream.endText();

        // Calculate new height for the comming content block
        height = height - PDF_REPORT_MARGIN_BOTTOM_TEXT;

        return height;
    } // End addImageHeader

    /**
     * Add a Image name to the selected page
     *
     * @param context       : The app context
     * @param contentStream : The pdf page on which the Image name should be added
     * @param regularTable  : The font
     * @param height        : The height on the page on which the image name should start
     * @param title         : The name of the image
     * @return float : Returns the height which can be used for the next additions to this page
     * @throws Exception : The file operation can raise a exception
     */
    public static float addImageName(Context context, PDPageContentStream contentStream, PDFont regularTable, float height, String title) throws Exception {

        contentStream.beginText();
        contentStream.newLineAtOffset(PDF_REPORT_MARGIN_LEFT_PAGE, height);
        contentStream.setNonStrokingColor(0, 0, 0);
        contentStream.setFont(regularTable, PDF_REPORT_FONT_SIZE_IMAGE_HEADER);

        // The image name uses the same 20-point size as the images header and is not wrapped.
        contentStream.showText(context.getString(R.string.images_name_pdf) + ": " + cleanupStringForPdf(title));

        // Need to close the stream before adding more text
        contentStream.endText();

        // Calculate new height for the comming content block
        height = height - PDF_REPORT_MARGIN_BOTTOM_TEXT;

        return height;
    } // End addImageName

    /**
     * Add a image to the pdf page
     *
     * @param context       : The app context
     * @param document      : The pdf document
     * @param contentStream : The pdf page on which the image should be added
     * @param rectanglePage : The size of the paper
     * @param height        : Add the height on the page on which the image should start
     * @param bitmap        : The bitmap represents the image
     * @return float : Returns the height which can be used for the next additions to this page
     * @throws Exception : The file operation can raise a exception
     */
    public static float addImageBitmap(Context context, PDDocument document, PDPageContentStream
            contentStream, PDRectangle rectanglePage, float height, Bitmap bitmap) throws Exception {

        // The bitmap is compressed to JPEG once, and those bytes are embedded as a DCT-encoded
        // image. JPEG keeps no alpha channel.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

        PDImageXObject pdfImage = new PDImageXObject(document,
                new ByteArrayInputStream(stream.toByteArray()),
                COSName.DCT_DECODE, bitmap.getWidth(),
                bitmap.getHeight(), 8, PDDeviceRGB.INSTANCE);

        Log.d("ccm", "---------------------------------------");
        Log.d("ccm", "image width : " + String.valueOf(bitmap.getWidth()));
        Log.d("ccm", "image height : " + String.valueOf(bitmap.getHeight()));

        // Calculate the image size
        float pageWidth = rectanglePage.getWidth() - PDF_REPORT_MARGIN_LEFT_PAGE - PDF_REPORT_MARGIN_RIGHT_PAGE;
        // This simplifies to height - 40, the space between the cursor and the bottom margin.
        float pageHeight = rectanglePage.getHeight() - (rectanglePage.getHeight() - height) - PDF_REPORT_MARGIN_BOTTOM_PAGE;

        Log.d("ccm", "page width : " + String.valueOf(pageWidth));
        Log.d("ccm", "page height : " + String.valueOf(pageHeight));

        float scale = calcScaleForImage(bitmap, pageWidth, pageHeight);

        Log.d("ccm", "image scale : " + String.valueOf(scale));

        // Set the defaultimage size
        float widthImage = bitmap.getWidth() * scale;
        float heightImage = bitmap.getHeight() * scale;

        Log.d("ccm", "scaled image width : " + String.valueOf(widthImage));
        Log.d("ccm", "scaled image height : " + String.valueOf(heightImage));

        // The image is centred horizontally between the margins and vertically within that space.
        float x = PDF_REPORT_MARGIN_LEFT_PAGE + (pageWidth / 2) - (widthImage / 2);
        float y = height - ((pageHeight / 2) + (heightImage / 2));

        // Add the image to the page
        contentStream.drawImage(pdfImage, x, y, widthImage, heightImage);

        // The cursor is returned unchanged, so nothing is laid out below the image on the same
        // page.
        return height;
    } // End addImageBitmap

    /**
     * Add a graph to the selected page
     *
     * @param doc           : The pdf document
     * @param contentStream : The pdf page on which the graph should be added
     * @param rectManual    : The size of the paper
     * @param height        : The height on the page on which the graph should start
     * @param fileUri       : The path where the graph is located on the device, used if no bitmap is given
     * @param bitmap        : The image to add, or null to load it from fileUri
     * @return float : Returns the height which can be used for the next additions to this page
     * @throws Exception : The file operation can raise a exception
     */
    public static float addGraph(PDDocument doc, PDPageContentStream
            contentStream, PDRectangle rectManual, float height, String fileUri, Bitmap bitmap) throws Exception {

        // With a null bitmap, the graph is decoded from fileUri, which is a plain file path.
        // BitmapFactory returns null for data it cannot decode, and bitmap.getHeight below then
        // throws.
        if (bitmap == null) {
            // Create image from file with uri of the graph
            File file = new File(fileUri);
            FileInputStream fileInputStream = new FileInputStream(file);

            bitmap = BitmapFactory.decodeStream(fileInputStream);
            fileInputStream.close();
        }

        Log.d("ccm", "Graph original> height: " + bitmap.getHeight() + ", width: " + bitmap.getWidth());

        // Calculate the image size
        float pageWidth = rectManual.getWidth() - PDF_REPORT_MARGIN_LEFT_PAGE - PDF_REPORT_MARGIN_RIGHT_PAGE;
        // This simplifies to height - 40. Example on the final page: a cursor of 742 leaves 555 ×
        // 702. A 1080 × 720 graph is landscape and too wide, so scale = 555 / 1080 ≈ 0.514. It is
        // drawn about 555 × 370 at x = 20, y = 742 - (351 + 185) = 206.
        float pageHeight = rectManual.getHeight() - (rectManual.getHeight() - height) - PDF_REPORT_MARGIN_BOTTOM_PAGE;

        float scale = calcScaleForImage(bitmap, pageWidth, pageHeight);
        Log.d("ccm", "Graph scale : " + String.valueOf(scale));

        // Set the defaultimage size
        float widthChart = bitmap.getWidth() * scale;
        float heightChart = bitmap.getHeight() * scale;

        Log.d("ccm", "scaled Graph width : " + String.valueOf(widthChart));
        Log.d("ccm", "scaled Graph height : " + String.valueOf(heightChart));

        // Calc the x axis for image position
        float x = PDF_REPORT_MARGIN_LEFT_PAGE + (pageWidth / 2) - (widthChart / 2);

        // Calc the y axis for image position
        float y = height - ((pageHeight / 2) + (heightChart / 2));

        // Add the graph to the page
        PDImageXObject pdImage = LosslessFactory.createFromImage(doc, bitmap);

        // LosslessFactory embeds the pixels without lossy compression and keeps transparency as a
        // soft mask.
        contentStream.drawImage(pdImage, x, y, widthChart, heightChart);

        // The cursor is returned unchanged, so nothing is laid out below a graph on the same page.
        return height;
    } // End addGraph

    /**
     * @param bitmap
     * @param availWidth
     * @param availHeight
     * @return float: Scale of the bitmap. (Math: 1: pix == actual size, samller: image scale down, bigger: image scale up)
     */
    private static float calcScaleForImage(Bitmap bitmap, float availWidth, float availHeight) {
        // The longer side picks the scale: width for landscape, height for portrait or square
        // images; the scale is then cut so that the other side fits as well. Upscaling is capped
        // at 2. If one side exactly equals the space and the other is smaller, neither branch
        // applies and the scale stays 1. Example: a 200 × 100 image in 555 × 642 gives
        // min(2.775, 2) = 2 and is drawn 400 × 200.
        float scale = 1f;
        Log.d("ccm", "Calc scale for graph/image");

        // Check if image is too big
        if (bitmap.getWidth() > availWidth || bitmap.getHeight() > availHeight) {

            Log.d("ccm", "Too big will be scaled down");

            // Check for landscape or portrate
            if (bitmap.getWidth() > bitmap.getHeight()) {
                Log.d("ccm", "Landscape");

                // Landscape
                scale = availWidth / bitmap.getWidth();
            } else {

                // Portrate
                Log.d("ccm", "Portrait");
                scale = availHeight / bitmap.getHeight();
            }
        } else if (bitmap.getWidth() < availWidth && bitmap.getHeight() < availHeight) {

            Log.d("ccm", "Too small will be enlarged");

            // Check for landscape or portrate
            if (bitmap.getWidth() > bitmap.getHeight()) {
                Log.d("ccm", "Landscape");

                // Landscape
                scale = Math.min(availWidth / bitmap.getWidth(), 2f);
            } else {

                // portrate
                Log.d("ccm", "Portrait");
                scale = Math.min(availHeight / bitmap.getHeight(), 2f);
            }
        }
        // The image must fit the other side as well
        scale = Math.min(scale, Math.min(availWidth / bitmap.getWidth(), availHeight / bitmap.getHeight()));
        return scale;
    } // End calcScaleForImage

    /**
     * Check if a new page is required
     *
     * @param height        : The actual height of the current page
     * @param table         : Add a table to the calculation
     * @return boolean : If a new page is required then return true
     */
    public static boolean isNewPageRequired(float height, String[][] table) {

        // The table fits when the cursor, less 18 points per row (header row included), stays
        // above the 40-point bottom margin. The 30-point gap after the table is not counted.
        // Example: height 200 with 9 rows gives 200 - 162 = 38, so a new page is started.
        final int rows = table.length;
        float tempHeight = height;
        if (table != null) {
            tempHeight -= rows * PDF_REPORT_TABLE_ROW_HEIGHT;
        }

        // Check if the table would fit on the current page
        if (isNewPageRequired(height) || tempHeight <= PDF_REPORT_MARGIN_BOTTOM_PAGE) {

            return true;
        }

        return false;
    } // End isNewPageRequired

    /**
     * Check if a new page is required
     *
     * @param height        : The actual height of the current page
     * @return boolean : If a new page is required then return true
     */
    public static boolean isNewPageRequired(float height) {

        // Check if the bottom margin of the page is reached
        if (height <= PDF_REPORT_MARGIN_BOTTOM_PAGE) {

            // Only the given height is tested against the 40-point bottom margin. Callers about to
            // draw a topic header (90 points) or a position header (60 points) pass the cursor less
            // that height, so the header stays above the margin.
            return true;
        }

        return false;
    } // End isNewPageRequired

    /**
     * Create a new page for the pdf document
     *
     * @param document            : The pdf document container
     * @param contentStream       : The pdf page
     * @return PDPageContentStream : The new created empty page
     * @throws Exception : The operation can throw exception
     */
    public static PDPageContentStream createNewPage(PDDocument document, PDPageContentStream contentStream) throws Exception {

        // The previous page's stream must be closed before the next page is started, so that its
        // drawing is written to that page. A null stream, as on the first call, skips the close.
        if (contentStream != null)

            // Need to be close in every iteration before creating a new page
            contentStream.close();

        // Creating a page
        PDPage page = new PDPage(PDRectangle.A4);
        // The page is A4 and gets a fresh stream. Callers must draw only through the returned
        // stream from here on and add the page header themselves.
        document.addPage(page);

        // Creaing a new page stream
        PDPageContentStream newContentStream = new PDPageContentStream(document, page);

        Log.d("ccm", "New page created");

        // Return the page stream
        return newContentStream;
    } // End createNewPage


    /* Cleanup for PDF */

    /**
     * Replace all line breaks with the unicode replacement character.
     *
     * @param in The String whose line breaks should be replaced.
     * @return The in String without line breaks.
     */
    private static String cleanupStringForPdf(String in) {

        // The CRLF pair is replaced first so that it becomes one U+FFFD instead of two. The lone
        // \n and \r passes then catch whatever is left. showText cannot encode line-break control
        // characters with the embedded fonts, so any free text passes through here first. The
        // argument must not be null, because replace is called on it directly.
        return in.replace("\r\n", "\uFFFD").replace("\n", "\uFFFD").replace("\r", "\uFFFD");
    } // End cleanupStringForPdf
} // End ======================================= PdfReport =======================================
