/*
 * Plays a course's lessons as one ExoPlayer playlist beside a RecyclerView list of those lessons.
 * The course, its lessons, category and owner come from intent extras; without a course the
 * activity closes at once. A CurrentItemState view model holds the selected index, and list taps,
 * player events and the detail views all meet through it. A list tap sets the index and seeks the
 * player, and a player that becomes ready pushes its window index back into the view model. The
 * player is built once lessons load or in onStart, and released in onStop. The exercise button
 * downloads or opens a file and feeds a progress notification, and lessons that finish playing are
 * posted to the server as watched.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.button.MaterialButton;

import milera.ui.base.BaseLanguageActivity;
import app.adapter.VideoListAdapter;
import h.a.a.listener.OnViewClickListener;
import app.model.Category;
import app.model.Course;
import app.model.Lesson;
import app.model.UserProfile2;
import app.network.ImageCache;
import app.network.RequestFactory;
import app.util.AppUtils;
import app.util.CoursePrefs;
import app.util.RecyclerTouchListener;
import app.viewmodel.CurrentItemState;
import app.util.download.Downloader;
import app.core.main.util.download.io.file.FileOpener;
import app.download.task.DownloadListener;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Also serves as the DownloadListener for the exercise downloads begun in startDownload, so the
 * callbacks below drive the notification and open the file.
 */
public class PlayerActivity extends BaseLanguageActivity implements DownloadListener{
    public static final String TAG = PlayerActivity.class.getName();
    /**
     * Null before the first preparePlayer and after releasePlayer; each use outside preparePlayer
     * checks for null first.
     */
    private SimpleExoPlayer exoPlayer;
    /**
     * One listener instance, added to each new player in preparePlayer and removed in
     * releasePlayer, so it outlives the players it serves.
     */
    private PlayerListener playerListener;
    private CacheDataSourceFactory cacheDataSourceFactory;
    private VideoListAdapter videoAdapter;
    /**
     * Activity-scoped state holding the course, the subscription flag and the selected index; the
     * observers set up in onCreate react to its changes.
     */
    private CurrentItemState viewModel;
    private PlayerView playerView;
    private RecyclerView videosRecyclerView;
    private TextView responseText, videoTitleView, videoOwnerView, videoDescView;
    private ImageView responseIcon, fullscreenIcon;
    private LinearLayout videoParentLayout, videoDetailsLayout;
    private PrefManager prefManager;
    private MaterialButton commentsButton, exerciseButton;
    private Cache downloadCache;
    private RequestQueue requestQueue;
    private Downloader downloader;
    /**
     * Set when a download starts; progress and completion touch the notification only while it is
     * non-null.
     */
    NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player);

        prefManager = PrefManager.getInstance(this);
        requestQueue = ImageCache.getInstance().getRequestQueue();
        viewModel = new ViewModelProvider(this).get(CurrentItemState.class);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The lesson to start on comes from the "videoPosition" extra and defaults to 0, the first
        // lesson.
        viewModel.setSelectedIndex(getIntent().getIntExtra("videoPosition", 0));
        viewModel.course = (Course) getIntent().getParcelableExtra("course");
        // Lessons and category arrive as separate extras and are attached to the parcelled course
        // here. With no course nothing can play, so the activity finishes and skips the rest of
        // setup.
        if (viewModel.course != null) {
            viewModel.course.setLessons(getIntent().getParcelableArrayListExtra("videos"));
            viewModel.course.setCategory((Category) getIntent().getParcelableExtra("courseCategory"));
        } else {
            finish();
            return;
        }
        viewModel.course.setUser((UserProfile2) getIntent().getParcelableExtra("courseOwner"));

        playerView = findViewById(R.id.video_view);
        videosRecyclerView = findViewById(R.id.rvVideos);
        responseText = findViewById(R.id.tvRspText);
        responseIcon = findViewById(R.id.ivRspIcon);
        videoTitleView = findViewById(R.id.tvVideoTitle);
        videoOwnerView = findViewById(R.id.tvVideoOwner);
        videoDescView = findViewById(R.id.tvVideoDesc);
        videoParentLayout = findViewById(R.id.videoParentLayout);
        videoDetailsLayout = findViewById(R.id.layoutVideoDetails);
        commentsButton = findViewById(R.id.mtbnComments);
        exerciseButton = findViewById(R.id.mabExercise);

        // Without a category extra, subscribed keeps its view model value. The flag limits which
        // lessons are playable in both the tap handler and createMediaSource.
        if (viewModel.course.getCategory() != null)
            viewModel.subscribed = viewModel.course.getCategory().isSubscribed();
        videoAdapter = new VideoListAdapter(this, viewModel.subscribed);

        videosRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        videosRecyclerView.setItemAnimator(new DefaultItemAnimator());
        videosRecyclerView.setAdapter(videoAdapter);
        videosRecyclerView.setHasFixedSize(true);
        videosRecyclerView.setNestedScrollingEnabled(false);
        if (videosRecyclerView.getLayoutManager() != null)
            videosRecyclerView.getLayoutManager().setAutoMeasureEnabled(true);

        videoAdapter.setSelectedPosition(viewModel.startPosition);
        // Ignores invalid positions and taps on the row already selected, so re-tapping the
        // current lesson does not restart it.
        videosRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, videosRecyclerView, new OnViewClickListener() {
            @Override
            public void onViewClicked(View view, int position) {
                int currentPosition = videoAdapter.getSelectedPosition();
                if (position != RecyclerView.NO_POSITION && position < videoAdapter.getItemCount()) {
                    if (currentPosition != position) {
                        if (videoAdapter.getSelectedVideo() != null) {
                            viewModel.setCourseList(new ArrayList<>());
                            // Without a subscription only the first video can be played
                            if (viewModel.subscribed || position == 0) {
                                // The index observer updates the row highlight and details. seekTo
                                // then jumps to the playlist window of the same number, because
                                // createMediaSource builds sources in lesson order. Tapping row 2
                                // in a subscribed course seeks window 2 at 0 ms.
                                viewModel.setSelectedIndex(position);
                                if (exoPlayer != null)
                                    exoPlayer.seekTo(position, 0L);
                            }
                        }
                    }
                }
            }

            @Override
            public void onViewLongClicked(View view, int position) {

            }
        }));

        commentsButton.setOnClickListener(v -> openComments());
        exerciseButton.setOnClickListener(v -> openExercise());

        playerListener = new PlayerListener();
        // The fullscreen icon and back button sit inside the player view's controller layout, so
        // they are looked up through playerView.
        fullscreenIcon = ((ImageView) playerView.findViewById(R.id.exo_fullscreen_icon));
        playerView.findViewById(R.id.btnBack).setOnClickListener(v -> onBackPressed());
        ((TextView) playerView.findViewById(R.id.exo_position)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d(TAG, "afterTextChanged: PlayerExoPosition: " + s);
                int currentPosition = videoAdapter.getSelectedPosition();
                // Saves only while playback is wanted and a lesson is selected and within the
                // list.
                if (exoPlayer != null && videoAdapter.getItemCount() > 0 && currentPosition < videoAdapter.getItemCount() && exoPlayer.getPlayWhenReady() && videoAdapter.getSelectedVideo() != null) {
                    // Stores the millisecond position and a whole-number percentage, both keyed by
                    // lesson id. For example, 30,000 ms into a 120,000 ms lesson stores 25, since
                    // long division truncates.
                    CoursePrefs.getInstance(PlayerActivity.this).savePosition(videoAdapter.getSelectedVideo().getId(), exoPlayer.getCurrentPosition());
                    CoursePrefs.getInstance(PlayerActivity.this).putLong(videoAdapter.getSelectedVideo().getId(), (exoPlayer.getCurrentPosition() * 100) / exoPlayer.getDuration());
                }
            }
        });

        // Tapping the title toggles the details panel. The delayed transition on the parent
        // animates the change, and the background colour switches with it.
        videoTitleView.setOnClickListener(view -> {
            TransitionManager.beginDelayedTransition(videoParentLayout);

            if (videoDetailsLayout.getVisibility() == View.VISIBLE) {
                videoDetailsLayout.setVisibility(View.GONE);
                videoParentLayout.setBackgroundResource(R.color.white);
            }
            else {
                videoParentLayout.setBackgroundResource(R.color.bluesh_backgroung33);
                videoDetailsLayout.setVisibility(View.VISIBLE);
            }
        });

        // Asks for landscape; onConfigurationChanged then applies the fullscreen layout through
        // setFullscreen.
        fullscreenIcon.setOnClickListener(view -> {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_UNDEFINED)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        });

        // Runs after refreshSelectedTopic. Lessons go into the adapter before preparePlayer,
        // because preparePlayer reads the adapter's selection to choose where to seek. A null or
        // empty lesson list shows the empty-result message instead of the list.
        viewModel.getSelectedTopic().observe(this, attachedCourseItem -> {
            if (attachedCourseItem != null) {
                if (attachedCourseItem.getLessons() != null) {
                    videoAdapter.setVideos(attachedCourseItem.getLessons());
                    preparePlayer();
                    if (attachedCourseItem.getLessons().size() < 1)
                        showErrorState(false, getString(R.string.no_video_ad_found));
                    else
                        showEmptyState(false);
                }
                else {
                    showErrorState(false, getString(R.string.no_video_ad_found));
                }
            }
        });

        // Each index change highlights the row and fills title, author and description. The
        // exercise button shows only when the lesson has a course id, which openExercise uses as
        // the download address.
        viewModel.getSelectedIndex().observe(this, index -> {
            videoAdapter.setSelectedPosition(index);
            Lesson video = videoAdapter.getSelectedVideo();
            videoTitleView.setText(video.getTitle());
            videoOwnerView.setText(video.getAuthor());
            // Formatting with "%s" turns a null description into the text "null" rather than
            // passing null to setText.
            videoDescView.setText(String.format("%s", video.getDescription()));
            if (video.getCourseId() != null)
                exerciseButton.setVisibility(View.VISIBLE);
            else exerciseButton.setVisibility(View.GONE);
        });

        // Fires the selected-topic observer, which fills the list and starts the player.
        viewModel.refreshSelectedTopic();
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onBackPressed() {
        // In landscape, back first returns to portrait, and onConfigurationChanged restores the
        // inline layout. Only a back press made in portrait leaves, reporting RESULT_OK.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setResult(RESULT_OK);
            super.onBackPressed();
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing only halts playback and keeps the player; it is released in onStop and rebuilt
        // in onStart.
        if (exoPlayer != null)
            exoPlayer.setPlayWhenReady(false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Recreates the player released in onStop once the lessons are loaded.
        if (exoPlayer == null && videoAdapter != null && videoAdapter.getItemCount() > 0)
            preparePlayer();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Frees the player and its decoders while hidden; exoPlayer becomes null so onStart knows
        // to rebuild.
        releasePlayer();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Switches the player between the inline and fullscreen layouts to match the new
        // orientation.
        setFullscreen(newConfig.orientation);
    }

    private void preparePlayer() {
        // Builds a fresh player, attaches it to the view, loads the whole playlist, and then seeks
        // to the lesson selected in the adapter.
        exoPlayer = new SimpleExoPlayer.Builder(this).build();

        // Produces DataSource instances through which media data is loaded.
        downloadCache = Milera.getInstance().cache;
        // Media reads go through the application-wide cache and fall back to HTTP with the app's
        // user agent. FLAG_IGNORE_CACHE_ON_ERROR bypasses the cache after a cache error instead of
        // failing playback.
        cacheDataSourceFactory = new CacheDataSourceFactory(
                downloadCache,
                new DefaultHttpDataSourceFactory(Util.getUserAgent(this, "af.edu.milera")),
                CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR
        );

        // Attach player to the view.
        playerView.setPlayer(exoPlayer);
        // Keeps the view's height and adjusts width to the video's aspect ratio.
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);

        // This is the MediaSource representing the media to be played.
        MediaSource mediaSource = createMediaSource(cacheDataSourceFactory);

        // Prepare the exoPlayer with the source.
        exoPlayer.setPlayWhenReady(true);
        exoPlayer.addListener(playerListener);
        exoPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);
        // The seek below comes after prepare, so playback starts at 0 ms of the selected lesson's
        // window.
        exoPlayer.prepare(mediaSource);

        int currentPosition = videoAdapter.getSelectedPosition();
        if(videoAdapter.getItemCount() > 0 && videoAdapter.getSelectedVideo() != null) {
            exoPlayer.seekTo(currentPosition, 0);
        }
    }

    /**
     * Opens comments for the selected lesson, passed parcelled under "video"; with no selection it
     * does nothing.
     */
    private void openComments() {
        Lesson video = videoAdapter.getSelectedVideo();
        if (video != null) {
            Intent intent = new Intent(this, VideoCommentsActivity.class);
            intent.putExtra("video", video);
            startActivity(intent);
        }
    }

    private void openExercise() {
        Lesson video = videoAdapter.getSelectedVideo();
        if (video != null) {
            // The local file name is the text after the last slash of the course id, so
            // "a/b/sheet.pdf" gives "sheet.pdf". With no slash, lastIndexOf returns -1 and the
            // whole id is used.
            String filename = video.getCourseId().substring(video.getCourseId().lastIndexOf("/") + 1);
            // The file is looked up in the app's external Downloads folder, the same folder
            // startDownload writes to. If present it is opened, otherwise it is downloaded and
            // opened on completion.
            if (!FileOpener.isFileDownloaded(filename, this))
                startDownload(video.getCourseId(), filename, videoAdapter.getSelectedPosition());
            else {
                try {
                    FileOpener.open(new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), filename), this);
                } catch (Exception e) {
                    // Failures to open are only logged; the user sees no message.
                    Log.e(TAG, "downloadOpenExercise: " + e.getMessage(), e);
                }
            }
        }
    }

    @Override
    public void finish() {
        setResult(RESULT_OK);
        super.finish();
    }

    @Override
    public void onDownloadStarted(String savePath) {
        // Creates the progress notification; tapping it opens the file at savePath through
        // FileOpener's intent.
        if (notificationManager != null)
            notificationBuilder = AppUtils.createDownloadNotification(this, notificationManager, FileOpener.getOpenIntent(new File(savePath), this));
    }

    @Override
    public void onDownloadProgress(int progress, int downloadedSize, int totalSize) {
        if (notificationBuilder != null && notificationManager != null)
            AppUtils.updateDownloadProgress(progress, notificationBuilder, notificationManager);
        // Logs each progress step with the percentage and the byte counts.
        Log.d(TAG, String.format("onProgressUpdate: percent: %d, downloadedSize: %d, totalSize: %d", progress, downloadedSize, totalSize));
    }

    @Override
    public void onDownloadComplete(File savedFile, int totalDownloaded) {
        if (notificationBuilder != null && notificationManager != null)
            AppUtils.showDownloadComplete(this, notificationBuilder, notificationManager);
        // Opens the exercise as soon as it is saved; a null file skips opening.
        if (savedFile != null)
            FileOpener.open(savedFile, this);
    }

    @Override
    public void onDownloadError(String errorMSG, int position) {
        // Removes the download notification and shows the error text through the application
        // context.
        if (notificationManager != null)
            notificationManager.cancel(731);
        Toast.makeText(Milera.getInstance(), "" + errorMSG, Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onDownloadCancelled() {
        // Removes the download notification and tells the user the download was cancelled.
        if (notificationManager != null)
            notificationManager.cancel(731);
        Toast.makeText(Milera.getInstance(), "Download canceled", Toast.LENGTH_SHORT).show();
    }

    /**
     * Portrait restores system bars and the action bar and gives the player a 232 dp height,
     * converted to pixels by screen density; at density 2.0 that is 464 px. Other orientations
     * hide the status and navigation bars with sticky immersive mode and let the player fill its
     * parent.
     */
    private void setFullscreen(int orientation) {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            fullscreenIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_fullscreen_open));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            if (getSupportActionBar() != null)
                getSupportActionBar().show();
            // The cast relies on the player view's parent being a ConstraintLayout.
            ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) playerView.getLayoutParams();
            params.width = ConstraintLayout.LayoutParams.MATCH_PARENT;
            params.height = (int) (232 * getApplicationContext().getResources().getDisplayMetrics().density);
            playerView.setLayoutParams(params);
        }
        else {
            fullscreenIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_fullscreen_close));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            if (getSupportActionBar() != null)
                getSupportActionBar().hide();
            ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) playerView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            playerView.setLayoutParams(params);
        }
    }

    /**
     * Detaching the listener before release stops callbacks into this activity. Nulling the field
     * lets onStart rebuild the player.
     */
    private void releasePlayer() {
        if (exoPlayer != null) {
            exoPlayer.removeListener(playerListener);
            exoPlayer.release();
            exoPlayer = null;
        }
    }

    /**
     * A subscribed course gets one progressive source per lesson, in lesson order, so window index
     * equals list position. An unsubscribed course gets only the first lesson. With no course or
     * no lessons, an empty concatenation is returned, so the player still receives a source.
     */
    private MediaSource createMediaSource(CacheDataSourceFactory cacheDataSourceFactory) {
        ProgressiveMediaSource.Factory dataSourceFactory = new ProgressiveMediaSource.Factory(cacheDataSourceFactory);
        MediaSource[] mediaSources = null;
        if (viewModel.course != null) {
            ArrayList<Lesson> videos = viewModel.course.getLessons();
            if (videos != null && videos.size() > 0) {
                if (viewModel.subscribed) {
                    mediaSources = new MediaSource[videos.size()];
                    for (int i = 0; i < videos.size(); i++) {
                        mediaSources[i] = dataSourceFactory.createMediaSource(Uri.parse(videos.get(i).getVideoUrl()));
                    }
                }
                else
                    mediaSources = new MediaSource[]{dataSourceFactory.createMediaSource(Uri.parse(videos.get(0).getVideoUrl()))};
            }
        }
        if (mediaSources != null)
            return new ConcatenatingMediaSource(mediaSources);
        else
            return new ConcatenatingMediaSource();
    }

    /**
     * True hides the list and shows the response text and icon; false does the reverse.
     */
    private void showEmptyState(boolean show) {
        if (show) {
            videosRecyclerView.setVisibility(View.GONE);
            responseText.setVisibility(View.VISIBLE);
            responseIcon.setVisibility(View.VISIBLE);
        }
        else {
            responseText.setVisibility(View.GONE);
            responseIcon.setVisibility(View.GONE);
            videosRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the message and picks the no-connection or empty icon before switching to the response
     * view.
     */
    private void showErrorState(boolean connectionError, String errorMessage) {
        responseText.setText(errorMessage);
        if (connectionError)
            responseIcon.setImageResource(R.drawable.ic_no_connection);
        else responseIcon.setImageResource(R.drawable.ic_empty);
        showEmptyState(true);
    }

    /**
     * Returns quietly when external storage is unavailable and getExternalFilesDir gives null. The
     * name is split into base and extension for the builder, and this activity is registered to
     * receive the callbacks.
     */
    private void startDownload(String url, String filename, int position) {
        File saveDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

        if (saveDir == null) {
            return;
        }

        Downloader.Builder taskBuilder = new Downloader.Builder(this, url, position);
        taskBuilder.setDirectory(saveDir.toString());
        taskBuilder.setFileName(AppUtils.getFileNameWithoutExtension(filename), AppUtils.getFileExtension(filename));
        taskBuilder.setListener(this);
        downloader = taskBuilder.build();
        downloader.start();
    }

    /**
     * Posts the lesson id and the user id as JSON to the API base plus "watchedVideo". The
     * response is logged, and errors are logged and passed to the application's error logger.
     */
    private void recordWatchedVideo(String videoId) {
        JSONObject params = new JSONObject();
        try {
            params.put("video_id", videoId);
            params.put("user_id", prefManager.getUserId());
        }
        catch (Exception e) {
            Log.d(TAG, "likeUnlikeCourse: " + e.getMessage(), e);
        }

        Request request = RequestFactory.postJsonRequest(PrefManager.getInstance(Milera.getInstance()).getApi() + "watchedVideo", params.toString(), (response, error) -> {
            if (response != null) {
                Log.d(TAG, response);
            }
            else if (error != null) {
                String errorMessage = AppUtils.volleyErrorToString(TAG, error);
                Milera.getInstance().logError(PlayerActivity.class, AppUtils.volleyErrorToString(TAG, error));
                Log.d(TAG, "onErrorResponse: " + errorMessage);
            }
        });
        // Tagging with TAG marks this request in the shared queue so it can be found by tag.
        request.setTag(TAG);
        requestQueue.add(request);
    }

    /**
     * Connects player events to the view model and to the watched-lesson records.
     */
    private class PlayerListener implements Player.EventListener {

        @Override
        public void onPositionDiscontinuity(int reason) {
            // An automatic advance means the previous lesson played to its end.
            if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION && exoPlayer != null && viewModel.course != null) {
                // After an automatic advance, the previous window is the lesson that just
                // finished; moving from window 1 to 2 gives 1. It is bounds-checked against the
                // lesson list before use.
                int finished = exoPlayer.getPreviousWindowIndex();
                ArrayList<Lesson> videos = viewModel.course.getLessons();
                if (finished >= 0 && videos != null && finished < videos.size())
                    recordWatchedVideo(videos.get(finished).getId());
            }
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            String stateString;
            switch (playbackState) {
                case Player.STATE_IDLE:
                    stateString = "ExoPlayer.STATE_IDLE      -";
                    break;
                case Player.STATE_BUFFERING:
                    stateString = "ExoPlayer.STATE_BUFFERING -";
                    break;
                case Player.STATE_READY:
                    stateString = "ExoPlayer.STATE_READY     -";
                    if (exoPlayer != null && exoPlayer.getCurrentWindowIndex() >= 0) {
                        Log.d(TAG, "onPlayerStateChanged: WindowPosition: " + exoPlayer.getCurrentWindowIndex());
                        // When ready, the player's current window becomes the selected index, so
                        // automatic advances also move the list highlight and details.
                        viewModel.setSelectedIndex(exoPlayer.getCurrentWindowIndex());
                    }
                    break;
                case Player.STATE_ENDED:
                    // Reaching the end records the selected lesson, which covers the last lesson
                    // since no advance follows it.
                    if (videoAdapter.getItemCount() > 0 && videoAdapter.getSelectedVideo() != null)
                        recordWatchedVideo(videoAdapter.getSelectedVideo().getId());
                    stateString = "ExoPlayer.STATE_ENDED     -";
                    break;
                default:
                    stateString = "UNKNOWN_STATE             -";
                    break;
            }
            // Logs every state change together with playWhenReady.
            Log.d(TAG, "changed state to " + stateString + " playWhenReady: " + playWhenReady);
        }
    }
}
