/*
 * Lists recommended users with a name, an optional province and country line, and a circular
 * avatar loaded with Glide. The list is replaced as a whole through setFriends, and each row hides
 * its friend request button when the holder is created.
 */
package app.adapter;

import af.edu.milera.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.UserProfile2;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public class RecommendedFriendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final LayoutInflater inflater;
    public List<UserProfile2> friends = new ArrayList<>();
    public Context context;

    public RecommendedFriendAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public UserProfile2 getFriend(int position) {
        return friends.get(position);
    }

    /**
     * Stores the given list by reference and redraws all rows.
     */
    public void setFriends(List<UserProfile2> friends) {
        this.friends = friends;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return friends.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        UserProfile2 friend = friends.get(position);
        if (holder instanceof FriendViewHolder) {
            ((FriendViewHolder) holder).bindFriend(friend);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FriendViewHolder(inflater.inflate(R.layout.list_item_recommended_friends, parent, false));
    }

    public class FriendViewHolder extends RecyclerView.ViewHolder {
        public ImageView avatar;
        public TextView nameText;
        public TextView infoText;

        public FriendViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.ivFriendImage);
            nameText = itemView.findViewById(R.id.tvFriendName);
            infoText = itemView.findViewById(R.id.tvFriendInfo);
            // The request button is hidden once per holder, so it stays hidden when the view is
            // recycled for other friends.
            ImageView invite = itemView.findViewById(R.id.btnFriendRequest);
            invite.setVisibility(View.GONE);
        }

        public void bindFriend(UserProfile2 friend) {
            nameText.setText(friend.getDisplayName());
            // The location line appears only when both province and country have non-blank text.
            // Otherwise it is cleared and removed from the layout; for example, a province with an
            // empty country shows no line at all.
            if (friend.getProvince() == null || friend.getProvince().trim().isEmpty() || friend.getCountry() == null || friend.getCountry().trim().isEmpty()) {
                infoText.setText("");
                infoText.setVisibility(View.GONE);
            }
            else {
                infoText.setText(String.format("%s, %s", friend.getProvince(), friend.getCountry()));
                infoText.setVisibility(View.VISIBLE);
            }
            // Without a context no image work is done, and the avatar keeps whatever it showed
            // before.
            if (context != null) {
                if (friend.getThumbUrl() != null && !friend.getThumbUrl().equals("")) {
                    // The padding is reset because an earlier bind may have given this recycled
                    // view the placeholder padding.
                    avatar.setPadding(0, 0, 0, 0);
                    Glide.with(context)
                            .load(friend.getThumbUrl())
                            .apply(RequestOptions.circleCropTransform())
                            .into(avatar);
                }
                else {
                    // Clearing cancels any pending Glide load into this recycled view, so an older
                    // avatar cannot replace the placeholder. The placeholder then gets 8dp of
                    // padding on every side.
                    Glide.with(context).clear(avatar);
                    avatar.setImageResource(R.drawable.icon_white);
                    avatar.setPadding((int) AppUtils.dpToPx(context, 8.0F), (int) AppUtils.dpToPx(context, 8.0F), (int) AppUtils.dpToPx(context, 8.0F), (int) AppUtils.dpToPx(context, 8.0F));
                }
            }
        }
    }
}
