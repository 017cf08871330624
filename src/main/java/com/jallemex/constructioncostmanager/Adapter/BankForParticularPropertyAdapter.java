/*
 * Shows the bank payments recorded for one position (property, topic and position names) as cards,
 * each with bank, date, formatted amount, note and a bill icon that is active only when the
 * payment has a stored image with data. Views and click listeners are set up once per holder in
 * onCreateViewHolder, and onBindViewHolder fills them for each row. Edit and the bill icon both
 * start an activity with the property name, topic name, position id and payment id as extras.
 * Delete, after a confirm dialog, subtracts the payment from its bank and its position, removes
 * the payment and its images, and rebuilds the recycler from a fresh query. The recycler, its
 * no-payment text and the PhotoView are held so that the replacement adapter can be given the same
 * views.
 */
package com.jallemex.constructioncostmanager.Adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;
import com.jallemex.constructioncostmanager.Activity.AddEditPaymentActivity;
import com.jallemex.constructioncostmanager.Activity.ShowPaymentImagesActivity;
import com.jallemex.constructioncostmanager.Database.BankDatabase;
import com.jallemex.constructioncostmanager.Database.BankForparticularPropertyDatabase;
import com.jallemex.constructioncostmanager.Database.PositionDatabase;
import com.jallemex.constructioncostmanager.Database.PositionImageDatabase;
import com.jallemex.constructioncostmanager.R;
import com.jallemex.constructioncostmanager.utils.FormatHelper;

import java.util.List;

/**
 * Adapter for Bank for particular payment
 */
public class BankForParticularPropertyAdapter extends RecyclerView.Adapter<BankForParticularPropertyAdapter.MyViewHolder>{
    /**
     * Rows in display order; every adapter position is an index into this list, and getItemCount
     * returns its size.
     */
    List<BankForparticularPropertyDatabase> bankDatabaseList;
    /**
     * Set by the constructor and overwritten by each new view holder with its view's context;
     * dialogs, intents and resource lookups all go through it.
     */
    Context mContext;
    RecyclerView bankRecycler;
    /**
     * Passed in by the caller and reassigned to the replacement adapter after a delete.
     */
    BankForParticularPropertyAdapter paymentAdapter;
    /**
     * Holds only the row most recently bound; the click handlers read their rows from the list
     * instead.
     */
    BankForparticularPropertyDatabase payment;
    PositionDatabase mPosition;
    /**
     * Hidden while payments remain after a delete and made visible when none do.
     */
    TextView  noPayment;
    /**
     * Not read by this class; it is only handed on to the replacement adapter after a delete.
     */
    PhotoView photoView;

    /**
     * Turns the stored double amount into the text shown on each card.
     */
    private FormatHelper fHelper = new FormatHelper();

    /**
     * Looks up the card's views once, so binds and clicks reuse the same references.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder  {
        TextView bankName, paidDate, paid,note;
        ImageView deleteBankFromPosition,showBillImages;
        RelativeLayout edit,imageSee;
        // The bill icon as the layout gives it, shown for payments with images.
        final Drawable activeBillIcon;

        public MyViewHolder(View view ) {
            super(view);
            // Each holder replaces the adapter's context with its own view's context.
            mContext = view.getContext();
            bankName = view.findViewById(R.id.bank_name);
            paidDate = view.findViewById(R.id.paid_date);
            paid = view.findViewById(R.id.paid);
            deleteBankFromPosition = view.findViewById(R.id.delete_bank_from_position);
            imageSee = view.findViewById(R.id.image_see);
            edit = view.findViewById(R.id.edit);
            note = view.findViewById(R.id.note);
            showBillImages = view.findViewById(R.id.show_bill_images);
            // Captured in the constructor before any bind can swap the drawable, so a recycled
            // holder that showed the inactive icon can get the original icon back.
            activeBillIcon = showBillImages.getDrawable();

        }
    }

    public BankForParticularPropertyAdapter() {
    }

    public BankForParticularPropertyAdapter(List<BankForparticularPropertyDatabase> bankDatabaseList, Context context,
                                            RecyclerView bankRecycler, BankForParticularPropertyAdapter paymentAdapter,
                                            TextView noPayment,PhotoView photoView) {
        this.bankDatabaseList = bankDatabaseList;
        this.mContext = context;
        this.bankRecycler = bankRecycler;
        this.paymentAdapter = paymentAdapter;
        this.noPayment = noPayment;
        this.photoView = photoView;
    }

    @Override
    public long getItemId(int position) {
        setHasStableIds(true);
        return super.getItemId(position);
    }

    /**
     * Listeners are attached here once per holder rather than on every bind; they find their row
     * through getAdapterPosition when clicked, so they follow the holder to whatever row it shows
     * after recycling.
     */
    @Override
    public BankForParticularPropertyAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.bank_for_particular_position_card, parent, false);
        final MyViewHolder recyclerViewHolder = new MyViewHolder(view);
        recyclerViewHolder.edit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                BankForparticularPropertyDatabase bank = (bankDatabaseList.get(recyclerViewHolder.getAdapterPosition()));
                // The payment's position is found again by its three names, and the first match
                // supplies the id sent to the edit screen.
                List<PositionDatabase> positionList =PositionDatabase.find(PositionDatabase.class,"property_Name = ? and topic_Name = ? and position_Name = ?",
                        bank.getPropertyName(), bank.getTopicName(), bank.getPositionName());
                PositionDatabase positionDatabase = null;
                if (positionList.size() > 0) {
                    positionDatabase = positionList.get(0);
                }

                Intent i = new Intent(mContext, AddEditPaymentActivity.class);
                i.putExtra("property_name",bank.getPropertyName());
                i.putExtra("topic_name", bank.getTopicName());
                i.putExtra("position.id", positionDatabase.getId());
                i.putExtra("payment.id", bank.getId());
                mContext.startActivity(i);
            }
        });
        recyclerViewHolder.deleteBankFromPosition.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Nothing is changed until the positive button is pressed; dismissing the dialog
                // leaves the payment as it is.
                AlertDialog.Builder dialogDelete = new AlertDialog.Builder(mContext);
                dialogDelete.setTitle(R.string.delete_this_bank);
                dialogDelete.setMessage(mContext.getResources().getString(R.string.do_you_really_want_to_delete_this_bank));
                dialogDelete.setPositiveButton(mContext.getResources().getString(R.string.action__delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {

                        // Every field needed later is read from the current row before any record
                        // is deleted.
                        String bankName = (bankDatabaseList.get(recyclerViewHolder.getAdapterPosition())).getBankName();
                        Double paid = (bankDatabaseList.get(recyclerViewHolder.getAdapterPosition())).getUsedAmount();
                        String topicName = (bankDatabaseList.get(recyclerViewHolder.getAdapterPosition())).getTopicName();
                        String positionName = (bankDatabaseList.get(recyclerViewHolder.getAdapterPosition())).getPositionName();
                        String propertyName = (bankDatabaseList.get(recyclerViewHolder.getAdapterPosition())).getPropertyName();
                        Long id = (bankDatabaseList.get(recyclerViewHolder.getAdapterPosition())).getId();
                        String billId = (bankDatabaseList.get(recyclerViewHolder.getAdapterPosition())).getBillIdPermanent();
                        // The bank is matched by name alone, and only the first match is updated.
                        List<BankDatabase> bankList =BankDatabase.find(BankDatabase.class,"bank_Name = ?", bankName);
                        List<PositionDatabase> positionList =PositionDatabase.find(PositionDatabase.class,"property_Name = ? and topic_Name = ? and position_name = ?",
                                                                                    propertyName, topicName, positionName);
                        // Reverses the payment's effect on its bank; a bank with 1000.0 used and a
                        // payment of 250.0 is saved with 750.0 used.
                        Double used =  (bankList.get(0)).getUsedAmount() - paid;
                        (bankList.get(0)).setUsedAmount(used);
                        (bankList.get(0)).save();
                        // Does the same for the position, so its total paid drops by this
                        // payment's amount.
                        Double totalPaid = (positionList.get(0)).getTotalPaid() - paid;
                        (positionList.get(0)).setTotalPaid(totalPaid);
                        (positionList.get(0)).save();

                        // Matching on the id as well as the names limits the delete to this one
                        // payment, even when others share the bank and position. Its images are
                        // linked through position_Bank_Id equal to its permanent bill id.
                        List<BankForparticularPropertyDatabase> recordBankPos = BankForparticularPropertyDatabase.find(BankForparticularPropertyDatabase.class, "bank_Name = ? and property_Name = ?" +
                                        " and topic_Name = ? and position_name = ? and id = ?",
                                bankName, propertyName, topicName, positionName, String.valueOf(id));
                        (recordBankPos.get(0)).delete();
                        //delete image of position for correspond bank if is existed
                        PositionImageDatabase.deleteAll(PositionImageDatabase.class,
                                "property_Name = ?  and topic_Name = ? and position_Name = ? and position_Bank_Id = ? and bank_Name = ? ",
                                propertyName,topicName,positionName,String.valueOf(billId),bankName);

                        // The list is queried again and a new adapter replaces this one, so the
                        // shown rows come straight from the database. With no payments left, the
                        // recycler is emptied by clearing its adapter and the no-payment text shows.
                        List<BankForparticularPropertyDatabase> bankForPositionList = BankForparticularPropertyDatabase.find(BankForparticularPropertyDatabase.class,
                                "property_Name = ? and topic_Name = ? and position_name = ?",
                                propertyName, topicName, positionName);
                        if (bankForPositionList.size() > 0) {
                            noPayment.setVisibility(View.GONE);
                            // The old paymentAdapter value is passed in, because the right-hand
                            // side is evaluated before the field is reassigned; a new layout
                            // manager is also set each time.
                            paymentAdapter = new BankForParticularPropertyAdapter(bankForPositionList, mContext, bankRecycler, paymentAdapter, noPayment, photoView);
                            bankRecycler.setHasFixedSize(true);
                            LinearLayoutManager llm = new LinearLayoutManager(mContext);
                            bankRecycler.setLayoutManager(llm);
                            bankRecycler.setAdapter(paymentAdapter);
                        } else {
                            bankRecycler.setAdapter(null);
                            noPayment.setVisibility(View.VISIBLE);
                        }
                    }
                });
                dialogDelete.show();
            }
        });
        return recyclerViewHolder;
    }

    /**
     * Fills the card from the list row at the given index and decides from the stored images
     * whether the bill icon is active and clickable.
     */
    @Override
    public void onBindViewHolder(final BankForParticularPropertyAdapter.MyViewHolder holder, final int position) {

        // Sets the shared payment field.
        payment = bankDatabaseList.get(position);
        holder.bankName.setText(payment.getBankName());
        holder.paidDate.setText(payment.getPaidDate());
        holder.paid.setText(fHelper.parseDoubleToStringAmount(payment.getUsedAmount()));
        holder.note.setText(payment.getNote());
        // Stays null when the payment has no permanent bill id, because images are linked only
        // through that id.
        List<PositionImageDatabase> positionBankList = null;
        if (payment.getBillIdPermanent() != null) {
            positionBankList = PositionImageDatabase.find(PositionImageDatabase.class,
                    "property_Name = ?  and topic_Name = ? and position_Name = ? and position_Bank_Id = ? and bank_Name = ? ",
                    payment.getPropertyName(),
                    payment.getTopicName(),
                    payment.getPositionName(),
                    payment.getBillIdPermanent(), payment.getBankName());
        }
        // A null list or an empty list ends in the catch block. A first image with no data takes
        // the first branch. All three cases show the inactive icon and open nothing; a recycled
        // holder drops the listener of its earlier row here.
        holder.imageSee.setOnClickListener(null);
        try {
            if ((positionBankList.get(0)).getBillImage() == null) {
                // The inactive look combines an alpha value from resources with a separate
                // inactive drawable.
                holder.showBillImages.setImageAlpha(mContext.getResources().getInteger(R.integer.alpha_inactive));
                holder.showBillImages.setImageDrawable(mContext.getResources().getDrawable(R.drawable.image_inactive));
            } else {
                // Only rows whose first image has data get the active icon and a click handler
                // on imageSee.
                holder.showBillImages.setImageAlpha(255);
                holder.showBillImages.setImageDrawable(holder.activeBillIcon);
                holder.imageSee.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                            // Unlike the edit handler, this reads the row through the position
                            // captured at bind time.
                            BankForparticularPropertyDatabase bank = (bankDatabaseList.get(position));
                            List<PositionDatabase> positionList =PositionDatabase.find(PositionDatabase.class,"property_Name = ? and topic_Name = ? and position_Name = ?",
                                    bank.getPropertyName(), bank.getTopicName(), bank.getPositionName());
                            PositionDatabase positionDatabase = null;
                            if (positionList.size() > 0) {
                                positionDatabase = positionList.get(0);
                            }

                            Intent i = new Intent(mContext, ShowPaymentImagesActivity.class);
                            i.putExtra("property_name",bank.getPropertyName());
                            i.putExtra("topic_name", bank.getTopicName());
                            // The same four extras as the edit screen receives, taken from this
                            // row and its position record.
                            i.putExtra("position.id", positionDatabase.getId());
                            i.putExtra("payment.id", bank.getId());
                            mContext.startActivity(i);
                    }
                });
            }
        } catch (Exception e) {
            // Any exception thrown in the try block lands here, so errors in resource lookups also
            // leave the inactive icon.
            holder.showBillImages.setImageAlpha(mContext.getResources().getInteger(R.integer.alpha_inactive));
            holder.showBillImages.setImageDrawable(mContext.getResources().getDrawable(R.drawable.image_inactive));
        }

    }

    @Override
    public int getItemCount() {
        return bankDatabaseList.size();
    }
}
