/*
 * Shows file rows in one of two modes chosen by the constructor. Given a Post, it lists that
 * post's FileAttachment entries as files to view or download. Given a list of Attachment, it lists
 * pending files the user can remove. Item count and binding both check source first, so a non-null
 * Post wins over the list. In Post mode the row button opens the file from the app's external
 * downloads folder or asks the OnSelectionListener to fetch it. In list mode the button reports
 * the file and removes it.
 */
package app.adapter;

import af.edu.milera.R;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import h.a.a.listener.OnSelectionListener;
import app.model.Post;
import app.model.FileAttachment;
import app.model.Attachment;
import app.model.FileType;
import app.util.AppUtils;
import app.core.main.util.download.io.file.FileOpener;

import java.io.File;
import java.util.ArrayList;

public class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileViewHolder> {

    public final LayoutInflater inflater;

    /**
     * A non-null value selects Post mode.
     */
    public Post source;

    public Activity activity;

    public OnSelectionListener listener;
    public ArrayList<Attachment> files;
    /**
     * Set only by the Post constructor and passed unchanged to onFolderSelected.
     */
    public int mode;

    public FileAdapter(Context ctx, Post source, String link, OnSelectionListener listener, int mode) {
        inflater = LayoutInflater.from(ctx);
        this.source = source;
        // The cast requires ctx to be an Activity, or construction throws ClassCastException.
        this.activity = (Activity) ctx;
        this.listener = listener;
        this.mode = mode;
    }

    public FileAdapter(Context ctx, ArrayList<Attachment> files, String link, OnSelectionListener listener) {
        inflater = LayoutInflater.from(ctx);
        this.files = files;
        this.listener = listener;
    }

    @NonNull
    @Override
    public FileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_item_files, parent, false);
        return new FileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FileViewHolder holder, int position) {
        if (source != null) {
            FileAttachment file = source.getFiles().get(position);
            holder.bindDownloaded(file);
        } else {
            Attachment file = files.get(position);
            holder.bindFile(file);
        }
    }

    @Override
    public int getItemCount() {
        if (source != null) {
            return source.getFiles().size();
        }
        return files.size();
    }

    public class FileViewHolder extends RecyclerView.ViewHolder {

        public ImageView iconView;
        public ImageView removeButton;

        public ImageView thumbnailView;

        public TextView nameView;
        public TextView sizeView;

        public CardView cardView;

        public FileViewHolder(@NonNull View itemView) {
            super(itemView);
            removeButton = itemView.findViewById(R.id.ivFileRemoveDownload);
            thumbnailView = itemView.findViewById(R.id.ivFileThumbnail);
            iconView = itemView.findViewById(R.id.ivFileIcon);
            nameView = itemView.findViewById(R.id.tvFileName);
            sizeView = itemView.findViewById(R.id.tvFileSize);
            cardView = itemView.findViewById(R.id.layoutFile);
        }


        public void bindDownloaded(FileAttachment file) {

            // Both the icon and the thumbnail take the drawable resource id returned by
            // file.getPosition().
            iconView.setImageResource(file.getPosition());
            thumbnailView.setImageResource(file.getPosition());
            nameView.setText(file.getOriginalName());
            showSize(file.getSize());

            // Viewability is checked once at bind and captured by the click listener. A viewable
            // file opens from getExternalFilesDir(DIRECTORY_DOWNLOADS) under its original name.
            // Otherwise the listener is asked for it with the adapter's mode.
            boolean isViewable = FileOpener.Companion.isViewable(file.getOriginalName(), itemView.getContext());
            if (isViewable) {
                removeButton.setImageResource(R.drawable.ic_view);
            } else {
                removeButton.setImageResource(R.drawable.ic_file_download);
            }

            removeButton.setOnClickListener(v -> {
                if (!isViewable) {
                    if (listener != null) {
                        listener.onFolderSelected(file, mode);
                    }
                } else {
                    File f = new File(itemView.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), file.getOriginalName());
                    FileOpener.Companion.openFile(f, itemView.getContext());
                }
            });
        }

        public void bindFile(Attachment file) {
            removeButton.setImageResource(R.drawable.ic_clear);
            removeButton.setOnClickListener(v -> {
                // getAdapterPosition reflects earlier removals, so the right entry goes even after
                // rows above it were removed. NO_POSITION, which occurs during a pending layout
                // update, is skipped.
                int position = getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    // The listener is told first, then the entry leaves the list and only that row
                    // animates out. Without a listener nothing is removed.
                    listener.onVideoSelected(file, position);
                    files.remove(position);
                    notifyItemRemoved(position);
                }
            });

            // With a thumbnail, the name, icons and size come from it. Otherwise the row shows the
            // attachment's MIME type as its name and picks icons from getOwner().
            if (file.getThumbnail() != null) {
                nameView.setText(file.getThumbnail().getOriginalName());
                iconView.setImageResource(FileType.iconFor(file.getThumbnail().getMimeType()));
                thumbnailView.setImageResource(FileType.iconFor(file.getThumbnail().getMimeType()));
                showSize(file.getThumbnail().getSize());
            } else {
                showSize(file.getSize());
                nameView.setText(file.getMimeType());
                iconView.setImageResource(FileType.iconFor(file.getOwner()));
                thumbnailView.setImageResource(FileType.iconFor(file.getOwner()));
            }
        }

        /**
         * Divides by 1024 after each check against 1000, at most twice. For example, 900 gives
         * "900 Bytes", while 1,500,000 becomes about 1464.84, then about 1.43, and shows in MB.
         * Larger sizes stay in MB, and the number text comes from AppUtils.formatDecimal.
         */
        public final void showSize(double size) {
            String formatted = AppUtils.formatDecimal(size) + " Bytes";
            if (size > 1000) {
                size /= 1024;
                formatted = AppUtils.formatDecimal(size) + " KB";
            }

            if (size > 1000) {
                size /= 1024;
                formatted = AppUtils.formatDecimal(size) + " MB";
            }

            sizeView.setText(formatted);
        }
    }
}
