/*
 * Shows a fixed four placeholder rows, each inflated from the news feed loading layout with a
 * Lottie loader view. Nothing is bound, so every row looks the same.
 */
package app.adapter;

import af.edu.milera.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;

public class LoadingAdapter extends RecyclerView.Adapter<LoadingAdapter.LoadingViewHolder> {
    private final LayoutInflater inflater;

    public LoadingAdapter (Context context) {
        inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public LoadingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new LoadingViewHolder(inflater.inflate(R.layout.news_feed_loading_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull LoadingViewHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        // This count is constant and does not depend on any data; changing it changes how many
        // placeholder rows appear.
        return 4;
    }

    public class LoadingViewHolder extends RecyclerView.ViewHolder {
        private LottieAnimationView loader;

        public LoadingViewHolder (@NonNull View itemView) {
            super(itemView);
            loader = itemView.findViewById(R.id.loader);
        }
    }
}
