/*
 * Shows bill images that are stored as Base64 text in PositionImageDatabase rows, one card per
 * row, with edit and delete actions. Each bind decodes the text to bytes, passes them to
 * ImageHelper with a 300 by 300 target and hands the bitmap to Glide. Delete removes the record
 * from the database and from the adapter's list, notifies the recycler, and when the host is
 * AddEditPaymentActivity asks it to refresh its view. The context that Glide and the host check
 * use is set by each view holder from its view.
 */
package com.jallemex.constructioncostmanager.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.jallemex.constructioncostmanager.Activity.AddEditPaymentActivity;
import com.jallemex.constructioncostmanager.Database.PositionImageDatabase;
import com.jallemex.constructioncostmanager.R;
import com.jallemex.constructioncostmanager.utils.ImageHelper;

import java.util.List;

public class BillAdapter extends RecyclerView.Adapter<BillAdapter.MyViewHolder> {
    /**
     * The caller's list itself is stored, so deletes made here also remove items from the caller's
     * list.
     */
    private List<PositionImageDatabase> mItemsBill;
    private Context mContext;

    public BillAdapter() {
    }

    public BillAdapter(List<PositionImageDatabase> items) {
        mItemsBill = items;
    }

    @Override
    public long getItemId(int position) {
        setHasStableIds(true);
        return super.getItemId(position);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.bill_card, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // Binding decodes the stored text on every call; the bitmap is not kept between binds.
        holder.mItem = mItemsBill.get(position);
        // The stored image text is Base64 and is turned back into raw bytes before decoding.
        byte[] decodeString = Base64.decode(mItemsBill.get(position).getBillImage(),Base64.DEFAULT);
        holder.wrapperBillImage.setVisibility(View.VISIBLE);
        Bitmap decodeBitmap = ImageHelper.decodeSampledBitmapFromResource(decodeString,300,300);
        Glide.with(mContext).load(decodeBitmap).into(holder.mBillImage);
        //buttons actions
        holder.mActionEdit.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View v) {
                // This message shows the position captured at bind time, which can differ from the
                // row's current position after earlier deletes.
                Snackbar.make(holder.mView, "Edit clicked for image position:" + position, Snackbar.LENGTH_SHORT).show();
            }
        });
        holder.mActionDelete.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View v) {
                // The row is read at click time; a card already removed (a second tap while it
                // animates out) has no position any more and deletes nothing.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                // The record is fetched again by id, and the delete runs only if it still exists;
                // the list item is removed either way.
                PositionImageDatabase positionImageToDelete = PositionImageDatabase.findById(PositionImageDatabase.class, mItemsBill.get(position).getId());
                if (positionImageToDelete != null) {
                    positionImageToDelete.delete();
                }
                // Rows from the removed index onward are rebound. Deleting index 1 of 4 leaves 3
                // items and rebinds from index 1.
                mItemsBill.remove(position);
                notifyItemRemoved(position);
                notifyItemRangeChanged(position, mItemsBill.size());
                //update the hosting activity's view after the list changed
                if (mContext instanceof AddEditPaymentActivity) {
                    ((AddEditPaymentActivity) mContext).updateViewBasedOnItemInList();
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        // Counts the list that delete shrinks, so the count drops by one per delete.
        return mItemsBill.size();
    }

    /**
     * Holds the image view, its wrapper and the two action areas, and sets the adapter's context
     * from the inflated view.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mBillImage;
        public PositionImageDatabase mItem;
        public ConstraintLayout wrapperBillImage;
        public RelativeLayout mActionEdit,mActionDelete;

        public MyViewHolder(final View view) {
            super(view);
            mContext=view.getContext();
            mView = view;
            mBillImage = view.findViewById(R.id.item_image_view);
            wrapperBillImage = view.findViewById(R.id.wrapperBillImage);
            mActionEdit = view.findViewById(R.id.imageViewEdit);
            mActionDelete = view.findViewById(R.id.imageViewDelete);

        }

    }

    public interface OnItemClickListener{
        void onItemClick(PositionImageDatabase item);
    }
}
