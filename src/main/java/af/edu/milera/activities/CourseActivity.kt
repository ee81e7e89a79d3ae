/*
 * Shows one course: its header, owner, like and subscribe state, an optional intro video in an
 * inline ExoPlayer view, and a lesson list that opens PlayerActivity. onCreate reads the course
 * from the intent into the TopicState view model and wires the listeners. fetchCourse then reloads
 * course, category and lessons from the server, and the topicData observer redraws the screen and
 * rebuilds the player on each emission. Like and subscribe calls post to the server and change the
 * model only on success. Every queued request is tagged with logTag so onStop can cancel it;
 * onStop also clears the in-progress flags and releases the player, which onStart rebuilds.
 */
package af.edu.milera.activities

import af.edu.milera.R
import af.edu.milera.application.Milera
import af.edu.milera.services.VideoPreLoadingService
import af.edu.milera.utils.PrefManager
import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.res.Configuration
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.android.volley.VolleyError
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textview.MaterialTextView
import app.shared.core.ViewIds
import app.adapter.VideoListAdapter
import h.a.a.listener.OnViewClickListener
import app.model.Category
import app.model.Course
import app.model.Lesson
import app.network.ConnectivityLiveData
import app.network.RequestFactory
import app.network.ResponseCallback
import app.network.VolleySingleton
import milera.ui.base.BaseLanguageActivity
import app.util.AppUtils
import app.util.RecyclerTouchListener
import app.viewmodel.TopicState
import com.android.volley.RequestQueue
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.MediaItem
import org.json.JSONException
import org.json.JSONObject
import java.util.Collections
import java.util.HashMap

class CourseActivity : BaseLanguageActivity() {
    /**
     * Used as the log tag and also as the request tag, so cancelAll(logTag) in onStop reaches the
     * fetch, like and subscribe requests this screen queues.
     */
    private val logTag: String = CourseActivity::class.java.simpleName
    /**
     * Created in onCreate only when the intent carries a course; click handlers read its item
     * count, and its getVideos list is what PlayerActivity receives.
     */
    private var videoAdapter: VideoListAdapter? = null
    private var prefManager: PrefManager? = null
    private var requestQueue: RequestQueue? = null
    private lateinit var viewModel: TopicState
    private var progressDialog: ProgressDialog? = null
    private var fullscreenIcon: ImageView? = null
    /**
     * Rebuilt by initPlayer and set to null by releasePlayer; each use checks for null first, so a
     * released player is simply skipped.
     */
    private var player: SimpleExoPlayer? = null
    /**
     * One listener instance is reused across successive players: initPlayer adds it and
     * releasePlayer removes it, so it has to be created in onCreate before either runs with a live
     * player.
     */
    private var playbackListener: PlaybackStateListener? = null
    /**
     * Lazy cache from view id to view, created and filled on first use by getCachedView.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Copies the course fields into the header views. Owner name and image are written only when a
     * user is present, so a missing owner leaves the views as they were. The follower count comes
     * from the category's subscribeCount and the like count from the course, both formatted by
     * AppUtils, and the like and subscribe styles then follow the model flags.
     */
    private fun populateCourse(course: Course) {
        (getCachedView(ViewIds.tvTitle) as TextView?)!!.text = course.title
        if (course.user != null) {
            (getCachedView(ViewIds.tvCourseOwner) as TextView?)!!.text =
                course.user!!.displayName
            (getCachedView(ViewIds.ivCourseOwner) as SimpleDraweeView?)!!.setImageURI(
                course.user!!.thumbUrl
            )
        }
        (getCachedView(ViewIds.tvCourseDesc) as TextView?)!!.text = Html.fromHtml(
            course.description.trim()
        )
        AppUtils.setFormattedCount(
            course.courseCategory.subscribeCount,
            getCachedView(ViewIds.mtvNumFollowers) as MaterialTextView
        )
        AppUtils.setFormattedCount(course.likeCount, getCachedView(ViewIds.tvNumLikes) as TextView)
        (getCachedView(ViewIds.ivCourseImage) as SimpleDraweeView).setImageURI(course.iconUrl)
        setLikeState(course.isLiked)
        setSubscribeState(course.courseCategory.isSubscribed)
    }

    /**
     * Loads the full course from getCourseVideo/<course id>/<user id>. isFetching drops a second
     * call while one is in flight, and it is set before the request so updateProgressVisibility
     * shows the spinner at once.
     */
    private fun fetchCourse() {
        if (!viewModel.isFetching) {
            viewModel.isFetching = true
            updateProgressVisibility()
            // Example: course id 42 and user id 7 give <api>getCourseVideo/42/7; a missing manager
            // or id is formatted by %s as the text null.
            val url = String.format(
                PrefManager.getInstance(Milera.getInstance()).api + "getCourseVideo/%s/%s",
                viewModel.course?.id,
                if (prefManager != null) prefManager!!.userId else null
            )
            val request = RequestFactory.getRequest(url, object : ResponseCallback {
                override fun deliver(response: String?, error: VolleyError?) {
                    // The flag is cleared before any parsing, so a body that later fails to parse
                    // still lets the user retry.
                    viewModel.isFetching = false
                    updateProgressVisibility()
                    if (response != null) {
                        Log.d(logTag, response)
                        try {
                            val mainObject = JSONObject(response)
                            // A body without a data key is ignored: nothing is shown and isLoaded
                            // stays false, so the next connectivity change or onStart fetches
                            // again.
                            if (mainObject.has("data")) {
                                if (mainObject.has("course")) {
                                    // The server course replaces the model course, but the owner
                                    // object taken from the intent is carried over onto the new
                                    // one.
                                    val oldUser = viewModel.course?.user
                                    viewModel.course =
                                        Course.fromJsonSimple(mainObject.getJSONObject("course"))
                                    viewModel.course?.user = oldUser
                                }
                                if (mainObject.has("category")) {
                                    viewModel.course?.courseCategory =
                                        Category.fromJsonWithId(mainObject.getJSONObject("category"))
                                }
                                val data = mainObject.getJSONArray("data")
                                val lessons = Lesson.listFromJson(data)
                                // Lessons are stored in ID_COMPARATOR order, and the adapter
                                // receives this same list, so a tapped list position indexes into
                                // this order.
                                Collections.sort(lessons, Lesson.ID_COMPARATOR)
                                viewModel.course?.lessons = lessons
                                viewModel.refreshTopic()
                                // isLoaded is set only after a full parse; from then on the
                                // connectivity observer and onStart no longer fetch.
                                viewModel.isLoaded = true
                            }
                        } catch (e: JSONException) {
                            Milera.getInstance().logException(CourseActivity::class.java, e)
                            Log.d(logTag, "onReceive: " + e.message, e)
                            // A parse failure shows the retry text with the no-connection icon in
                            // place of the list; tapping that text or icon calls fetchCourse
                            // again.
                            showResponseMessage(
                                true,
                                getString(R.string.network_problem_try_again)
                            )
                        }
                    } else if (error != null) {
                        // A network error takes the same retry path as an unreadable body; the
                        // error text goes to the log and to the app's error logger.
                        val message = AppUtils.volleyErrorToString(logTag, error)
                        Milera.getInstance().logError(CourseActivity::class.java, AppUtils.volleyErrorToString(logTag, error))
                        Log.d(logTag, "onErrorResponse: $message")
                        showResponseMessage(
                            true,
                            getString(R.string.network_problem_try_again)
                        )
                    }
                }
            })
            // The request is sent only when the queue from onCreate exists; the tag lets onStop
            // cancel it.
            if (requestQueue != null) {
                request.setTag(logTag)
                requestQueue!!.add(request)
            }
        }
    }

    /**
     * Every close through finish reports RESULT_OK to the caller.
     */
    override fun finish() {
        setResult(RESULT_OK)
        super.finish()
    }

    /**
     * Dismisses only a dialog that is showing and swallows any exception from dismiss, so response
     * callbacks and onStop can call it without checking state first.
     */
    private fun dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog!!.isShowing && progressDialog != null) {
                progressDialog!!.dismiss()
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Called from the topicData observer each time the course has a video URL, and from onStart
     * when the player was released.
     */
    private fun initPlayer() {
        // Releasing first means at most one player and one listener registration exist at a time,
        // even when the observer fires repeatedly.
        releasePlayer()
        player = SimpleExoPlayer.Builder(this).build()
        // The player view comes through the cache and is attached only if the layout contains it.
        if (getCachedView(ViewIds.playerView) as PlayerView? != null) (getCachedView(
            ViewIds.playerView
        ) as PlayerView?)!!.player =
            player
        if (getCachedView(ViewIds.playerView) as PlayerView? != null) (getCachedView(
            ViewIds.playerView
        ) as PlayerView?)!!.resizeMode = 2
        if (player != null) {
            // The player is prepared but not started, so playback waits for the user to start it.
            player!!.setPlayWhenReady(false)
            player!!.addListener(playbackListener!!)
            player!!.setRepeatMode(Player.REPEAT_MODE_OFF)
        }
        if (player != null) {
            // Only reached with a non-null videoUrl, because every caller checks it before
            // calling.
            val uri = Uri.parse(viewModel.course?.videoUrl)
            // Each prepare gets a fresh source built from the current course videoUrl.
            val mediaSource = buildMediaSource(uri)
            player!!.prepare(mediaSource)
        }
    }

    /**
     * Wraps the URI in a progressive (single file, non-adaptive) source read through
     * DefaultDataSourceFactory, which sends milera as the user agent and handles both network and
     * local URIs.
     */
    private fun buildMediaSource(uri: Uri): MediaSource {
        val dataSourceFactory = DefaultDataSourceFactory(this, "milera")
        return ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
    }

    /**
     * Posts a like (1) or an unlike (2) for the course to likeUnlikeCourse. isLikeInProgress drops
     * taps while a request is pending. The model changes only when the server answers success
     * true; a false result or an error leaves the old state and shows the user nothing.
     */
    private fun likeUnlikeCourse(courseId: String, like: Boolean) {
        if (!viewModel.isLikeInProgress) {
            viewModel.isLikeInProgress = true
            val sendObject = JSONObject()
            val likeValue = if (like) 1 else 2
            try {
                sendObject.put("course_id", courseId)
                sendObject.put(
                    "user_id",
                    if (prefManager != null) prefManager!!.userId else null
                )
                sendObject.put("like", likeValue)
            } catch (e: Exception) {
                Log.d(logTag, "likeUnlikeCourse: " + e.message, e)
            }
            val request = RequestFactory.postJsonRequest(
                PrefManager.getInstance(Milera.getInstance())
                    .api + "likeUnlikeCourse", sendObject.toString(), object : ResponseCallback {
                    override fun deliver(response: String?, error: VolleyError?) {
                        viewModel.isLikeInProgress = false
                        if (response != null) {
                            Log.d(logTag, response)
                            try {
                                val jsonObject = JSONObject(response)
                                val success = jsonObject.getBoolean("success")
                                if (success) {
                                    // Example: likeCount 10 becomes 11 after a like and 9 after an
                                    // unlike, then refreshTopic runs with the updated course.
                                    viewModel.course?.isLiked = like
                                    val likesCount = viewModel.course!!.likeCount
                                    viewModel.course!!.likeCount = if (like)
                                        likesCount + 1
                                    else
                                        likesCount - 1
                                    viewModel.refreshTopic()
                                }
                            } catch (e: JSONException) {
                                Milera.getInstance().logException(CourseActivity::class.java, e)
                                Log.d(logTag, "onReceive: " + e.message, e)
                            }
                        } else if (error != null) {
                            val message =
                                AppUtils.volleyErrorToString(logTag, error)
                            Milera.getInstance().logError(CourseActivity::class.java, AppUtils.volleyErrorToString(logTag, error))
                            Log.d(logTag, "onErrorResponse: $message")
                        }
                    }
                })
            if (requestQueue != null) {
                request.setTag(logTag)
                requestQueue!!.add(request)
            }
        }
    }

    /**
     * Removes the listener before calling release. Nulling the field makes every later player null
     * check skip it until initPlayer runs again.
     */
    private fun releasePlayer() {
        if (player != null) {
            player!!.removeListener(playbackListener!!)
        }
        if (player != null) {
            player!!.release()
        }
        player = null
    }

    /**
     * Styles the likes counter: grey text and grey icon when not liked, accent colour and accent
     * icon when liked. The icon sits above the count as the top compound drawable.
     */
    private fun setLikeState(like: Boolean) {
        val grey = resources.getColor(R.color.grayA5)
        val likeIconId: Drawable?
        val likeIconColor: Int
        if (!like) {
            likeIconId = AppCompatResources.getDrawable(this, R.drawable.ic_like_gray)
            likeIconColor = resources.getColor(R.color.grayA5)
        } else {
            likeIconId = AppCompatResources.getDrawable(this, R.drawable.ic_like_accent)
            likeIconColor = resources.getColor(R.color.colorAccent)
        }
        (getCachedView(ViewIds.tvNumLikes) as TextView).setTextColor(likeIconColor)
        (getCachedView(ViewIds.tvNumLikes) as TextView).setCompoundDrawablesWithIntrinsicBounds(
            null,
            likeIconId,
            null,
            null
        )
    }

    /**
     * Switches the subscribe button between two looks: gradient background, white subscribe label
     * and hidden ivFollow icon when not subscribed; subbed background, correct2-coloured
     * subscribed label and visible ivFollow icon when subscribed.
     */
    private fun setSubscribeState(subbed: Boolean) {
        if (!subbed) {
            (getCachedView(ViewIds.btnSubscribeCourse) as RelativeLayout?)!!
                .setBackgroundResource(R.drawable.sub_gradient_background)
            (getCachedView(ViewIds.tvFollowCourse) as MaterialTextView?)!!
                .setTextColor(resources.getColor(R.color.white))
            (getCachedView(ViewIds.tvFollowCourse) as MaterialTextView?)!!.setText(R.string.subscribe)
            (getCachedView(ViewIds.ivFollow) as ImageView?)!!.visibility = View.GONE
        } else {
            (getCachedView(ViewIds.btnSubscribeCourse) as RelativeLayout?)!!
                .setBackgroundResource(R.drawable.subbed_background)
            (getCachedView(ViewIds.tvFollowCourse) as MaterialTextView?)!!
                .setTextColor(resources.getColor(R.color.correct2))
            (getCachedView(ViewIds.tvFollowCourse) as MaterialTextView?)!!.setText(R.string.subscribed)
            (getCachedView(ViewIds.ivFollow) as ImageView?)!!.visibility = View.VISIBLE
        }
    }

    /**
     * Returning while a dialog is showing keeps a second call from stacking another one. The
     * dialog is not cancelable, so it stays up until dismissProgressDialog runs from the response
     * callback or onStop; exceptions from creating or showing it are swallowed.
     */
    private fun showProgressDialog(message: String) {
        try {
            if (progressDialog != null && progressDialog!!.isShowing) {
                return
            }
            progressDialog = ProgressDialog(this)
            progressDialog!!.setMessage(message)
            if (progressDialog != null) progressDialog!!.setCancelable(false)
            if (progressDialog != null) progressDialog!!.show()
        } catch (ignored: Exception) {
        }
    }

    /**
     * Posts a subscribe (1) or unsubscribe (2) for the course's category to
     * subscribeUnsubscribeToCategory, sending the owner's id as school_id. isSubscribeInProgress
     * drops repeated calls, and a blocking progress dialog covers the wait.
     */
    private fun subUnsubCourse(course: Course, subscribe: Boolean, code: String? = null) {
        if (!viewModel.isSubscribeInProgress) {
            viewModel.isSubscribeInProgress = true
            showProgressDialog("")
            val sendObject = JSONObject()
            val subscribeValue = if (subscribe) 1 else 2
            try {
                sendObject.put(
                    "user_id",
                    if (prefManager != null) prefManager!!.userId else null
                )
                sendObject.put("category_id", course.courseCategory.id)
                sendObject.put("school_id", course.user?.id)
                // Only the code overlay's button passes a code; the plain confirmation dialog
                // calls without one, so no subscribe_code is sent then.
                if (code != null) sendObject.put("subscribe_code", code)
                sendObject.put("subscribe", subscribeValue)
            } catch (e: Exception) {
                Log.d(logTag, "subUnSubCourse: " + e.message, e)
            }
            val request = RequestFactory.postJsonRequest(
                PrefManager.getInstance(Milera.getInstance())
                    .api + "subscribeUnsubscribeToCategory",
                sendObject.toString(),
                object : ResponseCallback {
                    override fun deliver(response: String?, error: VolleyError?) {
                        // Dialog and flag are cleared before parsing, so any answer, parse error
                        // or network error frees the subscribe controls again.
                        dismissProgressDialog()
                        viewModel.isSubscribeInProgress = false
                        if (response != null) {
                            Log.d(logTag, response)
                            try {
                                val jsonObject = JSONObject(response)
                                val success = jsonObject.getBoolean("success")
                                if (success) {
                                    Toast.makeText(
                                        this@CourseActivity,
                                        R.string.subscribing_was_successful,
                                        Toast.LENGTH_LONG
                                    ).show()
                                    (getCachedView(ViewIds.layoutSubPrivateCourses)
                                            as FrameLayout?)!!.visibility = View.GONE
                                    // On success the code overlay is hidden and the category flag
                                    // changed before refreshTopic runs.
                                    viewModel.course?.courseCategory?.isSubscribed = subscribe
                                    viewModel.refreshTopic()
                                } else {
                                    // A false result with a code means the server turned the code
                                    // down; without a code a general failure message is shown.
                                    if (code != null) {
                                        Toast.makeText(
                                            this@CourseActivity,
                                            R.string.course_id_is_wrong,
                                            Toast.LENGTH_LONG
                                        ).show()
                                    } else Toast.makeText(
                                        this@CourseActivity,
                                        R.string.subscribing_was_unsuccessful,
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            } catch (e: JSONException) {
                                Milera.getInstance().logException(CourseActivity::class.java, e)
                                Log.d(logTag, "onReceive: " + e.message, e)
                                Toast.makeText(
                                    this@CourseActivity,
                                    R.string.error_sub_course,
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        } else if (error != null) {
                            val message =
                                AppUtils.volleyErrorToString(logTag, error)
                            Milera.getInstance().logError(CourseActivity::class.java, AppUtils.volleyErrorToString(logTag, error))
                            Log.d(logTag, "onErrorResponse: $message")
                            // Any network error is reported as no internet connection, whatever
                            // the error type was.
                            Toast.makeText(
                                this@CourseActivity,
                                R.string.no_internet_connection,
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                })
            if (requestQueue != null) {
                request.setTag(logTag)
                requestQueue!!.add(request)
            }
        }
    }

    /**
     * Coming back from PlayerActivity refetches the course whatever the result code; a return from
     * CourseOwnerActivity does nothing here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == playerRequestCode) {
            fetchCourse()
        } else if (requestCode == ownerRequestCode) {
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onBackPressed() {
        // In landscape the first back press only rotates to portrait; a second press in portrait
        // closes the screen with RESULT_OK.
        if (resources.configuration.orientation == ORIENTATION_PORTRAIT) {
            setResult(RESULT_OK)
            super.onBackPressed()
        } else {
            requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Resizes the video frame and switches the fullscreen chrome for the new orientation.
        applyOrientationLayout(newConfig.orientation)
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_course)
        requestQueue = VolleySingleton.getInstance().requestQueue
        prefManager = PrefManager.getInstance(this)
        // The view model is scoped to this activity, so the course, flags and loaded state survive
        // a recreation of the activity.
        viewModel = ViewModelProvider(this).get(
            TopicState::class.java
        )
        // Everything below runs only when the intent carries a non-null course; without it the
        // layout shows with no data, no listeners and no fetch.
        if (intent.hasExtra("course") && intent.getParcelableExtra<Course>("course") != null) {
            viewModel.course = intent.getParcelableExtra("course")
            // The category travels as its own extra and overwrites the course's category; the
            // owner is taken from the user extra when present.
            viewModel.course?.courseCategory = intent.getParcelableExtra("courseCategory")
            if (intent.hasExtra("user") && viewModel.course != null) {
                viewModel.course!!.user = intent.getParcelableExtra("user")
            }
            Snackbar.make(
                (getCachedView(ViewIds.rootLayout) as CoordinatorLayout?)!!, "", Snackbar.LENGTH_SHORT
            )
            fullscreenIcon = (getCachedView(ViewIds.playerView) as PlayerView?)!!
                .findViewById(R.id.exo_fullscreen_icon)
            (getCachedView(ViewIds.playerView) as PlayerView?)!!.findViewById<View>(R.id.btnBack)
                .setOnClickListener { onBackPressed() }
            // The adapter gets the subscribed state at creation; the observer later passes updates
            // through setCompact.
            videoAdapter = VideoListAdapter(
                this,
                viewModel.course!!.courseCategory.isSubscribed
            )
            val recyclerView = getCachedView(ViewIds.rvVideos) as RecyclerView?
            recyclerView!!.layoutManager = LinearLayoutManager(recyclerView.context)
            recyclerView.itemAnimator = DefaultItemAnimator()
            recyclerView.adapter = videoAdapter
            recyclerView.setHasFixedSize(true)
            recyclerView.isNestedScrollingEnabled = false
            val manager = recyclerView.layoutManager
            manager?.setAutoMeasureEnabled(true)
            // The listener has to exist before the topicData observer can reach initPlayer.
            playbackListener = PlaybackStateListener()
            if (fullscreenIcon != null) {
                // The fullscreen icon only requests the other orientation; the resizing is done by
                // applyOrientationLayout, run from onConfigurationChanged.
                fullscreenIcon!!.setOnClickListener {
                    if (resources.configuration.orientation == ORIENTATION_PORTRAIT) {
                        setRequestedOrientation(SCREEN_ORIENTATION_LANDSCAPE)
                    } else {
                        setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT)
                    }
                }
            }
            (getCachedView(ViewIds.ivRspIcon) as ImageView?)!!.setOnClickListener {
                // Tapping either the retry text or its icon starts a new fetch.
                fetchCourse()
            }
            (getCachedView(ViewIds.tvRspText) as TextView?)!!.setOnClickListener {
                fetchCourse()
            }
            (getCachedView(ViewIds.ivCloseDialog) as ImageView?)!!.setOnClickListener {
                // Closing the private-code overlay hides the keyboard too, so it does not stay
                // open over the course.
                AppUtils.hideKeyboard(
                    this@CourseActivity,
                    getCachedView(ViewIds.etCID) as EditText?
                )
                (getCachedView(ViewIds.layoutSubPrivateCourses) as FrameLayout?)!!.visibility = View.GONE
            }
            (getCachedView(ViewIds.btnSubCourse) as MaterialButton?)!!.setOnClickListener { view ->
                val etCourseId = getCachedView(ViewIds.etCID) as EditText?
                val courseId = etCourseId!!.text.toString()
                // The code is trimmed and must be exactly 8 characters: " AB12CD34 " is sent as
                // AB12CD34, while AB12 or an empty field only sets an error on the field.
                val trimedCourseId = courseId.trim()
                AppUtils.hideKeyboard(this@CourseActivity, view)
                if (trimedCourseId.isNotEmpty()) {
                    if (trimedCourseId.length == 8) {
                        // The flag sent is the negation of the current state, which is true here
                        // because the button that opens this overlay returns early for a
                        // subscribed course.
                        subUnsubCourse(
                            viewModel.course!!,
                            !viewModel.course!!.courseCategory.isSubscribed,
                            trimedCourseId
                        )
                    } else {
                        (getCachedView(ViewIds.etCID) as EditText?)!!.error =
                            getString(R.string.please_enter_your_id_correctly)
                    }
                } else (getCachedView(ViewIds.etCID) as EditText?)!!.error =
                    getString(R.string.please_enter_your_id_correctly)
            }
            (getCachedView(ViewIds.etCID) as EditText?)!!.addTextChangedListener(object :
                TextWatcher {
                override fun beforeTextChanged(
                    charSequence: CharSequence?,
                    i: Int,
                    i1: Int,
                    i2: Int
                ) {
                }

                override fun onTextChanged(
                    charSequence: CharSequence?,
                    i: Int,
                    i1: Int,
                    i2: Int
                ) {
                }

                override fun afterTextChanged(editable: Editable?) {
                    val id = editable.toString()
                    val length = id.length
                    // Caps the field at 8 characters: pasting ABCDEFGHIJ leaves ABCDEFGH with the
                    // cursor at 8. The setText call fires this watcher again, but the length is
                    // then 8, so it stops there.
                    if (length > 8) {
                        (getCachedView(ViewIds.etCID) as EditText?)!!.setText(id.substring(0, 8))
                        (getCachedView(ViewIds.etCID) as EditText?)!!.setSelection(8)
                    }
                }
            })
            (getCachedView(ViewIds.btnSubscribeCourse) as RelativeLayout?)!!
                .setOnClickListener(
                    View.OnClickListener { view ->
                        if (viewModel.course!!.courseCategory.isSubscribed) return@OnClickListener
                        // A subscribed course ignores the tap, so this button never unsubscribes.
                        // privacy 1 opens the code overlay; any other value asks for confirmation
                        // first.
                        if (viewModel.course!!.courseCategory.privacy == 1) {
                            (getCachedView(ViewIds.layoutSubPrivateCourses)
                                    as FrameLayout?)!!.visibility = View.VISIBLE
                        } else {
                            val builder = com.google.android.material.dialog.MaterialAlertDialogBuilder(this@CourseActivity)
                            builder.setMessage(R.string.do_you_want_to_sub)
                            builder.setPositiveButton(R.string.yes) { di, which ->
                                subUnsubCourse(
                                    viewModel.course!!,
                                    !viewModel.course!!.courseCategory.isSubscribed
                                )
                                di.dismiss()
                            }
                            // The no button uses the shared DismissClickListener, which only
                            // closes the dialog.
                            builder.setNegativeButton(R.string.no, DismissClickListener)
                            builder.show()
                        }
                    })
            (getCachedView(ViewIds.tvNumLikes) as TextView?)!!
                .setOnClickListener(
                    View.OnClickListener { view ->
                        likeUnlikeCourse(viewModel.course!!.id, !viewModel.course!!.isLiked)
                    })
            (getCachedView(ViewIds.ivBackBtn) as ImageView?)!!.setOnClickListener { onBackPressed() }
            (getCachedView(ViewIds.tvCourseOwner) as TextView?)!!.setOnClickListener {
                // Both the owner name and the owner image open CourseOwnerActivity with the
                // current model course under ownerRequestCode.
                val intent = Intent(
                    this@CourseActivity,
                    CourseOwnerActivity::class.java
                )
                intent.putExtra("course", viewModel.course)
                startActivityForResult(intent, ownerRequestCode)
            }
            (getCachedView(ViewIds.ivCourseOwner) as SimpleDraweeView?)!!.setOnClickListener {
                val intent = Intent(
                    this@CourseActivity,
                    CourseOwnerActivity::class.java
                )
                intent.putExtra("course", viewModel.course)
                startActivityForResult(intent, ownerRequestCode)
            }
            if (getCachedView(ViewIds.rvVideos) as RecyclerView? != null) {
                (getCachedView(ViewIds.rvVideos)
                        as RecyclerView?)!!.addOnItemTouchListener(
                    RecyclerTouchListener(
                        this,
                        getCachedView(ViewIds.rvVideos) as RecyclerView?,
                        object : OnViewClickListener {
                            override fun onViewLongClicked(view: View, position: Int) {
                            }

                            override fun onViewClicked(view: View, position: Int) {
                                Log.d(logTag, "onClick: $position")
                                // The index is stored even when the tap is rejected below.
                                viewModel.selectedVideoIndex = position
                                // Opens the player only for a real position inside the adapter,
                                // and without a subscription only for the first lesson: when
                                // unsubscribed, position 0 plays while position 2 does nothing.
                                if (position != RecyclerView.NO_POSITION && position < videoAdapter!!.itemCount && (viewModel.course!!.courseCategory.isSubscribed || position == 0)) {
                                    val intent = Intent(this@CourseActivity, PlayerActivity::class.java)
                                    // PlayerActivity gets the start position, the whole lesson
                                    // list, and course, category and owner as separate extras.
                                    intent.putExtra("videoPosition", position)
                                    intent.putExtra("videos", videoAdapter?.getVideos())
                                    intent.putExtra("course", viewModel.course)
                                    intent.putExtra("courseCategory", viewModel.course?.courseCategory)
                                    intent.putExtra("courseOwner", viewModel.course?.user)
                                    startActivityForResult(intent, playerRequestCode)
                                }
                            }
                        })
                )
            }
            // The observer redraws the screen each time topicData emits a non-null course.
            if (viewModel.topicData != null) {
                viewModel.topicData!!
                    .observe(
                        this,
                        Observer<Course> { course ->
                            if (course != null) {
                                populateCourse(course)
                                // With an intro videoUrl the inline player is shown and rebuilt,
                                // and the play icon's click handler is removed.
                                if (course.videoUrl != null) {
                                    (getCachedView(ViewIds.ivPlay) as ImageView?)!!
                                        .setOnClickListener(null)
                                    if (getCachedView(ViewIds.playerView) as PlayerView? != null) (getCachedView(
                                        ViewIds.playerView
                                    ) as PlayerView?)!!
                                        .visibility = View.VISIBLE
                                    initPlayer()
                                } else {
                                    // Without one the inline player is hidden, and the play icon
                                    // opens PlayerActivity at the first lesson as long as the list
                                    // has items.
                                    if (getCachedView(ViewIds.playerView) as PlayerView? != null) (getCachedView(
                                        ViewIds.playerView
                                    ) as PlayerView?)!!
                                        .visibility = View.GONE
                                    (getCachedView(ViewIds.ivPlay) as ImageView?)!!
                                        .setOnClickListener {
                                            if (videoAdapter!!.itemCount > 0) {
                                                val intent = Intent(
                                                    this@CourseActivity,
                                                    PlayerActivity::class.java
                                                )
                                                intent.putExtra("videoPosition", 0)
                                                intent.putExtra("videos", videoAdapter?.getVideos())
                                                intent.putExtra("course", viewModel.course)
                                                intent.putExtra(
                                                    "courseCategory",
                                                    viewModel.course?.courseCategory
                                                )
                                                intent.putExtra("courseOwner", viewModel.course?.user)
                                                startActivityForResult(
                                                    intent,
                                                    playerRequestCode
                                                )
                                            }
                                        }
                                }
                                if (course.lessons != null) {
                                    if (videoAdapter != null) {
                                        videoAdapter!!.setCompact(course.courseCategory.isSubscribed)
                                    }
                                    if (videoAdapter != null) videoAdapter?.setVideos(
                                        course.lessons!!
                                    )
                                    // An empty lesson list shows the no-video text with the empty
                                    // icon in place of the list.
                                    if (course.lessons!!.size < 1) {
                                        val message: String =
                                            getString(R.string.no_video_found_course)
                                        showResponseMessage(false, message)
                                    } else {
                                        try {
                                            // Each video URL not already in Milera.tempList or
                                            // Milera.cacheList is queued on tempList, then
                                            // VideoPreLoadingService is started; any exception
                                            // here is ignored, so preloading never blocks showing
                                            // the list.
                                            for (videoUrl in course.videoUrls) {
                                                if (!Milera.tempList.contains(videoUrl)
                                                    && !Milera.cacheList.contains(videoUrl)
                                                ) Milera.tempList.add(videoUrl)
                                            }
                                            startService(
                                                Intent(
                                                    this@CourseActivity,
                                                    VideoPreLoadingService::class.java
                                                )
                                            )
                                        } catch (ignored: Exception) {
                                        }
                                        // Passing false hides the response text and icon and shows
                                        // the lesson list.
                                        setListVisible(false)
                                    }
                                }
                            }
                        })
            }
            // Connectivity changes start a fetch only until the first successful load, while
            // AppUtils.showInternetStatus runs on every change.
            ConnectivityLiveData(this)
                .observe(this,
                    Observer<Boolean> { isConnected ->
                        if (!viewModel.isLoaded) {
                            if (isConnected) {
                                fetchCourse()
                            }
                        }
                        AppUtils.showInternetStatus(this@CourseActivity, isConnected)
                    })
            // A pending fetch flag in the view model is consumed once here and starts a fetch
            // right away.
            if (viewModel.isFetchPending) {
                viewModel.isFetchPending = false
                fetchCourse()
            }
        }
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Redraws from the model on every resume and keeps an existing player paused, so coming back
     * to the screen never resumes playback by itself.
     */
    override fun onResume() {
        super.onResume()
        if (viewModel.course != null) populateCourse(viewModel.course!!)
        if (player != null) {
            player!!.setPlayWhenReady(false)
        }
    }

    override fun onStart() {
        super.onStart()
        // The player is rebuilt only if onStop released it and the course has an intro video.
        if (player == null && viewModel.course?.videoUrl != null) initPlayer()
        // Refetches a load that onStop cancelled.
        if (viewModel.course != null && !viewModel.isLoaded) fetchCourse()
    }

    /**
     * Calls cancelAll on the queue with the same logTag passed to setTag on every request, then
     * releases the player. onResume does not rebuild the player; only initPlayer does, which
     * onStart calls again.
     */
    override fun onStop() {
        if (requestQueue != null) {
            requestQueue!!.cancelAll(logTag)
        }
        // The flags are cleared here because the callbacks of the cancelled requests, which would
        // otherwise clear them, do not run; without this, fetch, like and subscribe would stay
        // blocked after a stop.
        viewModel.isFetching = false
        viewModel.isLikeInProgress = false
        viewModel.isSubscribeInProgress = false
        updateProgressVisibility()
        dismissProgressDialog()
        releasePlayer()
        super.onStop()
    }

    /**
     * Portrait shows the system and action bars and gives the video frame full width and 232 dp
     * height, which is 464 px at density 2.0. Landscape hides the status and navigation bars in
     * sticky immersive mode, hides the action bar and sizes the frame to the display's full pixel
     * width and height.
     */
    private fun applyOrientationLayout(orientation: Int) {
        if (orientation == ORIENTATION_PORTRAIT) {
            if (fullscreenIcon != null) fullscreenIcon!!.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_fullscreen_open
                )
            )
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            if (supportActionBar != null)
                supportActionBar!!.show()
            val params = (getCachedView(ViewIds.layoutCourseVideo)
                    as FrameLayout?)!!.layoutParams as ConstraintLayout.LayoutParams
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            val scale = applicationContext.resources.displayMetrics.density
            params.height = (232 * scale).toInt()
            val relativeLayout = getCachedView(ViewIds.layoutCourseVideo) as FrameLayout?
            relativeLayout!!.layoutParams = params
        } else {
            if (fullscreenIcon != null) fullscreenIcon!!
                .setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_fullscreen_close))
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
            if (supportActionBar != null) supportActionBar!!.hide()
            val displayMetrics = DisplayMetrics()
            val display = windowManager
            if (display != null) {
                val d = display.defaultDisplay
                d?.getMetrics(displayMetrics)
            }
            val width = displayMetrics.widthPixels
            val height = displayMetrics.heightPixels
            val params: ConstraintLayout.LayoutParams =
                (getCachedView(ViewIds.layoutCourseVideo)
                        as FrameLayout?)!!.layoutParams as ConstraintLayout.LayoutParams
            params.width = width
            params.height = height
            val relativeLayout = getCachedView(ViewIds.layoutCourseVideo) as FrameLayout?
            relativeLayout!!.layoutParams = params
        }
    }

    /**
     * While fetching, the response text and icon are hidden, the list is shown and the Lottie
     * spinner made visible; otherwise only the spinner is hidden and the list or message stays as
     * it was.
     */
    private fun updateProgressVisibility() {
        if (viewModel.isFetching) {
            setListVisible(false)
            if (getCachedView(ViewIds.pbProgress) as LottieAnimationView? != null) (getCachedView(
                ViewIds.pbProgress
            ) as LottieAnimationView?)!!
                .visibility = View.VISIBLE
        } else {
            if (getCachedView(ViewIds.pbProgress) as LottieAnimationView? != null) (getCachedView(
                ViewIds.pbProgress
            ) as LottieAnimationView?)!!
                .visibility = View.GONE
        }
    }

    /**
     * true hides the lesson list and shows the response text and icon; false does the reverse.
     * Each view is touched only if the layout has it.
     */
    private fun setListVisible(show: Boolean) {
        if (show) {
            if (getCachedView(ViewIds.rvVideos) as ViewGroup? != null) (getCachedView(ViewIds.rvVideos) as ViewGroup?)!!
                .visibility = View.GONE
            if (getCachedView(ViewIds.tvRspText) as TextView? != null) (getCachedView(ViewIds.tvRspText) as TextView?)!!
                .visibility = View.VISIBLE
            if (getCachedView(ViewIds.ivRspIcon) as ImageView? != null) (getCachedView(ViewIds.ivRspIcon) as ImageView?)!!
                .visibility = View.VISIBLE
        } else {
            if (getCachedView(ViewIds.tvRspText) as TextView? != null) (getCachedView(ViewIds.tvRspText) as TextView?)!!
                .visibility = View.GONE
            if (getCachedView(ViewIds.ivRspIcon) as ImageView? != null) (getCachedView(ViewIds.ivRspIcon) as ImageView?)!!
                .visibility = View.GONE
            if (getCachedView(ViewIds.rvVideos) as ViewGroup? != null) (getCachedView(ViewIds.rvVideos) as ViewGroup?)!!
                .visibility = View.VISIBLE
        }
    }

    /**
     * Puts the message in the response text, picks the no-connection icon for errors and the empty
     * icon otherwise, then shows these views in place of the list.
     */
    private fun showResponseMessage(error: Boolean, message: String) {
        if (getCachedView(ViewIds.tvRspText) as TextView? != null) (getCachedView(ViewIds.tvRspText) as TextView?)!!.text =
            message
        if (error) {
            if (getCachedView(ViewIds.ivRspIcon) as ImageView? != null) (getCachedView(ViewIds.ivRspIcon) as ImageView?)!!.setImageResource(
                R.drawable.ic_no_connection
            )
        } else {
            if (getCachedView(ViewIds.ivRspIcon) as ImageView? != null) (getCachedView(ViewIds.ivRspIcon) as ImageView?)!!.setImageResource(
                R.drawable.ic_empty
            )
        }
        setListVisible(true)
    }

    /**
     * Finds a view once by id and keeps it in viewCache. An id that is not found stores null,
     * which reads back as a miss, so such an id is searched for again on every call.
     */
    fun getCachedView(resId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var cachedView = viewCache!![resId]
        if (cachedView == null) {
            cachedView = findViewById(resId)
            viewCache!![resId] = cachedView
        }
        return cachedView
    }

    /**
     * Only logs each player state change together with playWhenReady; the padded labels keep the
     * log lines aligned, and it holds no reference to the activity.
     */
    private class PlaybackStateListener : Player.EventListener {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            val stateString: String
            when (playbackState) {
                Player.STATE_IDLE -> {
                    stateString = "ExoPlayer.STATE_IDLE      -"
                }
                Player.STATE_BUFFERING -> {
                    stateString = "ExoPlayer.STATE_BUFFERING -"
                }
                Player.STATE_READY -> {
                    stateString = "ExoPlayer.STATE_READY     -"
                }
                Player.STATE_ENDED -> {
                    stateString = "ExoPlayer.STATE_ENDED     -"
                }
                else -> {
                    stateString = "UNKNOWN_STATE             -"
                }
            }
            Log.d(
                "PlaybackStateListener",
                "changed state to $stateString playWhenReady: $playWhenReady"
            )
        }
    }

    companion object {
        /**
         * Request codes for startActivityForResult; onActivityResult uses them to tell a return
         * from PlayerActivity from one from CourseOwnerActivity.
         */
        const val playerRequestCode = 221
        const val ownerRequestCode = 222
    }
}
