/*
 * RecyclerView adapter for a course's lessons, drawing each row with title, author, a Fresco
 * thumbnail, a saved-progress bar, a "new" badge and a highlight for the one selected row. The
 * selection is held as a row index, with -1 meaning none, and changing it or the list redraws
 * every row. A compact flag decides whether all rows show at full opacity or only the first one
 * does.
 */
package app.adapter;

import af.edu.milera.R;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.model.Lesson;
import app.util.AppUtils;
import app.util.CoursePrefs;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import com.facebook.imagepipeline.request.ImageRequest;

public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoHolder> {
    public final LayoutInflater inflater;
    public List<Lesson> videos = new ArrayList<>();
    public boolean compact = false;
    /**
     * -1 means no row is selected; getSelectedVideo returns null in that case.
     */
    public int selectedPosition = -1;

    public VideoListAdapter(Context context, boolean compact) {
        inflater = LayoutInflater.from(context);
        this.compact = compact;
    }

    public Lesson getSelectedVideo() {
        return (selectedPosition != -1)?videos.get(selectedPosition):null;
    }

    public int getSelectedPosition(){
        return selectedPosition;
    }

    public ArrayList<Lesson> getVideos() {
        // Hands back a copy, so callers can change the returned list without touching the
        // adapter's rows.
        return new ArrayList<>(videos);
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    @Override
    public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VideoHolder(inflater.inflate(R.layout.list_item_videos, parent, false));
    }

    @Override
    public void onBindViewHolder(VideoHolder holder, int position) {
        holder.bindVideo(videos.get(position), compact);
    }

    public void setCompact(boolean compact) {
        // Does not notify, so the new mode shows only on rows bound after this call.
        this.compact = compact;
    }

    public void setSelectedPosition(int position) {
        // Every row is redrawn because both the old and the new selected row must change
        // background and current-icon state.
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public void setVideos(List<Lesson> videos) {
        // Keeps the caller's list by reference.
        this.videos = videos;
        notifyDataSetChanged();
    }

    public class VideoHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView descView;
        public TextView downloadText;
        public SimpleDraweeView thumbnail;
        public ImageView playIcon;
        public ImageView currentIcon;
        public MaterialButton liveButton;
        public MaterialButton newButton;
        public ConstraintLayout layout;
        public ProgressBar progressBar;

        public VideoHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.parentLayout);
            playIcon = itemView.findViewById(R.id.ivPlay);
            currentIcon = itemView.findViewById(R.id.ivCurrent);
            liveButton = itemView.findViewById(R.id.btnLive);
            downloadText = itemView.findViewById(R.id.mBtnDownload);
            newButton = itemView.findViewById(R.id.mBtnNew);
            thumbnail = itemView.findViewById(R.id.ivVideoImage);
            titleView = itemView.findViewById(R.id.tvVideoTitle);
            descView = itemView.findViewById(R.id.tvVideoDesc);
            progressBar = itemView.findViewById(R.id.pbVideoProgress);
        }

        /**
         * Each branch below sets its view explicitly, so a recycled holder carries no state over
         * from its previous lesson.
         */
        public void bindVideo(Lesson video, boolean compact) {
            if (compact) {
                layout.setAlpha(1);
            } else {
                // Outside compact mode only row 0 is fully opaque and all later rows are dimmed to
                // half opacity.
                if (getAdapterPosition() == 0) {
                    layout.setAlpha(1);
                } else {
                    layout.setAlpha(0.5f);
                }
            }
            liveButton.setVisibility(View.GONE);

            // Fill video progress bar
            progressBar.setProgress((int)CoursePrefs.getInstance(itemView.getContext()).getPosition(video.getId()));

            // Fill row
            titleView.setText(video.getTitle());
            descView.setText(video.getAuthor());
            // This image is replaced at once by the controller built below.
            thumbnail.setImageURI(video.getCoverUrl());

            ImageRequest imageRequest;

            if(video.getCoverUrl() != null){
                ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(video.getCoverUrl()));
                // Resizes to the view's measured size only once it has been laid out; before the
                // first layout width and height are 0, so no resize is asked for.
                builder.setResizeOptions((thumbnail.getWidth() > 0 && thumbnail.getHeight() > 0)
                        ? new com.facebook.imagepipeline.common.ResizeOptions(thumbnail.getWidth(), thumbnail.getHeight())
                        : null);

                 imageRequest = builder.build();
            }
            else{
                ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.kabul_university);
                // With no cover URL a bundled drawable is decoded at only 5 by 5 pixels.
                builder.setResizeOptions(new com.facebook.imagepipeline.common.ResizeOptions(5, 5));

                 imageRequest = builder.build();
            }

            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setOldController(thumbnail.getController())
                    .build();
            thumbnail.setController(controller);

            // Elapsed time since the lesson's updated value, which is treated as epoch
            // milliseconds.
            long vidDuration = Calendar.getInstance().getTimeInMillis() - video.getUpdated();

            // The badge shows only while the elapsed time is at most twoDaysMillis.
            newButton.setVisibility((vidDuration <= AppUtils.twoDaysMillis)? View.VISIBLE : View.GONE);

            // Sizes of 1024 or more are shown in whole MB by integer division, so 2560 reads "2
            // MB", while 900 reads "900 KB".
            String downloadTextContent = (video.getVideoSize() >= 1024)?(video.getVideoSize() / 1024) + " MB" : video.getVideoSize() + " KB";
            downloadText.setText(downloadTextContent);
            downloadText.setVisibility(View.GONE);

            // Compares with the holder's current adapter position, so only the row at
            // selectedPosition gets the highlight and the current icon.
            if (getAdapterPosition() == selectedPosition) {
                layout.setBackgroundResource(R.color.warning20);
                currentIcon.setVisibility(View.VISIBLE);
            } else {
                layout.setBackgroundResource(R.color.white);
                currentIcon.setVisibility(View.GONE);
            }
        }
    }
}
