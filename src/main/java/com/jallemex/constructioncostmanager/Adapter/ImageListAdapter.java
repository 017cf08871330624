/*
 * Shows stored images as a grid of cards, each decoded from a Base64 string held in an
 * ImageDatabase record. Tapping a thumbnail decodes the full image into a shared PhotoView.
 * Tapping the delete icon asks for confirmation, removes the matching stored record (and its
 * remote copy when a URL is set), then rebuilds the grid from the records left for that property.
 * The edit icon hands the card's record to the caller's OnItemClickListener. The caller owns the
 * PhotoView, the empty-state label and the grid and passes them in, so the adapter changes them
 * directly.
 */
package com.jallemex.constructioncostmanager.Adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.jallemex.constructioncostmanager.Database.ImageDatabase;
import com.jallemex.constructioncostmanager.R;
import com.jallemex.constructioncostmanager.utils.ImageHelper;

import java.util.List;

public class ImageListAdapter extends RecyclerView.Adapter<ImageListAdapter.MyViewHolder> {

    OnItemClickListener listener;
    List<ImageDatabase> imageDatabaseList;
    RecyclerView propertyRecyclerView;
    /**
     * Passed on to each rebuilt adapter and then replaced by it after a delete; the grid shows
     * whichever adapter is set on propertyRecyclerView.
     */
    ImageListAdapter imageListAdapter;
    Context context;
    GridLayoutManager layoutManager;
    /**
     * Holds only the record of the latest bind; the click handlers do not read it but look up
     * their item by adapter position.
     */
    ImageDatabase imageDatabase;
    PhotoView photoView;
    CardView edit_image_name;
    AutoCompleteTextView image_name_edit;
    TextView noPropertyImage;
    Button done;

    public ImageListAdapter() {
    }

    public ImageListAdapter(List<ImageDatabase> imageDatabaseList,
                            Context context, RecyclerView propertyRecyclerView,
                            ImageListAdapter imageListAdapter, TextView noPropertyImage,
                            PhotoView photoView, CardView editImageName,
                            AutoCompleteTextView imageNameEdit, Button done,
                            OnItemClickListener listener) {
        this.imageDatabaseList = imageDatabaseList;
        this.context = context;
        this.propertyRecyclerView = propertyRecyclerView;
        this.imageListAdapter = imageListAdapter;
        this.photoView = photoView;
        this.edit_image_name = editImageName;
        this.image_name_edit = imageNameEdit;
        this.noPropertyImage = noPropertyImage;
        this.done = done;
        this.listener = listener;

    }

    @Override
    public long getItemId(int pos) {
        setHasStableIds(true);
        return super.getItemId(pos);
    }

    @Override
    public ImageListAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.property__image_card, parent, false);
        final MyViewHolder recyclerViewHolder = new MyViewHolder(v);

        // The record is read through the holder's adapter position at click time rather than
        // creation time, because a holder is reused for different rows.
        recyclerViewHolder.propertyImageFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                photoView.setVisibility(View.VISIBLE);
                // The whole Base64 string is decoded here, unlike the thumbnail, so the viewer
                // gets the image at its stored size.
                byte[] imageAsBytes = Base64.decode(imageDatabaseList.get(recyclerViewHolder.getAdapterPosition()).getImage(), Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
                photoView.setImageBitmap(bitmap);

            }
        });
        recyclerViewHolder.deleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.delete_this_image);
                builder.setMessage(context.getResources().getString(R.string.do_you_really_want_to_delete_this_image));
                builder.setPositiveButton(context.getResources().getString(R.string.action__delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Looks up stored rows with the same property name and image name as the
                        // tapped card; only the first match is used below.
                        List<ImageDatabase> imageDatabases = ImageDatabase.find(ImageDatabase.class, "property_Name = ? and image_Name = ?", imageDatabaseList.get(recyclerViewHolder.getAdapterPosition()).getPropertyName(), imageDatabaseList.get(recyclerViewHolder.getAdapterPosition()).getImageName());
                        // Remote deletion runs asynchronously and only reports its outcome; the
                        // local row is deleted on the next step whatever that outcome turns out to
                        // be.
                        if (imageDatabases.get(0).getUrl() != null){
                            String url = imageDatabases.get(0).getUrl();

                            // Also remove the uploaded copy from remote storage
                            FirebaseStorage.getInstance().getReferenceFromUrl(url).delete()
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            Toast.makeText(context,"file deleted successfully",Toast.LENGTH_SHORT).show();
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception exception) {
                                    System.out.println("file not deleted from the server ");
                                }
                            });

                        }

                        imageDatabases.get(0).delete();
                        // Reloads every remaining image of the same property. The position is read
                        // again from imageDatabaseList, which still holds the deleted entry, so it
                        // still names the right property.
                        List<ImageDatabase> imageList = ImageDatabase.find(ImageDatabase.class, "property_Name = ?", imageDatabaseList.get(recyclerViewHolder.getAdapterPosition()).getPropertyName());
                        if (imageList.size() > 0) {

                            noPropertyImage.setVisibility(View.GONE);
                                    // Instead of removing one item, a new adapter built over the
                                    // fresh query result replaces this one in a two-column grid;
                                    // for example, three images left gives two rows.
                                    imageListAdapter = new ImageListAdapter(imageList, context, propertyRecyclerView,
                                            imageListAdapter, noPropertyImage, photoView, edit_image_name,
                                            image_name_edit, done, listener);
                                    propertyRecyclerView.setHasFixedSize(true);
                                    layoutManager = new GridLayoutManager(context, 2);
                                    propertyRecyclerView.setLayoutManager(layoutManager);
                                    propertyRecyclerView.setAdapter(imageListAdapter);
                        } else {

                            // With no images left, the grid's adapter is cleared and the
                            // empty-state label is shown.
                            propertyRecyclerView.setAdapter(null);
                            noPropertyImage.setVisibility(View.VISIBLE);
                        }
                    }
                });
                builder.show();
            }
        });


        return recyclerViewHolder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        imageDatabase = imageDatabaseList.get(position);

        byte[] byteArray = Base64.decode(imageDatabase.getImage(), Base64.DEFAULT);
        // The thumbnail is built by ImageHelper from the decoded bytes with a requested width and
        // height of 100, then handed to Glide to place in the card.
        Bitmap bmp = ImageHelper.decodeSampledBitmapFromResource(byteArray, 100, 100);
        Glide.with(context)
                .load(bmp)
                .into(holder.propertyImageFile);
        holder.fileName.setText(imageDatabase.getImageName());
        // Binding again on each reuse points the edit icon at this row's record.
        holder.bind(imageDatabase, listener);
    }

    @Override
    public int getItemCount() {
        // Counts the list given at construction; a delete never shrinks it but swaps in a new
        // adapter instead.
        return imageDatabaseList.size();
    }

    /**
     * Implemented by the caller to react when a card's edit icon is tapped.
     */
    public interface OnItemClickListener {
        void onItemClick(ImageDatabase item);
    }


    public class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView propertyImageFile;
        TextView fileName;
        ImageView editImageName;
        ImageView deleteImage;


        public MyViewHolder(View v) {
            super(v);
            // Each holder writes its view's context into the adapter's shared context field, which
            // the delete dialog, its toasts and Glide then use.
            context = v.getContext();
            propertyImageFile = v.findViewById(R.id.property_image_file);
            fileName = v.findViewById(R.id.file_name);
            editImageName = v.findViewById(R.id.edit_image);
            deleteImage = v.findViewById(R.id.delete_image);


        }

        public void bind(final ImageDatabase item, final OnItemClickListener listener) {

            editImageName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(item);
                }
            });
        }

    }
}
