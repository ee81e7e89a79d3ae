/*
 * Lists friends from a shared ModuleListState as rows that can be tapped to start a direct
 * challenge. Each row shows the first word of the friend's name, a circular thumbnail and a status
 * badge that updateStatus sets from the online and busy flags. A tap reads the friend again at the
 * row's current adapter position. An empty id or a busy user gets a toast; any other user opens
 * ChallengeSourcesActivity with a bundle holding the user and whether the challenge is offline.
 * The adapter keeps the state object by reference, so its users list drives both the row count and
 * the lookups on click.
 */
package app.adapter;

import af.edu.milera.R;
import af.edu.milera.activities.ChallengeSourcesActivity;
import af.edu.milera.application.Milera;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.model.UserProfile2;
import app.util.AppUtils;
import app.viewmodel.ModuleListState;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

/// This class is used for showing friends that can be challenged directly.
public class DirectChallengeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final LayoutInflater inflater;
    /**
     * Row count, binding and clicks all read data.users directly, so any change to that list must
     * be followed by a notify call on this adapter to keep them in step.
     */
    private ModuleListState data;

    public DirectChallengeAdapter(Context context, ModuleListState data) {
        inflater = LayoutInflater.from(context);

        this.data = data;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_item_direct_challenge, parent, false);
        return new DirectChallengeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((DirectChallengeViewHolder) holder).bindFriend(data.users.get(position));
    }

    @Override
    public int getItemCount() {
        return data.users.size();
    }

    private class DirectChallengeViewHolder extends RecyclerView.ViewHolder {
        private ImageView friendImage;
        private TextView friendName;
        private ImageView statusIcon;
        private View layout;

        public DirectChallengeViewHolder(@NonNull View itemView) {
            super(itemView);
            friendImage = itemView.findViewById(R.id.ivFriendImage);
            friendName = itemView.findViewById(R.id.tvFriendName);
            statusIcon = itemView.findViewById(R.id.ivStatus);
            layout = itemView.findViewById(R.id.layoutDirectChallenge);
        }

        private void bindFriend(UserProfile2 friend) {
            // Only the first name is shown
            String name = friend.getName();
            if (name != null) {
                name = name.trim();
                // After trimming, a name like "First Last" is cut to "First". A one-word name is
                // shown whole, and a null name reaches setText unchanged.
                if (name.contains(" ") && name.length() > 1) {
                    name = name.substring(0, name.indexOf(" "));
                }
            }
            friendName.setText(name);


            // The badge and image are set on every bind because a recycled holder still carries
            // the previous friend's alpha, padding and badge.
            updateStatus(friend.isOnline(), friend.isBusy());
            // Loads a circle-cropped thumbnail that uses one drawable both as the placeholder and
            // on load error, and caches every form of the result on disk.
            Glide.with(itemView.getContext())
                    .load(friend.getThumbUrl())
                    .apply(RequestOptions.circleCropTransform()
                            .placeholder(R.drawable.boy)
                            .error(R.drawable.boy)
                            .skipMemoryCache(false)
                            .diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(friendImage);

            // The listener is replaced on each bind and looks the user up at click time.
            // getAdapterPosition returns -1 when the row has no position, so the bounds check
            // stops a lookup on a removed or stale row.
            layout.setOnClickListener(v -> {
                if (getAdapterPosition() > -1 && getAdapterPosition() < data.users.size()) {
                    UserProfile2 selectedUser = data.users.get(getAdapterPosition());

                    // A user whose id equals the empty string cannot be challenged; only a toast
                    // is shown.
                    if (selectedUser.getId().equals("")) {
                        Toast.makeText(Milera.getInstance(), R.string.you_cant_challenge_milera, Toast.LENGTH_SHORT).show();
                    } else {
                        if (!selectedUser.isBusy()) {
                            // TYPE: Direct Challenge
                            Intent i = new Intent(itemView.getContext(), ChallengeSourcesActivity.class);
                            Bundle bundle = new Bundle();
                            // A user who is not online is flagged as an offline challenge. The
                            // started activity gets both values inside the "mBundle" extra.
                            bundle.putBoolean("isOfflineChallenge", !selectedUser.isOnline());
                            bundle.putParcelable("user", data.users.get(getAdapterPosition()));
                            i.putExtra("mBundle", bundle);
                            itemView.getContext().startActivity(i);
                        } else {
                            Toast.makeText(Milera.getInstance(), R.string.user_is_busy_challenge, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }

        /**
         * When the friend is neither busy nor online, padding is removed, the row is dimmed to 60%
         * and the badge is hidden with INVISIBLE, so the layout keeps its space. Otherwise busy
         * wins over online for the badge: busy and online together shows the challenge icon. The
         * row then gets 1 dp padding, full opacity and a visible badge.
         */
        private void updateStatus(boolean isOnline, boolean isBusy) {
            if (!isBusy && !isOnline) {
                friendImage.setPadding(0, 0, 0, 0);
                layout.setAlpha(0.6f);
                statusIcon.setVisibility(View.INVISIBLE);
            } else {
                if (isBusy) {
                    statusIcon.setImageResource(R.drawable.ic_challenge_new);
                } else {
                    statusIcon.setImageResource(R.drawable.ic_online);
                }
                friendImage.setPadding((int) AppUtils.dpToPx(itemView.getContext(), 1),
                        (int) AppUtils.dpToPx(itemView.getContext(), 1),
                        (int) AppUtils.dpToPx(itemView.getContext(), 1),
                        (int) AppUtils.dpToPx(itemView.getContext(), 1));
                layout.setAlpha(1f);
                statusIcon.setVisibility(View.VISIBLE);
            }
        }
    }
}
