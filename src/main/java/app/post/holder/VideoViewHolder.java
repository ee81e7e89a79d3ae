/*
 * Holds the video cover image of a video post in a feed item, along with the header, counts and
 * click handling from PostViewHolder.
 */
package app.post.holder;

import af.edu.milera.R;
import af.edu.milera.utils.PrefManager;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.adapter.NewsFeedAdapter;
import app.model.Post;
import app.model.StringPair;

import androidx.fragment.app.FragmentManager;

import com.android.volley.RequestQueue;

public class VideoViewHolder extends PostViewHolder {
    public ImageView videoCoverView;

    public VideoViewHolder(View itemView, String logTag, Class itemClass, Fragment fragment, Activity activity, PrefManager prefManager, RequestQueue requestQueue, FragmentManager fragmentManager, NewsFeedAdapter newsFeedAdapter) {
        super(itemView, logTag, itemClass, fragment, activity, prefManager, requestQueue, fragmentManager, newsFeedAdapter);
        videoCoverView = itemView.findViewById(R.id.videoPlayerCover);
    }

    public void bindVideo(Post post, VideoViewHolder videoHolder) {
        // The size check keeps get(0) from failing on an empty list; the first entry is cast to
        // StringPair, so the list is expected to hold StringPair items.
        if (post.getVideos().size() > 0) {
            StringPair video = (StringPair) post.getVideos().get(0);
        }
    }
}
