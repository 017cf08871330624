/*
 * Backs up one user's local tables and images to Firebase while the DashBoard screen stays locked.
 * The work runs as 19 numbered steps plus one unnumbered delete of old image files, in a fixed
 * order. onPreExecute marks every step required. doInBackground then starts each step through a
 * SyncData instance or removeImageCollectionUrl, and polls that step's done flag in a preference
 * helper; Firebase callbacks on the main thread set those flags. Image files upload one after
 * another, and their download URLs are collected for the next sync's delete step. A failed write
 * or upload cancels the task, which unlocks the screen without marking the database synchronized.
 */
package com.jallemex.constructioncostmanager.tasks;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.jallemex.constructioncostmanager.Activity.DashBoard;
import com.jallemex.constructioncostmanager.Database.BankDatabase;
import com.jallemex.constructioncostmanager.Database.BankForparticularPropertyDatabase;
import com.jallemex.constructioncostmanager.Database.ImageDatabase;
import com.jallemex.constructioncostmanager.Database.ImageUrlStorage;
import com.jallemex.constructioncostmanager.Database.PositionDatabase;
import com.jallemex.constructioncostmanager.Database.PositionImageDatabase;
import com.jallemex.constructioncostmanager.Database.PropertyDatabase;
import com.jallemex.constructioncostmanager.Database.TopicDatabase;
import com.jallemex.constructioncostmanager.model.SettingsModel;
import com.jallemex.constructioncostmanager.utils.DateHelper;
import com.jallemex.constructioncostmanager.utils.SharedPreferencesCommon;
import com.jallemex.constructioncostmanager.utils.SharedPreferencesFirebaseBank;
import com.jallemex.constructioncostmanager.utils.SharedPreferencesFirebaseImagesCollectionUrl;
import com.jallemex.constructioncostmanager.utils.SharedPreferencesFirebaseImagesForPosition;
import com.jallemex.constructioncostmanager.utils.SharedPreferencesFirebaseImagesForProperty;
import com.jallemex.constructioncostmanager.utils.SharedPreferencesFirebasePosition;
import com.jallemex.constructioncostmanager.utils.SharedPreferencesFirebasePositionForBank;
import com.jallemex.constructioncostmanager.utils.SharedPreferencesFirebaseProperty;
import com.jallemex.constructioncostmanager.utils.SharedPreferencesFirebaseSettingsModel;
import com.jallemex.constructioncostmanager.utils.SharedPreferencesFirebaseTopic;

import java.util.ArrayList;
import java.util.List;

public class SyncDataWithFirebaseTask extends AsyncTask<Object, String, String> {

    /**
     * Denominator of the progress text: the numbered steps in doInBackground run from 1 to 19, so
     * step 5 shows as "Backup data to cloud 5/19". It is a String because it is only used in
     * concatenations.
     */
    private static final String SYNC_STEPS_CNT_MAX = "19";

    /**
     * Receives the lock-screen updates and the final fragment call, and serves as the context for
     * every preference helper built in the constructor.
     */
    private DashBoard activity;
    /**
     * Each reference points at one child node under the user's uid node and is set once in the
     * constructor. Most steps clear their node and then write the whole local table back into it.
     */
    private DatabaseReference bankDatabaseRef;
    private DatabaseReference topicDatabaseRef;
    private DatabaseReference imageCollectionUrlDatabaseRef;
    private DatabaseReference imagePropertyDatabaseRef;
    private DatabaseReference imagePositionDatabaseRef;
    private DatabaseReference positionForBankDatabaseRef;
    private DatabaseReference positionDatabaseRef;
    private DatabaseReference propertyDatabaseRef;
    private DatabaseReference settingsDatabaseRef;

    /**
     * Each helper holds the required, running and done flags for one data set. The worker thread
     * polls the done flags while the main-thread callbacks set them, so these objects carry the
     * handshake between the two threads.
     */
    private SharedPreferencesFirebaseProperty sharedPrefProperty;
    private SharedPreferencesFirebasePosition sharedPrefPosition;
    private SharedPreferencesFirebasePositionForBank sharedPrefPositionForBank;
    private SharedPreferencesFirebaseBank sharedPrefBank;
    private SharedPreferencesFirebaseTopic sharedPrefTopic;
    private SharedPreferencesFirebaseImagesForProperty sharedPrefImagesForProperty;
    private SharedPreferencesFirebaseImagesForPosition sharedPrefImagesForPosition;
    private SharedPreferencesFirebaseImagesCollectionUrl sharedPrefImageUrlStorage;
    private SharedPreferencesFirebaseSettingsModel sharedPrefSettingsModel;

    /**
     * Root key for both the database nodes and the storage paths of uploaded images.
     */
    private String firebaseUid;
    /**
     * Collects the download URL of every image uploaded in this run, property and position images
     * alike. It is cleared before the old files are deleted and written to the imageUrl node in
     * step 17, where the next sync reads it to learn which files to delete.
     */
    private List<ImageUrlStorage> imageUrlStorageList = new ArrayList<>();

    /**
     * mDatabaseReference is the parent node under which each user's data lives, so every node
     * below is firebaseUid/<name>, for example firebaseUid/propertyDatabase. Building child
     * references makes no network call; these are only paths.
     */
    public SyncDataWithFirebaseTask(DashBoard activity, DatabaseReference mDatabaseReference, String firebaseUid) {
        this.activity = activity;
        this.sharedPrefProperty = new SharedPreferencesFirebaseProperty(activity);
        this.sharedPrefBank = new SharedPreferencesFirebaseBank(activity);
        this.sharedPrefTopic = new SharedPreferencesFirebaseTopic(activity);
        this.sharedPrefPosition = new SharedPreferencesFirebasePosition(activity);
        this.sharedPrefImagesForProperty = new SharedPreferencesFirebaseImagesForProperty(activity);
        this.sharedPrefPositionForBank = new SharedPreferencesFirebasePositionForBank(activity);
        this.sharedPrefImagesForPosition = new SharedPreferencesFirebaseImagesForPosition(activity);
        this.sharedPrefImageUrlStorage = new SharedPreferencesFirebaseImagesCollectionUrl(activity);
        this.sharedPrefSettingsModel = new SharedPreferencesFirebaseSettingsModel(activity);
        this.firebaseUid = firebaseUid;

        propertyDatabaseRef = mDatabaseReference.child(firebaseUid).child("propertyDatabase");
        positionForBankDatabaseRef = mDatabaseReference.child(firebaseUid).child("bankForparticularPropertyDatabase");
        positionDatabaseRef = mDatabaseReference.child(firebaseUid).child("positionDatabase");
        bankDatabaseRef = mDatabaseReference.child(firebaseUid).child("BankDatabase");
        topicDatabaseRef = mDatabaseReference.child(firebaseUid).child("topicDatabase");
        imageCollectionUrlDatabaseRef = mDatabaseReference.child(firebaseUid).child("imageUrl");
        imagePropertyDatabaseRef = mDatabaseReference.child(firebaseUid).child("imageDatabase");
        imagePositionDatabaseRef = mDatabaseReference.child(firebaseUid).child("positionImage");
        settingsDatabaseRef = mDatabaseReference.child(firebaseUid).child("settings");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the main thread before doInBackground. Each helper is asked to mark its steps
        // required before doInBackground reads them back through the isXRequired checks.
        sharedPrefProperty.setRemoveRequired();
        sharedPrefProperty.setWriteRequired();
        sharedPrefPositionForBank.setRemoveRequired();
        sharedPrefPositionForBank.setWriteRequired();
        sharedPrefPosition.setRemoveRequired();
        sharedPrefPosition.setWriteRequired();
        sharedPrefBank.setRemoveRequired();
        sharedPrefBank.setWriteRequired();
        sharedPrefTopic.setRemoveRequired();
        sharedPrefTopic.setWriteRequired();
        sharedPrefImagesForProperty.setRemoveRequired();
        sharedPrefImagesForProperty.setWriteRequired();
        // Only the two image helpers have an upload stage, which sits between their remove and
        // write stages.
        sharedPrefImagesForProperty.setUploadRequired();
        sharedPrefImagesForPosition.setRemoveRequired();
        sharedPrefImagesForPosition.setWriteRequired();
        sharedPrefImagesForPosition.setUploadRequired();
        sharedPrefImageUrlStorage.setRemoveRequired();
        sharedPrefImageUrlStorage.setWriteRequired();
        sharedPrefSettingsModel.setRemoveRequired();
        sharedPrefSettingsModel.setWriteRequired();

        Log.i("ccm", getClass().getName() + "> Start Thread at time " + DateHelper.getDateCurrent());
    }

    @Override
    protected String doInBackground(Object... objects) {
        // Runs on a worker thread. Each step starts an asynchronous Firebase call that returns at
        // once, and its callback on the main thread later sets a done flag. The loop after each
        // call polls that flag, so the steps run strictly one after another. Without the waits,
        // later steps would start while earlier ones were still pending, and the synchronized flag
        // could be set before any data reached the cloud.
        Log.i("ccm", getClass().getName() + "> doInBackground started at time " + DateHelper.getDateCurrent());

        //property
        SyncData dataProperty = new SyncData(propertyDatabaseRef, sharedPrefProperty);
        // Steps 1 and 2 show the pattern repeated for each table: clear the node, wait, read the
        // local table, write it, wait.
        if (sharedPrefProperty.isRemoveRequired()) {
            dataProperty.remove("Backup data to cloud 1/" + SYNC_STEPS_CNT_MAX);
            // The loop watches the done flag. Cancelling the task ends the wait, and the steps
            // below then start nothing.
            while (!sharedPrefProperty.isRemoveDone() && !isCancelled()) {
                try {
                    // The 250 ms poll keeps this worker thread idle while the main thread delivers
                    // the callback. The interrupt that cancel(true) sends lands in the catch
                    // below; it is only printed, and the loop then sees isCancelled() and exits.
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // The table is read after the remove has been waited for, and the whole list goes to the
        // write.
        List<PropertyDatabase> propertyListTmp = PropertyDatabase.listAll(PropertyDatabase.class);

        if (sharedPrefProperty.isWriteRequired()) {
            dataProperty.write(propertyListTmp, "Backup data to cloud 2/" + SYNC_STEPS_CNT_MAX);
            while (!sharedPrefProperty.isWriteDone() && !isCancelled()) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        //bank2property
        SyncData dataBank2Property = new SyncData(positionForBankDatabaseRef, sharedPrefPositionForBank);
        // Steps 3 and 4 handle the bankForparticularPropertyDatabase node with the same
        // remove-then-write pattern as steps 1 and 2.
        if (sharedPrefPositionForBank.isRemoveRequired()) {
            dataBank2Property.remove("Backup data to cloud 3/" + SYNC_STEPS_CNT_MAX);
            while (!sharedPrefPositionForBank.isRemoveDone() && !isCancelled()) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // These link rows between banks and properties are read only after their node has been
        // cleared.
        List<BankForparticularPropertyDatabase> bank4PropertyListTmp = BankForparticularPropertyDatabase.listAll(BankForparticularPropertyDatabase.class);

        if (sharedPrefPositionForBank.isWriteRequired()) {
            dataBank2Property.write(bank4PropertyListTmp, "Backup data to cloud 4/" + SYNC_STEPS_CNT_MAX);
            while (!sharedPrefPositionForBank.isWriteDone() && !isCancelled()) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        //position
        SyncData dataPosition = new SyncData(positionDatabaseRef, sharedPrefPosition);
        // Steps 5 and 6 handle positions, 7 and 8 banks, and 9 and 10 topics. Each data set has
        // its own node and its own helper, so their done flags stay apart.
        if (sharedPrefPosition.isRemoveRequired()) {
            dataPosition.remove("Backup data to cloud 5/" + SYNC_STEPS_CNT_MAX);
            while (!sharedPrefPosition.isRemoveDone() && !isCancelled()) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        List<PositionDatabase> positionListTmp = PositionDatabase.listAll(PositionDatabase.class);

        if (sharedPrefPosition.isWriteRequired()) {
            dataPosition.write(positionListTmp, "Backup data to cloud 6/" + SYNC_STEPS_CNT_MAX);
            while (!sharedPrefPosition.isWriteDone() && !isCancelled()) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        //bank
        SyncData dataBank = new SyncData(bankDatabaseRef, sharedPrefBank);
        // The bank list below is likewise read only once the bank node's remove wait has ended.
        if (sharedPrefBank.isRemoveRequired()) {
            dataBank.remove("Backup data to cloud 7/" + SYNC_STEPS_CNT_MAX);
            while (!sharedPrefBank.isRemoveDone() && !isCancelled()) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        List<BankDatabase> bankDatabaseListTmp = BankDatabase.listAll(BankDatabase.class);

        if (sharedPrefBank.isWriteRequired()) {
            dataBank.write(bankDatabaseListTmp, "Backup data to cloud 8/" + SYNC_STEPS_CNT_MAX);
            while (!sharedPrefBank.isWriteDone() && !isCancelled()) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        //topic
        SyncData dataTopic = new SyncData(topicDatabaseRef, sharedPrefTopic);
        if (sharedPrefTopic.isRemoveRequired()) {
            dataTopic.remove("Backup data to cloud 9/" + SYNC_STEPS_CNT_MAX);
            while (!sharedPrefTopic.isRemoveDone() && !isCancelled()) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        if (sharedPrefTopic.isWriteRequired()) {
            // Topic rows are read inline at the call, still after the remove wait has ended.
            dataTopic.write(TopicDatabase.listAll(TopicDatabase.class), "Backup data to cloud 10/" + SYNC_STEPS_CNT_MAX);
            while (!sharedPrefTopic.isWriteDone() && !isCancelled()) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        //remove all images listed in the image url collection on cloud
        if (sharedPrefImageUrlStorage.isRemoveRequired()) {
            // The list is emptied before any upload adds to it, so step 17 writes only the URLs of
            // this run's uploads. This step has no number and publishes no progress, so the lock
            // screen keeps step 10's text while the old files are deleted.
            imageUrlStorageList.clear();
            // Reads the URL list saved by the previous sync and deletes those storage files. It
            // runs before the uploads because a re-uploaded image keeps its name-plus-id path, and
            // a later delete of that path would remove the new file. It also runs before step 17,
            // which overwrites the list.
            removeImageCollectionUrl(imageCollectionUrlDatabaseRef, sharedPrefImageUrlStorage);
            while (!sharedPrefImageUrlStorage.isRemoveDone() && !isCancelled()) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        //image_property
        SyncData dataPropertyImage = new SyncData(imagePropertyDatabaseRef, sharedPrefImagesForProperty);
        // Image rows are read before the remove step. uploadImages works on this list and saves
        // each uploaded row's URL back to the local table.
        List<ImageDatabase> imagePropertyListTmp = ImageDatabase.listAll(ImageDatabase.class);

        if (sharedPrefImagesForProperty.isRemoveRequired()) {
            // Steps 11 to 13 handle property images: clear the imageDatabase node, upload each
            // image file, then write the rows.
            dataPropertyImage.remove("Backup data to cloud 11/" + SYNC_STEPS_CNT_MAX);
            while (!sharedPrefImagesForProperty.isRemoveDone() && !isCancelled()) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        if (sharedPrefImagesForProperty.isUploadRequired()) {
            // Uploads run one at a time through the callback chain. The done flag is set once the
            // last image succeeds, or at once for an empty list; a failed upload cancels the task
            // instead, which ends this wait.
            dataPropertyImage.uploadImages(imagePropertyListTmp, "Backup data to cloud 12/" + SYNC_STEPS_CNT_MAX);
            while (!sharedPrefImagesForProperty.isUploadDone() && !isCancelled()) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        if (sharedPrefImagesForProperty.isWriteRequired()) {
            // The table is read again after the uploads, whose callbacks saved a download URL onto
            // each row, so the rows written here include those URLs.
            dataPropertyImage.write(ImageDatabase.listAll(ImageDatabase.class), "Backup data to cloud 13/" + SYNC_STEPS_CNT_MAX);
            while (!sharedPrefImagesForProperty.isWriteDone() && !isCancelled()) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        //image_position
        SyncData dataPositionImage = new SyncData(imagePositionDatabaseRef, sharedPrefImagesForPosition);
        List<PositionImageDatabase> imagePositionListTmp = PositionImageDatabase.listAll(PositionImageDatabase.class);

        if (sharedPrefImagesForPosition.isRemoveRequired()) {
            // Steps 14 to 16 repeat steps 11 to 13 for position bill images under the
            // positionImage node.
            dataPositionImage.remove("Backup data to cloud 14/" + SYNC_STEPS_CNT_MAX);
            while (!sharedPrefImagesForPosition.isRemoveDone() && !isCancelled()) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        if (sharedPrefImagesForPosition.isUploadRequired()) {
            dataPositionImage.uploadImages(imagePositionListTmp, "Backup data to cloud 15/" + SYNC_STEPS_CNT_MAX);
            // The position-image chain starts only after the property chain has finished, so URLs
            // of both kinds are in imageUrlStorageList before step 17.
            while (!sharedPrefImagesForPosition.isUploadDone() && !isCancelled()) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        if (sharedPrefImagesForPosition.isWriteRequired()) {
            dataPositionImage.write(PositionImageDatabase.listAll(PositionImageDatabase.class), "Backup data to cloud 16/" + SYNC_STEPS_CNT_MAX);
            while (!sharedPrefImagesForPosition.isWriteDone() && !isCancelled()) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        //image_collection_url
        SyncData dataImageStorageList = new SyncData(imageCollectionUrlDatabaseRef, sharedPrefImageUrlStorage);

        // Step 17 has no remove before it; setValue overwrites the imageUrl node with the URLs
        // collected in steps 12 and 15. For example, 2 property images and 3 position images
        // uploaded give five entries. The helper is the same one whose remove flag the delete step
        // set.
        if (sharedPrefImageUrlStorage.isWriteRequired()) {
            dataImageStorageList.write(imageUrlStorageList, "Backup data to cloud 17/" + SYNC_STEPS_CNT_MAX);

            while (!sharedPrefImageUrlStorage.isWriteDone() && !isCancelled()) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        //settings
        SyncData dataSettingsModel = new SyncData(settingsDatabaseRef, sharedPrefSettingsModel);
        // Steps 18 and 19 back up the settings rows in the same remove-then-write way.
        if (sharedPrefSettingsModel.isRemoveRequired()) {
            dataSettingsModel.remove("Backup data to cloud 18/" + SYNC_STEPS_CNT_MAX);
            while (!sharedPrefSettingsModel.isRemoveDone() && !isCancelled()) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        if (sharedPrefSettingsModel.isWriteRequired()) {
            // Settings rows are read at the call, after the remove wait, and setValue replaces the
            // settings node with them.
            dataSettingsModel.write(SettingsModel.listAll(SettingsModel.class), "Backup data to cloud 19/" + SYNC_STEPS_CNT_MAX);
            while (!sharedPrefSettingsModel.isWriteDone() && !isCancelled()) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // a failed step cancelled the sync: it is not marked synchronized
        if (isCancelled()) {
            // When the task is cancelled, AsyncTask calls onCancelled instead of onPostExecute, so
            // the property fragment is not reopened.
            return null;
        }

        //set flag synchronized
        new SharedPreferencesCommon(activity).setDatabaseSynchronized();

        Log.i("ccm", getClass().getName() + "> doInBackground finished at time " + DateHelper.getDateCurrent());
        // Both exits return null, and onPostExecute does not use the result.
        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // Runs on the main thread for each publishProgress. Every call in this class passes
        // exactly one string, the step text, so values[0] is that text.
        Log.d("ccm", getClass().getName() + ">Update progress at > " + DateHelper.getDateCurrent() + " with >>" + values[0] + "<<");

        //call method of DashBoard to set the screen protection
        activity.setLockScreenUntilSync(true, values[0]);
    }

    @Override
    protected void onPostExecute(String s) {
        // Reached only when doInBackground finished without cancellation; it lifts the lock and
        // then opens the property fragment.
        super.onPostExecute(s);
        //call method of DashBoard to dismiss the screen protection
        activity.setLockScreenUntilSync(false, "");

        //call fragment to show databaseValues
        activity.callPropertyFragment();

        Log.d("ccm", getClass().getName() + "> End Thread at time " + DateHelper.getDateCurrent());
    }

    /**
     * A failed write or upload cancels the task: the lock is lifted, but the database is not
     * marked synchronized.
     */
    @Override
    protected void onCancelled() {
        // Unlike onPostExecute, this path opens no fragment.
        super.onCancelled();
        //call method of DashBoard to dismiss the screen protection
        activity.setLockScreenUntilSync(false, "");
    }

    /**
     * Reads the URL list written by the previous sync in step 17 and deletes each listed file from
     * Firebase Storage. A missing or empty node sets the remove flag to done at once. Otherwise
     * the deletes run in parallel, and the flag is set to done by the last delete to complete,
     * whether or not the deletes succeeded. For example, with 3 entries, the third completion
     * sets it.
     */
    private void removeImageCollectionUrl(DatabaseReference mDatabaseRefForImageUrlStorage, final SharedPreferencesFirebaseImagesCollectionUrl sharedPref) {
        // A task that is already cancelled skips the read. The caller's wait loop then exits on
        // isCancelled without the done flag being set.
        if (isCancelled()) {
            return;
        }
        // Marks the remove as running on the helper passed in; the only call in this class passes
        // the sharedPrefImageUrlStorage field.
        sharedPref.setRemoveRunning();

        // A single-value listener reads the node once and detaches, so step 17's later write to
        // the same node does not fire it again.
        mDatabaseRefForImageUrlStorage.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.d("ccm", getClass().getName() + ">retrieveFirebaseDataBank>onDataChange> running.");
                sharedPrefImageUrlStorage.setRetrieveRunning();
                // Get Image URL
                List<ImageUrlStorage> databaseListServer = dataSnapshot.getValue(new GenericTypeIndicator<List<ImageUrlStorage>>() {
                });
                if (databaseListServer != null && databaseListServer.size() > 0) {
                    sharedPref.isRemoveRunning();

                    //delete the image from storage
                    final int[] cntImagesDeleted = {0};
                    for (int i = 0; i < databaseListServer.size(); i++) {

                        StorageReference mStorageRef;
                        // getReferenceFromUrl turns each saved download URL back into a reference
                        // to the stored file.
                        mStorageRef = FirebaseStorage.getInstance().getReferenceFromUrl(databaseListServer.get(i).getUrl());

                        // Delete the file
                        mStorageRef.delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                // Callbacks run on the main thread, so a shared count tells when
                                // every delete has completed.
                                if (++cntImagesDeleted[0] == databaseListServer.size()) {
                                    sharedPref.setRemoveDone();
                                    Log.d("ccm", getClass().getName() + ">removeImageCollectionUrl>onDataChange>Delete>onComplete> done.");
                                }
                            }
                        });
                    }
                } else {
                    sharedPref.setRemoveDone();
                    Log.d("ccm", getClass().getName() + ">removeImageCollectionUrl>onDataChange>Delete>onComplete> done with no entries found on cloud.");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Reading the image url list failed, log a message; like a failed remove, the step
                // still ends
                Log.w("ccm", getClass().getName() + ">retrieveFirebaseDataBank>onCancelled", databaseError.toException());
                sharedPref.setRemoveDone();
            }
        });
    }

    //THe sub Class with all sub-functions
    public class SyncData {

        /**
         * Storage root used by both upload methods; images go below it under the uid.
         */
        FirebaseStorage storage = FirebaseStorage.getInstance();
        /**
         * The node this instance clears and writes; doInBackground builds one SyncData per node.
         */
        DatabaseReference mDatabaseRefToData;
        /**
         * One of the preference helpers, held as Object. Each method finds the flag setter by
         * comparing the exact runtime class, so a subclass of a helper would fall to the error-log
         * branch.
         */
        Object oSharedPref;

        //Constructor
        SyncData(DatabaseReference mDatabaseRefToData, Object oSharedPref) {
            this.oSharedPref = oSharedPref;
            this.mDatabaseRefToData = mDatabaseRefToData;
        }

        /**
         * Publishes the step text, marks the helper's remove as running, then deletes the whole
         * node. When the task is cancelled it returns at once and leaves every flag as it was.
         */
        public void remove(String databaseName) {
            if (isCancelled()) {
                return;
            }
            publishProgress(databaseName);

            //log
            Log.i("ccm", getClass().getName() + "> Start: remove data " + oSharedPref.getClass().getName());
            // The helper's class picks the setter; the chain covers all nine helper classes held
            // by the task.
            if (oSharedPref.getClass().equals(SharedPreferencesFirebaseProperty.class)) {
                ((SharedPreferencesFirebaseProperty) oSharedPref).setRemoveRunning();
            } else if (oSharedPref.getClass().equals(SharedPreferencesFirebasePositionForBank.class)) {
                ((SharedPreferencesFirebasePositionForBank) oSharedPref).setRemoveRunning();
            } else if (oSharedPref.getClass().equals(SharedPreferencesFirebaseTopic.class)) {
                ((SharedPreferencesFirebaseTopic) oSharedPref).setRemoveRunning();
            } else if (oSharedPref.getClass().equals(SharedPreferencesFirebasePosition.class)) {
                ((SharedPreferencesFirebasePosition) oSharedPref).setRemoveRunning();
            } else if (oSharedPref.getClass().equals(SharedPreferencesFirebaseBank.class)) {
                ((SharedPreferencesFirebaseBank) oSharedPref).setRemoveRunning();
            } else if (oSharedPref.getClass().equals(SharedPreferencesFirebaseImagesForProperty.class)) {
                ((SharedPreferencesFirebaseImagesForProperty) oSharedPref).setRemoveRunning();
            } else if (oSharedPref.getClass().equals(SharedPreferencesFirebaseImagesForPosition.class)) {
                ((SharedPreferencesFirebaseImagesForPosition) oSharedPref).setRemoveRunning();
            } else if (oSharedPref.getClass().equals(SharedPreferencesFirebaseImagesCollectionUrl.class)) {
                ((SharedPreferencesFirebaseImagesCollectionUrl) oSharedPref).setRemoveRunning();
            } else if (oSharedPref.getClass().equals(SharedPreferencesFirebaseSettingsModel.class)) {
                ((SharedPreferencesFirebaseSettingsModel) oSharedPref).setRemoveRunning();
            } else {
                // An unknown helper is only logged. The removal below still runs, but no known
                // helper's flag changes.
                Log.e("ccm", getClass().getName() + "> (1563995651) unsupported instance handover to the function."
                        + oSharedPref.getClass().getName());
            }
            Log.i("ccm", getClass().getName() + "> Running: remove data " + oSharedPref.getClass().getName());

            //remove
            mDatabaseRefToData.removeValue(new DatabaseReference.CompletionListener() {
                // Runs on the main thread. databaseError is not examined, so a failed remove still
                // marks the step done, and the write that follows replaces the node either way.
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                    if (oSharedPref.getClass().equals(SharedPreferencesFirebaseProperty.class)) {
                        ((SharedPreferencesFirebaseProperty) oSharedPref).setRemoveDone();
                    } else if (oSharedPref.getClass().equals(SharedPreferencesFirebasePositionForBank.class)) {
                        ((SharedPreferencesFirebasePositionForBank) oSharedPref).setRemoveDone();
                    } else if (oSharedPref.getClass().equals(SharedPreferencesFirebaseTopic.class)) {
                        ((SharedPreferencesFirebaseTopic) oSharedPref).setRemoveDone();
                    } else if (oSharedPref.getClass().equals(SharedPreferencesFirebasePosition.class)) {
                        ((SharedPreferencesFirebasePosition) oSharedPref).setRemoveDone();
                    } else if (oSharedPref.getClass().equals(SharedPreferencesFirebaseBank.class)) {
                        ((SharedPreferencesFirebaseBank) oSharedPref).setRemoveDone();
                    } else if (oSharedPref.getClass().equals(SharedPreferencesFirebaseImagesForProperty.class)) {
                        ((SharedPreferencesFirebaseImagesForProperty) oSharedPref).setRemoveDone();
                    } else if (oSharedPref.getClass().equals(SharedPreferencesFirebaseImagesForPosition.class)) {
                        ((SharedPreferencesFirebaseImagesForPosition) oSharedPref).setRemoveDone();
                    } else if (oSharedPref.getClass().equals(SharedPreferencesFirebaseImagesCollectionUrl.class)) {
                        ((SharedPreferencesFirebaseImagesCollectionUrl) oSharedPref).setRemoveDone();
                    } else if (oSharedPref.getClass().equals(SharedPreferencesFirebaseSettingsModel.class)) {
                        ((SharedPreferencesFirebaseSettingsModel) oSharedPref).setRemoveDone();
                    } else {
                        Log.e("ccm", getClass().getName() + "> (1563995718) unsupported instance handover to the function."
                                + oSharedPref.getClass().getName());
                    }
                    Log.i("ccm", getClass().getName() + "> Done: remove data " + oSharedPref.getClass().getName());
                }
            });
        }

        /**
         * setValue replaces the whole node with the list. The done flag is set whatever the
         * outcome; a failed write also cancels the task.
         */
        public void write(final List listData, String databaseName) {
            if (isCancelled()) {
                return;
            }
            // The step text reaches onProgressUpdate on the main thread and becomes the
            // lock-screen message.
            publishProgress(databaseName);

            //log
            Log.i("ccm", getClass().getName() + "> Start: write data " + oSharedPref.getClass().getName());
            if (oSharedPref.getClass().equals(SharedPreferencesFirebaseProperty.class)) {
                ((SharedPreferencesFirebaseProperty) oSharedPref).setWriteRunning();
            } else if (oSharedPref.getClass().equals(SharedPreferencesFirebasePositionForBank.class)) {
                ((SharedPreferencesFirebasePositionForBank) oSharedPref).setWriteRunning();
            } else if (oSharedPref.getClass().equals(SharedPreferencesFirebaseTopic.class)) {
                ((SharedPreferencesFirebaseTopic) oSharedPref).setWriteRunning();
            } else if (oSharedPref.getClass().equals(SharedPreferencesFirebasePosition.class)) {
                ((SharedPreferencesFirebasePosition) oSharedPref).setWriteRunning();
            } else if (oSharedPref.getClass().equals(SharedPreferencesFirebaseBank.class)) {
                ((SharedPreferencesFirebaseBank) oSharedPref).setWriteRunning();
            } else if (oSharedPref.getClass().equals(SharedPreferencesFirebaseImagesForProperty.class)) {
                ((SharedPreferencesFirebaseImagesForProperty) oSharedPref).setWriteRunning();
            } else if (oSharedPref.getClass().equals(SharedPreferencesFirebaseImagesForPosition.class)) {
                ((SharedPreferencesFirebaseImagesForPosition) oSharedPref).setWriteRunning();
            } else if (oSharedPref.getClass().equals(SharedPreferencesFirebaseImagesCollectionUrl.class)) {
                ((SharedPreferencesFirebaseImagesCollectionUrl) oSharedPref).setWriteRunning();
            } else if (oSharedPref.getClass().equals(SharedPreferencesFirebaseSettingsModel.class)) {
                ((SharedPreferencesFirebaseSettingsModel) oSharedPref).setWriteRunning();
            } else {
                Log.e("ccm", getClass().getName() + "> (1563997102) unsupported instance handover to the function."
                        + oSharedPref.getClass().getName());
            }
            Log.i("ccm", getClass().getName() + "> Running: write data " + oSharedPref.getClass().getName());

            // listData is a raw List, so rows of any table pass through. Firebase maps each
            // element's public getters or fields to child values under keys 0, 1, 2 and so on.
            mDatabaseRefToData.setValue(listData).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {

                    if (oSharedPref.getClass().equals(SharedPreferencesFirebaseProperty.class)) {
                        ((SharedPreferencesFirebaseProperty) oSharedPref).setWriteDone();
                    } else if (oSharedPref.getClass().equals(SharedPreferencesFirebasePositionForBank.class)) {
                        ((SharedPreferencesFirebasePositionForBank) oSharedPref).setWriteDone();
                    } else if (oSharedPref.getClass().equals(SharedPreferencesFirebaseTopic.class)) {
                        ((SharedPreferencesFirebaseTopic) oSharedPref).setWriteDone();
                    } else if (oSharedPref.getClass().equals(SharedPreferencesFirebasePosition.class)) {
                        ((SharedPreferencesFirebasePosition) oSharedPref).setWriteDone();
                    } else if (oSharedPref.getClass().equals(SharedPreferencesFirebaseBank.class)) {
                        ((SharedPreferencesFirebaseBank) oSharedPref).setWriteDone();
                    } else if (oSharedPref.getClass().equals(SharedPreferencesFirebaseImagesForProperty.class)) {
                        ((SharedPreferencesFirebaseImagesForProperty) oSharedPref).setWriteDone();
                    } else if (oSharedPref.getClass().equals(SharedPreferencesFirebaseImagesForPosition.class)) {
                        ((SharedPreferencesFirebaseImagesForPosition) oSharedPref).setWriteDone();
                    } else if (oSharedPref.getClass().equals(SharedPreferencesFirebaseImagesCollectionUrl.class)) {
                        ((SharedPreferencesFirebaseImagesCollectionUrl) oSharedPref).setWriteDone();
                    } else if (oSharedPref.getClass().equals(SharedPreferencesFirebaseSettingsModel.class)) {
                        ((SharedPreferencesFirebaseSettingsModel) oSharedPref).setWriteDone();
                    } else {
                        Log.e("ccm", getClass().getName() + "> (1563997117) unsupported instance handover to the function."
                                + oSharedPref.getClass().getName());
                    }
                    Log.i("ccm", getClass().getName() + "> Done success = " + task.isSuccessful() + ": write data "
                            + oSharedPref.getClass().getName());
                    // The node was removed before this write, so a failed write cancels the sync.
                    if (!task.isSuccessful()) {
                        // cancel(true) interrupts the worker thread's sleep, and every later step
                        // then returns at once through its isCancelled check.
                        cancel(true);
                    }
                }
            });
        }

        /**
         * Entry point of steps 12 and 15; listObject is cast to List and holds ImageDatabase or
         * PositionImageDatabase rows.
         */
        public void uploadImages(Object listObject, String databaseName) {
            if (isCancelled()) {
                return;
            }
            // A non-empty list publishes progress and starts the chain at index 0. An empty list
            // sets the upload flag done without any network call, so the wait loop ends on its
            // next poll.
            if (!((List) listObject).isEmpty()) {
                publishProgress(databaseName);
                uploadImageRecursive(listObject, 0);
            } else {
                if (oSharedPref.getClass().equals(SharedPreferencesFirebaseImagesForProperty.class)) {
                    ((SharedPreferencesFirebaseImagesForProperty) oSharedPref).setUploadDone();
                } else if (oSharedPref.getClass().equals(SharedPreferencesFirebaseImagesForPosition.class)) {
                    ((SharedPreferencesFirebaseImagesForPosition) oSharedPref).setUploadDone();
                } else {
                    // Only the two image helpers have an upload flag; any other helper is logged
                    // and no flag is set.
                    Log.e("ccm", getClass().getName() + "> (1564784808) unsupported instance handover to the function."
                            + oSharedPref.getClass().getName());
                }
            }
        }

        //recursive function around the asynchron function to ensure that the next image is handled after the last finished
        private void uploadImageRecursive(Object listObject, int loopCntCurrent) {
            // Each call after the first comes from a completion callback on the main thread, not
            // from this frame, so the stack does not grow with the list length.
            if (listObject instanceof List) {
                List list = (List) listObject;
                // The row class at the current index picks the upload method; each list passed in
                // from doInBackground comes from a single table.
                if (list.get(loopCntCurrent).getClass().equals(ImageDatabase.class)) {
                    uploadImageProperty(list, loopCntCurrent);
                } else if (list.get(loopCntCurrent).getClass().equals(PositionImageDatabase.class)) {
                    uploadImagePosition(list, loopCntCurrent);
                } else {
                    // At index 0 this is thrown on the worker thread inside doInBackground; at
                    // later indexes it is thrown inside the main-thread callback.
                    throw new IllegalArgumentException(getClass().getName() + "> unsupported class: " + list.get(loopCntCurrent).getClass().getName());
                }
            } else {
                Log.e("ccm", getClass().getName() + "> unsupported type: " + listObject.getClass().getName());
            }


        }

        //uploads the images for properties and recalls the next part of the list by the async function
        private void uploadImageProperty(final List<ImageDatabase> listDb, final int loopCntCurrent) {
            // storage.getReference() is the bucket root, and the path built below hangs off it.
            StorageReference storageRef = storage.getReference();

            //take the correct object from the list
            ImageDatabase imageDb = listDb.get(loopCntCurrent);

            // Set for every image, not just the first; the done flag follows only after the last
            // image.
            if (oSharedPref.getClass().equals(SharedPreferencesFirebaseImagesForProperty.class)) {
                ((SharedPreferencesFirebaseImagesForProperty) oSharedPref).setUploadRunning();
            } else {
                Log.e("ccm", getClass().getName() + "> (1564040161) unsupported instance handover to the function."
                        + oSharedPref.getClass().getName());
            }

            //convert the Base64 String to bytes and create the file
            byte[] decodedImage = Base64.decode(imageDb.getImage(), Base64.DEFAULT);
            // Images are stored under the user's uid, then imagesProperty, then the image name
            // followed by the row id, so same-named images of two properties keep their own path.
            final StorageReference imageRef = storageRef.child(firebaseUid).child("imagesProperty").child(imageDb.getImageName().concat(imageDb.getId().toString()));
            // putBytes starts the upload at once; uploading to a path that already holds a file
            // replaces it.
            UploadTask uploadTask = imageRef.putBytes(decodedImage);

            //upload the image
            uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                @Override
                public Task<Uri> then(Task<UploadTask.TaskSnapshot> task) throws Exception {
                    // Rethrowing makes the chained task fail, so onComplete below sees a failure
                    // for both a failed upload and a failed URL lookup.
                    if (!task.isSuccessful()) {
                        throw task.getException();
                    }
                    // Continue with the task to get the download URL
                    return imageRef.getDownloadUrl();
                }
            }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                @Override
                public void onComplete(Task<Uri> task) {
                    // Only a successful upload saves the URL on the local row, adds it to the URL
                    // list and starts the next index; a failed one cancels the sync.
                    if (task.isSuccessful()) {
                        // This URL is what the next sync's removeImageCollectionUrl turns back
                        // into a storage reference.
                        Uri downloadUri = task.getResult();
                        // The same row as above, so save() stores the URL on the row whose image
                        // was uploaded.
                        ImageDatabase imageDb = listDb.get(loopCntCurrent);
                        imageDb.setUrl(downloadUri.toString());
                        // Writes the URL into the local table, where step 13 reads it back.
                        imageDb.save();

                        //create the list to save the url to cloud it will be used to remove the images
                        imageUrlStorageList.add(new ImageUrlStorage(downloadUri.toString()));

                        //loop to upload next image
                        Log.d("ccm", getClass().getName() + "> image upload success! Path = " + imageRef.getPath());
                        // For a list of 3 rows, indexes 0 and 1 start the next upload; index 2
                        // fails the test 3 < 3 and sets the upload done.
                        if ((loopCntCurrent + 1) < listDb.size()) {
                            uploadImageRecursive(listDb, loopCntCurrent + 1);
                        } else {
                            if (oSharedPref.getClass().equals(SharedPreferencesFirebaseImagesForProperty.class)) {
                                ((SharedPreferencesFirebaseImagesForProperty) oSharedPref).setUploadDone();
                            } else {
                                Log.e("ccm", getClass().getName() + "> (1564040294) unsupported instance handover to the function."
                                        + oSharedPref.getClass().getName());
                            }
                        }
                    } else {
                        // No URL is stored for the failed image and no later image is uploaded;
                        // cancel(true) ends the wait in doInBackground.
                        cancel(true);
                    }
                }
            });
        }

        //uploads the images for positions and recalls the next part of the list by the async function
        private void uploadImagePosition(final List<PositionImageDatabase> listDb, final int loopCntCurrent) {
            // Same flow as uploadImageProperty for position rows, with the bill image as the file
            // and setUrlBillImage holding its URL.
            StorageReference storageRef = storage.getReference();

            //take the correct object from the list
            PositionImageDatabase imageDb = listDb.get(loopCntCurrent);

            if (oSharedPref.getClass().equals(SharedPreferencesFirebaseImagesForPosition.class)) {
                ((SharedPreferencesFirebaseImagesForPosition) oSharedPref).setUploadRunning();
            } else {
                Log.e("ccm", getClass().getName() + "> (1564040357) unsupported instance handover to the function."
                        + oSharedPref.getClass().getName());
            }

            //convert the Base64 String to bytes and create the file
            byte[] decodedImage = Base64.decode(imageDb.getBillImage(), Base64.DEFAULT);
            // The path is uid/imagesPosition/ followed by the position name and row id, so a
            // position named Roof with id 4 gives Roof4.
            final StorageReference imageRef = storageRef.child(firebaseUid).child("imagesPosition")
                    .child(imageDb.getPositionName().concat(imageDb.getId().toString()));
            UploadTask uploadTask = imageRef.putBytes(decodedImage);

            //upload the image
            uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                @Override
                public Task<Uri> then(Task<UploadTask.TaskSnapshot> task) throws Exception {
                    // As for property images, rethrowing routes a failed upload to the failure
                    // branch of onComplete.
                    if (!task.isSuccessful()) {
                        throw task.getException();
                    }
                    // Continue with the task to get the download URL
                    return imageRef.getDownloadUrl();
                }
            }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                @Override
                public void onComplete(Task<Uri> task) {
                    if (task.isSuccessful()) {
                        Uri downloadUri = task.getResult();
                        PositionImageDatabase imageDb = listDb.get(loopCntCurrent);
                        // Saved locally so that step 16, which rereads the table, writes rows
                        // carrying the bill-image URL.
                        imageDb.setUrlBillImage(downloadUri.toString());
                        imageDb.save();

                        //create the list to save the url to cloud it will be used to remove the images
                        imageUrlStorageList.add(new ImageUrlStorage(downloadUri.toString()));

                        //loop to upload next image
                        Log.d("ccm", getClass().getName() + "> image upload success! Path = " + imageRef.getPath());
                        // Same index test as for property images; a single-row list sets done
                        // right after its first upload.
                        if ((loopCntCurrent + 1) < listDb.size()) {
                            uploadImageRecursive(listDb, loopCntCurrent + 1);
                        } else {
                            if (oSharedPref.getClass().equals(SharedPreferencesFirebaseImagesForPosition.class)) {
                                ((SharedPreferencesFirebaseImagesForPosition) oSharedPref).setUploadDone();
                            } else {
                                Log.e("ccm", getClass().getName() + "> (1564040389) unsupported instance handover to the function."
                                        + oSharedPref.getClass().getName());
                            }
                        }
                    } else {
                        // A failed position upload stops the chain and cancels the whole sync,
                        // just as for property images.
                        cancel(true);
                    }
                }
            });
        }
    }
}
