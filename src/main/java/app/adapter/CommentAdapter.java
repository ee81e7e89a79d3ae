/*
 * Shows Contact records as comment rows in a RecyclerView. Each row has the contact's display
 * name, comment text, an avatar loaded from its thumbnail URL and an optional status badge.
 * setComments replaces the list wholesale and triggers a full rebind. bind sets every view on each
 * call, so a recycled row carries nothing over from its previous comment.
 */
package app.adapter;

import af.edu.milera.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import app.model.Contact;

import java.util.ArrayList;
import java.util.List;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {

    public final LayoutInflater inflater;
    public List<Contact> comments = new ArrayList<>();

    public CommentAdapter(Context ctx) {
        inflater = LayoutInflater.from(ctx);
    }

    @NonNull
    @Override
    public CommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CommentViewHolder(inflater.inflate(R.layout.list_item_comment_video, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CommentViewHolder holder, int position) {
        Contact item = comments.get(position);
        holder.bind(item);
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    /**
     * Keeps a reference to the caller's list, so later edits to that list appear only after
     * another notify call.
     */
    public void setComments(List<Contact> comments) {
        this.comments = comments;
        notifyDataSetChanged();
    }

    public class CommentViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public TextView textView;
        public SimpleDraweeView avatarView;
        public ImageView statusIcon;

        public CommentViewHolder(@NonNull View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.ivUserImage);
            nameView = itemView.findViewById(R.id.tvUserName);
            textView = itemView.findViewById(R.id.tvCommentText);
            statusIcon = itemView.findViewById(R.id.ivStatus);
        }

        public void bind(Contact item) {
            nameView.setText(item.getDisplayName());
            textView.setText(item.getComment());
            avatarView.setImageURI(item.getThumbUrl());

            // Status 1 shows the ic_challenge_new drawable and status 2 shows ic_online. Any other
            // value hides the badge with INVISIBLE, which keeps its layout space, unlike GONE.
            // Both branches set visibility, so a recycled row that once showed a badge never keeps
            // it.
            if (item.getStatus() == 1 || item.getStatus() == 2) {
                if (item.getStatus() == 1) {
                    statusIcon.setImageResource(R.drawable.ic_challenge_new);
                } else {
                    statusIcon.setImageResource(R.drawable.ic_online);
                }
                statusIcon.setVisibility(View.VISIBLE);
            } else {
                statusIcon.setVisibility(View.INVISIBLE);
            }

        }
    }
}
