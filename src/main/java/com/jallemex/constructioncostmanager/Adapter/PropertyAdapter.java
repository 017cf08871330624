/*
 * Shows each stored property as a card in a RecyclerView and runs the card actions: rename,
 * delete, open the property's image folder, and open its topics or pick a topic preset.
 * onCreateViewHolder wires both the per-card controls and a set of screen-level views (the rename
 * card and the topic-preset card) handed in by the hosting activity, and the adapter-level fields
 * propertyName and address carry the selected property from one click to the next. Every write to
 * the local tables ends by setting the flags and day timestamp in the "Synchronize" preferences.
 * After a rename or delete, addPropertyFromDatabase reloads all rows and swaps in a fresh adapter.
 */
package com.jallemex.constructioncostmanager.Adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.firebase.auth.FirebaseAuth;
import com.jallemex.constructioncostmanager.Activity.DashBoard;
import com.jallemex.constructioncostmanager.Activity.ImageFolder;
import com.jallemex.constructioncostmanager.Activity.Topics;
import com.jallemex.constructioncostmanager.Database.BankDatabase;
import com.jallemex.constructioncostmanager.Database.BankForparticularPropertyDatabase;
import com.jallemex.constructioncostmanager.Database.ImageDatabase;
import com.jallemex.constructioncostmanager.Database.PositionDatabase;
import com.jallemex.constructioncostmanager.Database.PositionImageDatabase;
import com.jallemex.constructioncostmanager.Database.PropertyDatabase;
import com.jallemex.constructioncostmanager.Database.TopicDatabase;
import com.jallemex.constructioncostmanager.R;
import com.jallemex.constructioncostmanager.utils.FirebaseLogEvent;
import com.jallemex.constructioncostmanager.utils.FormatHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Adapter whose rows are PropertyDatabase records; besides its list it holds references to views
 * outside the list so its click handlers can hide the list and show editing or topic-preset cards
 * in its place.
 */
public class PropertyAdapter extends RecyclerView.Adapter<PropertyAdapter.MyViewHolder> {

    /**
     * Replaced by each view holder with its item view's context, and later cast to DashBoard and
     * to Activity, so it must be the hosting dashboard activity.
     */
    Context context;
    PropertyDatabase propertyDatabase;
    List<PropertyDatabase> propertyDatabaseArrayList;
    RecyclerView propertyRecyclerView;
    PropertyAdapter propertyAdapter;
    LinearLayoutManager layoutManager;
    TextView noProperty;
    CardView updatePropertyCard;
    AutoCompleteTextView updatePropertyName, updatePropertyaddress;
    Button updatePropertyButton;
    /**
     * Name and address of the property chosen by the last edit or card click; the rename and
     * topic-preset handlers read propertyName to find the rows to change.
     */
    String propertyName,address;

    /**
     * Card offering the house, renovation or no-topic presets; it appears in place of the list
     * when a property with no topics is tapped.
     */
    CardView emptyTopicListCard;
    Button addHouseTopicsButton, addRenovationButton, doNotAddTopicButton;

    int j = 0;
    int adapterPosition = 0;

    /**
     * Turns the estimate and used amounts into display strings for each row.
     */
    private FormatHelper fHelper = new FormatHelper();

    public PropertyAdapter(){}

    /**
     * Stores the row list and the shared screen views; the list is used as given, so getItemCount
     * and onBindViewHolder read whatever that list holds.
     */
    public PropertyAdapter(List<PropertyDatabase> propertyDatabaseArrayList, Context context, RecyclerView propertyRecyclerView, PropertyAdapter propertyAdapter, TextView noProperty, CardView updatePropertyCard,
                           AutoCompleteTextView updatePropertyName, AutoCompleteTextView updatePropertyaddress, Button updatePropertyButton, CardView emptyTopicListCard, Button addHouseTopicsButton,
                           Button addRenovationButton, Button doNotAddTopicButton) {
        this.propertyDatabaseArrayList = propertyDatabaseArrayList;
        this.context =context;
        this.propertyRecyclerView = propertyRecyclerView;
        this.propertyAdapter = propertyAdapter;
        this.noProperty=noProperty;
        this.updatePropertyaddress=updatePropertyaddress;
        this.updatePropertyButton=updatePropertyButton;
        this.updatePropertyName=updatePropertyName;
        this.updatePropertyCard=updatePropertyCard;

        this.emptyTopicListCard=emptyTopicListCard;
        this.addHouseTopicsButton=addHouseTopicsButton;
        this.addRenovationButton=addRenovationButton;
        this.doNotAddTopicButton=doNotAddTopicButton;
    }

    @Override
    public long getItemId(int position) {
        setHasStableIds(true);
        return super.getItemId(position);
    }

    /**
     * Besides inflating a property card, this re-registers the listeners of the shared screen
     * buttons on every call; each new listener replaces the old one but reads the same adapter
     * fields, so the outcome does not depend on which holder set it last.
     */
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.property_card,parent,false);
        final MyViewHolder recyclerViewHolder = new MyViewHolder(view);

        // Rename handler: renames every row that stores the old name in the related tables, then
        // the property row itself, marks the data as changed and reloads the list.
        updatePropertyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Closes the soft keyboard if a view has focus; the cast means the context has to
                // be the DashBoard activity.
                View view = ((DashBoard) context).getCurrentFocus();

                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // An empty new name is rejected with a toast; the address may be empty.
                if(updatePropertyName.getText().length()>0){

                    if(updatePropertyaddress.getText().length()==0) {
                        updatePropertyaddress.setText("");
                    }

                    //updating the property name in the bank database
                    List<BankForparticularPropertyDatabase> bankList =  BankForparticularPropertyDatabase.find(BankForparticularPropertyDatabase.class, "property_Name = ? ",propertyName);
                    // Rows are matched on the old name kept in propertyName, so the property row
                    // itself has to be renamed last. If it were renamed first, these lookups would
                    // still work because they use the old name, but the rows would be out of step
                    // if the handler stopped part way.
                    if (bankList.size() > 0){

                        for(int i = 0 ; i < bankList.size(); i++){
                            bankList.get(i).setPropertyName(updatePropertyName.getText().toString());
                            bankList.get(i).save();
                        }
                    }

                    //updating the property name in the position database
                    List<PositionDatabase> positionList = PositionDatabase.find(PositionDatabase.class, "property_Name = ? ",propertyName);
                    if(positionList.size() > 0){
                        for( int i = 0; i < positionList.size(); i++){
                            positionList.get(i).setPropertyName(updatePropertyName.getText().toString());
                            positionList.get(i).save();
                        }
                    }

                    //updating the property name in the topic database
                    List<TopicDatabase> topicList = TopicDatabase.find(TopicDatabase.class, "property_Name = ? ", propertyName);
                    if(topicList.size() > 0){
                        for(int i = 0; i < topicList.size(); i++) {
                            topicList.get(i).setPropertyName(updatePropertyName.getText().toString());
                            topicList.get(i).save();
                        }
                    }

                    //updating the property name in the bill and property photos
                    List<PositionImageDatabase> billList = PositionImageDatabase.find(PositionImageDatabase.class, "property_Name = ? ", propertyName);
                    // Bill and photo rows are renamed the same way, so image views that look up by
                    // the new name keep finding them.
                    for (int i = 0; i < billList.size(); i++) {
                        billList.get(i).setPropertyName(updatePropertyName.getText().toString());
                        billList.get(i).save();
                    }
                    List<ImageDatabase> imageList = ImageDatabase.find(ImageDatabase.class, "property_Name = ? ", propertyName);
                    for (int i = 0; i < imageList.size(); i++) {
                        imageList.get(i).setPropertyName(updatePropertyName.getText().toString());
                        imageList.get(i).save();
                    }

                    //finally updating the property database
                    List<PropertyDatabase> propertyList = PropertyDatabase.find(PropertyDatabase.class, "property_Name = ? ", propertyName);
                    // Only the property row also takes the new address, written from the address
                    // field as it stands.
                    if(propertyList.size() > 0){
                        for( int i = 0; i < propertyList.size(); i++){
                            propertyList.get(i).setPropertyName(updatePropertyName.getText().toString());
                            propertyList.get(i).setPropertyAddress(updatePropertyaddress.getText().toString());
                            propertyList.get(i).save();
                        }
                    }
                    //for setting the time

                    Date currentTime = Calendar.getInstance().getTime();
                    System.out.println("Current time => " + currentTime);

                    // Get the date today using Calendar object.
                    java.util.Locale locale = context.getResources().getConfiguration().locale;
                    // Formatting to day-month-year and parsing back drops the time of day. A
                    // rename at 14:35 stores the millisecond value of 00:00 on that day, in the
                    // default time zone. The same locale is used for both steps, so the month
                    // abbreviation parses back.
                    SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy", locale);
                    String formattedDate = df.format(currentTime);
                    Date newParsedDate = null;
                    try {
                        newParsedDate = df.parse(formattedDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // Marks the local data as modified and not synchronized, and records the day
                    // of the change; the same three values are written after every change in this
                    // adapter.
                    SharedPreferences preferences = context.getSharedPreferences("Synchronize", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("DatabaseModified", true);
                    editor.putBoolean("Synchronized", false);
                    editor.putLong("DatabaseTime",newParsedDate.getTime());
                    editor.commit();


                    // Hides the edit card, shows the list again and rebuilds the adapter from the
                    // table, so the card shows the new name.
                    updatePropertyCard.setVisibility(View.GONE);
                    propertyRecyclerView.setVisibility(View.VISIBLE);
                    addPropertyFromDatabase();
                }else {
                    Toast.makeText(context,R.string.please_fill_all_details,Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Edit handler: hides the list, forces the keyboard open, and copies the tapped property's
        // current name and address into the shared edit fields.
        recyclerViewHolder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                propertyRecyclerView.setVisibility(View.GONE);
                InputMethodManager inputMethodManager = (InputMethodManager)
                        context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.toggleSoftInput(
                        InputMethodManager.SHOW_FORCED, 0);

                // Saves the name as it was before editing; the rename handler uses this value to
                // find the rows to update.
                propertyName=propertyDatabaseArrayList.get(recyclerViewHolder.getAdapterPosition()).getPropertyName();
                address=propertyDatabaseArrayList.get(recyclerViewHolder.getAdapterPosition()).getPropertyAddress();
                updatePropertyCard.setVisibility(View.VISIBLE);
                updatePropertyaddress.setText(propertyDatabaseArrayList.get(recyclerViewHolder.getAdapterPosition()).getPropertyAddress());
                updatePropertyName.setText(propertyDatabaseArrayList.get(recyclerViewHolder.getAdapterPosition()).getPropertyName());

            }
        });


        // Logs the tap and opens ImageFolder for the tapped property, passing its name as the
        // "property_name" extra.
        recyclerViewHolder.addFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseLogEvent.buttonPropertyImages(context);
                Intent i =new Intent(context,ImageFolder.class);
                i.putExtra("property_name",propertyDatabaseArrayList.get(recyclerViewHolder.getAdapterPosition()).getPropertyName());
                context.startActivity(i);
            }
        });

        // Card tap: needs at least one bank. With banks and existing topics it opens Topics and
        // finishes this activity; with banks and no topics it toggles the preset card.
        recyclerViewHolder.propertyCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                List<BankDatabase> bankList = BankDatabase.listAll(BankDatabase.class);
                // With no bank rows at all, a toast is shown instead and nothing else happens.
                if (bankList.size()>0){
                    List<TopicDatabase> TopicList = TopicDatabase.find(TopicDatabase.class,"property_Name = ?",
                            propertyDatabaseArrayList.get(recyclerViewHolder.getAdapterPosition()).getPropertyName());

                    // Topics are matched by property name, so a property counts as having topics
                    // if at least one topic row carries its current name.
                    if(TopicList.size()>0) {

                        Intent i = new Intent(context, Topics.class);
                        i.putExtra("property_name", propertyDatabaseArrayList.get(recyclerViewHolder.getAdapterPosition()).getPropertyName());
                        context.startActivity(i);
                        ((Activity) context).finish();
                    }else {

                        //no topics yet: toggle the card offering the topic presets
                        adapterPosition = recyclerViewHolder.getAdapterPosition();
                        // Remembers which property the preset buttons will add topics to.
                        propertyName=propertyDatabaseArrayList.get(recyclerViewHolder.getAdapterPosition()).getPropertyName();
                        // A second tap on a property without topics hides the preset card again
                        // and brings back the list.
                        if(emptyTopicListCard.getVisibility() == View.VISIBLE){
                            YoYo.with(Techniques.FadeOutRight).duration(250).playOn(emptyTopicListCard);

                            // Waits the same 250 ms as the fade-out before setting GONE, so the
                            // animation can finish before the card is removed from the layout.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    emptyTopicListCard.setVisibility(View.GONE);
                                    propertyRecyclerView.setVisibility(View.VISIBLE);
                                }
                            }, 250);

                        }else{
                            // The fade-in runs while the card is already visible, and the list is
                            // hidden at once.
                            YoYo.with(Techniques.FadeInRight).duration(250).playOn(emptyTopicListCard);
                            emptyTopicListCard.setVisibility(View.VISIBLE);
                             propertyRecyclerView.setVisibility(View.GONE);
                            }
                    }

                }else {

                    Toast.makeText(context,R.string.please_add_bank,Toast.LENGTH_SHORT).show();

                }
            }
        });

        // Adds the house-building preset topics for the property chosen by the last card tap, then
        // opens its topic screen.
        addHouseTopicsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseLogEvent.buttonWizard10addHouseTopics(context);
                Log.d("property_adapter","---------------add house topic clicked----------");
                String[] spinnerTasks = context.getResources().getStringArray(R.array.house_topic);
                //Add the topics of house building into the local database
                for(int i = 0; i < spinnerTasks.length; i++){
                    // Each preset string becomes a topic with zero amounts, the signed-in user's
                    // email as owner, and its index in the array as the last value, so a
                    // five-entry array saves rows 0 to 4 in array order. A signed-in user is
                    // needed here, because the email is read from the current user.
                    TopicDatabase topicDatabase = new TopicDatabase(spinnerTasks[i], 0.0, 0.0,
                            propertyName, FirebaseAuth.getInstance().getCurrentUser().getEmail(),i);
                    topicDatabase.save();
                }

                //when the changes are made in local database
                Date currentTime = Calendar.getInstance().getTime();
                System.out.println("Current time => " + currentTime);

                // Get the date today using Calendar object.
                java.util.Locale locale = context.getResources().getConfiguration().locale;
                SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy", locale);
                String formattedDate = df.format(currentTime);
                Date newParsedDate = null;
                try {
                    newParsedDate = df.parse(formattedDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Writes the same sync flags and day timestamp as the rename handler.
                SharedPreferences preferences = context.getSharedPreferences("Synchronize", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("DatabaseModified", true);
                editor.putBoolean("Synchronized", false);
                editor.putLong("DatabaseTime",newParsedDate.getTime());
                editor.commit();

                //start the Topics activity
                Intent i = new Intent(context, Topics.class);
                // Opens Topics for the same propertyName the topics were saved under, then
                // finishes this activity so Back does not return to the dashboard.
                i.putExtra("property_name", propertyName);
                context.startActivity(i);
                ((Activity) context).finish();
            }
        });

        // Same flow as the house preset, but the topic names come from the renovation array.
        addRenovationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseLogEvent.buttonWizard10addRenovationTopics(context);
                Log.d("property_adapter","---------------add renovation topic clicked----------");
                String[] spinnerTasks = context.getResources().getStringArray(R.array.renovation_topic);

                // Each entry is saved as a zero-amount topic ordered by its index.
                for(int i = 0; i < spinnerTasks.length; i++){
                    TopicDatabase topicDatabase = new TopicDatabase(spinnerTasks[i], 0.0, 0.0,
                            propertyName, FirebaseAuth.getInstance().getCurrentUser().getEmail(),i);
                    topicDatabase.save();
                }

                //when the changes are made in local database
                //for setting the time

                Date currentTime = Calendar.getInstance().getTime();
                System.out.println("Current time => " + currentTime);

                // Get the date today using Calendar object.
                java.util.Locale locale = context.getResources().getConfiguration().locale;
                SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy", locale);
                String formattedDate = df.format(currentTime);
                Date newParsedDate = null;
                try {
                    newParsedDate = df.parse(formattedDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                SharedPreferences preferences = context.getSharedPreferences("Synchronize", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("DatabaseModified", true);
                editor.putBoolean("Synchronized", false);
                editor.putLong("DatabaseTime",newParsedDate.getTime());
                editor.commit();

                //start the Topics activity
                Intent i = new Intent(context, Topics.class);
                i.putExtra("property_name", propertyName);
                context.startActivity(i);
                ((Activity) context).finish();
            }
        });

        // Skips the presets and goes straight to the empty topic screen of the chosen property.
        doNotAddTopicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Even though no row is written, the data is still marked as modified with today's
                // timestamp.
                FirebaseLogEvent.buttonWizard10addNoTopics(context);
                Log.d("property_adapter","---------------do not add topic clicked----------");

                //when the changes are made in local database
                //for setting the time

                Date currentTime = Calendar.getInstance().getTime();
                System.out.println("Current time => " + currentTime);

                // Get the date today using Calendar object.
                java.util.Locale locale = context.getResources().getConfiguration().locale;
                SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy", locale);
                String formattedDate = df.format(currentTime);
                Date newParsedDate = null;
                try {
                    newParsedDate = df.parse(formattedDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                SharedPreferences preferences = context.getSharedPreferences("Synchronize", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("DatabaseModified", true);
                editor.putBoolean("Synchronized", false);
                editor.putLong("DatabaseTime",newParsedDate.getTime());
                editor.commit();

                //start the Topics activity
                Intent i = new Intent(context, Topics.class);
                i.putExtra("property_name", propertyName);
                context.startActivity(i);
                ((Activity) context).finish();
            }
        });

        // Delete handler: asks for confirmation, then removes the tapped property and every row
        // tied to its name, first giving its spent amounts back to the banks.
        recyclerViewHolder.deleteProperty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog has only a positive button, so cancelling it leaves everything
                // unchanged.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.delete_this_property);
                builder.setMessage(context.getResources().getString(R.string.do_you_really_want_to_delete_this_property));
                // Each lookup below reads the holder's adapter position again, so it depends on
                // the list not changing while the dialog is open.
                builder.setPositiveButton(context.getResources().getString(R.string.action__delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        //Deleting from BankForparticularProperty Data Base.......................
                        List<BankForparticularPropertyDatabase> bankList = BankForparticularPropertyDatabase.find(
                                BankForparticularPropertyDatabase.class,"property_Name = ? ",propertyDatabaseArrayList.get(recyclerViewHolder.getAdapterPosition()).getPropertyName());
                        // For each bank linked to this property, the property's used amount is
                        // subtracted from that bank's total. If the bank shows 5000 used and this
                        // property used 1200, the bank is saved with 3800.
                        if(bankList.size()>0) {

                            for(int i = 0; i<bankList.size(); i++) {

                                //getting the bank name
                                String bankName = bankList.get(i).getBankName();

                                //now getting the bank used cost for this bank name
                                Double usedCost = bankList.get(i).getUsedAmount();

                                //finding the bank list in bank datbase
                                List<BankDatabase> bankDatabaseList = BankDatabase.find(BankDatabase.class, "bank_Name = ?", bankName);

                                //giving the used cost back to that bank in bankdatabase
                                Double used = bankDatabaseList.get(0).getUsedAmount() - usedCost;
                                // Only the first bank row with that name is updated.
                                bankDatabaseList.get(0).setUsedAmount(used);
                                bankDatabaseList.get(0).save();


                                // The link row is deleted only after its amount has been returned
                                // to the bank.
                                bankList.get(i).delete();

                            }
                        }

                        //Position name deletion process start here.
                        List<PositionDatabase> posList = PositionDatabase.find(PositionDatabase.class, "property_Name = ? ",propertyDatabaseArrayList.get(recyclerViewHolder.getAdapterPosition()).getPropertyName());
                        // Positions are deleted one at a time; topics, bills, photos and the
                        // property row are then removed in bulk by name.
                        if(posList.size()>0){
                            for(int i = 0; i<posList.size(); i++){
                                posList.get(i).delete();
                            }
                        }

                        //Finally Data Base are going to be deleted
                        TopicDatabase.deleteAll(TopicDatabase.class, "property_Name = ? ",propertyDatabaseArrayList.get(recyclerViewHolder.getAdapterPosition()).getPropertyName());
                        // Bill photos and property photos are removed by the same name match.
                        PositionImageDatabase.deleteAll(PositionImageDatabase.class, "property_Name = ?",
                                propertyDatabaseArrayList.get(recyclerViewHolder.getAdapterPosition()).getPropertyName());
                        ImageDatabase.deleteAll(ImageDatabase.class, "property_Name = ?",
                                propertyDatabaseArrayList.get(recyclerViewHolder.getAdapterPosition()).getPropertyName());
                        // The property row is removed last, after everything that references it by
                        // name.
                        PropertyDatabase.deleteAll(PropertyDatabase.class,"property_Name = ?",
                                propertyDatabaseArrayList.get(recyclerViewHolder.getAdapterPosition()).getPropertyName());

                        //when the changes are commited in local database
                        //for setting the time
                        Date currentTime = Calendar.getInstance().getTime();
                        System.out.println("Current time => " + currentTime);


                        // Get the date today using Calendar object.
                        java.util.Locale locale = context.getResources().getConfiguration().locale;
                        SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy", locale);
                        String formattedDate = df.format(currentTime);
                        Date newParsedDate = null;
                        try {
                            newParsedDate = df.parse(formattedDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        SharedPreferences preferences = context.getSharedPreferences("Synchronize", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();

                        editor.putBoolean("DatabaseModified", true);
                        editor.putBoolean("Synchronized", false);
                        editor.putLong("DatabaseTime",newParsedDate.getTime());
                        editor.commit();

                        // Rebuilds the list from the table so the deleted card disappears and the
                        // empty-state text can appear.
                        addPropertyFromDatabase();
                    }
                });
                builder.show();
            }
        });
        return recyclerViewHolder;
    }

    /**
     * Reloads every property row, shows the empty-state text only when there are none, and
     * replaces the RecyclerView's adapter with a new one built from the same shared views, so the
     * new adapter can repeat this refresh.
     */
    private void addPropertyFromDatabase() {

        List<PropertyDatabase> propertyDatabaseList = PropertyDatabase.listAll(PropertyDatabase.class);
        if (propertyDatabaseList.size() > 0){
            noProperty.setVisibility(View.GONE);
        }else {
            noProperty.setVisibility(View.VISIBLE);
        }
        // The new adapter gets the fresh rows plus the same shared views; each refresh leaves the
        // current one behind.
        propertyAdapter = new PropertyAdapter(propertyDatabaseList,context,propertyRecyclerView,
                propertyAdapter,noProperty,updatePropertyCard,updatePropertyName,updatePropertyaddress,updatePropertyButton,
                emptyTopicListCard,addHouseTopicsButton,addRenovationButton,doNotAddTopicButton);
        // A new LinearLayoutManager is also created on each refresh, which puts the list back at
        // the top.
        propertyRecyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(context);
        propertyRecyclerView.setLayoutManager(layoutManager);
        propertyRecyclerView.setAdapter(propertyAdapter);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // Stores the bound row in a field that each bind overwrites, so it only holds the row
        // bound most recently.
        propertyDatabase = propertyDatabaseArrayList.get(position);
        holder.propertyName.setText(propertyDatabase.getPropertyName());

        holder.propertyAddress.setText(propertyDatabase.getPropertyAddress());
        // An empty address hides its text view so the card does not keep a blank line. The address
        // has to be non-null here, because length() is called on it.
        if(propertyDatabase.getPropertyAddress().length() == 0) {
            holder.propertyAddress.setVisibility(View.GONE);
        } else {
            holder.propertyAddress.setVisibility(View.VISIBLE);
        }
        // Estimate and used amounts are shown through FormatHelper rather than as raw doubles.
        holder.estimateCost.setText(fHelper.parseDoubleToStringAmount(propertyDatabase.getEstimateCost()));
        holder.used.setText(fHelper.parseDoubleToStringAmount(propertyDatabase.getUsed()));
    }

    @Override
    public int getItemCount() {
        // The count comes from the list passed to the constructor, so it changes only when
        // addPropertyFromDatabase swaps in a new adapter.
        return propertyDatabaseArrayList.size();
    }

    /**
     * Holds the text views and the tappable areas of one property card; the click handling is in
     * onCreateViewHolder.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView propertyName,used,propertyAddress,estimateCost;
        CardView propertyCard;
        RelativeLayout deleteProperty , addFile, edit;

        public MyViewHolder(View itemView) {
            super(itemView);
            // Overwrites the adapter's context with the item view's context, which the handlers
            // then use to start activities, show dialogs and read preferences.
            context =itemView.getContext();
            propertyName=itemView.findViewById(R.id.property_id);
            propertyAddress = itemView.findViewById(R.id.property_address);
            estimateCost = itemView.findViewById(R.id.property_estimate_cost);
            used=itemView.findViewById(R.id.used_cost);
            propertyCard = itemView.findViewById(R.id.property_card);
            deleteProperty=itemView.findViewById(R.id.delete_property);
            addFile = itemView.findViewById(R.id.add_file);
            edit=itemView.findViewById(R.id.edit);
        }
    }
}
