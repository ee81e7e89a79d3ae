/*
 * Shows courses as cards with title, author, cover image, progress bar, a "new" badge, a play or
 * private icon, and up to three overlapping follower avatars with a "+N" counter. The constructor
 * picks one of two modes. When selectedOwner is set, that owning Category decides privacy and
 * followers, and clicks report the owner together with the course. When it is null, each course's
 * own category is used and clicks report only the course. Clicks go to the OnActionListener.
 */
package app.adapter;

import af.edu.milera.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import h.a.a.listener.OnActionListener;
import app.model.Course;
import app.model.Category;
import app.model.UserProfile2;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CourseAdapter extends RecyclerView.Adapter<CourseAdapter.CourseViewHolder> {

    public List<Course> courses = new ArrayList<>();
    public final LayoutInflater inflater;

    /**
     * When non-null, this overrides each course's own category for the privacy icon and follower
     * list, and routes clicks to onAlbumPhotoSelected instead of onPhotoSelected.
     */
    public Category selectedOwner;

    public OnActionListener listener;

    public CourseAdapter(Context ctx, OnActionListener listener) {
        inflater = LayoutInflater.from(ctx);
        this.listener = listener;
    }


    @NonNull
    @Override
    public CourseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CourseViewHolder(inflater.inflate(R.layout.list_item_courses, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CourseViewHolder holder, int position) {
        Course item = courses.get(position);
        holder.bind(item);
    }

    public void setCourses(List<Course> items) {
        this.courses = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Null-guarded because setCourses and the list-taking constructors store whatever list
        // they are given, including null.
        return courses == null ? 0 : courses.size();
    }

    public CourseAdapter(Context ctx, ArrayList<Course> courses, OnActionListener listener) {
        inflater = LayoutInflater.from(ctx);
        this.courses = courses;
        this.listener = listener;
    }

    public CourseAdapter(Context ctx, Category owner, ArrayList<Course> courses, OnActionListener listener) {
        inflater = LayoutInflater.from(ctx);
        this.courses = courses;
        selectedOwner = owner;
        this.listener = listener;
    }

    public class CourseViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public TextView ownerView;
        public TextView progressView;
        public SimpleDraweeView imageView;
        public MaterialButton newButton;
        public MaterialButton liveButton;
        public ConstraintLayout parentLayout;

        public ProgressBar progressBar;
        public ImageView playIcon;
        public ImageView privateIcon;
        public MaterialCardView progressCard;

        public TextView subscribersView;
        public LinearLayout followersLayout;

        public CourseViewHolder(@NonNull View itemView) {
            super(itemView);
            playIcon = itemView.findViewById(R.id.ivPlay);
            privateIcon = itemView.findViewById(R.id.ivPrivate);
            newButton = itemView.findViewById(R.id.mBtnNew);
            liveButton = itemView.findViewById(R.id.btnLive);
            imageView = itemView.findViewById(R.id.ivCourseImage);
            titleView = itemView.findViewById(R.id.tvCourseTitle);
            ownerView = itemView.findViewById(R.id.tvCourseOwner);
            progressView = itemView.findViewById(R.id.tvCourseProgress);
            subscribersView = itemView.findViewById(R.id.tvNumSubs);
            progressBar = itemView.findViewById(R.id.pbCourseProgress);
            parentLayout = itemView.findViewById(R.id.parentLayout);
            progressCard = itemView.findViewById(R.id.layoutCourseProgress);
            followersLayout = itemView.findViewById(R.id.layoutCourseFollowers);
        }

        public void bind(Course item) {

            // The progress card appears only for a positive percent. The bar is still set on every
            // bind, so a recycled row never keeps an old value.
            if (item.getPercent() > 0) {
                progressCard.setVisibility(View.VISIBLE);
            } else {
                progressCard.setVisibility(View.GONE);
            }

            progressBar.setProgress(item.getPercent());

            liveButton.setVisibility(View.GONE);

            titleView.setText(item.getTitle());
            ownerView.setText(item.getAuthor());

            imageView.setImageURI(item.getIconUrl());

            // The course rides on the view tag and is read back at click time. The listener fires
            // only when both the listener and the tag are non-null, but it receives the course
            // captured at bind time.
            parentLayout.setTag(item);
            parentLayout.setOnClickListener(v -> {
                Course course = (Course) v.getTag();
                if (listener != null && course != null) {
                    if (selectedOwner != null) {
                        listener.onAlbumPhotoSelected(selectedOwner.copy(), item);
                    } else {
                        listener.onPhotoSelected(item);
                    }
                }
            });

            // Age since the last update, in milliseconds. For example, a course updated 36 hours
            // ago gives about 129,600,000, and the badge shows if that is within
            // AppUtils.twoDaysMillis. An update time in the future gives a negative delta, which
            // also shows the badge.
            long delta = Calendar.getInstance().getTimeInMillis() - item.getUpdated();
            newButton.setVisibility(delta <= AppUtils.twoDaysMillis ? View.VISIBLE : View.GONE);

            // showFollowers adds avatars with addView on each bind. Clearing first stops a
            // recycled row from stacking avatars from earlier courses, and the counter stays
            // hidden until showFollowers decides.
            followersLayout.removeAllViewsInLayout();
            subscribersView.setVisibility(View.INVISIBLE);

            // Privacy 1 marks a private category
            if (selectedOwner != null) {
                if (selectedOwner.getPrivacy() == 1) {
                    playIcon.setVisibility(View.GONE);
                    privateIcon.setVisibility(View.VISIBLE);
                } else {
                    privateIcon.setVisibility(View.GONE);
                    playIcon.setVisibility(View.VISIBLE);
                }
            } else {
                // Without an owner, the course's own category decides, and a course with no
                // category shows the play icon.
                if (item.getCategory() != null) {
                    if (item.getCategory().getPrivacy() == 1) {
                        playIcon.setVisibility(View.GONE);
                        privateIcon.setVisibility(View.VISIBLE);
                    } else {
                        privateIcon.setVisibility(View.GONE);
                        playIcon.setVisibility(View.VISIBLE);
                    }
                } else {
                    privateIcon.setVisibility(View.GONE);
                    playIcon.setVisibility(View.VISIBLE);
                }
            }

            // Choosing followers starts with the course's own subscribers and a count of 0, so no
            // "+N" appears for them. If that list is empty, the category's subscribers and its
            // subscribe count are used. An owner with a non-null subscriber list overrides both.
            // For example, a course with 2 own subscribers and no owner shows two avatars and no
            // counter.
            ArrayList<UserProfile2> subscribers = item.getSubscribers();
            int count = 0;

            if (subscribers.size() == 0 && item.getCategory() != null && item.getCategory().getSubscribers() != null) {
                subscribers = item.getCategory().getSubscribers();
                if (subscribers != null) {
                    count = item.getCategory().getSubscribeCount();
                }
            }

            if (selectedOwner != null && selectedOwner.getSubscribers() != null) {
                subscribers = selectedOwner.getSubscribers();
                if (subscribers != null) {
                    count = selectedOwner.getSubscribeCount();
                }
            }

            showFollowers(subscribers, count);
        }

        /**
         * Builds one circular avatar, 24 units square through AppUtils.intToPx, with a 2-pixel
         * gray_4 border. The boy drawable shows while the thumbnail loads and if loading fails.
         * Each avatar gets its own hierarchy and SimpleDraweeView.
         */
        public final View createFollowerAvatar(UserProfile2 item, boolean isFirst) {
            int color = itemView.getContext().getResources().getColor(R.color.gray_4);
            GenericDraweeHierarchy hierarchy = GenericDraweeHierarchyBuilder
                    .newInstance(itemView.getContext().getResources())
                    .setRoundingParams(RoundingParams.asCircle().setBorder(color, 2.f))
                    .setPlaceholderImage(R.drawable.boy)
                    .setFailureImage(R.drawable.boy)
                    .build();

            SimpleDraweeView imageView = new SimpleDraweeView(itemView.getContext());
            imageView.setHierarchy(hierarchy);
            imageView.setImageURI(item.getThumbUrl());

            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams((int) AppUtils.intToPx(24, itemView.getContext()),
                    (int) AppUtils.intToPx(24, itemView.getContext()));

            // Avatars after the first overlap the previous one
            if (!isFirst) {
                params.setMarginStart((int) AppUtils.intToPx(8, itemView.getContext()) * -1);
            }

            imageView.setLayoutParams(params);

            return imageView;
        }

        /**
         * Shows at most the first three followers, and only the first skips the overlap margin.
         * The counter shows total minus three, capped at 99: a total of 5 gives "+2", 150 gives
         * "+99", and 3 or less hides it. Locale.ENGLISH keeps ASCII digits whatever the device
         * locale.
         */
        public final void showFollowers(ArrayList<UserProfile2> followers, int total) {
            if (followers != null && followers.size() > 0) {
                for (int i = 0; i < Math.min(followers.size(), 3); i++) {
                    followersLayout.addView(createFollowerAvatar(followers.get(i), i == 0));
                }

                if (total > 3) {
                    int extras = total - 3;
                    if (extras > 99) {
                        subscribersView.setText(String.format(Locale.ENGLISH, "+%d", 99));
                    } else {
                        subscribersView.setText(String.format(Locale.ENGLISH, "+%d", extras));
                    }
                    subscribersView.setVisibility(View.VISIBLE);
                } else {
                    subscribersView.setVisibility(View.INVISIBLE);
                }

            } else {
                // With no followers the text resets to "+0" and stays hidden, so a recycled row
                // never shows an old count.
                subscribersView.setText(String.format(Locale.ENGLISH, "+%d", 0));
                subscribersView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
