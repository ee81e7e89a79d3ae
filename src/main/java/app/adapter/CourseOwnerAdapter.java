/*
 * Lists UserProfile entries as course-owner cards. Each card shows an avatar, display name, a
 * province and country line, and formatted follower and course counts. setOwners replaces the list
 * and rebinds every row. Tapping a card passes the profile bound to that row to the
 * OnResultListener.
 */
package app.adapter;

import af.edu.milera.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.textview.MaterialTextView;

import h.a.a.listener.OnResultListener;
import app.model.UserProfile;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CourseOwnerAdapter extends RecyclerView.Adapter<CourseOwnerAdapter.CourseOwnerViewHolder> {

    public final LayoutInflater inflater;
    public List<UserProfile> owners = new ArrayList<>();
    public OnResultListener listener;

    public CourseOwnerAdapter(Context ctx, OnResultListener listener) {
        inflater = LayoutInflater.from(ctx);
        this.listener = listener;
    }

    @NonNull
    @Override
    public CourseOwnerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CourseOwnerViewHolder(inflater.inflate(R.layout.list_item_course_owners, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CourseOwnerViewHolder holder, int position) {
        UserProfile item = owners.get(position);
        holder.bind(item);
    }

    public void setOwners(List<UserProfile> items) {
        this.owners = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Null-guarded because setOwners stores whatever list it receives.
        return owners == null ? 0 : owners.size();
    }

    public class CourseOwnerViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public TextView addressView;
        public MaterialTextView followersView;
        public MaterialTextView videosView;
        public SimpleDraweeView avatarView;
        public ConstraintLayout parentLayout;

        public CourseOwnerViewHolder(@NonNull View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.ivCourseOwner);
            addressView = itemView.findViewById(R.id.tvCourseOwnerAddress);
            nameView = itemView.findViewById(R.id.tvCourseOwner);
            followersView = itemView.findViewById(R.id.mtvNumFollowers);
            videosView = itemView.findViewById(R.id.mtvNumVideos);
            parentLayout = itemView.findViewById(R.id.parentLayout);
        }

        public void bind(UserProfile item) {
            // Avatar, name and address all come from the nested getUser() object, so bind expects
            // it to be present.
            avatarView.setImageURI(item.getUser().getThumbUrl());

            nameView.setText(item.getUser().getDisplayName());
            // Joins province and country with the separator character in the format string,
            // formatting under the device's default locale.
            addressView.setText(String.format(Locale.getDefault(), "%s\u060c %s", item.getUser().getProvince(), item.getUser().getCountry()));

            // Both counts go through AppUtils.setFormattedCount, which receives the target view
            // directly.
            AppUtils.setFormattedCount(item.getFollowers(), followersView);

            AppUtils.setFormattedCount(item.getTotalCourses(), videosView);

            // The profile is stored on the view tag and read back when clicked, so the listener
            // gets whatever was last bound to this recycled row.
            parentLayout.setTag(item);
            parentLayout.setOnClickListener(v -> {
                UserProfile owner = (UserProfile) v.getTag();
                if (listener != null && owner != null) {
                    listener.onResult(owner);
                }
            });
        }
    }
}
