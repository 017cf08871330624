/*
 * Shows bill images stored as Base64 text in PositionImageDatabase rows as read-only cards in the
 * payment image layout. Each bind decodes the text to bytes, passes them to ImageHelper with a 300
 * by 300 target and loads the resulting bitmap into the card's image view through Glide. Cards
 * have no actions, and the list is only read. The context Glide uses is set by each view holder
 * from its view.
 */
package com.jallemex.constructioncostmanager.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.jallemex.constructioncostmanager.Database.PositionImageDatabase;
import com.jallemex.constructioncostmanager.R;
import com.jallemex.constructioncostmanager.utils.ImageHelper;

import java.util.List;

public class BillShowAdapter extends RecyclerView.Adapter<BillShowAdapter.MyViewHolder> {
    private List<PositionImageDatabase> mItemsBill;
    private Context mContext;

    public BillShowAdapter() {
    }

    public BillShowAdapter(List<PositionImageDatabase> items) {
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
                .inflate(R.layout.payment_image_card, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        holder.mItem = mItemsBill.get(position);
        // Decoding runs again on every bind, including when a recycled card comes back into view.
        byte[] decodeString = Base64.decode(mItemsBill.get(position).getBillImage(),Base64.DEFAULT);
        holder.wrapperBillImage.setVisibility(View.VISIBLE);
        Bitmap decodeBitmap = ImageHelper.decodeSampledBitmapFromResource(decodeString,300,300);
        Glide.with(mContext).load(decodeBitmap).into(holder.mBillImage);

    }

    @Override
    public int getItemCount() {
        return mItemsBill.size();
    }

    /**
     * Sets the adapter's shared context from its view, which Glide uses on the next bind.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mBillImage;
        public PositionImageDatabase mItem;
        public ConstraintLayout wrapperBillImage;

        public MyViewHolder(final View view) {
            super(view);
            mContext=view.getContext();
            mView = view;
            mBillImage = view.findViewById(R.id.item_image_view);
            wrapperBillImage = view.findViewById(R.id.wrapperBillImage);

        }

    }

}
