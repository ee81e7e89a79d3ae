/*
 * RecyclerView adapter for a list of watched-ad records, showing each record's title and its
 * rating formatted through a caller-supplied DecimalFormat. Each row's background colour marks
 * whether the record has been watched. The list starts empty and is filled or replaced through
 * setAds, which redraws every row.
 */
package app.adapter;

import af.edu.milera.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.model.WatchRecord;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VideoAdsAdapter extends RecyclerView.Adapter<VideoAdsAdapter.VideoAdsHolder> {
    public final LayoutInflater inflater;
    /**
     * Starts as an empty list so the adapter reports zero items before setAds is first called.
     */
    public List<WatchRecord> ads = new ArrayList<>();
    public DecimalFormat formatter;

    /**
     * The formatter is shared by all rows, so its pattern decides how every rating reads.
     */
    public VideoAdsAdapter(Context context, DecimalFormat formatter) {
        inflater = LayoutInflater.from(context);
        this.formatter = formatter;
    }

    @Override
    public VideoAdsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VideoAdsHolder(inflater.inflate(R.layout.list_item_video_ads, parent, false));
    }

    @Override
    public void onBindViewHolder(VideoAdsHolder holder, int position) {
        holder.bindAd(ads.get(position));
    }

    public void setAds(List<WatchRecord> ads) {
        this.ads = ads;
        notifyDataSetChanged();
    }

    public WatchRecord getAd(int position){
        // Returns the record at the given row; a position outside the list throws
        // IndexOutOfBoundsException.
        return ads.get(position);
    }

    @Override
    public int getItemCount() {
        return ads.size();
    }

    public class VideoAdsHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public ConstraintLayout layout;
        public TextView creditsView;
        public VideoAdsHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tvTitle);
            layout = itemView.findViewById(R.id.parentLayout);
            creditsView = itemView.findViewById(R.id.tvCredits);
        }

        public void bindAd(WatchRecord ad){
            titleView.setText(ad.getTitle());
            // The "%s" wrapper just passes through the formatter's string, so the DecimalFormat
            // alone decides the digits shown.
            creditsView.setText(String.format(Locale.ENGLISH, "%s", formatter.format(ad.getRating())));
            // Both branches set a background so a recycled row never keeps the previous record's
            // watched colour.
            if(ad.isWatched())
                layout.setBackgroundResource(R.color.watched);
            else
                layout.setBackgroundResource(R.color.unwatched);
        }
    }

}
