/*
 * Drives the ImageFolder activity for one property through its photo workflow with Robolectric.
 * The tests cover adding pictures from the gallery or camera, naming them, viewing one enlarged,
 * renaming, deleting (including a cloud copy), the photo limit that leads to PurchaseActivity, and
 * the permission prompts. Each test starts from setUp, which resets app state, signs in and grants
 * camera and storage permissions. Helpers open the activity, click through the add popup, answer
 * the pending picker request with a generated JPEG and type a name into the naming card. The
 * nested MediaStore shadow decodes the picked file, so the bitmap sizes the app sees match the
 * generated ones, and results are read back through ImageDatabase queries, toasts, view visibility
 * and started intents.
 */
package com.jallemex.constructioncostmanager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.jallemex.constructioncostmanager.Activity.ImageFolder;
import com.jallemex.constructioncostmanager.Activity.PurchaseActivity;
import com.jallemex.constructioncostmanager.Database.ImageDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J10: a property's photos: add by gallery or camera with a unique name, view large, rename, delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhotosTest.DecodingMediaImages.class)
public class PhotosTest {

    /**
     * Sent as the "property_name" extra to every ImageFolder these tests open; rows saved under
     * other property names (such as "Cabin") are not this folder's photos.
     */
    private static final String PROPERTY = "Villa";

    @Before
    public void setUp() throws ReflectiveOperationException {
        // Runs before every test, so rows and permissions left by an earlier test never carry
        // over.
        grantPhotoPermissions();
    }

    @Test
    public void addByGalleryAndCameraViewRenameDelete() throws IOException {
        ImageFolder folder = open();
        // With no stored photos the empty-folder text is shown.
        assertEquals(View.VISIBLE, folder.findViewById(R.id.no_file).getVisibility());

        // An 80x60 gallery pick followed by an empty name is refused with a toast and nothing is
        // saved, so the same picked image can then be named "Front".
        pick(folder, R.id.from_gallery, Intent.ACTION_GET_CONTENT, 80, 60);
        name(folder, "");
        assertEquals(folder.getString(R.string.file_name_can_not_be_empty), ShadowToast.getTextOfLatestToast());
        name(folder, "Front");
        // A 30x70 camera pick named "Front" again is refused as a duplicate within this property;
        // renaming it "Back" gives exactly two rows.
        pick(folder, R.id.from_camera, MediaStore.ACTION_IMAGE_CAPTURE, 30, 70);
        name(folder, "Front");
        assertEquals(folder.getString(R.string.already_you_have_image_with_this_name), ShadowToast.getTextOfLatestToast());
        name(folder, "Back");
        assertEquals(2, ImageDatabase.find(ImageDatabase.class, "property_Name = ?", PROPERTY).size());
        assertEquals(View.GONE, folder.findViewById(R.id.no_file).getVisibility());

        RecyclerView grid = folder.findViewById(R.id.image_recycler);
        // Rows appear in the order the photos were added, so "Back" sits at index 1.
        View back = row(grid, 1);
        assertEquals("Back", ((TextView) back.findViewById(R.id.file_name)).getText().toString());
        back.findViewById(R.id.property_image_file).performClick();
        PhotoView large = folder.findViewById(R.id.photo_view);
        assertEquals(View.VISIBLE, large.getVisibility());
        // The enlarged view carries the full 30x70 camera image; without the decoding shadow it
        // would be a blank 100x100 bitmap.
        Bitmap shown = ((BitmapDrawable) large.getDrawable()).getBitmap();
        assertEquals(30, shown.getWidth());
        assertEquals(70, shown.getHeight());
        // Back closes the enlarged view rather than leaving the activity.
        folder.onBackPressed();
        assertEquals(View.GONE, large.getVisibility());

        back.findViewById(R.id.edit_image).performClick();
        EditText rename = folder.findViewById(R.id.image_name_edit);
        // The rename field opens prefilled with the current name.
        assertEquals("Back", rename.getText().toString());
        rename.setText("Garden");
        folder.findViewById(R.id.done).performClick();
        // A rename replaces the stored name instead of adding a second row.
        assertEquals(1, ImageDatabase.find(ImageDatabase.class, "image_Name = ?", "Garden").size());
        assertEquals(0, ImageDatabase.find(ImageDatabase.class, "image_Name = ?", "Back").size());

        View front = row(grid, 0);
        front.findViewById(R.id.delete_image).performClick();
        // Deletion only happens after the dialog's positive button; idling lets the posted removal
        // and list refresh finish before the checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        List<ImageDatabase> left = ImageDatabase.find(ImageDatabase.class, "property_Name = ?", PROPERTY);
        assertEquals(1, left.size());
        assertEquals("Garden", left.get(0).getImageName());
        assertEquals(1, grid.getAdapter().getItemCount());
    }

    @Test
    public void sixteenthPhotoOfAnUnpaidUserOpensPurchase() {
        // Fifteen photos stored directly under another property are enough to reach the limit, so
        // the limit counts photos across properties.
        for (int i = 0; i < 15; i++) photo("Cabin", "photo " + i, null);
        ImageFolder folder = open();
        folder.findViewById(R.id.image_add).performClick();
        Intent purchase = shadowOf(folder).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        assertEquals(PROPERTY, purchase.getStringExtra("property_name"));
        assertTrue(purchase.getBooleanExtra("intent.hint_premium_required.limit_reached", false));
        // At the limit the camera/gallery popup stays hidden and PurchaseActivity is started
        // instead, carrying the property and the limit flag.
        assertEquals(View.GONE, folder.findViewById(R.id.camera_gallery_popup).getVisibility());
    }

    @Test
    public void namesAreUniquePerPropertyAndARenameCannotBeEmpty() throws IOException {
        // "Front" under "Cabin" does not block "Front" in this property: names only have to be
        // unique within one property.
        photo("Cabin", "Front", null);
        ImageFolder folder = open();
        pick(folder, R.id.from_gallery, Intent.ACTION_GET_CONTENT, 40, 40);
        name(folder, "Front");
        assertEquals(1, ImageDatabase.find(ImageDatabase.class, "property_Name = ? and image_Name = ?", PROPERTY, "Front").size());

        row(folder.findViewById(R.id.image_recycler), 0).findViewById(R.id.edit_image).performClick();
        ((EditText) folder.findViewById(R.id.image_name_edit)).setText("");
        folder.findViewById(R.id.done).performClick();
        assertEquals(folder.getString(R.string.file_name_can_not_be_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, folder.findViewById(R.id.edit_image_name).getVisibility());
        assertEquals(1, ImageDatabase.find(ImageDatabase.class, "property_Name = ? and image_Name = ?", PROPERTY, "Front").size());
    }

    @Test
    public void deletingAnUploadedPhotoRemovesItsCloudCopyAndTheLastLeavesTheNoFileText() {
        // A nanoTime suffix gives each run its own storage path, so objects from earlier runs
        // never collide with this one.
        StorageReference cloud = FirebaseStorage.getInstance().getReference().child("photos/villa-front-" + System.nanoTime());
        cloud.putBytes(new byte[]{1, 2, 3});
        // The download URL is stored as the photo's url, which is what links the local row to its
        // cloud object.
        photo(PROPERTY, "Front", cloud.getDownloadUrl().getResult().toString());
        ImageFolder folder = open();
        RecyclerView grid = folder.findViewById(R.id.image_recycler);
        row(grid, 0).findViewById(R.id.delete_image).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertEquals(0, ImageDatabase.count(ImageDatabase.class));
        // Fetching the object's bytes fails after the delete, showing the cloud copy was removed
        // along with the row.
        assertFalse(cloud.getBytes(1024).isSuccessful());
        // When the last photo goes, the adapter is detached rather than left empty, and the
        // no-file text comes back.
        assertNull(grid.getAdapter());
        assertEquals(View.VISIBLE, folder.findViewById(R.id.no_file).getVisibility());
    }

    @Test
    public void galleryWithoutPermissionAsksAndOpensOnceGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ImageFolder folder = open();
        folder.findViewById(R.id.image_add).performClick();
        folder.findViewById(R.id.from_gallery).performClick();
        // A denied storage permission makes the gallery card request it with request code 101
        // instead of opening the picker.
        assertEquals(101, shadowOf(folder).getLastRequestedPermission().requestCode);
        // Takes one queued for-result start off the list, so the later assertion reads the start
        // made after the grant.
        shadowOf(folder).getNextStartedActivityForResult();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Simulates the system's grant callback; the 300 ms idle then lets the delayed picker
        // launch run.
        folder.onRequestPermissionsResult(101, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(folder).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void cameraAllowedInAppSettingsOpensOnceOnReturnAndNotOnLaterResumes() throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ActivityController<ImageFolder> controller = Robolectric.buildActivity(ImageFolder.class,
                new Intent().putExtra("property_name", PROPERTY)).setup();
        ImageFolder folder = controller.get();
        folder.findViewById(R.id.image_add).performClick();
        folder.findViewById(R.id.from_camera).performClick();
        // The first camera tap only requests the permission; this takes that request off the
        // queue.
        shadowOf(folder).getNextStartedActivityForResult();
        // asked before, so the second tap offers the app's settings
        folder.findViewById(R.id.from_camera).performClick();
        AppTestSupport.confirm();
        ShadowActivity.IntentForResult settings = shadowOf(folder).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());

        // Granting while the settings screen is open and returning RESULT_CANCELED mirrors a user
        // who allowed the camera there; the next resume opens the camera exactly once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(folder).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        controller.pause().resume();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        answerPicker(folder, MediaStore.ACTION_IMAGE_CAPTURE, 30, 30);
        // After that one camera launch, nothing else was started.
        assertNull(shadowOf(folder).getNextStartedActivityForResult());
        controller.pause().resume();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // A later pause and resume must not open the camera again.
        assertNull(shadowOf(folder).getNextStartedActivityForResult());
    }

    @Test
    public void aPhotoStoredUnderAnotherAccountCanBeRenamed() {
        photo(PROPERTY, "Porch", null);
        // Raw SQL moves the row to a different account; the folder still lists it under this
        // property, and the rename below is applied to it.
        ImageDatabase.executeQuery("UPDATE IMAGE_DATABASE SET USER_ID = ?", "other@example.com");
        ImageFolder folder = open();
        row(folder.findViewById(R.id.image_recycler), 0).findViewById(R.id.edit_image).performClick();
        ((EditText) folder.findViewById(R.id.image_name_edit)).setText("Deck");
        folder.findViewById(R.id.done).performClick();
        assertEquals("Deck", ImageDatabase.first(ImageDatabase.class).getImageName());
    }

    // ---------------------------------------------------------------------------------------------

    /** Robolectric answers MediaStore.Images.Media.getBitmap with a blank 100x100 bitmap; this decodes the picked file as Android does. */
    @Implements(MediaStore.Images.Media.class)
    public static class DecodingMediaImages {
        /**
         * Replaces MediaStore.Images.Media.getBitmap for every test in this class.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
            // Reading through the resolver works both for FileProvider Uris from the gallery path
            // and for the EXTRA_OUTPUT Uri the camera path wrote; decodeStream returns null for
            // bytes it cannot decode.
            try (InputStream in = cr.openInputStream(url)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** Signed in, camera and storage allowed. */
    static void grantPhotoPermissions() throws ReflectiveOperationException {
        // Reset comes first, so the sign-in and grants below apply to a fresh state.
        AppTestSupport.reset();
        AppTestSupport.signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    static View row(RecyclerView recycler, int i) {
        // Idling first applies any pending adapter updates; getChildAt counts laid-out children,
        // which match adapter positions only while every row is on screen.
        AppTestSupport.idle();
        return AppTestSupport.laidOut(recycler).getChildAt(i);
    }

    /**
     * Answers the picker the app started as the system app would, with a w x h JPEG: the gallery hands
     * back a content Uri of the app's FileProvider, the camera writes into the EXTRA_OUTPUT Uri.
     */
    static void answerPicker(Activity a, String action, int w, int h) throws IOException {
        // Takes the app's latest for-result start off the queue; asserting its action ensures the
        // expected picker was opened.
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The fill colour depends on the size, e.g. 30x70 gives rgb(30, 70, 90).
        bitmap.eraseColor(Color.rgb(w, h, 90));
        // A nanoTime file name keeps several picks in one test from overwriting each other.
        File file = new File(a.getExternalFilesDir(null), "pick_" + System.nanoTime() + ".jpg");
        // The gallery path hands back a new file exposed through the FileProvider whose authority
        // is the package name; the camera path writes wherever the app asked.
        Uri output = action.equals(Intent.ACTION_GET_CONTENT) ? FileProvider.getUriForFile(a, a.getPackageName(), file)
                : (Uri) request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = a.getContentResolver().openOutputStream(output)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Only the gallery result carries a data Uri; the camera result has no data because the
        // app already knows the output Uri it supplied.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK,
                action.equals(Intent.ACTION_GET_CONTENT) ? new Intent().setData(output) : null);
    }

    /**
     * Stores a 20x20 JPEG as Base64 under the signed-in account, bypassing the UI, so no limit or
     * name check applies.
     */
    private static void photo(String property, String name, String url) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        new ImageDatabase(name, Base64.encodeToString(jpeg.toByteArray(), Base64.DEFAULT), property, AppTestSupport.EMAIL, url).save();
    }

    private ImageFolder open() {
        ImageFolder folder = Robolectric.buildActivity(ImageFolder.class,
                new Intent().putExtra("property_name", PROPERTY)).setup().get();
        // setup has already run create, start and resume; idling flushes posted work such as the
        // initial load.
        AppTestSupport.idle();
        return folder;
    }

    /** Add button, camera or gallery card, then the picker's answer with a JPEG of the given size. */
    private void pick(ImageFolder folder, int source, String action, int w, int h) throws IOException {
        folder.findViewById(R.id.image_add).performClick();
        // The add button must first show the camera/gallery popup.
        assertEquals(View.VISIBLE, folder.findViewById(R.id.camera_gallery_popup).getVisibility());
        folder.findViewById(source).performClick();
        // The picker launch is posted with a delay; idling 300 ms makes it happen before
        // answerPicker takes it off the queue.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        answerPicker(folder, action, w, h);
        // After a successful pick, the naming card is shown.
        assertEquals(View.VISIBLE, folder.findViewById(R.id.popup_image_cardview).getVisibility());
    }

    private void name(ImageFolder folder, String name) {
        ((EditText) folder.findViewById(R.id.popup_image_cardview).findViewById(R.id.file_name)).setText(name);
        folder.findViewById(R.id.add_this_image).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
