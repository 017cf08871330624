/*
 * Shows the images stored for one property, named by the "property_name" intent extra, in a
 * two-column grid, and lets the user add, rename and view them. Adding runs from the floating
 * button through a camera/gallery chooser and the runtime permission checks, with a settings
 * redirect remembered in SharedPreferences. It then goes through FilePickUtils to the onFileChoose
 * callback, which shrinks and JPEG-compresses the picture into byteArrayImage; uploadFileFunc
 * stores that Base64-encoded as an ImageDatabase row. Renaming relies on imageName, set by a grid
 * item click, and finishes in doneclick; both saves mark the "Synchronize" preferences as
 * modified. Overlays are CardViews toggled with YoYo fades and closed in a fixed order by back and
 * up navigation, and a BillingProcessor decides whether adding needs a purchase first.
 */
package com.jallemex.constructioncostmanager.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.firebase.auth.FirebaseAuth;
import com.imagepicker.FilePickUtils;
import com.imagepicker.LifeCycleCallBackManager;
import com.jallemex.constructioncostmanager.Adapter.ImageListAdapter;
import com.jallemex.constructioncostmanager.Database.ImageDatabase;
import com.jallemex.constructioncostmanager.R;
import com.jallemex.constructioncostmanager.utils.Constant;
import com.jallemex.constructioncostmanager.utils.FirebaseLogEvent;
import com.jallemex.constructioncostmanager.utils.ImageHelper;
import com.jallemex.constructioncostmanager.utils.Log;
import com.jallemex.constructioncostmanager.utils.PaidContentHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Implements OnKeyListener so Enter in either name field saves, and IBillingHandler so the billing
 * processor built in onCreate reports purchases and errors back here.
 */
public class ImageFolder extends AppCompatActivity implements View.OnKeyListener, BillingProcessor.IBillingHandler {
    Toolbar toolbar;
    /**
     * Starts as the intent extra and is overwritten with the clicked item's property name on each
     * grid item click, so later queries use whatever the last click set.
     */
    String propertyName;
    TextView noFile;
    RecyclerView imageRecycler;
    RecyclerView.LayoutManager layoutManager;
    ImageListAdapter imageListAdapter;
    LinearLayout parentLayoutImageFOlder;
    FloatingActionButton floatingButtonImageAdd;
    CardView popup_image_cardview;
    AutoCompleteTextView image_name_edit;
    CardView cameraGalleryPopUp;
    CardView fromCamera, fromGallery;
    ImageView capturedImage;
    Button uploadFile;
    AutoCompleteTextView fileName;
    LayoutInflater inflater;
    FilePickUtils filePickUtils;
    LifeCycleCallBackManager lifeCycleCallBackManager;
    /**
     * Holds the compressed JPEG of the last picked image between onFileChoose and uploadFileFunc;
     * onFileChoose resets it to null before each read.
     */
    byte[] byteArrayImage;
    PhotoView photoView;
    /**
     * Set only by a grid item click; doneclick uses it to find the row being renamed.
     */
    String imageName;
    BillingProcessor billingProcessor;
    CardView edit_image_name;
    Button done;

    private static final String LOG_TAG = "ccm";

    //region local attributes related to app-permissions
    private SharedPreferences permissionStatus;
    /**
     * Request codes kept distinct so onRequestPermissionsResult and onActivityResult can tell
     * camera from gallery, and the dialog callbacks from the return from the settings screen.
     */
    private static final int PERMISSION_CALLBACK_CAMERA_CONSTANT = 100;
    private static final int PERMISSION_CALLBACK_GALLERY_CONSTANT = 101;
    private static final int REQUEST_PERMISSION_SETTING_CAMERA = 102;
    private static final int REQUEST_PERMISSION_SETTING_GALLERY = 103;
    /**
     * Set just before opening the app settings screen, so that the next onPostResume or
     * onActivityResult re-checks the permissions once and then clears the flag.
     */
    private boolean sentToSettingsCamera = false;
    private boolean sentToSettingsGallery = false;
    /**
     * Field initializers run before onCreate, so this refers to the activity itself and serves as
     * the Context for dialogs, permission calls and toasts.
     */
    Activity context = ImageFolder.this;
    //endregion local attributes related to app-permissions

    String[] permissionsRequiredCamera = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Gallery picking needs only read-storage access; the camera array above pairs camera with
     * write-storage, and every camera check reads both of its entries, index 0 and 1.
     */
    String[] permissionsRequiredGallery = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};


    //region Override Activity default methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of steps matters. Views are looked up before listeners are attached, and the
        // billing processor exists before clickListener wires the floating button that queries it.
        // The FilePickUtils helper takes the onFileChoose field, which is already initialised when
        // onCreate runs.
        super.onCreate(savedInstanceState);
        setContentView(com.jallemex.constructioncostmanager.R.layout.activity_image_folder);

        this.permissionStatus = getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);
        toolbar = findViewById(com.jallemex.constructioncostmanager.R.id.toolbar);
        propertyName = getIntent().getStringExtra("property_name");
        noFile = findViewById(com.jallemex.constructioncostmanager.R.id.no_file);
        imageRecycler = findViewById(com.jallemex.constructioncostmanager.R.id.image_recycler);
        parentLayoutImageFOlder = findViewById(com.jallemex.constructioncostmanager.R.id.parent_layout_imageFOlder);
        floatingButtonImageAdd = findViewById(com.jallemex.constructioncostmanager.R.id.image_add);
        popup_image_cardview = findViewById(com.jallemex.constructioncostmanager.R.id.popup_image_cardview);
        image_name_edit = findViewById(com.jallemex.constructioncostmanager.R.id.image_name_edit);
        // Routes key events from the rename field to onKey, which dispatches by view id to
        // doneclick.
        image_name_edit.setOnKeyListener(this);
        cameraGalleryPopUp = findViewById(com.jallemex.constructioncostmanager.R.id.camera_gallery_popup);

        fromCamera = findViewById(com.jallemex.constructioncostmanager.R.id.from_camera);
        fromGallery = findViewById(com.jallemex.constructioncostmanager.R.id.from_gallery);
        capturedImage = findViewById(com.jallemex.constructioncostmanager.R.id.captured_image);

        uploadFile = findViewById(com.jallemex.constructioncostmanager.R.id.add_this_image);
        this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        fileName = findViewById(com.jallemex.constructioncostmanager.R.id.file_name);
        // Routes key events from the new-image name field to onKey, which dispatches by view id to
        // uploadFileFunc.
        fileName.setOnKeyListener(this);

        photoView = findViewById(com.jallemex.constructioncostmanager.R.id.photo_view);
        edit_image_name = findViewById(com.jallemex.constructioncostmanager.R.id.edit_image_name);
        done = findViewById(com.jallemex.constructioncostmanager.R.id.done);

        this.billingProcessor = new com.anjlab.android.iab.v3.BillingProcessor(
                ImageFolder.this
                , "YOUR_LICENSE_KEY"
                , this);

        //Load owned In-App purchases where we have the products
        this.billingProcessor.loadOwnedPurchasesFromGoogle();

        // The callback manager has to receive this activity's permission and activity results;
        // both overrides below forward them so that a picked file reaches onFileChoose.
        this.filePickUtils = new FilePickUtils(ImageFolder.this, this.onFileChoose);
        this.lifeCycleCallBackManager = filePickUtils.getCallBackManager();

        setSupportActionBar(toolbar);
        addBackButton();

        // Puts both popups into their hidden state before the grid is loaded and the listeners are
        // attached.
        hideAddfromCameraGalleryPopUp();
        getImagesFromTheDatabase();
        clickListener();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        //handle result --> get Camera related Permission : callback
        if (requestCode == PERMISSION_CALLBACK_CAMERA_CONSTANT) {
            Log.i(LOG_TAG, "ImageFolder" + "-->onRequestPermissionsResult-->" + " with camera callback");
            boolean allgranted = false;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allgranted = false;
                    break;
                }
                allgranted = true;
            }

            if (allgranted) {
                proceedAfterPermissionFromCamera();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(context, permissionsRequiredCamera[0])
                    ||
                    ActivityCompat.shouldShowRequestPermissionRationale(context, permissionsRequiredCamera[1])) {
                //Show Information about why you need the permission

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // Reached when a permission was denied but the system still allows asking. OK
                // repeats the request, whose result comes back to this same branch; Cancel just
                // closes the dialog.
                builder.setTitle(R.string.dialogTitlePermissionCamera);
                builder.setMessage(R.string.dialogMessagePermissionCamera);
                builder.setPositiveButton(R.string.action__ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        ActivityCompat.requestPermissions(context, permissionsRequiredCamera, PERMISSION_CALLBACK_CAMERA_CONSTANT);
                    }
                });
                builder.setNegativeButton(R.string.action__cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            } else {
                // Denied with no rationale to show, so the only thing left is a toast; the
                // settings redirect is offered only from the chooser buttons.
                Toast.makeText(getBaseContext(), R.string.msg__unable_to_get_permission, Toast.LENGTH_LONG).show();
                Log.w(LOG_TAG, "ImageFolder" + "-->onRequestPermissionsResult-->" + " Unable to get Permission CAMERA");
            }
        }

        //handle result --> get Gallery related Permission : callback
        if (requestCode == PERMISSION_CALLBACK_GALLERY_CONSTANT) {
            Log.i(LOG_TAG, "ImageFolder" + "-->onRequestPermissionsResult-->" + " with gallery callback");
            // Same all-granted check as the camera branch, over the single read-storage
            // permission.
            boolean allgranted = false;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allgranted = false;
                    break;
                }
                allgranted = true;
            }

            if (allgranted) {
                proceedAfterPermissionFromGallery();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(context, permissionsRequiredGallery[0])) {
                //Show Information about why you need the permission

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // Rationale dialog for the gallery; OK re-requests, and the result lands back in
                // this branch.
                builder.setTitle(R.string.dialogTitlePermissionGallery);
                builder.setMessage(R.string.dialogMessagePermissionGallery);
                builder.setPositiveButton(R.string.action__ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        ActivityCompat.requestPermissions(context, permissionsRequiredGallery, PERMISSION_CALLBACK_GALLERY_CONSTANT);
                    }
                });
                builder.setNegativeButton(R.string.action__cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            } else {
                Toast.makeText(getBaseContext(), R.string.msg__unable_to_get_permission, Toast.LENGTH_LONG).show();
                Log.w(LOG_TAG, "ImageFolder" + "-->onRequestPermissionsResult-->" + " Unable to get Permission GALLERY");
            }
        }

        // Passed on after this activity's own handling, so permission requests that FilePickUtils
        // issues itself also complete.
        if (lifeCycleCallBackManager != null) {
            lifeCycleCallBackManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * when returning from Settings, proceed if the required permissions are now granted
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Three consumers share this callback: the two settings-return branches, the billing
        // processor and FilePickUtils, which each act only on their own request codes.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PERMISSION_SETTING_CAMERA) {
            Log.i(LOG_TAG, "onActivityResult" + " with camera settings request");
            // The flag is cleared here so onPostResume, which runs after this, does not repeat the
            // same check.
            sentToSettingsCamera = false;
            if (ActivityCompat.checkSelfPermission(context, permissionsRequiredCamera[0]) == PackageManager.PERMISSION_GRANTED
                    &&
                    ActivityCompat.checkSelfPermission(context, permissionsRequiredCamera[1]) == PackageManager.PERMISSION_GRANTED) {
                proceedAfterPermissionFromCamera();
            }

        }

        if (requestCode == REQUEST_PERMISSION_SETTING_GALLERY) {
            Log.i(LOG_TAG, "onActivityResult" + " with gallery settings request");
            sentToSettingsGallery = false;

            if (ActivityCompat.checkSelfPermission(context, permissionsRequiredGallery[0]) == PackageManager.PERMISSION_GRANTED) {
                proceedAfterPermissionFromGallery();
            }
        }

        // handleActivityResult returns true when the result belonged to a purchase flow.
        if (!this.billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }

        if (lifeCycleCallBackManager != null) {
            // Lets FilePickUtils finish a camera or gallery request and deliver the file path to
            // onFileChoose.
            lifeCycleCallBackManager.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * when returning from settings, proceed if the required permissions have been granted
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();

        // These flags are set only when the user is sent to app settings. The first resume after
        // that, unless onActivityResult has already handled the return, re-checks the permissions
        // and proceeds if they are now granted.
        if (sentToSettingsCamera) {
            Log.i(LOG_TAG, "onPostResume" + " with camera settings request");
            sentToSettingsCamera = false;
            if (ActivityCompat.checkSelfPermission(context, permissionsRequiredCamera[0]) == PackageManager.PERMISSION_GRANTED
                    &&
                    ActivityCompat.checkSelfPermission(context, permissionsRequiredCamera[1]) == PackageManager.PERMISSION_GRANTED) {
                proceedAfterPermissionFromCamera();
            }
        }

        if (sentToSettingsGallery) {
            Log.i(LOG_TAG, "onPostResume" + " with gallery settings request");
            sentToSettingsGallery = false;

            if (ActivityCompat.checkSelfPermission(context, permissionsRequiredGallery[0]) == PackageManager.PERMISSION_GRANTED) {
                proceedAfterPermissionFromGallery();
            }
        }

    }
    //endregion

    private void hideAddfromCameraGalleryPopUp() {
        // Both popups are made visible first so the zero-length fade-out can be applied to them.
        // They are set GONE only in runnables posted to the main thread's handler, which run after
        // the current onCreate pass returns.
        cameraGalleryPopUp.setVisibility(View.VISIBLE);
        popup_image_cardview.setVisibility(View.VISIBLE);
        YoYo.with(Techniques.FadeOutRight)
                .duration(0)
                .playOn(cameraGalleryPopUp);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                YoYo.with(Techniques.FadeOutRight)
                        .duration(0)
                        .playOn(popup_image_cardview);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        popup_image_cardview.setVisibility(View.GONE);
                    }
                }, 0);
                cameraGalleryPopUp.setVisibility(View.GONE);

            }
        }, 0);
    }


    /**
     * Attaches every click handler of the screen. The handlers use 250 ms fades and then hide
     * views in a runnable posted with the same 250 ms delay, so a view disappears only once its
     * animation has finished.
     */
    private void clickListener() {
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Any view's window token works here, because every view shown belongs to the same
                // window; the keyboard is hidden before the rename is saved.
                imm.hideSoftInputFromWindow(uploadFile.getWindowToken(), 0);
                doneclick();
            }
        });
        uploadFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               uploadFileFunc();
            }
        });
        // A tap on the background closes the chooser and the preview after their fade and brings
        // back the grid and the add button. The rename card is hidden at once, without animation.
        parentLayoutImageFOlder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.FadeOutRight)
                        .duration(250)
                        .playOn(cameraGalleryPopUp);

                YoYo.with(Techniques.FadeOutRight)
                        .duration(250)
                        .playOn(popup_image_cardview);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cameraGalleryPopUp.setVisibility(View.GONE);
                        popup_image_cardview.setVisibility(View.GONE);
                        imageRecycler.setVisibility(View.VISIBLE);
                        floatingButtonImageAdd.setVisibility(View.VISIBLE);
                    }
                }, 250);

                edit_image_name.setVisibility(View.GONE);
                imageRecycler.setVisibility(View.VISIBLE);
            }

        });
        this.fromCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The camera path needs both camera and write-storage granted; anything less falls
                // through to the request and rationale logic below.
                FirebaseLogEvent.buttonAddImageFromCamera(context);

                //region [here-->GRANTED fromCamera--> proceedto fw.camera]  if required permissions have been granted
                if (ActivityCompat.checkSelfPermission(context, permissionsRequiredCamera[0]) == PackageManager.PERMISSION_GRANTED
                        &&
                        ActivityCompat.checkSelfPermission(context, permissionsRequiredCamera[1]) == PackageManager.PERMISSION_GRANTED
                        ) {
                    proceedAfterPermissionFromCamera();
                }
                //endregion [here-->GRANTED fromCamera--> proceedto fw.camera]

                //region [here-->ASKFORPERMISSION fromCamera--> getrequiredpermission]  request for CAMERA and STORAGE permission
                else {
                    Log.i(LOG_TAG, "ImageFolder-->fromCamera-->setOnClickListener-->" + " checked camera permissions");
                    // When neither permission wants a rationale, this is either the first request
                    // or a denial the system will no longer prompt for. The stored flag tells them
                    // apart: it is false before any request and true after one.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(context, permissionsRequiredCamera[0])
                            &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(context, permissionsRequiredCamera[1])) {
                        if (permissionStatus.getBoolean(permissionsRequiredCamera[0], false)) {
                            //Previously Permission Request was cancelled with 'Don't Ask Again',
                            // Redirect to Settings after showing Information about why you need the permission

                            Log.i(LOG_TAG, "ImageFolder-->fromCamera-->setOnClickListener-->" + " redirect to settings to get camera permissions");

                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(R.string.dialogTitlePermissionCamera);
                            builder.setMessage(R.string.dialogMessagePermissionCamera);

                            //region logic for redirecting to "Permission Settings" for app after user clicks 'don't ask again' on permission dialogs
                            builder.setPositiveButton(R.string.action__ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    // Tells onPostResume and onActivityResult to re-check the
                                    // permissions when the user comes back from the settings
                                    // screen.
                                    sentToSettingsCamera = true;
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);
                                    startActivityForResult(intent, REQUEST_PERMISSION_SETTING_CAMERA); //trigger activity result

                                    Log.i(LOG_TAG, "ImageFolder-->fromCamera-->setOnClickListener-->" + " Go to Permissions to Grant CAMERA");
                                }
                            });
                            //endregion logic for redirecting to "Permission Settings" for app

                            //region logic for not redirecting
                            builder.setNegativeButton(R.string.action__cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            //endregion logic for not redirecting

                            builder.show();
                        } else {
                            //just request the permission
                            ActivityCompat.requestPermissions(context, permissionsRequiredCamera, PERMISSION_CALLBACK_CAMERA_CONSTANT);
                        }
                    } else {
                        //Show Information about why you need the permission
                        Log.i(LOG_TAG, "ImageFolder-->fromCamera-->setOnClickListener-->" + " show rational for camera permissions");

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.dialogTitlePermissionCamera);
                        builder.setMessage(R.string.dialogMessagePermissionCamera);
                        builder.setPositiveButton(R.string.action__ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                //request for required permissions
                                ActivityCompat.requestPermissions(context, permissionsRequiredCamera, PERMISSION_CALLBACK_CAMERA_CONSTANT);
                            }
                        });

                        builder.setNegativeButton(R.string.action__cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    }

                    //remember that permissions have been requested
                    SharedPreferences.Editor editor = permissionStatus.edit();
                    editor.putBoolean(permissionsRequiredCamera[0], true);
                    editor.putBoolean(permissionsRequiredCamera[1], true);
                    editor.commit();
                }//endregion [here-->ASKFORPERMISSION fromCamera--> getrequiredpermission]


            }
        });
        this.fromGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The gallery path checks the rationale before the stored flag, the reverse of the
                // camera path, but it reaches the same three outcomes: rationale dialog, settings
                // redirect, or a plain request.
                FirebaseLogEvent.buttonAddImageFromGallery(context);

                //region [here-->GRANTED fromGallery--> proceedto fw.gallery]  if required permissions have been granted
                if (ActivityCompat.checkSelfPermission(context, permissionsRequiredGallery[0]) == PackageManager.PERMISSION_GRANTED
                        ) {
                    proceedAfterPermissionFromGallery();
                }//endregion [here-->GRANTED fromGallery--> proceedto fw.gallery]

                //region [here-->ASKFORPERMISSION fromGallery--> getrequiredpermission]  request for GALLERY permission
                else {
                    Log.i(LOG_TAG, "ImageFolder-->fromGallery-->setOnClickListener-->" + " checked gallery permissions");
                    if (ActivityCompat.shouldShowRequestPermissionRationale(context, permissionsRequiredGallery[0])
                        ) {
                        //Show Information about why you need the permission
                        Log.i(LOG_TAG, "ImageFolder-->fromGallery-->setOnClickListener-->" + " show rational for gallery permissions");

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.dialogTitlePermissionGallery);
                        builder.setMessage(R.string.dialogMessagePermissionGallery);
                        builder.setPositiveButton(R.string.action__ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                ActivityCompat.requestPermissions(context, permissionsRequiredGallery, PERMISSION_CALLBACK_GALLERY_CONSTANT);
                            }
                        });
                        builder.setNegativeButton(R.string.action__cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    } else if (permissionStatus.getBoolean(permissionsRequiredGallery[0], false)) {
                        //Previously Permission Request was cancelled with 'Don't Ask Again',
                        // Redirect to Settings after showing Information about why you need the permission
                        Log.i(LOG_TAG, "ImageFolder-->fromGallery-->setOnClickListener-->" + " redirect to settings to get gallery permissions");


                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.dialogTitlePermissionGallery);
                        builder.setMessage(R.string.dialogMessagePermissionGallery);

                        //region logic for redirecting to "Permission Settings" for app after user clicks 'don't ask again' on permission dialogs
                        builder.setPositiveButton(R.string.action__ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                // Same settings round trip as the camera, tracked by its own flag
                                // and request code.
                                sentToSettingsGallery = true;
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivityForResult(intent, REQUEST_PERMISSION_SETTING_GALLERY); //trigger activity result

                                Log.i(LOG_TAG, "ImageFolder-->fromGallery-->setOnClickListener-->" + " Go to Permissions to Grant GALLERY");
                            }
                        });
                        //endregion logic for redirecting to "Permission Settings" for app

                        //region logic for not redirecting
                        builder.setNegativeButton(R.string.action__cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        //endregion logic for not redirecting

                        builder.show();
                    } else {
                        //just request the permission
                        ActivityCompat.requestPermissions(context, permissionsRequiredGallery, PERMISSION_CALLBACK_GALLERY_CONSTANT);
                    }

                    //remember that permissions have been requested
                    SharedPreferences.Editor editor = permissionStatus.edit();
                    // Recorded even when a dialog was only shown, so a later click with no
                    // rationale leads to the settings redirect.
                    editor.putBoolean(permissionsRequiredGallery[0], true);
                    editor.commit();
                }//endregion [here-->ASKFORPERMISSION fromGallery--> getrequiredpermission]

            }
        });

        floatingButtonImageAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the helper reports that a purchase is needed for more images, the purchase
                // screen opens instead of the chooser. It receives the calling class, the property
                // name and a limit-reached hint as extras.
                if (PaidContentHelper.rqPurchaseForImages(billingProcessor)) {
                    FirebaseLogEvent.showPurchaseOffer(context, "limitImageProperty"
                            , PaidContentHelper.getProductIdForPremium(), 1l);
                    Intent purchaseIntent = new Intent(context, PurchaseActivity.class);
                    purchaseIntent.putExtra("intent.caller.activity.class.name", context.getClass().getName());
                    purchaseIntent.putExtra("property_name", propertyName);
                    purchaseIntent.putExtra("intent.hint_premium_required.limit_reached", true);
                    startActivity(purchaseIntent);
                } else {
                    // Any open full-size photo is hidden before the chooser slides in, so the two
                    // do not overlap.
                    cameraGalleryPopUp.setVisibility(View.VISIBLE);
                    photoView.setVisibility(View.GONE);
                    YoYo.with(Techniques.FadeInRight)
                            .duration(250)
                            .playOn(cameraGalleryPopUp);
                }
            }
        });
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the photo view fades out the chooser and hides it after the 250 ms
                // animation; the photo view itself stays as it is.
                YoYo.with(Techniques.FadeOutRight)
                        .duration(250)
                        .playOn(cameraGalleryPopUp);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cameraGalleryPopUp.setVisibility(View.GONE);
                    }
                }, 250);

            }
        });
    }

    //region functions to proceed after permission granted
    //proceedAfterPermission Camera
    private void proceedAfterPermissionFromCamera() {
        // Launching is delayed 250 ms so the chooser's fade-out finishes before the camera screen
        // opens; the result returns through onActivityResult to the FilePickUtils callback.
        Log.i(LOG_TAG, "ImageFolder-->proceedAfterPermissionFromCamera-->" + " We got the CAMERA Permission");
        YoYo.with(Techniques.FadeOutRight)
                .duration(250)
                .playOn(cameraGalleryPopUp);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                filePickUtils.requestImageCamera(Constant.REQUEST_CODE_CAMERA, false, true);
                cameraGalleryPopUp.setVisibility(View.GONE);
            }
        }, 250);
    } //end proceedAfterPermissionFromCamera

    //proceedAfterPermission Gallery
    private void proceedAfterPermissionFromGallery() {
        // Same 250 ms hand-off as the camera path, but opens the gallery picker with the gallery
        // request code.
        Log.i(LOG_TAG, "ImageFolder-->proceedAfterPermissionFromGallery-->" + " We got the GALLERY Permission");
        YoYo.with(Techniques.FadeOutRight)
                .duration(250)
                .playOn(cameraGalleryPopUp);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                filePickUtils.requestImageGallery(Constant.REQUEST_CODE_GALLERY, false, true);
                cameraGalleryPopUp.setVisibility(View.GONE);
            }
        }, 250);
    } //end proceedAfterPermissionFromGallery
    //endregion functions to proceed after permission granted

    /**
     * if Portrait <i>height > width</i>  will be always <span style="color:red"><i><b>true</b></i></span>
     */
    private boolean isImagePortrait(Bitmap bmp) {
        // A square image counts as landscape, because height must be strictly greater than width.
        return bmp.getHeight() > bmp.getWidth() ? true : false;
    }

    /**
     * if Portrait <i>return height/width</i> else <i>return width/height</i>
     */
    private float getImageProportion(Bitmap bmp) {
        return isImagePortrait(bmp) ? bmp.getHeight() / bmp.getWidth() : bmp.getWidth() / bmp.getHeight();

    }

    private Bitmap resizeImageBiggerThanMaxAllowed(Bitmap realImage) {
        final int SIZE_IMPORTANT = 1920;
        int newHeight = realImage.getHeight();
        int newWidth = realImage.getWidth();
        int height = realImage.getHeight();
        int width = realImage.getWidth();
        int density = realImage.getDensity();
        boolean compress = false;
        if (isImagePortrait(realImage)) {
            if (newHeight > SIZE_IMPORTANT || height > SIZE_IMPORTANT) {
                compress = true;
                newWidth = (int) (width / (height / (float) SIZE_IMPORTANT));
                newHeight = SIZE_IMPORTANT;
            }
        } else {
            if (newWidth > SIZE_IMPORTANT || width > SIZE_IMPORTANT) {
                compress = true;
                newHeight = (int) (height / (width / (float) SIZE_IMPORTANT));
                newWidth = SIZE_IMPORTANT;
            }
        }
        if (compress) {

            realImage = scaleBitmap(realImage, newWidth, newHeight);
        }
        return realImage;
    }

    /**
     * Draws the source onto a new ARGB_8888 bitmap through a scale matrix, with bitmap filtering
     * on for smoother downscaling. For example, 4000x3000 into 1920x1440 gives ratioX 1920/4000 =
     * 0.48 and ratioY 1440/3000 = 0.48, so the aspect ratio is kept. Unequal ratios would stretch
     * the image.
     */
    public static Bitmap scaleBitmap(Bitmap unScaledBitmap, int newWidth, int newHeight) {
        Bitmap scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

        float ratioX = newWidth / (float) unScaledBitmap.getWidth();
        float ratioY = newHeight / (float) unScaledBitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.setScale(ratioX, ratioY, 0, 0);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(matrix);
        canvas.drawBitmap(unScaledBitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));

        return scaledBitmap;
    }


    private FilePickUtils.OnFileChoose onFileChoose = new FilePickUtils.OnFileChoose() {
        @Override
        public void onFileChoose(String filePath, int requestCode) {
            // byteArrayImage is cleared first so that a failed read cannot leave an earlier image
            // to be uploaded under a new name.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            byteArrayImage = null;

            // 115: image from camera, 111: image from gallery
            if (requestCode == Constant.REQUEST_CODE_CAMERA || requestCode == Constant.REQUEST_CODE_GALLERY) {
                Bitmap realImage;
                try {
                    // The file path is turned into a file Uri and decoded at full size. On
                    // IOException the catch does nothing, so no preview appears and byteArrayImage
                    // stays null.
                    realImage = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(new File(filePath)));
                    popup_image_cardview.setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.FadeInRight)
                            .duration(250)
                            .playOn(popup_image_cardview);
                    Log.d(LOG_TAG, this.getClass().getName() + ">FilePickUtils.OnFileChoose: image in captured size " + String.format("%.02f", new Float(realImage.getByteCount() / 1024 / 1024)) + "Mb");
                    Bitmap bmThumbnail = adjustThumbnail(realImage);
                    capturedImage.setImageBitmap(bmThumbnail);
                    // The preview shows the full bitmap, while only the resized copy from
                    // ImageHelper is compressed for storage.
                    Bitmap imageResized = ImageHelper.resizeImageBiggerThanMaxAllowed(realImage);
                    Log.d(LOG_TAG, this.getClass().getName() + ">FilePickUtils.OnFileChoose: image resize which will be used in cloud " + String.format("%.03f", new Float(imageResized.getByteCount() / 1024 / 1024)) + "Mb");
                    // JPEG at quality 30 of 100 trades visible detail for a much smaller byte
                    // array, which is then stored as Base64 text.
                    imageResized.compress(Bitmap.CompressFormat.JPEG, 30, stream);
                    byteArrayImage = stream.toByteArray();
                    Log.d(LOG_TAG, this.getClass().getName() + ">FilePickUtils.OnFileChoose: image size compressed, which will be used in cloud " + String.format("%.03f", new Float(byteArrayImage.length / 1024)) + "kb");

                    // Hides the grid and the add button while the preview card is up;
                    // uploadFileFunc or back navigation brings them back.
                    imageRecycler.setVisibility(View.GONE);
                    floatingButtonImageAdd.setVisibility(View.GONE);
                    // Each new pick starts with an empty name field, so the user must type a name
                    // before uploading.
                    fileName.setText("");
                } catch (IOException e) {
                    //not implemented
                }
            }
        } // end event-->onFileChoose

    };

    private Bitmap adjustThumbnail(Bitmap imageBitmap) {
        return imageBitmap;
    }

    /**
     * Requires a non-empty name and an image already picked into byteArrayImage. The duplicate
     * check and the save both run on the main thread, the save after the 250 ms fade.
     */
    private void uploadFileFunc() {
        if (fileName.getText().length() < 1) {
            Toast.makeText(this.context, R.string.file_name_can_not_be_empty, Toast.LENGTH_SHORT).show();
        } else {
            // A name counts as taken only within the same property and the same signed-in user's
            // email; the same name under another property or user is allowed.
            List<ImageDatabase> checkExistImages = ImageDatabase.find(ImageDatabase.class, "property_Name = ?  and image_Name = ? and user_Id = ? "
                    , propertyName, fileName.getText().toString(), FirebaseAuth.getInstance().getCurrentUser().getEmail());

            if (checkExistImages.size() > 0) {
                Toast.makeText(this.context, R.string.already_you_have_image_with_this_name, Toast.LENGTH_SHORT).show();
            } else {

                YoYo.with(Techniques.FadeOutRight)
                        .duration(250)
                        .playOn(cameraGalleryPopUp);

                YoYo.with(Techniques.FadeOutRight)
                        .duration(250)
                        .playOn(popup_image_cardview);

                // The row is saved only after the popups have faded, and then the grid is reloaded
                // so the new image shows up.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cameraGalleryPopUp.setVisibility(View.GONE);
                        popup_image_cardview.setVisibility(View.GONE);
                        String imageSaveInDb;

                        // Base64.DEFAULT output contains line breaks; the stored text has to be
                        // decoded with the Base64 class again to get the JPEG bytes back.
                        imageSaveInDb = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
                        ImageDatabase imageDatabase = new ImageDatabase(fileName.getText().toString(), imageSaveInDb, propertyName, FirebaseAuth.getInstance().getCurrentUser().getEmail(), null);
                        imageDatabase.save();

                        //region flag the database as modified for synchronization
                        String pattern2 = "dd-MMM-yyyy";
                        // Formatting the current time with the day-month-year pattern and parsing
                        // it back drops the time of day, so the stored value is midnight of today
                        // in the default time zone. For example, 14:35 becomes 00:00 of the same
                        // day.
                        Date todayParsed = null;
                        Calendar cal2 = Calendar.getInstance(TimeZone.getDefault());
                        cal2.setTime(new Date());
                        Date date = cal2.getTime();
                        System.out.println("Current time => " + date);
                        Locale myLoc = getResources().getConfiguration().locale;
                        SimpleDateFormat formatter = new SimpleDateFormat(pattern2, myLoc);
                        String todayDate = formatter.format(date);
                        try {
                            todayParsed = formatter.parse(todayDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // Marks local data as changed and not yet synchronized, and records the
                        // day of the change, in the "Synchronize" preferences.
                        SharedPreferences synchronizeSP = getSharedPreferences("Synchronize", MODE_PRIVATE);
                        SharedPreferences.Editor editor = synchronizeSP.edit();
                        editor.putBoolean("DatabaseModified", Boolean.TRUE);
                        editor.putBoolean("Synchronized", Boolean.FALSE);
                        editor.putLong("DatabaseTime", todayParsed.getTime());
                        editor.commit();
                        //endregion flag the database as modified for synchronization
                        getImagesFromTheDatabase();
                        imageRecycler.setVisibility(View.VISIBLE);
                        floatingButtonImageAdd.setVisibility(View.VISIBLE);

                    }
                }, 250);
            }
        }
    }

    private void getImagesFromTheDatabase() {
        // The grid lists every row of the property, filtered by property name only, unlike the
        // per-user duplicate check in uploadFileFunc.
        List<ImageDatabase> imageDatabases = ImageDatabase.find(ImageDatabase.class, "property_Name = ?", propertyName);
        if (imageDatabases.size() > 0) {
            noFile.setVisibility(View.GONE);
            // A new adapter is built on each load and handed the previous one together with the
            // views it drives. Its item click stores the clicked image's name and property for
            // doneclick and swaps the grid for the rename card.
            imageListAdapter = new ImageListAdapter(imageDatabases, ImageFolder.this, imageRecycler, imageListAdapter, noFile, photoView, edit_image_name, image_name_edit, done, new ImageListAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(ImageDatabase item) {

                    imageName = item.getImageName();
                    propertyName = item.getPropertyName();
                    imageRecycler.setVisibility(View.GONE);
                    edit_image_name.setVisibility(View.VISIBLE);
                    image_name_edit.setText(item.getImageName());
                }
            });
            imageRecycler.setHasFixedSize(true);
            // Two columns; setHasFixedSize tells the RecyclerView that item changes do not change
            // its own size.
            layoutManager = new GridLayoutManager(ImageFolder.this, 2);
            imageRecycler.setLayoutManager(layoutManager);
            imageRecycler.setAdapter(imageListAdapter);
        } else {
            noFile.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {

        // Closes only the topmost overlay per press, checked in a fixed order: rename card, full
        // photo, chooser, preview. The activity finishes only when none of them is visible. The
        // order matters because the photo view and the chooser can both be visible.
        if (edit_image_name.getVisibility() == View.VISIBLE) {

            edit_image_name.setVisibility(View.GONE);
            imageRecycler.setVisibility(View.VISIBLE);
        } else if (photoView.getVisibility() == View.VISIBLE) {
            photoView.setVisibility(View.GONE);


        } else if (cameraGalleryPopUp.getVisibility() == View.VISIBLE) {

            cameraGalleryPopUp.setVisibility(View.GONE);

            imageRecycler.setVisibility(View.VISIBLE);
            floatingButtonImageAdd.setVisibility(View.VISIBLE);
        } else if (popup_image_cardview.getVisibility() == View.VISIBLE) {
            popup_image_cardview.setVisibility(View.GONE);
            imageRecycler.setVisibility(View.VISIBLE);
            floatingButtonImageAdd.setVisibility(View.VISIBLE);
        } else {
            finish();
        }
        // Returning true marks the up press as handled, so no parent navigation happens.
        return true;
    }

    private void addBackButton() {
        // Shows the property name as the toolbar title in the accent colour and turns on the up
        // arrow, whose presses reach onSupportNavigateUp.
        toolbar.setTitleTextColor(this.getResources().getColor(R.color.colorAccent));
        toolbar.setTitle(propertyName);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public void onBackPressed() {

        // The keyboard is hidden before the overlays close, so it does not stay open over the
        // grid.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }


        // Same close order as onSupportNavigateUp. super.onBackPressed is never called, so leaving
        // the screen happens only through the explicit finish.
        if (edit_image_name.getVisibility() == View.VISIBLE) {

            edit_image_name.setVisibility(View.GONE);
            imageRecycler.setVisibility(View.VISIBLE);
        } else if (photoView.getVisibility() == View.VISIBLE) {
            photoView.setVisibility(View.GONE);


        } else if (cameraGalleryPopUp.getVisibility() == View.VISIBLE) {

            cameraGalleryPopUp.setVisibility(View.GONE);

            imageRecycler.setVisibility(View.VISIBLE);
            floatingButtonImageAdd.setVisibility(View.VISIBLE);
        } else if (popup_image_cardview.getVisibility() == View.VISIBLE) {
            popup_image_cardview.setVisibility(View.GONE);
            imageRecycler.setVisibility(View.VISIBLE);
            floatingButtonImageAdd.setVisibility(View.VISIBLE);
        } else {
            finish();
        }

    }


    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only Enter key-down events, or key codes equal to the IME action constants, go on; every
        // other key returns false so the field handles it normally.
        if (!(keyCode == EditorInfo.IME_ACTION_SEARCH || keyCode == EditorInfo.IME_ACTION_DONE ||
                event.getAction() == KeyEvent.ACTION_DOWN &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
        ) {
            return false;
        }

        // Shift+Enter is passed back to the field instead of saving.
        if (event.isShiftPressed()) {
            // the user is holding the shift key
            return false;
        }
        // Dispatches by the view id: the new-image name field uploads, and the rename field saves
        // the new name.
        switch (v.getId()) {
            case R.id.file_name: //if uploadfile popup is opened
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(uploadFile.getWindowToken(), 0);
                uploadFileFunc();
                break;
            case R.id.image_name_edit: //if image name is being edited
                InputMethodManager imm1 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm1.hideSoftInputFromWindow(uploadFile.getWindowToken(), 0);
                doneclick();
                break;
        }
        // Returning true consumes the event, so the Enter does not reach the field as well.
        return true;
    }

    private void doneclick() {
        // An empty new name shows a toast and changes nothing. Otherwise the row matching the last
        // clicked imageName is renamed and saved, the sync flags are set, and the grid is rebuilt.
        if (image_name_edit.getText().length() > 0) {
            // The row is found by imageName, set by the last item click, among all rows of the
            // property, as the grid shows them.
            List<ImageDatabase> imageDatabases = ImageDatabase.find(ImageDatabase.class, "property_Name = ? and image_Name = ? "
                    , propertyName, imageName);

            // Takes the first match; the lookup matches by property and name only, not by user.
            ImageDatabase imageDatabase = imageDatabases.get(0);
            imageDatabase.setImageName(image_name_edit.getText().toString());
            imageDatabase.save();

            //region flag the database as modified for synchronization
            String pattern2 = "dd-MMM-yyyy";
            Date date3 = null;
            Calendar cal3 = Calendar.getInstance(TimeZone.getDefault());
            cal3.setTime(new Date());
            date3 = cal3.getTime();
            System.out.println("Current time => " + date3);
            Locale myLoc = getResources().getConfiguration().locale;

            SimpleDateFormat formatter = new SimpleDateFormat(pattern2, myLoc);
            String todayDate = formatter.format(date3);
            // Cleared so that only a successful parse of today's formatted date is stored, giving
            // midnight of today as in uploadFileFunc.
            date3 = null;
            try {
                date3 = formatter.parse(todayDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The same "Synchronize" flags as an upload: modified, not synchronized, and the day
            // of the change.
            SharedPreferences synchronizeSP = getSharedPreferences("Synchronize", MODE_PRIVATE);
            SharedPreferences.Editor editor = synchronizeSP.edit();
            editor.putBoolean("DatabaseModified", Boolean.TRUE);
            editor.putBoolean("Synchronized", Boolean.FALSE);
            editor.putLong("DatabaseTime", date3.getTime());
            editor.commit();
            //endregion flag the database as modified for synchronization

            List<ImageDatabase> imageDatabases_1 = ImageDatabase.find(ImageDatabase.class, "property_Name = ?", propertyName);
            if (imageDatabases_1.size() > 0) {
                noFile.setVisibility(View.GONE);
                imageListAdapter = new ImageListAdapter(imageDatabases_1, this.context, imageRecycler, imageListAdapter, noFile, photoView, edit_image_name, image_name_edit, done, new ImageListAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(ImageDatabase item) {

                        imageName = item.getImageName();
                        propertyName = item.getPropertyName();
                        imageRecycler.setVisibility(View.GONE);
                        edit_image_name.setVisibility(View.VISIBLE);
                        image_name_edit.setText(item.getImageName());
                    }
                });
                imageRecycler.setHasFixedSize(true);
                layoutManager = new GridLayoutManager(this.context, 2);
                imageRecycler.setLayoutManager(layoutManager);
                imageRecycler.setAdapter(imageListAdapter);
            } else {
                noFile.setVisibility(View.VISIBLE);
            }
            // The rename card closes and the grid returns whether or not any rows were found.
            edit_image_name.setVisibility(View.GONE);
            imageRecycler.setVisibility(View.VISIBLE);

        } else {
            Toast.makeText(this.context, R.string.file_name_can_not_be_empty, Toast.LENGTH_SHORT).show();
        }

    }


    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // Only a toast; whether images are unlocked is decided again by PaidContentHelper on the
        // next add click.
        Toast.makeText(this.context, R.string.upgraded_successfully, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // Turns the billing response code into a log message. Only code 1, the user cancelling,
        // also records a Firebase event, and codes that are not listed go to the default message
        // with the number included.
        switch (errorCode) {
            case 0:
                Log.d(LOG_TAG, "onBillingError"
                        + "> Success - BILLING_RESPONSE_RESULT_OK");
                break;
            case 1:
                FirebaseLogEvent.terminationPurchase(this, "ImageFolder");
                Log.d(LOG_TAG, "onBillingError"
                        + "> User pressed back or canceled a dialog - BILLING_RESPONSE_RESULT_USER_CANCELED");
                break;
            case 3:
                Log.d(LOG_TAG, "onBillingError"
                        + "> Billing API version is not supported for the type requested - BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE");
                break;
            case 4:
                Log.d(LOG_TAG, "onBillingError"
                        + "> Requested product is not available for purchase - BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE");
                break;
            case 5:
                Log.d(LOG_TAG, "onBillingError"
                        + "> Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest - BILLING_RESPONSE_RESULT_DEVELOPER_ERROR");
                break;
            case 6:
                Log.d(LOG_TAG, "onBillingError"
                        + "> Fatal error during the API action - BILLING_RESPONSE_RESULT_ERROR");
                break;
            case 7:
                Log.d(LOG_TAG, "onBillingError"
                        + "> Failure to purchase since item is already owned - BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
                break;
            case 8:
                Log.d(LOG_TAG, "onBillingError"
                        + "> Failure to consume since item is not owned - BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED");
                break;
            default:
                Log.d(LOG_TAG, "onBillingError"
                        + "> Unknown error code - " + Integer.toString(errorCode));
                break;
        }
    }

    @Override
    public void onBillingInitialized() {

    }


    @Override
    public void onDestroy() {
        // Releases the billing processor before the activity is torn down; the null check covers
        // the case where it was never built.
        if (this.billingProcessor != null)
            this.billingProcessor.release();
        super.onDestroy();
    }
}
