/*
 * RecyclerView adapter that shows one icon per sticker category, loading each with Glide from a
 * shared base URL joined with the category's icon path. The category list can be swapped out
 * through setCategories, which redraws every row; rows have no click handling.
 */
package app.adapter;

import af.edu.milera.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Category2;
import app.network.StickerUrls;

import java.util.ArrayList;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class StickerCategoryAdapter extends RecyclerView.Adapter<StickerCategoryAdapter.StickerCategoryHolder> {
    public final LayoutInflater inflater;
    public ArrayList<Category2> categories;
    public Context context;

    /**
     * The token argument is accepted but not stored.
     */
    public StickerCategoryAdapter(Context context, ArrayList<Category2> categories, String token) {
        inflater = LayoutInflater.from(context);
        this.categories = categories;
        this.context = context;
    }

    @Override
    public StickerCategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new StickerCategoryHolder(inflater.inflate(R.layout.sticker_cat_item, parent, false));
    }

    @Override
    public void onBindViewHolder(StickerCategoryHolder holder, int position) {
        holder.bindCategory(categories.get(position), position);
    }

    public void setCategories(ArrayList<Category2> categories) {
        // Replaces the reference, not the contents, so later changes to the passed list show up
        // only after another notify.
        this.categories = categories;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public class StickerCategoryHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public StickerCategoryHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.imageView);
        }

        /**
         * Runs on every bind, so a recycled holder is given the new category's icon; the position
         * argument does not affect the result.
         */
        public void bindCategory(Category2 category, int position){
            // RESOURCE disk caching together with the memory cache left on lets icons that scroll
            // back into view load without a new fetch.
            Glide.with(context)
                    .load(StickerUrls.stickerUrl + category.getIcon())
                    .apply(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .skipMemoryCache(false))
                    .into(icon);
        }
    }

}
