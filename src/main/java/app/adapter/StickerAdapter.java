/*
 * RecyclerView adapter that shows one image per sticker pack and reports a tap back to a listener.
 * Each row's image is fetched with Glide from a shared base URL joined with the pack's relative
 * path. The tap callback receives only that relative path, not the joined URL.
 */
package app.adapter;

import af.edu.milera.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import h.a.a.listener.OnPathListener;
import app.model.StickerPack;
import app.network.StickerUrls;

import java.util.ArrayList;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerHolder> {
    public final LayoutInflater inflater;
    public ArrayList<StickerPack> stickers;
    public Context context;
    public OnPathListener listener;

    /**
     * The token argument is accepted but not stored. The listener may be null, in which case taps
     * do nothing.
     */
    public StickerAdapter(Context context, ArrayList<StickerPack> stickers, String token, OnPathListener listener) {
        inflater = LayoutInflater.from(context);
        this.stickers = stickers;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public StickerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates a fresh sticker_item row, whose image view is looked up once in the holder.
        return new StickerHolder(inflater.inflate(R.layout.sticker_item, parent, false));
    }

    @Override
    public void onBindViewHolder(StickerHolder holder, int position) {
        holder.bindSticker(stickers.get(position), position);
    }

    @Override
    public int getItemCount() {
        return stickers.size();
    }

    public class StickerHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public StickerHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.imageView);
        }

        /**
         * Runs on every bind, so a recycled holder gets the new pack's image and a new click
         * listener that replaces the previous row's one.
         */
        public void bindSticker(StickerPack sticker, int position){
            // RESOURCE keeps the decoded image on disk and skipMemoryCache(false) keeps the memory
            // cache on, so scrolling back to a pack does not fetch it again.
            Glide.with(context)
                    .load(StickerUrls.stickerUrl + sticker.getUrl())
                    .apply(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .skipMemoryCache(false))
                    .into(icon);

            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener field is read when the tap happens, not when the row is bound,
                    // so a listener set to null later stops callbacks on existing rows too.
                    if(listener != null){
                        listener.onPathSelected(sticker.getUrl());
                    }
                }
            });
        }
    }

}
