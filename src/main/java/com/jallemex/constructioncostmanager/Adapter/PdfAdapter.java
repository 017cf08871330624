/*
 * Lists PDF file names from the app's PDF working directory as cards, parsing each name into an
 * id, a date and a time for display. Each card action rebuilds the file's full path from the
 * working directory and the listed name. It then opens the file in a viewer, deletes it after
 * confirmation, or shares it, using FileProvider content URIs with read permission granted to the
 * receiving app. The caller supplies the name list and an empty-state layout; the list is changed
 * in place on delete, and the layout is shown once the last file is gone.
 */
package com.jallemex.constructioncostmanager.Adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jallemex.constructioncostmanager.R;
import com.jallemex.constructioncostmanager.utils.Constant;

import java.io.File;
import java.util.ArrayList;

public class PdfAdapter extends RecyclerView.Adapter<PdfAdapter.MyViewHolder> {
    private static final String LOG_TAG = "ccm";

    ArrayList<String> arrayList;
    Context context;
    RelativeLayout emptyPdfLayout;

    public PdfAdapter(Context context, ArrayList<String> arrayList, RelativeLayout emptyPdfLayout) {
        this.context = context;
        this.arrayList = arrayList;
        this.emptyPdfLayout = emptyPdfLayout;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.pdf_card, parent, false);
        final PdfAdapter.MyViewHolder recyclerViewHolder = new PdfAdapter.MyViewHolder(v);

        recyclerViewHolder.pdfCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The path is the working directory, then "/", then the listed name; for example,
                // a name "7_a_b.pdf" becomes the directory's absolute path followed by
                // "/7_a_b.pdf".
                String path = Constant.getWorkingDirectoryPdf(context).getAbsolutePath().concat("/").concat(arrayList.get(recyclerViewHolder.getAdapterPosition()));
                File pdfFile = new File(path);
                try {
                    Intent open = new Intent(Intent.ACTION_VIEW);
                    // The FileProvider authority passed is the application's package name, so a
                    // provider must be declared under exactly that authority for the URI to be
                    // built.
                    open.setDataAndType(FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName(), pdfFile), "application/pdf");
                    open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(open);
                } catch (Exception e) {
                    Toast.makeText(context, context.getString(R.string.pdf_reader_not_install), Toast.LENGTH_SHORT).show();
                    Log.d("error", "---------cannot " + e.getMessage() + "----------------");
                }
            }
        });
        recyclerViewHolder.pdfDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.delete_file);
                builder.setMessage(context.getResources().getString(R.string.delete_this_file));
                builder.setPositiveButton(context.getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The position is read when the user confirms, not when the dialog was
                        // opened.
                        String path = Constant.getWorkingDirectoryPdf(context).getAbsolutePath().concat("/").concat(arrayList.get(recyclerViewHolder.getAdapterPosition()));
                        File pdfFile = new File(path);
                        // The list entry is removed only if the file was actually deleted, so on
                        // failure the list still matches the directory.
                        if (pdfFile.delete()) {
                            arrayList.remove(recyclerViewHolder.getAdapterPosition());
                            // Refreshes the whole list rather than sending a single-item removal
                            // notice.
                            notifyDataSetChanged();
                            if (arrayList.size() < 1) {
                                emptyPdfLayout.setVisibility(View.VISIBLE);
                            }
                            Log.d("success", "---------pdf delete----------------");
                            Toast.makeText(context, context.getString(R.string.file_is_deleted), Toast.LENGTH_SHORT).show();
                        } else {
                            Log.d("error", "---------cannot delete----------------");
                            Toast.makeText(context, context.getString(R.string.file_not_deleted), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                builder.show();
            }
        });
        recyclerViewHolder.sharePdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String path = Constant.getWorkingDirectoryPdf(context).getAbsolutePath().concat("/").concat(arrayList.get(recyclerViewHolder.getAdapterPosition()));
                File pdfFile = new File(path);
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                // Unlike opening, sharing has no try block around building the URI or starting the
                // chooser.
                Uri pdfUri = FileProvider.getUriForFile(
                        context,
                        context.getApplicationContext()
                                .getPackageName(), pdfFile);
                sendIntent.setType("application/pdf");
                sendIntent.putExtra(Intent.EXTRA_STREAM, pdfUri);
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(Intent.createChooser(sendIntent, "Share File"));

            }
        });
        return recyclerViewHolder;
    }

    @Override
    public void onBindViewHolder(PdfAdapter.MyViewHolder holder, int position) {
        // File names have the form id_date_time.extension
        String[] nameParts = arrayList.get(position).split("\\.");
        // For a name "7_a_10-30.pdf", nameParts is ["7_a_10-30", "pdf"] and tokens is ["7", "a",
        // "10-30"], so the id line reads "7 PDF", the date reads "a" and the time reads "10:30".
        // The text before the first dot needs at least two underscores, or tokens[2] is out of
        // range.
        String[] tokens = nameParts[0].split("_");
        holder.pdfId.setText(tokens[0].concat(" ").concat(nameParts[nameParts.length - 1].toUpperCase()));
        holder.pdfDate.setText(tokens[1]);
        holder.pdfTime.setText(tokens[2].replace("-", ":"));
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    @Override
    public long getItemId(int pos) {
        setHasStableIds(true);
        return super.getItemId(pos);
    }

    /**
     * Holds one card's views; all click handlers are set once in onCreateViewHolder, and binding
     * only sets the three text fields.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        CardView pdfCard;
        TextView pdfId;
        TextView pdfDate;
        TextView pdfTime;
        ImageView pdfDelete;
        ImageView sharePdf;


        public MyViewHolder(View v) {
            super(v);
            pdfCard = v.findViewById(R.id.pdf_card);
            pdfId = v.findViewById(R.id.pdf_id);
            pdfDate = v.findViewById(R.id.pdf_date);
            pdfTime = v.findViewById(R.id.pdf_time);
            pdfDelete = v.findViewById(R.id.delete_pdf);
            sharePdf = v.findViewById(R.id.share_pdf);

        }
    }
}
