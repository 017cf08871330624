/*
 * Shows a property's topics as draggable, swipeable cards and keeps the stored topic tables in
 * step with what the user does to them. The constructor gives unplaced topics a stored position
 * and sorts by it; drag moves are saved through onItemMove and onItemMoved; a swipe or the delete
 * icon confirms and then runs deleteTopic. The edit icon fills the shared topicName, propertyName
 * and mAdapterPositionClicked fields, and the update button later reads them in updateTopicName,
 * so an edit click must come first. Each delete or rename also marks the "Synchronize" preferences
 * as modified and unsynchronized.
 */
package com.jallemex.constructioncostmanager.Adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jallemex.constructioncostmanager.Activity.Positions;
import com.jallemex.constructioncostmanager.Activity.Topics;
import com.jallemex.constructioncostmanager.Database.BankDatabase;
import com.jallemex.constructioncostmanager.Database.BankForparticularPropertyDatabase;
import com.jallemex.constructioncostmanager.Database.PositionDatabase;
import com.jallemex.constructioncostmanager.Database.PositionImageDatabase;
import com.jallemex.constructioncostmanager.Database.PropertyDatabase;
import com.jallemex.constructioncostmanager.Database.TopicDatabase;
import com.jallemex.constructioncostmanager.R;
import com.jallemex.constructioncostmanager.helper.touch.ItemTouchHelperAdapter;
import com.jallemex.constructioncostmanager.helper.touch.ItemTouchHelperViewHolder;
import com.jallemex.constructioncostmanager.helper.touch.OnStartDragListener;
import com.jallemex.constructioncostmanager.utils.DisplayDataHelper;
import com.jallemex.constructioncostmanager.utils.FormatHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TopicAdapter extends RecyclerView.Adapter<TopicAdapter.MyViewHolder> implements View.OnKeyListener , ItemTouchHelperAdapter{

    /**
     * Replaced by the view's context each time a MyViewHolder is built, so dialogs, intents and
     * preferences use the context of the inflated views.
     */
    Context context;
    /**
     * List that shows these cards; it is hidden while the rename card is open and has this adapter
     * re-attached after a rename or delete.
     */
    RecyclerView bankRecycler;
    /**
     * Placeholder text made visible when the property has no topics left.
     */
    TextView noTopic;
    Button updateTopicButton;
    CardView updateTopicCard;
    AutoCompleteTextView updateTopicName;

    /**
     * Backing list; its order is the display order, and each entry's recyclerPosition is rewritten
     * from its index after drags and swipe deletes.
     */
    List<TopicDatabase> topicDatabaseList;
    /**
     * Overwritten on every bind, so it only holds the last bound topic.
     */
    TopicDatabase topicDatabase;

    /**
     * Name and property of the topic whose edit icon was tapped last; updateTopicName uses them to
     * find the rows to rename.
     */
    String topicName, propertyName;

    /**
     * Index of the topic being renamed; stays -1 until an edit icon is tapped.
     */
    private int mAdapterPositionClicked = -1;

    LinearLayoutManager layoutManager;

    private FormatHelper fHelper = new FormatHelper();
    private Bitmap mIcon;
    private Paint mPaint = new Paint();
    /**
     * Notified when a card's handle is pressed, so the touch helper can start dragging that
     * holder.
     */
    private OnStartDragListener mDragStartListener;

    public TopicAdapter(){}

    /**
     * Keeps references to the screen's recycler, placeholder and rename widgets, and listens for
     * Enter on the rename field so the keyboard can be hidden.
     */
    public TopicAdapter(List<TopicDatabase> topicDatabaseList, Context context, RecyclerView bankRecycler,
                        TextView noTopic, CardView updateTopicCard, AutoCompleteTextView updateTopicName,
                        Button updateTopicButton, OnStartDragListener dragLlistener) {
        this.topicDatabaseList = topicDatabaseList;
        this.context = context;
        this.bankRecycler = bankRecycler;
        this.noTopic = noTopic;
        this.updateTopicButton = updateTopicButton;
        this.updateTopicCard = updateTopicCard;
        this.updateTopicName = updateTopicName;
        updateTopicName.setOnKeyListener(this);
        mDragStartListener = dragLlistener;

        // Give topics without a stored position their current index
        boolean rPosAdded = false;
        // First pass only checks whether any topic lacks a stored position, so nothing is saved
        // when every topic already has one.
        for (int i=0; i< topicDatabaseList.size(); i++){
            if (topicDatabaseList.get(i).getRecyclerPosition() < 0) {
                rPosAdded = true;
                break;
            }
        }
        if (rPosAdded){
            // Each unplaced topic gets its list index; for stored positions 0, -1, 2 the middle
            // topic becomes 1 and is saved.
            for (int i=0; i < topicDatabaseList.size(); i++){
                if (topicDatabaseList.get(i).getRecyclerPosition() < 0) {
                    topicDatabaseList.get(i).setRecyclerPosition(i);
                    topicDatabaseList.get(i).save();
                }
            }
        }

        // Sorting after the fill means the cards appear in stored order.
        sortDataset();
    }

    public void sortDataset(){
        // Ascending by recyclerPosition; Collections.sort is stable, so topics with equal
        // positions keep their list order.
        Collections.sort(topicDatabaseList, new Comparator<TopicDatabase>() {
            @Override
            public int compare(TopicDatabase lhs, TopicDatabase rhs) {
                return Integer.valueOf(lhs.getRecyclerPosition())
                        .compareTo(rhs.getRecyclerPosition());
            }
        });
    }

    @Override
    public long getItemId(int position) {
        setHasStableIds(true);
        return super.getItemId(position);
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // If the event is an IME action or a key-down event on the "enter" button without shift
        if ((keyCode == EditorInfo.IME_ACTION_SEARCH
                || keyCode == EditorInfo.IME_ACTION_DONE
                || (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                && (!(event.isShiftPressed()))) {
            // Perform action on key press
            if (view == updateTopicName) {
                // Closes the keyboard only when the event came from the rename field, though the
                // event is consumed in either case.
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(updateTopicName.getWindowToken(), 0);

            }

            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.topic_card, parent, false);
        final MyViewHolder recyclerViewHolder = new MyViewHolder(view);
        // Opening a card starts the Positions screen for that property and topic and finishes the
        // current activity.
        recyclerViewHolder.topicCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, Positions.class);
                // The index is read from the holder when the click happens, so it stays correct
                // after moves and deletes.
                i.putExtra("property_name", topicDatabaseList.get(recyclerViewHolder.getAdapterPosition()).getPropertyName());
                i.putExtra("topic_name", topicDatabaseList.get(recyclerViewHolder.getAdapterPosition()).getTopicName());
                context.startActivity(i);
                ((Activity) context).finish();
            }
        });

        recyclerViewHolder.editTopic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Forces the keyboard open and swaps the list for the rename card, pre-filled with
                // the current name.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                bankRecycler.setVisibility(View.GONE);
                topicName = topicDatabaseList.get(recyclerViewHolder.getAdapterPosition()).getTopicName();
                propertyName = topicDatabaseList.get(recyclerViewHolder.getAdapterPosition()).getPropertyName();
                // Stored so the shared update button knows which topic to rename.
                mAdapterPositionClicked = recyclerViewHolder.getAdapterPosition();
                updateTopicCard.setVisibility(View.VISIBLE);
                updateTopicName.setText(topicName);
                updateTopicName.requestFocus();

            }
        });

        // Set again for every holder that is created; each listener does the same thing and reads
        // the adapter fields, so the last one set is enough.
        updateTopicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateTopicName(mAdapterPositionClicked);
            }
        });


        recyclerViewHolder.deleteTopic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.delete_this_topic);
                builder.setMessage(context.getResources().getString(R.string.do_you_really_want_to_delete_this_topic));
                builder.setPositiveButton(context.getResources().getString(R.string.action__delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On confirmation the database rows are removed first, while the list
                        // entry still exists for deleteTopic to read, then the entry and its row.
                        int position = recyclerViewHolder.getAdapterPosition();
                        deleteTopic(position);
                        topicDatabaseList.remove(position);
                        notifyItemRemoved(position);
                    }
                });
                // This dialog has no cancel button and no cancel handler, because the card was not
                // moved and needs no redraw.
                builder.show();

            }
        });

        return recyclerViewHolder;
    }

    /**
     * Cascading delete in a fixed order: refund each bank, drop the bank links, their bill
     * photos and the positions, then subtract the topic's budgets from its property before the
     * topic row itself is deleted, since those budgets are read from that row. It does not touch
     * topicDatabaseList; onItemDismiss removes the entry afterwards.
     */
    private void deleteTopic(int adapterPosition){

        // The name pair identifies the topic in every related table.
        String topicName = topicDatabaseList.get(adapterPosition).getTopicName();
        String propertyName = topicDatabaseList.get(adapterPosition).getPropertyName();

        List<BankForparticularPropertyDatabase> paymentList = BankForparticularPropertyDatabase.find(BankForparticularPropertyDatabase.class,
                "property_Name = ? and topic_Name = ?", propertyName, topicName);

        if (paymentList.size() > 0){
            // Each bank link gives back its amount: a bank that has used 500 and a link of 200
            // leaves the bank at 300. The first bank row with that name is the one changed.
            for (int i=0; i< paymentList.size(); i++){

                String bankName = paymentList.get(i).getBankName();
                Double usedAmount = paymentList.get(i).getUsedAmount();

                List<BankDatabase> bankList = BankDatabase.find(BankDatabase.class, "bank_Name = ?", bankName);

                Double changeAmount = bankList.get(0).getUsedAmount() - usedAmount;
                bankList.get(0).setUsedAmount(changeAmount);
                bankList.get(0).save();

                paymentList.get(i).delete();
            }
        }

        // Bill photos go in a single bulk delete, while positions below are loaded and deleted one
        // by one.
        PositionImageDatabase.deleteAll(PositionImageDatabase.class, "property_Name = ? and topic_Name = ?", propertyName, topicName);

        List<PositionDatabase> positionList = PositionDatabase.find(PositionDatabase.class, "property_Name = ? and topic_Name = ? ",
                propertyName, topicName);

        if (positionList.size() > 0){
            for (int i=0; i< positionList.size(); i++){
                positionList.get(i).delete();
            }
        }

        List<TopicDatabase> topicList = TopicDatabase.find(TopicDatabase.class, "property_Name = ? and topic_Name = ? ",
                propertyName, topicName);

        List<PropertyDatabase> propertyList = PropertyDatabase.find(PropertyDatabase.class, "property_Name = ?", propertyName);
        // Removes the topic's share from the property: property used 1000 minus topic used 250
        // gives 750, and the estimate is reduced by the planned budget in the same way.
        Double newUsed = propertyList.get(0).getUsed() - topicList.get(0).getBudgetUsed();
        Double newEstimateCost = propertyList.get(0).getEstimateCost() - topicList.get(0).getBudgetPlaned();

        propertyList.get(0).setUsed(newUsed);
        propertyList.get(0).setEstimateCost(newEstimateCost);
        propertyList.get(0).save();

        topicList.get(0).delete();


        Date date = Calendar.getInstance().getTime();
        System.out.println("Current time => " + date);
        Locale currentLocale = context.getResources().getConfiguration().locale;
        // Formatting to day-month-year and parsing back drops the time of day, so DatabaseTime
        // holds the start of the current day in the local time zone: a delete at 14:30 stores that
        // day's 00:00.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy", currentLocale);
        String localTime = simpleDateFormat.format(date);
        Date parsedDate = null;
        // parse the date string into Date object
        try {
            parsedDate = simpleDateFormat.parse(localTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The flags record that local data changed and is no longer synchronized.
        SharedPreferences synchronize = context.getSharedPreferences("Synchronize", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = synchronize.edit();
        editor.putBoolean("DatabaseModified", true);
        editor.putBoolean("Synchronized", false);
        editor.putLong("DatabaseTime", parsedDate.getTime());
        editor.commit();

        // The topic row is already gone, so this count covers only the remaining topics of the
        // property.
        List<TopicDatabase> propertyTopics =
                TopicDatabase.find(TopicDatabase.class, "property_Name = ?", propertyName);

        if (propertyTopics.size() > 0){
            noTopic.setVisibility(View.GONE);
            bankRecycler.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(context);
            bankRecycler.setLayoutManager(layoutManager);
            // Re-attaching this adapter redraws the list with a fresh layout manager.
            bankRecycler.setAdapter(this);
        }else {
            noTopic.setVisibility(View.VISIBLE);
        }

    }


    private void updateTopicName(int adapterPosition) {

        // An empty name is refused with a toast and nothing is changed.
        if (updateTopicName.getText().length() > 0) {
            // Looks for a topic in the same property that already has the typed name.
            List<TopicDatabase> sameNameTopics = TopicDatabase.find(TopicDatabase.class, "property_Name = ? and topic_Name = ?",
                    topicDatabaseList.get(adapterPosition).getPropertyName(), updateTopicName.getText().toString());
            String oldTopicName = topicDatabaseList.get(adapterPosition).getTopicName();
            String newTopicName = updateTopicName.getText().toString();

            // Names must be unique within the property. Saving an unchanged name is allowed, so
            // renaming "Roof" to "Roof" passes, while renaming it to an existing "Walls" is
            // rejected.
            if (sameNameTopics.size() > 0 && !oldTopicName.equals(newTopicName)) {

                Toast.makeText(context, R.string.this_topic_is_already_added, Toast.LENGTH_SHORT).show();

            } else {


                // The lookups use the fields set by the edit click, so every payment, bill photo
                // and position under the old name moves to the new one before the topic row is
                // renamed.
                List<BankForparticularPropertyDatabase> paymentList =
                        BankForparticularPropertyDatabase.find(BankForparticularPropertyDatabase.class,
                                "property_Name = ? and topic_Name = ?", propertyName, topicName);

                if (paymentList.size() > 0) {
                    for (int i = 0; i < paymentList.size(); i++) {
                        paymentList.get(i).setTopicName(updateTopicName.getText().toString());
                        paymentList.get(i).save();
                    }
                }

                List<PositionImageDatabase> bills = PositionImageDatabase.find(PositionImageDatabase.class,
                        "property_Name = ? and topic_Name = ?", propertyName, topicName);
                for (int i = 0; i < bills.size(); i++) {
                    bills.get(i).setTopicName(updateTopicName.getText().toString());
                    bills.get(i).save();
                }

                List<PositionDatabase> positionList = PositionDatabase.find(PositionDatabase.class, "property_Name = ? and topic_Name = ?", propertyName, topicName);

                if (positionList.size() > 0) {

                    for (int i = 0; i < positionList.size(); i++) {
                        positionList.get(i).setTopicName(updateTopicName.getText().toString());
                        positionList.get(i).save();
                    }
                }

                TopicDatabase topicDatabase = topicDatabaseList.get(adapterPosition);
                topicDatabase.setTopicName(updateTopicName.getText().toString());
                topicDatabase.save();

                // Redraws only the renamed card, then clears and hides the rename card.
                notifyItemChanged(adapterPosition);
                updateTopicName.setText("");
                updateTopicCard.setVisibility(View.GONE);

                //Check if the list is empty
                if (topicDatabaseList.size() > 0) {
                    noTopic.setVisibility(View.GONE);
                    bankRecycler.setHasFixedSize(true);
                    layoutManager = new LinearLayoutManager(context);
                    bankRecycler.setLayoutManager(layoutManager);
                    bankRecycler.setAdapter(this);
                    bankRecycler.setVisibility(View.VISIBLE);
                } else {
                    noTopic.setVisibility(View.VISIBLE);
                    bankRecycler.setAdapter(null);
                }

                // The context must be a Topics activity here; its focused view supplies the window
                // token for hiding the keyboard.
                View view = ((Topics) context).getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                Date currentTime = Calendar.getInstance().getTime();
                System.out.println("Current time => " + currentTime);
                Locale currentLocale = context.getResources().getConfiguration().locale;
                // Same day-only timestamp as in deleteTopic, stored with the same sync flags.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy", currentLocale);
                String localTime = simpleDateFormat.format(currentTime);
                Date date = null;
                try {
                    date = simpleDateFormat.parse(localTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                SharedPreferences synchronize = context.getSharedPreferences("Synchronize", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = synchronize.edit();
                editor.putBoolean("DatabaseModified", true);
                editor.putBoolean("Synchronized", false);
                editor.putLong("DatabaseTime", date.getTime());
                editor.commit();
            }
        } else {
            Toast.makeText(context, R.string.please_fill_all_details, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        // Both amounts go through FormatHelper, and long names are shortened by DisplayDataHelper
        // before display.
        topicDatabase = topicDatabaseList.get(position);

        holder.totalCost.setText(fHelper.parseDoubleToStringAmount(topicDatabase.getBudgetPlaned()));

        String topicName = DisplayDataHelper.cutToLongTitle(topicDatabase.getTopicName());

        holder.topicName.setText(topicName);

        holder.used.setText(fHelper.parseDoubleToStringAmount(topicDatabase.getBudgetUsed()));

        // Pressing the handle starts a drag at once; returning false lets the touch continue to
        // other handlers.
        holder.handleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() ==
                        MotionEvent.ACTION_DOWN) {
                    mDragStartListener.onStartDrag(holder);
                }
                return false;
            }
        });

    }

    @Override
    public int getItemCount() {
        return topicDatabaseList.size();
    }

    @Override
    public void onItemDismiss(final int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.delete_this_topic);
        builder.setMessage(context.getResources().getString(R.string.do_you_really_want_to_delete_this_topic));
        builder.setPositiveButton(context.getResources().getString(R.string.action__delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletes the rows, removes the entry, then rewrites every remaining topic's
                // recyclerPosition from its index, so the stored order has no gap.
                deleteTopic(position);

                topicDatabaseList.remove(position);
                notifyItemRemoved(position);

                for (int i=0; i< topicDatabaseList.size(); i++){
                    topicDatabaseList.get(i).setRecyclerPosition(i);
                    topicDatabaseList.get(i).save();
                }
            }
        });
        builder.setNegativeButton(context.getResources().getString(R.string.action__cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel rebinds the row, which brings the swiped card back.
                notifyItemChanged(position);
            }
        });
        // Back or a tap outside the dialog cancels the delete in the same way.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                notifyItemChanged(position);
            }
        });
        builder.show();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Moves the item by adjacent swaps: moving from 1 to 3 in A, B, C, D gives A, C, D, B. The
        // new order is only in memory until onItemMoved saves it.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(topicDatabaseList, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(topicDatabaseList, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }
    @Override
    public void onItemMoved(){
        // Saves each topic's current index as its recyclerPosition, so the constructor's sort
        // restores this order next time.
        for (int i=0; i< topicDatabaseList.size(); i++){
            topicDatabaseList.get(i).setRecyclerPosition(i);
            topicDatabaseList.get(i).save();
        }

    }

    /**
     * Holds one card's views and shows drag and swipe feedback for the touch helper.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {

        public final ImageView handleView;
        TextView topicName, totalCost, used;
        CardView topicCard;
        ImageView editTopic, deleteTopic;

        public MyViewHolder(View view) {

            super(view);
            context = view.getContext();

            topicName = view.findViewById(R.id.header_id);
            totalCost = view.findViewById(R.id.total_balance);
            used = view.findViewById(R.id.used);

            topicCard = view.findViewById(R.id.bank_card);
            editTopic = view.findViewById(R.id.edit_topic);
            deleteTopic = view.findViewById(R.id.delete_topic);
            handleView = view.findViewById(R.id.handle);

        }

        @Override
        public void onItemSelected() {
            // Light gray marks the card being dragged; onItemClear sets the color back to 0, which
            // is transparent.
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(0);
        }


        @Override
        public void onItemDraw(Canvas canvas, float dX, float dY) {

            // The icon is a square one third of the card's height, inset by the same amount: for a
            // 90-pixel card it is 30 pixels wide and sits 30 pixels from the top and bottom.
            float width = ((float) itemView.getBottom() - itemView.getTop()) / 3;
            // A positive dX is a swipe to the right, so the icon goes near the left edge;
            // otherwise it goes near the right edge.
            if (dX > 0) {
                mIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_delete_forever);
                RectF icon_dest = new RectF(itemView.getLeft() + width, itemView.getTop() + width, itemView.getLeft()+ 2*width, itemView.getBottom() - width);
                canvas.drawBitmap(mIcon, null, icon_dest, mPaint);

            } else {
                mIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_delete_forever);
                RectF icon_dest = new RectF(itemView.getRight() - 2*width ,itemView.getTop() + width, itemView.getRight() - width,itemView.getBottom() - width);
                canvas.drawBitmap(mIcon, null, icon_dest, mPaint);
            }

        }

    }
}
