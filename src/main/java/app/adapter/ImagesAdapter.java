/*
 * Displays post images as full-width rows whose height alternates between tall and short. The
 * constructor fixes one of two modes: a list of FileAttachment2 items, or the ImageThumb list of a
 * gallery Post. Whenever gallery is non-null, the gallery mode wins. Item count and binding both
 * branch on that same check, and only gallery rows open a full-screen preview when tapped.
 */
package app.adapter;

import af.edu.milera.R;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.model.FileAttachment2;
import app.model.ImageThumb;
import app.model.Post;
import app.util.AppUtils;

import java.util.ArrayList;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class ImagesAdapter extends RecyclerView.Adapter<ImagesAdapter.ImageViewHolder> {
    private final LayoutInflater inflater;
    /**
     * Set only by the attachment constructor; null in gallery mode.
     */
    private ArrayList<FileAttachment2> images;
    /**
     * Set only by the gallery constructor; when non-null it is the only data source.
     */
    private Post gallery;
    private String logTag;
    private Context context;

    public ImagesAdapter (Context context, ArrayList<FileAttachment2> images, String logTag) {
        inflater = LayoutInflater.from(context);
        this.images = images;
        this.logTag = logTag;
        this.context = context;
    }

    public ImagesAdapter (Context context, Post gallery, String logTag) {
        inflater = LayoutInflater.from(context);
        this.gallery = gallery;
        this.logTag = logTag;
        this.context = context;
    }

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_item_images, parent, false);
        try {
            // Forces each row to the layout manager's width and a height of -1 (MATCH_PARENT). If
            // the parent is not a RecyclerView or has no layout manager, the exception is logged
            // and the row keeps its inflated layout params.
            view.setLayoutParams(new RecyclerView.LayoutParams(((RecyclerView) parent).getLayoutManager().getWidth(), -1));
        } catch (Exception e) {
            Log.e(logTag, "onCreateViewHolder: " + e.getMessage(), e);
        }
        return new ImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
        if (gallery != null) {
            holder.bindGalleryImage(gallery.getImages().get(position), position);
        } else {
            holder.bindImage(images.get(position), position);
        }
    }

    @Override
    public int getItemCount() {
        if (gallery != null) {
            return gallery.getImages().size();
        } else {
            return images.size();
        }

    }

    class ImageViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;

        public ImageViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.imageView);
        }

        public void bindImage(FileAttachment2 attachment, int position) {
            // Attachments with an owner load the owner's URL; others fall back to the attachment's
            // own URI.
            if (attachment.getOwner() != null) {
                Glide.with(context)
                        .load(attachment.getOwner().getUrl())
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.icon_white)
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                .skipMemoryCache(false))
                        .into(image);
            } else {
                Glide.with(context)
                        .load(attachment.getUri())
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.icon_white)
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                .skipMemoryCache(false))
                        .into(image);
            }

            // With three or more images, positions 0, 3, 6 and so on get 256 and the rest get 128,
            // both through AppUtils.intToPx. Five images give 256, 128, 128, 256, 128; one or two
            // images are all 256. The height is written on every bind because recycled rows keep
            // their old value.
            if (images.size() > 2) {
                if (position % 3 == 0) {
                    image.getLayoutParams().height = (int) AppUtils.intToPx(256, context);
                } else {
                    image.getLayoutParams().height = (int) AppUtils.intToPx(128, context);
                }
            } else {
                image.getLayoutParams().height = (int) AppUtils.intToPx(256, context);
            }
        }

        public void bindGalleryImage(ImageThumb thumb, int position) {
            Glide.with(context)
                    .load(thumb.getUrl())
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.icon_white)
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .skipMemoryCache(false))
                    .into(image);

            // Same height pattern as bindImage, counted over the gallery's images.
            if (gallery.getImages().size() > 2) {
                if (position % 3 == 0) {
                    image.getLayoutParams().height = (int) AppUtils.intToPx(256, context);
                } else {
                    image.getLayoutParams().height = (int) AppUtils.intToPx(128, context);
                }
            } else {
                image.getLayoutParams().height = (int) AppUtils.intToPx(256, context);
            }

            // Opens the preview on the whole gallery list at the position captured when this row
            // was bound, with the post text passed along.
            image.setOnClickListener(view -> {
                AppUtils.openImagePreview(context, gallery.getImages(), position, gallery.getText(), logTag);
            });
        }
    }
}
