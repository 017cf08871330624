/*
 * Copies one user's data from the Firebase Realtime Database into the app's local tables, in eight
 * steps run one after another on an AsyncTask. Each step attaches a one-shot listener to a child
 * of the given reference under the user id. That listener reads the snapshot as a list, saves
 * local rows from it and marks the step's shared-preference flag done. doInBackground first waits
 * for the user-model flag to be done, then starts each step and polls its flag every 250 ms before
 * starting the next one. Progress goes to DashBoard, which locks its screen until onPostExecute
 * unlocks it and opens the property fragment. The two image steps also download each file from
 * Firebase Storage and store its bytes as Base64 text.
 */
package com.jallemex.constructioncostmanager.tasks;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.jallemex.constructioncostmanager.Activity.DashBoard;
import com.jallemex.constructioncostmanager.Database.BankDatabase;
import com.jallemex.constructioncostmanager.Database.BankForparticularPropertyDatabase;
import com.jallemex.constructioncostmanager.Database.ImageDatabase;
import com.jallemex.constructioncostmanager.Database.PositionDatabase;
import com.jallemex.constructioncostmanager.Database.PositionImageDatabase;
import com.jallemex.constructioncostmanager.Database.PropertyDatabase;
import com.jallemex.constructioncostmanager.Database.TopicDatabase;
import com.jallemex.constructioncostmanager.model.SettingsModel;
import com.jallemex.constructioncostmanager.utils.DatabaseConversion;
import com.jallemex.constructioncostmanager.utils.DateHelper;
import com.jallemex.constructioncostmanager.utils.SharedPreferencesFirebaseBank;
import com.jallemex.constructioncostmanager.utils.SharedPreferencesFirebaseImagesForPosition;
import com.jallemex.constructioncostmanager.utils.SharedPreferencesFirebaseImagesForProperty;
import com.jallemex.constructioncostmanager.utils.SharedPreferencesFirebasePosition;
import com.jallemex.constructioncostmanager.utils.SharedPreferencesFirebasePositionForBank;
import com.jallemex.constructioncostmanager.utils.SharedPreferencesFirebaseProperty;
import com.jallemex.constructioncostmanager.utils.SharedPreferencesFirebaseSettingsModel;
import com.jallemex.constructioncostmanager.utils.SharedPreferencesFirebaseTopic;
import com.jallemex.constructioncostmanager.utils.SharedPreferencesFirebaseUserModel;

import java.util.List;

/**
 * The parameter types are unused inputs, String progress messages shown on DashBoard's lock
 * screen, and a String result that is always null.
 */
public class RetrieveDataFromFirebaseTask extends AsyncTask<Object, String, String> {

    /**
     * Kept as a String because it is only concatenated into progress messages such as "Check and
     * read cloud data 3/8". It must match the number of steps doInBackground runs, eight here.
     */
    private static final String RETRIEVE_STEPS_CNT_MAX = "8";
    /**
     * Each reference points at one child node under the user id. It is built once in the
     * constructor and read once by its step's listener.
     */
    private DatabaseReference propertyDatabaseRef;
    private DatabaseReference bankForparticularPropertyDatabaseRef;
    private DatabaseReference bankDatabaseRef;
    private DatabaseReference topicDatabaseRef;
    private DatabaseReference positionDatabaseRef;
    private DatabaseReference imageDatabaseRef;
    private DatabaseReference positionBasedImageDatabaseref;
    private DatabaseReference settingsDatabaseRef;

    /**
     * Only read here: its done flag gates the first step, and this task never sets it.
     */
    private SharedPreferencesFirebaseUserModel sharedPrefUserModel;

    /**
     * Each shared-preference helper holds the required, running and done state for one step. These
     * flags are how the listener threads tell the polling loop in doInBackground that a step has
     * finished.
     */
    private SharedPreferencesFirebaseImagesForProperty sharedPrefImagesForProperty;
    private SharedPreferencesFirebaseImagesForPosition sharedPrefImagesForPosition;

    private SharedPreferencesFirebaseProperty sharedPrefProperty;
    private SharedPreferencesFirebaseBank sharedPrefBank;
    private SharedPreferencesFirebaseTopic sharedPrefTopic;
    private SharedPreferencesFirebasePosition sharedPrefPosition;
    private SharedPreferencesFirebasePositionForBank sharedPrefPositionForBank;
    private SharedPreferencesFirebaseSettingsModel sharedPrefSettingsModel;

    /**
     * Used from onProgressUpdate and onPostExecute, which AsyncTask runs on the UI thread, to lock
     * and unlock the screen and switch fragments.
     */
    private DashBoard activity;

    /**
     * All helpers and references are built here, so the task is ready before execute. The userId
     * picks the per-user subtree, and each step reads one named child of it.
     */
    public RetrieveDataFromFirebaseTask(DashBoard activity, DatabaseReference databaseReference, String userId) {
        this.activity = activity;

        this.sharedPrefProperty = new SharedPreferencesFirebaseProperty(activity);
        this.sharedPrefBank = new SharedPreferencesFirebaseBank(activity);
        this.sharedPrefTopic = new SharedPreferencesFirebaseTopic(activity);
        this.sharedPrefPosition = new SharedPreferencesFirebasePosition(activity);
        this.sharedPrefImagesForProperty = new SharedPreferencesFirebaseImagesForProperty(activity);
        this.sharedPrefPositionForBank = new SharedPreferencesFirebasePositionForBank(activity);
        this.sharedPrefImagesForPosition = new SharedPreferencesFirebaseImagesForPosition(activity);
        this.sharedPrefUserModel = new SharedPreferencesFirebaseUserModel(activity);
        this.sharedPrefSettingsModel = new SharedPreferencesFirebaseSettingsModel(activity);

        // These child names must match the keys under which the data was written to the cloud. A
        // misspelt or mis-cased name reads an empty node, and that step then saves nothing.
        this.propertyDatabaseRef = databaseReference.child(userId).child("propertyDatabase");
        this.bankForparticularPropertyDatabaseRef = databaseReference.child(userId).child("bankForparticularPropertyDatabase");
        this.positionDatabaseRef = databaseReference.child(userId).child("positionDatabase");
        // This is the only key that starts with an upper-case letter. Realtime Database keys are
        // case-sensitive, so it must stay exactly as written.
        this.bankDatabaseRef = databaseReference.child(userId).child("BankDatabase");
        this.topicDatabaseRef = databaseReference.child(userId).child("topicDatabase");
        this.imageDatabaseRef = databaseReference.child(userId).child("imageDatabase");
        this.positionBasedImageDatabaseref = databaseReference.child(userId).child("positionImage");
        this.settingsDatabaseRef = databaseReference.child(userId).child("settings");

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Every step is marked required (and not done), so a retrieve that DashBoard starts again
        // on empty tables after the first run reads the cloud data again.
        sharedPrefImagesForPosition.setRetrieveRequired();
        sharedPrefImagesForProperty.setRetrieveRequired();
        sharedPrefTopic.setRetrieveRequired();
        sharedPrefProperty.setRetrieveRequired();
        sharedPrefPosition.setRetrieveRequired();
        sharedPrefPositionForBank.setRetrieveRequired();
        sharedPrefBank.setRetrieveRequired();
        sharedPrefSettingsModel.setRetrieveRequired();

        // Note: use ccm as log filter text

        Log.d("ccm",getClass().getName()+"> Start Thread at time "+DateHelper.getDateCurrent());
    }

    /**
     * Runs on AsyncTask's worker thread and does no parsing itself. It starts each step's read and
     * busy-waits on that step's flag, because the listeners complete on another thread. That keeps
     * the order fixed: images for positions, images for properties, topics, properties, positions,
     * bank entries per property, banks, settings. If a flag never becomes done, its loop only ends
     * when the task is cancelled.
     */
    @Override
    protected String doInBackground(Object... objects) {

        // each retrieve step runs asynchronously; wait for it to finish before starting the next one

        while (!sharedPrefUserModel.isRetrieveDone()) {
            // idle until complete process
            try {
                // Polls four times a second; a step whose read takes two seconds is checked about
                // eight times before the next step starts.
                Thread.sleep(250);
            } catch (InterruptedException e) {
                // An interrupt from cancel(true) lands here. The loop then goes on to its
                // isCancelled check, which returns, so the interrupt only shortens the sleep.
                e.printStackTrace();
            }
            // A cancelled task returns at once, so no later step starts its read. After cancel,
            // AsyncTask calls onCancelled instead of onPostExecute.
            if (isCancelled())
                return null;
        }

        // publishProgress hands the string to onProgressUpdate on the UI thread, so the user sees
        // which of the eight steps is running.
        publishProgress("Check and read cloud data 1"+"/"+RETRIEVE_STEPS_CNT_MAX);

        // Step 1 only attaches a listener and returns at once; the loop below is what waits for
        // it.
        retrieveFirebaseDataImageForPosition();

        while (!sharedPrefImagesForPosition.isRetrieveDone()) {
            // idle until complete process
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (isCancelled())
                return null;
        }

        publishProgress("Check and read cloud data 2"+"/"+RETRIEVE_STEPS_CNT_MAX);

        // Step 2, property images, starts only after the position-image flag reads done.
        retrieveFirebaseDataImages();

        while (!sharedPrefImagesForProperty.isRetrieveDone()) {
            // idle until complete process
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (isCancelled())
                return null;
        }

        publishProgress("Check and read cloud data 3"+"/"+RETRIEVE_STEPS_CNT_MAX);

        // Step 3: topics.
        retrieveFirebaseDataTopic();

        while (!sharedPrefTopic.isRetrieveDone()) {
            // idle until complete process
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (isCancelled())
                return null;
        }

        publishProgress("Check and read cloud data 4"+"/"+RETRIEVE_STEPS_CNT_MAX);

        // Step 4: properties.
        retrieveFirebaseDataProperty();

        while (!sharedPrefProperty.isRetrieveDone()) {
            // idle until complete process
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (isCancelled())
                return null;
        }

        publishProgress("Check and read cloud data 5"+"/"+RETRIEVE_STEPS_CNT_MAX);

        // Step 5: positions. Each saved position gets its raw estimate copied as well.
        retrieveFirebaseDataPosition();

        while (!sharedPrefPosition.isRetrieveDone()) {
            // idle until complete process
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (isCancelled())
                return null;
        }

        publishProgress("Check and read cloud data 6"+"/"+RETRIEVE_STEPS_CNT_MAX);

        // Step 6 reads the bank-per-property node, and its listener sets the position-for-bank
        // flag, which is why the loop below waits on that helper and not on sharedPrefBank.
        retrieveFirebaseDataBankForProperty();

        while (!sharedPrefPositionForBank.isRetrieveDone()) {
            // idle until complete process
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (isCancelled())
                return null;
        }

        publishProgress("Check and read cloud data 7"+"/"+RETRIEVE_STEPS_CNT_MAX);

        // Step 7: banks.
        retrieveFirebaseDataBank();

        while (!sharedPrefBank.isRetrieveDone()) {
            // idle until complete process
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (isCancelled())
                return null;
        }

        publishProgress("Check and read cloud data 8"+"/"+RETRIEVE_STEPS_CNT_MAX);
        // Step 8: settings. Its listener also ends the step on a deserialisation error.
        retrieveFirebaseDataSettings();
        while (!sharedPrefSettingsModel.isRetrieveDone()) {
            // idle until complete process
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (isCancelled())
                return null;
        }

        // The result is ignored; onPostExecute only reacts to the task having finished.
        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);

        // Log lines are tagged "ccm" so the whole sync can be followed with one logcat filter.
        Log.d("ccm",getClass().getName()+">Update progress at > " +DateHelper.getDateCurrent()+" with >>" + values[0]+"<<");

        // Every progress update keeps the screen locked and replaces the shown message with the
        // current step text.
        activity.setLockScreenUntilSync(true, values[0]);
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        // Runs only when doInBackground returned without cancellation, after all eight flags were
        // done. It unlocks the screen before showing the property list built from the saved rows.
        activity.setLockScreenUntilSync(false, "");
        activity. callPropertyFragment();

        Log.d("ccm",getClass().getName()+"> End Thread at time "+DateHelper.getDateCurrent());
    }

    /**
     * Step 4 reads the property node once and saves one local property row per list entry.
     */
    private void retrieveFirebaseDataProperty() {

        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // When the flag is not required, this returns and leaves the step's flags as they
                // are.
                if (!sharedPrefProperty.isRetrieveRequired()) {
                    // no retrieve required
                    return;
                }

                Log.d("ccm",getClass().getName()+">retrieveFirebaseDataProperty>onDataChange> running.");

                // Marks the step as running between the required check and the done flag.
                sharedPrefProperty.setRetrieveRunning();

                // The anonymous subclass keeps the generic List<PropertyDatabase> type at runtime
                // so Firebase can map each child to a PropertyDatabase. A node whose children have
                // integer keys 0, 1, 2 comes back as a three-element list.
                GenericTypeIndicator<List<PropertyDatabase>> t = new GenericTypeIndicator<List<PropertyDatabase>>() {
                };
                // Unlike the topic, position and bank steps, this read has no fallback converter
                // for other data shapes.
                List<PropertyDatabase> propertyDatabaseSList = dataSnapshot.getValue(t);

                // A missing node gives null and an empty one gives an empty list; both skip saving
                // and go straight to marking the step done.
                if (propertyDatabaseSList != null && propertyDatabaseSList.size() > 0) {
                    for (int i = 0; i < propertyDatabaseSList.size(); i++) {
                        // A new object is built from the five constructor fields, so only those
                        // fields of the cloud entry reach the local table.
                        PropertyDatabase propertyDatabase = new PropertyDatabase(
                                propertyDatabaseSList.get(i).getPropertyName(),
                                propertyDatabaseSList.get(i).getPropertyAddress(),
                                propertyDatabaseSList.get(i).getEstimateCost(),
                                propertyDatabaseSList.get(i).getUsed(),
                                propertyDatabaseSList.get(i).getUserId());
                        // Rows are appended; nothing here looks for an existing local row with the
                        // same property name.
                        propertyDatabase.save();
                    }
                }

                // Setting done only after all saves means that when doInBackground moves on to
                // positions, every property row already exists.
                sharedPrefProperty.setRetrieveDone();

                Log.d("ccm",getClass().getName()+">retrieveFirebaseDataProperty>onDataChange> done.");
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // The step ends without its data, so the wait for it in doInBackground ends too.
                Log.w("ccm",getClass().getName()+">retrieveFirebaseDataProperty>onCancelled", databaseError.toException());
                sharedPrefProperty.setRetrieveDone();
            }
        };
        // Reads the node once, then Firebase detaches the listener, so later cloud changes do not
        // run this callback again.
        propertyDatabaseRef.addListenerForSingleValueEvent(postListener);
    }

    /**
     * Step 3 reads topics, accepting both the list shape and the shape handled by the conversion
     * helper.
     */
    private void retrieveFirebaseDataTopic() {

        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (!sharedPrefTopic.isRetrieveRequired()) {
                    // no retrieve required
                    return;
                }

                Log.d("ccm",getClass().getName()+">retrieveFirebaseDataTopic>onDataChange> running.");

                sharedPrefTopic.setRetrieveRunning();

                GenericTypeIndicator<List<TopicDatabase>> t = new GenericTypeIndicator<List<TopicDatabase>>() {
                };
                List<TopicDatabase> topicDatabaseList = null;

                // getValue throws DatabaseException when the stored structure cannot be mapped to
                // List<TopicDatabase>. That exception selects the conversion path below.
                try {
                    topicDatabaseList = dataSnapshot.getValue(t);

                } catch (DatabaseException e) {
                    // data is stored in the old format, convert it
                    topicDatabaseList = DatabaseConversion.convertTopicsToNewDataFormat(dataSnapshot);
                }

                if (topicDatabaseList != null && topicDatabaseList.size() > 0) {
                    for (int i = 0; i < topicDatabaseList.size(); i++) {
                        // The recycler position is carried over so topics keep their stored order
                        // in the list.
                        TopicDatabase topicDatabase = new TopicDatabase(
                                topicDatabaseList.get(i).getTopicName(),
                                topicDatabaseList.get(i).getBudgetPlaned(),
                                topicDatabaseList.get(i).getBudgetUsed(),
                                topicDatabaseList.get(i).getPropertyName(),
                                topicDatabaseList.get(i).getUserId(),
                                topicDatabaseList.get(i).getRecyclerPosition());
                        topicDatabase.save();
                    }
                }

                // Both parse paths reach this line, so the step ends whether the list or the
                // converted data was used.
                sharedPrefTopic.setRetrieveDone();

                Log.d("ccm",getClass().getName()+">retrieveFirebaseDataTopic>onDataChange> done.");
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w("ccm",getClass().getName()+">retrieveFirebaseDataTopic>onCancelled", databaseError.toException());
                sharedPrefTopic.setRetrieveDone();
            }
        };
        topicDatabaseRef.addListenerForSingleValueEvent(postListener);
    }

    /**
     * Step 5 reads positions with the same list-or-convert fallback as topics.
     */
    private void retrieveFirebaseDataPosition() {

        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (!sharedPrefPosition.isRetrieveRequired()) {
                    // no retrieve required
                    return;
                }

                Log.d("ccm",getClass().getName()+">retrieveFirebaseDataPosition>onDataChange> running.");

                sharedPrefPosition.setRetrieveRunning();

                GenericTypeIndicator<List<PositionDatabase>> t = new GenericTypeIndicator<List<PositionDatabase>>() {
                };
                List<PositionDatabase> positionDatabaseList = null;

                try {
                    positionDatabaseList = dataSnapshot.getValue(t);

                } catch (DatabaseException e) {
                    // data is stored in the old format, convert it
                    positionDatabaseList = DatabaseConversion.convertPositionsToNewDataFormat(dataSnapshot);
                }

                if (positionDatabaseList != null && positionDatabaseList.size() > 0) {
                    for (int i = 0; i < positionDatabaseList.size(); i++) {
                        // The constructor takes nine values in property, topic, position order.
                        PositionDatabase positionDatabase = new PositionDatabase(
                                positionDatabaseList.get(i).getPropertyName(),
                                positionDatabaseList.get(i).getTopicName(),
                                positionDatabaseList.get(i).getPositionName(),
                                positionDatabaseList.get(i).getUserId(),
                                positionDatabaseList.get(i).getEstimateCost(),
                                positionDatabaseList.get(i).getPaidDate(),
                                positionDatabaseList.get(i).getTotalPaid(),
                                positionDatabaseList.get(i).getNote(),
                                positionDatabaseList.get(i).getRecyclerPosition());
                        // The raw estimate is not a constructor argument, so it is copied with a
                        // setter before save; removing this line would store positions without it.
                        positionDatabase.setEstimateCostRaw(positionDatabaseList.get(i).getEstimateCostRaw());
                        positionDatabase.save();
                    }
                }

                sharedPrefPosition.setRetrieveDone();

                Log.d("ccm",getClass().getName()+">retrieveFirebaseDataPosition>onDataChange> done.");
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w("ccm",getClass().getName()+">retrieveFirebaseDataPosition>onCancelled", databaseError.toException());
                sharedPrefPosition.setRetrieveDone();
            }
        };
        positionDatabaseRef.addListenerForSingleValueEvent(postListener);
    }

    /**
     * Step 6 reads the bank entries tied to properties and positions and uses the
     * position-for-bank flags.
     */
    private void retrieveFirebaseDataBankForProperty() {

        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (!sharedPrefPositionForBank.isRetrieveRequired()) {
                    // no retrieve required
                    return;
                }

                Log.d("ccm",getClass().getName()+">retrieveFirebaseDataBankForProperty>onDataChange> running.");

                sharedPrefPositionForBank.setRetrieveRunning();

                GenericTypeIndicator<List<BankForparticularPropertyDatabase>> t = new GenericTypeIndicator<List<BankForparticularPropertyDatabase>>() {
                };
                List<BankForparticularPropertyDatabase> bankForparticularPropertyDatabaseList = null;

                try {
                    bankForparticularPropertyDatabaseList = dataSnapshot.getValue(t);

                } catch (DatabaseException e) {
                    // data is stored in the old format, convert it
                    bankForparticularPropertyDatabaseList = DatabaseConversion.convertBankForParticularPropertyToNewDataFormat(dataSnapshot);
                }

                if (bankForparticularPropertyDatabaseList != null && bankForparticularPropertyDatabaseList.size() > 0) {
                    for (int i = 0; i < bankForparticularPropertyDatabaseList.size(); i++) {
                        // The bill id getter is copied as given, and the user id comes from
                        // getUserID, spelled with capital ID on this type.
                        BankForparticularPropertyDatabase bankForparticularPropertyDatabase = new BankForparticularPropertyDatabase(
                                bankForparticularPropertyDatabaseList.get(i).getBankName(),
                                bankForparticularPropertyDatabaseList.get(i).getBankLimitForThisProperty(),
                                bankForparticularPropertyDatabaseList.get(i).getUsedAmount(),
                                bankForparticularPropertyDatabaseList.get(i).getUserID(),
                                bankForparticularPropertyDatabaseList.get(i).getPaidDate(),
                                bankForparticularPropertyDatabaseList.get(i).getPropertyName(),
                                bankForparticularPropertyDatabaseList.get(i).getTopicName(),
                                bankForparticularPropertyDatabaseList.get(i).getPositionName(),
                                bankForparticularPropertyDatabaseList.get(i).getNote(),
                                bankForparticularPropertyDatabaseList.get(i).getBillIdPermanent());
                        bankForparticularPropertyDatabase.save();
                    }
                }

                // This is the flag the step-6 loop in doInBackground polls.
                sharedPrefPositionForBank.setRetrieveDone();

                Log.d("ccm",getClass().getName()+">retrieveFirebaseDataBankForProperty>onDataChange> done.");
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w("ccm",getClass().getName()+">retrieveFirebaseDataBankForProperty>onCancelled", databaseError.toException());
                sharedPrefPositionForBank.setRetrieveDone();
            }
        };
        bankForparticularPropertyDatabaseRef.addListenerForSingleValueEvent(postListener);
    }

    /**
     * Step 7 reads the bank list, each row holding a name, total amount, used amount and user id.
     */
    private void retrieveFirebaseDataBank() {

        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (!sharedPrefBank.isRetrieveRequired()) {
                    // no retrieve required
                    return;
                }

                Log.d("ccm",getClass().getName()+">retrieveFirebaseDataBank>onDataChange> running.");

                sharedPrefBank.setRetrieveRunning();

                GenericTypeIndicator<List<BankDatabase>> t = new GenericTypeIndicator<List<BankDatabase>>() {
                };
                List<BankDatabase> bankDatabaseList = null;

                try {
                    // The same fallback as the other list steps: a DatabaseException here selects
                    // the bank conversion helper.
                    bankDatabaseList = dataSnapshot.getValue(t);

                } catch (DatabaseException e) {
                    // data is stored in the old format, convert it
                    bankDatabaseList = DatabaseConversion.convertBankToNewDataFormat(dataSnapshot);
                }

                if (bankDatabaseList != null && bankDatabaseList.size() > 0) {
                    for (int i = 0; i < bankDatabaseList.size(); i++) {
                        BankDatabase bankDatabase = new BankDatabase(
                                bankDatabaseList.get(i).getBankName(),
                                bankDatabaseList.get(i).getTotalAmount(),
                                bankDatabaseList.get(i).getUsedAmount(),
                                bankDatabaseList.get(i).getUserId());
                        bankDatabase.save();
                    }
                }

                // After this, doInBackground publishes step 8 and starts the settings read.
                sharedPrefBank.setRetrieveDone();

                Log.d("ccm",getClass().getName()+">retrieveFirebaseDataBank>onDataChange> done.");
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w("ccm",getClass().getName()+">retrieveFirebaseDataBank>onCancelled", databaseError.toException());
                sharedPrefBank.setRetrieveDone();
            }
        };
        bankDatabaseRef.addListenerForSingleValueEvent(postListener);
    }

    /**
     * Step 2 reads property image metadata, then downloads each image's bytes from Firebase
     * Storage by its stored URL.
     */
    private void retrieveFirebaseDataImages() {

        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (!sharedPrefImagesForProperty.isRetrieveRequired()) {
                    // no retrieve required
                    return;
                }

                Log.d("ccm",getClass().getName()+">retrieveFirebaseDataImages>onDataChange> running.");

                sharedPrefImagesForProperty.setRetrieveRunning();

                GenericTypeIndicator<List<ImageDatabase>> t = new GenericTypeIndicator<List<ImageDatabase>>() {
                };
                // Declared final so the download callbacks below can read it after this method has
                // returned.
                final List<ImageDatabase> imageDatabaseListServer = dataSnapshot.getValue(t);

                if (imageDatabaseListServer != null && imageDatabaseListServer.size() > 0) {
                    for (int i = 0; i < imageDatabaseListServer.size(); i++) {
                        // A final copy of the loop counter, since the anonymous success listener
                        // cannot capture the changing i.
                        final int index = i;

                        // get image byte from fire base storage
                        StorageReference imageToDownlodRef = FirebaseStorage.getInstance().getReferenceFromUrl(imageDatabaseListServer.get(i).getUrl());
                        // getReferenceFromUrl needs a full Storage URL. The size limit of
                        // Long.MAX_VALUE places no cap, and the whole file is held in memory as
                        // one byte array.
                        imageToDownlodRef.getBytes(Long.MAX_VALUE).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                            @Override
                            public void onSuccess(byte[] bytes) {
                                // Base64 turns the image bytes into text so they fit a String
                                // column; with DEFAULT, every 3 bytes become 4 characters and line
                                // breaks are inserted.
                                String imageData = Base64.encodeToString(bytes, Base64.DEFAULT);

                                // The row keeps both the inline Base64 data and the cloud URL it
                                // came from.
                                ImageDatabase imageDatabase = new ImageDatabase(
                                        imageDatabaseListServer.get(index).getImageName(),
                                        imageData,
                                        imageDatabaseListServer.get(index).getPropertyName(),
                                        imageDatabaseListServer.get(index).getUserId(),
                                        imageDatabaseListServer.get(index).getUrl());

                                imageDatabase.save();
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            // On a failed download no row is saved and nothing is logged, and the
                            // loop's other downloads go on.
                            @Override
                            public void onFailure(Exception exception) {
                            }
                        });
                    }
                }

                // This runs as soon as all downloads have been started, not when they finish. Each
                // success listener may therefore save its row after later steps, or the whole
                // task, have ended.
                sharedPrefImagesForProperty.setRetrieveDone();

                Log.d("ccm",getClass().getName()+">retrieveFirebaseDataImages>onDataChange> done.");
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w("ccm",getClass().getName()+">retrieveFirebaseDataImages>onCancelled", databaseError.toException());
                sharedPrefImagesForProperty.setRetrieveDone();
            }
        };
        imageDatabaseRef.addListenerForSingleValueEvent(postListener);
    }

    /**
     * Step 1 fetches bill images linked to positions, using the same metadata-then-download
     * pattern as the property image step.
     */
    private void retrieveFirebaseDataImageForPosition() {

        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (!sharedPrefImagesForPosition.isRetrieveRequired()) {
                    // no retrieve required
                    return;
                }

                Log.d("ccm",getClass().getName()+">retrieveFirebaseDataImageForPosition>onDataChange> running.");

                sharedPrefImagesForPosition.setRetrieveRunning();

                GenericTypeIndicator<List<PositionImageDatabase>> t = new GenericTypeIndicator<List<PositionImageDatabase>>() {
                };
                // Final for the same reason as in the property image step: the download callbacks
                // read it later.
                final List<PositionImageDatabase> imageForPositionDatabaseListServer = dataSnapshot.getValue(t);

                if (imageForPositionDatabaseListServer != null && imageForPositionDatabaseListServer.size() > 0) {
                    for (int i = 0; i < imageForPositionDatabaseListServer.size(); i++) {
                        final int index = i;

                        // get image byte from fire base storage
                        StorageReference imageToDownlodRef = FirebaseStorage.getInstance().getReferenceFromUrl(imageForPositionDatabaseListServer.get(i).getUrlBillImage());
                        // Each download is started in turn without waiting for the previous one to
                        // finish.
                        imageToDownlodRef.getBytes(Long.MAX_VALUE).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                            @Override
                            public void onSuccess(byte[] bytes) {
                                String imageData = Base64.encodeToString(bytes, Base64.DEFAULT);

                                // Besides the image data and URL, the row keeps the position's
                                // keys and the bank name and id it is linked to.
                                PositionImageDatabase imageForPositionDatabase = new PositionImageDatabase(
                                        imageForPositionDatabaseListServer.get(index).getPropertyName(),
                                        imageForPositionDatabaseListServer.get(index).getTopicName(),
                                        imageForPositionDatabaseListServer.get(index).getPositionName(),
                                        imageForPositionDatabaseListServer.get(index).getUserId(),
                                        imageForPositionDatabaseListServer.get(index).getPositionBankId(),
                                        imageForPositionDatabaseListServer.get(index).getBankName(),
                                        imageData,
                                        imageForPositionDatabaseListServer.get(index).getUrlBillImage());

                                imageForPositionDatabase.save();
                            }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        // Failures only print to standard output; the image row is not saved and
                        // the step still ends normally.
                        System.out.println("failed --- ---------- - -- - -  -- - - - - \n--- ---------- - -- - -  -- - - - ---- ---------- - -- - -  -- - - - - \n--- ---------- - -- - -  -- - - - -\n ");
                    }
                });
                    }
                }

                // As with property images, the step is marked done while downloads may still be
                // running.
                sharedPrefImagesForPosition.setRetrieveDone();

                Log.d("ccm",getClass().getName()+">retrieveFirebaseDataImageForPosition>onDataChange> done.");
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w("ccm",getClass().getName()+">retrieveFirebaseDataImageForPosition>onCancelled", databaseError.toException());
                sharedPrefImagesForPosition.setRetrieveDone();
            }
        };
        positionBasedImageDatabaseref.addListenerForSingleValueEvent(postListener);
    }

    /**
     * Step 8 reads settings and stores only the tax rate of each entry.
     */
    private void retrieveFirebaseDataSettings() {

        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (!sharedPrefSettingsModel.isRetrieveRequired()) {
                    // no retrieve required
                    return;
                }

                Log.d("ccm",getClass().getName()+">retrieveFirebaseDataSetting>onDataChange> running.");

                sharedPrefSettingsModel.setRetrieveRunning();

                GenericTypeIndicator<List<SettingsModel>> t = new GenericTypeIndicator<List<SettingsModel>>() {
                };
                List<SettingsModel> settingsModelList = null;

                try {
                    settingsModelList = dataSnapshot.getValue(t);

                } catch (DatabaseException e) {
                    // settings could not be read; finish this step without them
                    sharedPrefSettingsModel.setRetrieveDone();
                    // The catch has already set done before this log and return. Without that, the
                    // settings loop in doInBackground would keep polling and onPostExecute would
                    // not run until the task was cancelled.
                    Log.e("ccm", getClass().getName() + ">>retrieveFirebaseDataSettings: " + e.getMessage());

                    return;
                }

                if (settingsModelList != null && settingsModelList.size() > 0) {
                    for (int i = 0; i < settingsModelList.size(); i++) {
                        // Only the tax rate percent is copied; any other value in the cloud entry
                        // is not stored.
                        SettingsModel settingsModel = new SettingsModel();
                        settingsModel.setTaxRatePercent(settingsModelList.get(i).getTaxRatePercent());
                        // One local settings row is added per cloud entry, so two entries give two
                        // rows.
                        settingsModel.save();
                    }
                }

                // This is the last flag doInBackground waits for before returning and handing over
                // to onPostExecute.
                sharedPrefSettingsModel.setRetrieveDone();

                Log.d("ccm",getClass().getName()+">retrieveFirebaseDataSettings>onDataChange> done.");
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w("ccm",getClass().getName()+">retrieveFirebaseDataSettings>onCancelled", databaseError.toException());
                sharedPrefSettingsModel.setRetrieveDone();
            }
        };
        // The last read of the task; its listener alone decides when the settings step ends.
        settingsDatabaseRef.addListenerForSingleValueEvent(postListener);
    }

}
