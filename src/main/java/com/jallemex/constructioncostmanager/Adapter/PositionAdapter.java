/*
 * Shows a list of positions as cards with their budget, the amount paid, an over-budget warning, a
 * note icon and a drag handle, and supports reordering and swipe-to-delete. The constructor gives
 * unordered items a recycler position and sorts the list by it. During a drag, onItemMove reorders
 * the list in memory and onItemMoved saves each item's index. A swipe calls onItemDismiss, which
 * asks for confirmation and then removes the position's payments, images and record. The adapter
 * and its view holders share the list, the context and the listeners.
 */
package com.jallemex.constructioncostmanager.Adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.jallemex.constructioncostmanager.Activity.AddEditPositionActivity;
import com.jallemex.constructioncostmanager.Activity.PositionDetailsActivity;
import com.jallemex.constructioncostmanager.Database.BankForparticularPropertyDatabase;
import com.jallemex.constructioncostmanager.Database.PositionDatabase;
import com.jallemex.constructioncostmanager.Database.PositionImageDatabase;
import com.jallemex.constructioncostmanager.R;
import com.jallemex.constructioncostmanager.helper.touch.ItemTouchHelperAdapter;
import com.jallemex.constructioncostmanager.helper.touch.ItemTouchHelperViewHolder;
import com.jallemex.constructioncostmanager.helper.touch.OnStartDragListener;
import com.jallemex.constructioncostmanager.utils.DisplayDataHelper;
import com.jallemex.constructioncostmanager.utils.FormatHelper;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Adapter for the Position cards.
 * It shows the budget , used amount and other options.
 *
 */

public class PositionAdapter extends RecyclerView.Adapter<PositionAdapter.MyViewHolder> implements ItemTouchHelperAdapter {
    /**
     * This is the caller's list itself: it is sorted in place here and reordered and shrunk by
     * drags and deletes, so the caller sees those changes.
     */
    List<PositionDatabase> positionDatabaseList; // Data base
    /**
     * Each view holder's constructor overwrites this with its item view's context, and the dialogs
     * use it.
     */
    Context mContext;
    private FormatHelper fHelper = new FormatHelper();
    RecyclerView bankRecycler;
    TextView noTopic;
    /**
     * Decoded again on every swipe draw; it only holds the most recent bitmap.
     */
    private Bitmap mIcon;
    private Paint mPaint = new Paint();
    /**
     * Told to start a drag as soon as a finger goes down on a card's handle.
     */
    private OnStartDragListener mDragStartListener;
    /**
     * Receives delete-button taps from bound cards with action code 3.
     */
    OnItemClickListener listener;


    public PositionAdapter() {

    }

    public PositionAdapter(List<PositionDatabase> list, Context c, RecyclerView bankRecycler, TextView nullText, OnItemClickListener li, OnStartDragListener mDragStartListener) {
        this.positionDatabaseList = list;
        this.mContext = c;
        this.bankRecycler = bankRecycler;
        this.listener = li;
        this.mDragStartListener = mDragStartListener;
        // A negative recycler position marks an item that has never been ordered; the first pass
        // only checks whether any such item exists.
        boolean zeroRecyclerPositions = false;
        for (int i = 0; i < positionDatabaseList.size(); i++) {
            if (positionDatabaseList.get(i).getRecyclerPosition() < 0) {
                zeroRecyclerPositions = true;
                break;
            }
        }
        if (zeroRecyclerPositions) {
            // Each unordered item gets its current list index and is saved. Positions 0, -1, 2
            // become 0, 1, 2; items that already have a position keep it, so values can repeat.
            for (int i = 0; i < positionDatabaseList.size(); i++) {
                if (positionDatabaseList.get(i).getRecyclerPosition() < 0) {
                    positionDatabaseList.get(i).setRecyclerPosition(i);
                    positionDatabaseList.get(i).save();
                }
            }
        }
        // Collections.sort is stable, so items with equal recycler positions keep their list
        // order.
        Collections.sort(positionDatabaseList, new Comparator<PositionDatabase>() {
            @Override
            public int compare(PositionDatabase a1, PositionDatabase a2) {
                // Uses compareTo rather than subtraction, so large or negative values cannot
                // overflow the result.
                return Integer.valueOf(a1.getRecyclerPosition()).compareTo(a2.getRecyclerPosition());
            }
        });

    }


    @Override
    public long getItemId(int position) {
        setHasStableIds(true);
        return super.getItemId(position);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.position_card, parent, false);
        return new MyViewHolder(view);
    }

    /**
     * Deletes in this order: the position's payments, its images, then its own record, all matched
     * on property, topic and position name. The names are read from the list, so this must run
     * before the entry is removed.
     */
    private void deletePosition(int position) {
        String propertyName = positionDatabaseList.get(position).getPropertyName();
        String topicName = positionDatabaseList.get(position).getTopicName();
        String positionName = positionDatabaseList.get(position).getPositionName();

        List<BankForparticularPropertyDatabase> paymentList = BankForparticularPropertyDatabase.find(BankForparticularPropertyDatabase.class, "property_Name = ? and topic_Name = ? and position_Name = ?", propertyName, topicName, positionName);
        if (paymentList.size() > 0) {
            for (int j = 0; j < paymentList.size(); j++) {
                String bankName = paymentList.get(j).getBankName();
                paymentList.get(j).delete();
            }
        }
        PositionImageDatabase.deleteAll(PositionImageDatabase.class, "property_Name = ? and topic_Name = ? and position_Name = ?", propertyName, topicName, positionName);
        // The signed-in user's email serves as the user id, so a user must be logged in when a
        // delete is confirmed.
        String userId = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        List<PositionDatabase> positionList = PositionDatabase.find(PositionDatabase.class, "user_Id = ? and property_Name = ? and topic_Name = ? and position_Name = ?", userId, propertyName, topicName, positionName);
        // Only the first matching record is deleted. If no record matches, get(0) throws
        // IndexOutOfBoundsException.
        PositionDatabase positionDatabase = positionList.get(0);
        positionDatabase.delete();
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final PositionDatabase positionDatabase = positionDatabaseList.get(position);
        String text;
        //position name
        text = DisplayDataHelper.cutToLongTitle(positionDatabase.getPositionName());
        holder.positionName.setText(text);

        //total budget
        holder.totalBudget.setText(fHelper.parseDoubleToStringAmount(positionDatabase.getEstimateCost()));

        //used
        holder.used.setText(fHelper.parseDoubleToStringAmount(positionDatabase.getTotalPaid()));
        // The warning appears only when the amount paid is strictly above the estimate: an
        // estimate of 1000 with 1000 paid hides it, and 1000.01 paid shows it. INVISIBLE keeps the
        // icon's space in the layout.
        if (positionDatabase.getTotalPaid() > positionDatabase.getEstimateCost()) {
            holder.warning_position.setVisibility(View.VISIBLE);
        } else {
            holder.warning_position.setVisibility(View.INVISIBLE);
        }

        // icon note
        if (positionDatabase.getNote() != null && positionDatabase.getNote().length() != 0) {
            // A recycled holder may show the inactive icon of an earlier item without a note.
            holder.showNote.setImageAlpha(255);
            // Restores the icon captured in the holder's constructor.
            holder.showNote.setImageDrawable(holder.activeNoteIcon);
            holder.showNote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                    String title = positionDatabase.getPositionName() + " " + mContext.getResources().getString(R.string.title_note);
                    dialog.setTitle(title);
                    dialog.setMessage(positionDatabase.getNote());
                    dialog.setPositiveButton(mContext.getResources().getString(R.string.action__ok), null);
                    dialog.show();
                }
            });
        } else {
            // Dims the icon and swaps in the inactive drawable for items with an empty or null
            // note.
            holder.showNote.setImageAlpha(mContext.getResources().getInteger(R.integer.alpha_inactive));
            holder.showNote.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_note_inactive));
            // The empty listener replaces one left by an earlier binding, so tapping a recycled
            // holder cannot open another item's note.
            holder.showNote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
        // Rebinds the card, edit, warning and delete clicks on every bind, so a recycled holder
        // never keeps the previous item's handlers.
        holder.bind(positionDatabase, listener);

        // Drag
        holder.handleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    mDragStartListener.onStartDrag(holder);
                }
                return false;
            }
        });
    }


    @Override
    public int getItemCount() {
        return positionDatabaseList.size();
    }

    public interface OnItemClickListener {
        void onItemClick(PositionDatabase item, int action);
    }

    /**
     * Called after a swipe. The card has already slid away, so both cancel paths call
     * notifyItemChanged to rebind it back into view.
     */
    @Override
    public void onItemDismiss(final int position) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        dialog.setTitle(R.string.delete_this_position);
        dialog.setMessage(mContext.getResources().getString(R.string.do_you_really_want_to_delete_this_position));
        dialog.setPositiveButton(mContext.getResources().getString(R.string.action__delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deletePosition(position);
                // The entry is removed only after deletePosition, because deletePosition reads the
                // names from this index.
                positionDatabaseList.remove(position);
                notifyItemRemoved(position);
            }
        });
        dialog.setNegativeButton(mContext.getResources().getString(R.string.action__cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                notifyItemChanged(position);
            }
        });
        // Back or a tap outside the dialog cancels the delete in the same way.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                notifyItemChanged(position);
            }
        });
        dialog.show();
    }

    /**
     * Moves the dragged item with adjacent swaps. Moving from 1 to 3 in [A,B,C,D] gives [A,C,B,D]
     * and then [A,C,D,B], and C and D each shift up one place. Nothing is saved here.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(positionDatabaseList, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(positionDatabaseList, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onItemMoved() {
        // Renumbers every item 0..n-1 in its current order and saves each one, so the
        // constructor's sort restores this order next time.
        for (int i = 0; i < positionDatabaseList.size(); i++) {
            positionDatabaseList.get(i).setRecyclerPosition(i);
            positionDatabaseList.get(i).save();
        }
    }

    /**
     * Holds one card's views and handles its clicks, its drag highlight and the icon drawn under a
     * swipe.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        TextView positionName, totalBudget, used;
        ImageView edit_position, delete_position;
        ImageView warning_position;
        CardView positionCard;
        public final ImageView handleView;
        ImageView showNote;
        // The note icon as the layout gives it, shown for items with a note.
        final Drawable activeNoteIcon;

        public MyViewHolder(View itemView) {
            super(itemView);
            // Writes the adapter's shared context field rather than a holder field.
            mContext = itemView.getContext();
            positionCard = itemView.findViewById(R.id.bank_card);
            positionName = itemView.findViewById(R.id.header_id);
            totalBudget = itemView.findViewById(R.id.total_balance);
            used = itemView.findViewById(R.id.used);
            edit_position = itemView.findViewById(R.id.edit_position);
            warning_position = itemView.findViewById(R.id.warning_position);
            delete_position = itemView.findViewById(R.id.delete_position);
            handleView = itemView.findViewById(R.id.handle);
            showNote = itemView.findViewById(R.id.show_note);
            activeNoteIcon = showNote.getDrawable();
        }

        public void bind(final PositionDatabase item, final OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, PositionDetailsActivity.class);
                    intent.putExtra("property_name", item.getPropertyName());
                    intent.putExtra("topic_name", item.getTopicName());
                    // The details and edit screens get the same extras: the property name, the
                    // topic name and the record id.
                    intent.putExtra("position.id", item.getId());
                    mContext.startActivity(intent);
                }
            });
            warning_position.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the warning icon shows a short toast with a fixed text.
                    Toast.makeText(mContext, "Please Check Costs!", Toast.LENGTH_SHORT).show();
                }
            });
            edit_position.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("ccm", getClass().getName() + ">>btnEditPosition>>onClick: done with propertyName=" + item.getPositionName() + " and topicName=" + item.getTopicName());
                    Intent intent = new Intent(mContext, AddEditPositionActivity.class);
                    intent.putExtra("property_name", item.getPropertyName());
                    intent.putExtra("topic_name", item.getTopicName());
                    intent.putExtra("position.id", item.getId());
                    mContext.startActivity(intent);

                }
            });
            delete_position.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This delete is handed to the listener with code 3. It does not use
                    // onItemDismiss's confirmation dialog.
                    listener.onItemClick(item, 3);
                }
            });
        }

        @Override
        public void onItemSelected() {
            // Highlights the card while it is dragged or swiped.
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            // Zero is a fully transparent color, which clears the highlight.
            itemView.setBackgroundColor(0);
        }

        @Override
        public void onItemDraw(Canvas c, float dX, float dY) {
            // For a card 90 pixels tall, width is 30, so the icon fills a 30x30 box inset 30
            // pixels from the side, the top and the bottom.
            float width = ((float) itemView.getBottom() - itemView.getTop()) / 3;  //one third of the item height, used as icon size and margin
            // A positive dX is a swipe to the right and uncovers the left edge, so the icon goes
            // there. Otherwise it goes near the right edge.
            if (dX > 0) { //resets bitmap, depending on which direction is being swiped
                mIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_delete_forever);
                RectF icon_dest = new RectF(itemView.getLeft() + width, itemView.getTop() + width, itemView.getLeft() + 2 * width, itemView.getBottom() - width);
                c.drawBitmap(mIcon, null, icon_dest, mPaint);
            } else {
                mIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_delete_forever); //reset bitmap
                RectF icon_dest = new RectF(itemView.getRight() - 2 * width, itemView.getTop() + width, itemView.getRight() - width, itemView.getBottom() - width); //draws other way
                c.drawBitmap(mIcon, null, icon_dest, mPaint);
            }
        }
    }
}
