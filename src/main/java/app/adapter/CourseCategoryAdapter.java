/*
 * Shows each Category as a titled section with a subscribe button and a nested vertical
 * RecyclerView of its courses. Subscribe clicks go to the OnItemClickListener along with the
 * clicked button. Course clicks inside a section go to the OnActionListener. Each bind hands that
 * listener to a fresh CourseAdapter built with the category as its owner, so nested rows take
 * privacy and followers from that category.
 */
package app.adapter;

import af.edu.milera.R;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import h.a.a.listener.OnItemClickListener;
import h.a.a.listener.OnActionListener;
import app.model.Category;

import java.util.ArrayList;
import java.util.List;

public class CourseCategoryAdapter extends RecyclerView.Adapter<CourseCategoryAdapter.CourseCategoryViewHolder> {

    public static final String TAG = "m0";
    public final LayoutInflater inflater;

    public List<Category> categories = new ArrayList<>();

    /**
     * courseListener receives the subscribe-button clicks, and categoryListener is passed down to
     * each nested course list.
     */
    public OnItemClickListener courseListener;
    public OnActionListener categoryListener;

    public CourseCategoryAdapter(Context ctx, List<Category> categories, OnItemClickListener courseListener, OnActionListener categoryListener) {
        inflater = LayoutInflater.from(ctx);
        this.categories = categories;
        this.courseListener = courseListener;
        this.categoryListener = categoryListener;
    }


    @NonNull
    @Override
    public CourseCategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CourseCategoryViewHolder(inflater.inflate(R.layout.list_item_course_categories, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CourseCategoryViewHolder holder, int position) {
        Category item = categories.get(position);
        holder.bind(item);
    }

    @Override
    public int getItemCount() {
        return categories == null ? 0 : categories.size();
    }

    public class CourseCategoryViewHolder extends RecyclerView.ViewHolder {

        public MaterialButton subscribeButton;
        public MaterialButton privateSubscribeButton;
        public RecyclerView coursesView;
        public TextView titleView;

        public CourseCategoryViewHolder(@NonNull View itemView) {
            super(itemView);
            coursesView = itemView.findViewById(R.id.rvCourses);
            titleView = itemView.findViewById(R.id.tvCourseTitle);
            subscribeButton = itemView.findViewById(R.id.mBtnSubscribeCourseCategory);
            privateSubscribeButton = itemView.findViewById(R.id.mBtnSubscribePrivateCourseCategory);

            // The layout manager and animator are set once per holder, and each bind only swaps
            // the adapter.
            coursesView.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
            coursesView.setItemAnimator(new DefaultItemAnimator());
        }

        public void bind(Category item) {

            titleView.setText(item.getTitle());
            subscribeButton.setTag(item);
            privateSubscribeButton.setTag(item);

            // Both buttons share this logic. The category is read from the tag at click time, and
            // the click is dropped when no listener is set or the category already reports
            // subscribed.
            subscribeButton.setOnClickListener(v -> {
                Category owner = (Category) v.getTag();
                if (courseListener != null && owner != null && !owner.isSubscribed()) {
                    Log.d(TAG, "bindCourseCategory: Id: " + owner.getId());
                    courseListener.onItemClick(owner, v);
                }
            });

            privateSubscribeButton.setOnClickListener(v -> {
                Category owner = (Category) v.getTag();
                if (courseListener != null && owner != null && !owner.isSubscribed()) {
                    Log.d(TAG, "bindCourseCategory: Id: " + owner.getId());
                    courseListener.onItemClick(owner, v);
                }
            });


            // A subscribed category hides both buttons. Otherwise exactly one shows: the private
            // variant for privacy 1, the normal one for anything else.
            if (item.isSubscribed()) {
                subscribeButton.setVisibility(View.GONE);
                privateSubscribeButton.setVisibility(View.GONE);
            } else {
                // Privacy 1 marks a private category
                if (item.getPrivacy() == 1) {
                    subscribeButton.setVisibility(View.GONE);
                    privateSubscribeButton.setVisibility(View.VISIBLE);
                } else {
                    privateSubscribeButton.setVisibility(View.GONE);
                    subscribeButton.setVisibility(View.VISIBLE);
                }
            }

            // Each bind builds a new CourseAdapter from item.getCourses(), so a rebound section
            // always reflects the category's current course list.
            coursesView.setAdapter(new CourseAdapter(itemView.getContext(), item, item.getCourses(), categoryListener));
        }
    }
}
