/*
 * Shows a course owner's profile with its course categories or its courses, lets the user follow
 * or unfollow that owner, and subscribes the user to categories, all through Volley POST requests
 * built on the API base from PrefManager. onCreate copies the owner or course from the intent into
 * a ChapterState view model, whose observed profile drives bindCourseOwner and the choice of list
 * adapter. fetchCourseOwner fills that profile when the device is online and nothing has been
 * fetched yet, on a retry tap, after CourseActivity returns, and on restart after an interrupted
 * load. Flags on the view model stop duplicate requests and carry state across onStop, which
 * cancels every request queued under this activity's tag.
 */
package af.edu.milera.activities

import af.edu.milera.R
import app.adapter.CourseAdapter
import app.adapter.CourseCategoryAdapter
import af.edu.milera.application.Milera
import milera.ui.base.BaseLanguageActivity
import app.util.AppUtils
import h.a.a.listener.OnActionListener
import h.a.a.listener.OnItemClickListener
import app.model.Course
import app.model.Category as CourseCategory
import app.model.UserProfile
import app.network.ConnectivityLiveData
import app.network.RequestFactory
import app.network.ResponseCallback
import app.network.VolleySingleton
import af.edu.milera.utils.PrefManager
import app.viewmodel.ChapterState

import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.android.volley.RequestQueue
import com.android.volley.VolleyError
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar

import org.json.JSONException
import org.json.JSONObject

import java.util.Locale

class CourseOwnerActivity : BaseLanguageActivity(), OnItemClickListener, OnActionListener  {
    /**
     * Used both as the log tag and as the Volley request tag, so cancelAll(tag) in onStop reaches
     * every request this screen queued.
     */
    private val tag = CourseOwnerActivity::class.java.simpleName
    private var requestQueue: RequestQueue? = null
    /**
     * Holds the screen's state: courseOwner, course, the observed profile and the isLoading,
     * isFetched, isSubscribing and needsRefresh flags. It comes from ViewModelProvider, so it
     * outlives recreation of the activity.
     */
    private var viewModel: ChapterState? = null
    /**
     * Only subscribeToCategory shows this dialog. onStop and onDestroy dismiss it.
     */
    private var progressDialog: ProgressDialog? = null
    private var prefManager:PrefManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_course_owner)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        val volleySingleton = VolleySingleton.getInstance()
        requestQueue = volleySingleton!!.requestQueue

        prefManager = PrefManager.getInstance(this)
        viewModel = ViewModelProvider(this).get(ChapterState::class.java)

        // The "user" extra is only attached when a "courseOwner" extra is present. Without either
        // extra, fetchCourseOwner falls back to the id of the course's user.
        if (intent.hasExtra("courseOwner")) {
            viewModel?.courseOwner = intent.getParcelableExtra("courseOwner")
            viewModel?.courseOwner?.user = intent.getParcelableExtra("user")
        }

        if (intent.hasExtra("course")) {
            viewModel?.course = intent.getParcelableExtra("course")
        }

        Snackbar.make(findViewById<View>(R.id.rootLayout) as CoordinatorLayout, "", -1)

        // Nested scrolling is off and the list is auto-measured, so the list sizes itself inside
        // the surrounding scrolling layout.
        findViewById<RecyclerView>(R.id.rvCourseCategories).apply {
            layoutManager = LinearLayoutManager(context)
            itemAnimator = DefaultItemAnimator()
            setHasFixedSize(true)
            isNestedScrollingEnabled = false
            layoutManager?.setAutoMeasureEnabled(true)
        }

        // Every emitted profile is rebound in full. Categories take precedence over courses, so a
        // profile carrying both lists shows only the categories.
        viewModel?.getChapter()!!.observe(this, object : Observer<UserProfile?> {
            override fun onChanged(courseOwner: UserProfile?) {
                if (courseOwner != null) {
                    bindCourseOwner(courseOwner)
                    if(courseOwner.categories != null){
                        findViewById<TextView>(R.id.tvCourseLabel).apply {
                            visibility = View.VISIBLE
                        }

                        findViewById<RecyclerView>(R.id.rvCourseCategories).apply {
                            // This activity is passed as both listeners: category clicks come back
                            // to onItemClick and course picks come back to onAlbumPhotoSelected.
                            adapter = CourseCategoryAdapter(this@CourseOwnerActivity, courseOwner.categories,
                                this@CourseOwnerActivity, this@CourseOwnerActivity)
                        }
                    }

                    else if (courseOwner.courses != null){
                        findViewById<TextView>(R.id.tvCourseLabel).apply {
                            visibility = View.VISIBLE
                        }

                        findViewById<RecyclerView>(R.id.rvCourseCategories).apply {
                            // Courses that are not grouped into categories report their picks
                            // through onPhotoSelected.
                            adapter = CourseAdapter(this@CourseOwnerActivity, courseOwner.courses, this@CourseOwnerActivity)
                        }
                    }

                    else{
                        findViewById<TextView>(R.id.tvCourseLabel).apply {
                            visibility = View.GONE
                        }
                    }


                    // The empty check waits for isFetched, so a profile that came only from the
                    // intent never shows the "no course found" message. For example, categories
                    // that are non-null but empty still get an adapter and a visible label, yet
                    // this branch then replaces the list with the empty message.
                    if (viewModel!!.isFetched){
                        if ((courseOwner?.courses != null && courseOwner?.courses!!.size>0) || (courseOwner?.categories!=null &&
                                    courseOwner?.categories!!.size>0))
                            setCategoryListVisible(false)
                        else
                            showMessage(false, getString(R.string.no_course_found))
                    }
                }
            }
        })

        // needsRefresh is set by onStop when a load was cut off. It is cleared before fetching so
        // that onStart does not fetch a second time.
        if (viewModel!!.needsRefresh) {
            viewModel?.needsRefresh = false
            fetchCourseOwner()
        }

        // The response icon and text are only visible after an error or an empty result, so
        // tapping either one acts as a retry.
        findViewById<View>(R.id.ivRspIcon).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                fetchCourseOwner()
            }
        })

        findViewById<View>(R.id.tvRspText).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                fetchCourseOwner()
            }
        })

        // Closing the private-code panel also clears the category stored on the subscribe button,
        // so the next open of the panel must set it again.
        findViewById<ImageView>(R.id.ivCloseDialog).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                AppUtils.hideKeyboard(this@CourseOwnerActivity, findViewById(R.id.etCID))
                findViewById<FrameLayout>(R.id.layoutSubPrivateCourses).apply {
                    visibility = View.GONE
                }

                findViewById<MaterialButton>(R.id.btnSubCourse).apply {
                    // Inside apply, this tag is the button's view tag, not the activity's tag
                    // string.
                    tag = null
                }
            }
        })

        findViewById<MaterialButton>(R.id.btnSubCourse).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The category was put on the button by onItemClick when the private-code panel
                // opened.
                val courseCategory = v!!.tag as CourseCategory
                val courseId = findViewById<EditText>(R.id.etCID).text.toString().trim()

                AppUtils.hideKeyboard(this@CourseOwnerActivity, v)
                if (courseId.isNotEmpty() && courseCategory != null) {
                    // The ID must be exactly 8 characters after trimming. The text watcher below
                    // keeps the field from holding more than 8.
                    if (courseId.length == 8)
                        // Only unsubscribed private categories open this panel, so negating
                        // isSubscribed here asks for a subscription.
                        subscribeToCategory(courseCategory, !courseCategory.isSubscribed, courseId)
                    else
                        findViewById<EditText>(R.id.etCID)
                            .setError(getString(R.string.please_enter_your_id_correctly))
                } else {
                    findViewById<EditText>(R.id.etCID).setError(getString(R.string.please_enter_your_id_correctly))
                }
            }
        })

        findViewById<EditText>(R.id.etCID).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val value = s.toString()

                // Longer input is cut back to its first 8 characters with the cursor at the end.
                // For example, pasting "123456789" leaves "12345678". Setting the text runs this
                // watcher again, but the new length is 8, so it stops there.
                if (value.length > 8){
                    findViewById<EditText>(R.id.etCID).setText(value.substring(0, 8))
                    findViewById<EditText>(R.id.etCID).setSelection(8)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // The first time the device reports online with no fetch done yet, the profile loads.
        // Every change also updates the connection indicator.
        ConnectivityLiveData(this).observe(this, object : Observer<Boolean?> {
            override fun onChanged(online: Boolean?) {
                if (!viewModel!!.isFetched)
                    if (online!!)
                        fetchCourseOwner()

                AppUtils.showInternetStatus(this@CourseOwnerActivity, online!!)
            }
        })
    }

    override fun onItemClick(courseCategory: CourseCategory, v: View) {
        // Taps on categories that are already subscribed do nothing.
        if (courseCategory.isSubscribed) {
            // already subscribed
        } else {
            // Private categories need an ID typed into the panel, which btnSubCourse then sends as
            // subscribe_code. Public ones only ask for a yes/no confirmation.
            if (courseCategory.privacy == 1) { // is private
                findViewById<FrameLayout>(R.id.layoutSubPrivateCourses).apply {
                    visibility = View.VISIBLE
                }

                findViewById<MaterialButton>(R.id.btnSubCourse).apply {
                    tag = courseCategory
                }
            } else {
                val builder = MaterialAlertDialogBuilder(this)
                builder.setMessage(R.string.do_you_want_to_sub)
                builder.setPositiveButton(R.string.yes) { dialog, which ->
                    subscribeToCategory(courseCategory, !courseCategory.isSubscribed)
                    dialog.dismiss()
                }
                builder.setNegativeButton(R.string.no, DismissOnClickListener.dismissListener)
                builder.show()
            }
        }
    }

    /**
     * A single shared instance in the companion closes the dialog for the "no" button, and no
     * state is kept between uses.
     */
    private class DismissOnClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }

        companion object {
            val dismissListener = DismissOnClickListener()
        }
    }


    override fun onAlbumPhotoSelected(courseCategory: CourseCategory, course: Course) {
        val intent = Intent(this, CourseActivity::class.java)
        intent.putExtra("course", course)
        intent.putExtra("courseCategory", courseCategory)
        // The user comes from courseOwner, so this path expects the owner to have been set, either
        // from the intent or by a fetch.
        intent.putExtra("user", viewModel!!.courseOwner.user)

        // Request code 325 is the one onActivityResult matches, so returning from CourseActivity
        // reloads the profile.
        startActivityForResult(intent, 325)
    }

    override fun onPhotoSelected(course: Course) {
        val intent = Intent(this, CourseActivity::class.java)
        intent.putExtra("course", course)
        // Without a separate category argument, the course's own category is sent as the
        // "courseCategory" extra.
        intent.putExtra("courseCategory", course.category)
        intent.putExtra("user", viewModel!!.courseOwner.user)

        startActivityForResult(intent, 325)
    }

    private fun bindCourseOwner(courseOwner: UserProfile) {
        // Without a user, nothing on the header is bound, and the follow button gets no click
        // listener.
        if (courseOwner.user != null) {
            findViewById<TextView>(R.id.tvTitle).apply {
                text = courseOwner.user!!.displayName
            }

            AppUtils.setFormattedCount(courseOwner.followers,
                findViewById(R.id.mtvNumFollowers))
            AppUtils.setFormattedCount(courseOwner.totalCourses, findViewById(R.id.mtvNumVideos))

            // Joins province and country with a separator. A missing part is formatted as "null".
            findViewById<TextView>(R.id.tvPlace)
                .text = String.format(Locale.getDefault(), "%s، %s",
                courseOwner.user!!.province, courseOwner.user!!.country)
            findViewById<SimpleDraweeView>(R.id.ivProfilePicture)
                .setImageURI(courseOwner.user!!.thumbUrl)
            // Each bind draws the follow button again and replaces its click listener.
            updateFollowState(courseOwner.isFollowing)
        }
    }

    private fun setFollowButton(isFriend: Boolean) {
        // isFriend true draws the unfollow icon and false draws the follow icon. Both states use
        // the same background.
        if (isFriend) {
            findViewById<ImageView>(R.id.ivFollow).apply {
                setImageResource(R.drawable.ic_unfollow_white)
                setBackgroundResource(R.drawable.shape_bg_gray_rounded_white_with_blue_stroke)
                setImageResource(R.drawable.ic_unfollow)
            }
        } else {
            findViewById<ImageView>(R.id.ivFollow).apply {
                setBackgroundResource(R.drawable.shape_bg_gray_rounded_white_with_blue_stroke)
                setImageResource(R.drawable.ic_follow)
            }
        }
    }

    /**
     * Called after the click handler has already flipped isFollowing, so the request and the
     * button show the new state before the server answers.
     */
    private fun sendFollowRequest() {
        Log.d(tag, "friendshipRequest: isFriend: ${viewModel?.courseOwner?.isFollowing}")

        try {
            val params = JSONObject()
            // Option "1" is sent when the owner is now followed and "0" when unfollowed, both
            // taken from the flipped flag.
            params.put("option", if (viewModel!!.courseOwner.isFollowing) "1" else "0")
            params.put("user_id", prefManager?.userId)
            // follower_id is the owner's user id and user_id is the signed-in user, as stored in
            // PrefManager.
            params.put("follower_id", viewModel!!.courseOwner.user.id)

            setFollowButton(viewModel!!.courseOwner.isFollowing)
            Log.d(tag, "friendshipRequest: params: $params")

            val postJsonRequest = RequestFactory.postJsonRequest(PrefManager.getInstance(Milera
                .instance)!!.api +
                "followUnfollow", params.toString(), object : ResponseCallback {
                override fun deliver(response: String?, error: VolleyError?) {
                    if (response != null) {
                        Log.d(tag, "onResponse: $response")
                        // A successful response only draws the button again from the current flag.
                        // The response body is only logged.
                        setFollowButton(viewModel!!.courseOwner.isFollowing)
                    } else if (error != null) {
                        Log.d(tag, "onErrorResponse: ${AppUtils.volleyErrorToString(tag, error)}")
                        Milera.instance.logError(CourseOwnerActivity::class.java, AppUtils.volleyErrorToString(tag, error))

                        // On failure the flag is flipped back and the button redrawn, which undoes
                        // the change made before the request.
                        viewModel!!.courseOwner.isFollowing = !viewModel!!.courseOwner.isFollowing
                        setFollowButton(viewModel!!.courseOwner.isFollowing)
                    }
                }
            })
            requestQueue!!.run {
                postJsonRequest.setTag(tag)
                add(postJsonRequest)
            }
        } catch (ex: JSONException) {
            Milera.instance.logException(CourseOwnerActivity::class.java, ex)
            Log.d(tag, "onClick: " + ex.message, ex)
        }
    }

    /**
     * The listener reads courseOwner when the click happens, not at bind time, so it always acts
     * on the view model's current owner.
     */
    private fun updateFollowState(isFriend: Boolean) {
        setFollowButton(isFriend)

        findViewById<ImageView>(R.id.ivFollow).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (viewModel?.courseOwner != null) {
                    // The flag is flipped before sendFollowRequest reads it. For example, an owner
                    // who is not followed becomes isFollowing true, which sends option "1".
                    viewModel?.courseOwner?.let {it2 -> it2.isFollowing = !it2.isFollowing }
                    sendFollowRequest()
                }
            }
        })
    }

    private fun fetchCourseOwner() {
        // isLoading keeps a second fetch from starting while one is in flight. It is cleared in
        // the callback or in onStop.
        if (!viewModel!!.isLoading) {
            viewModel?.isLoading = true
            updateProgressVisibility()

            var params = JSONObject()
            try {
                // The owner's user id is preferred. Without an owner, the id of the course's user
                // is used, so at least one of the two extras must have been given.
                if (viewModel!!.courseOwner != null)
                    params.put("user_id", viewModel?.courseOwner?.user?.id)
                else
                    params.put("user_id", viewModel?.course?.user?.id)
                params.put("my_user_id", prefManager?.userId)

            } catch (ex: Exception) {
                Log.d(tag, "getCourseOwner: " + ex.message, ex)
            }

            val jsonRequest = RequestFactory.postJsonRequest(PrefManager.getInstance(Milera.instance)!!.api +
                "getSchoolProfile", params.toString(), object : ResponseCallback {
                override fun deliver(response: String?, error: VolleyError?) {
                    // Loading is cleared before the response is looked at, so the spinner hides on
                    // success, on error and on a parse failure alike.
                    viewModel?.isLoading = false
                    updateProgressVisibility()

                    if (response != null) {
                        Log.d(tag, response)

                        try {
                            val `object` = JSONObject(response)

                            // A response without "data" is ignored: isFetched stays false and the
                            // screen shows neither the list nor a message.
                            if (`object`.has("data")) {
                                viewModel?.setChapter(UserProfile.parseDetailed(`object`.getJSONObject("data")))
                                // isFetched is set after setChapter. If the observer runs inside
                                // setChapter, the empty check there still sees the old value.
                                viewModel?.isFetched = true
                            }
                        } catch (ex: JSONException) {
                            Milera.instance.logException(CourseOwnerActivity::class.java, ex)
                            Log.d(tag, "onReceive: " + ex.message, ex)
                            showMessage(true, getString(R.string.network_problem_try_again))
                        }
                    } else if (error != null) {
                        Milera.instance.logError(CourseOwnerActivity::class.java, AppUtils.volleyErrorToString(tag, error))
                        Log.d(tag, "onErrorResponse: ${AppUtils.volleyErrorToString(tag, error)}")
                        // The error message replaces the list and shows the no-connection icon.
                        // The icon and text then act as retry buttons.
                        showMessage(true, getString(R.string.network_problem_try_again))
                    }
                }
            })
            if (requestQueue != null)
                requestQueue!!.run {
                    jsonRequest.setTag(tag)
                    add(jsonRequest)
                }
        }
    }

    private fun updateProgressVisibility() {
        // While loading, the list is made visible and the response text and icon are hidden, under
        // the spinner.
        if (viewModel!!.isLoading) {
            setCategoryListVisible(false)
            findViewById<LottieAnimationView>(R.id.pbProgress)
                ?.visibility = View.VISIBLE
        } else {
            findViewById<LottieAnimationView>(R.id.pbProgress)?.visibility = View.GONE
        }
    }

    /**
     * show true hides the list and shows the response text and icon. show false does the reverse.
     */
    private fun setCategoryListVisible(show: Boolean) {
        if (show) {
            findViewById<RecyclerView>(R.id.rvCourseCategories)?.visibility = View.GONE
            findViewById<TextView>(R.id.tvRspText)?.visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ivRspIcon)?.visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.tvRspText)?.visibility = View.GONE
            findViewById<ImageView>(R.id.ivRspIcon)?.visibility = View.GONE
            findViewById<RecyclerView>(R.id.rvCourseCategories)?.visibility = View.VISIBLE
        }
    }

    /**
     * isError picks the no-connection icon, otherwise the empty-state icon. Both cases hide the
     * list.
     */
    private fun showMessage(isError: Boolean, message: String) {
        findViewById<TextView>(R.id.tvRspText)?.text = message

        if (isError)
            findViewById<ImageView>(R.id.ivRspIcon)?.setImageResource(R.drawable.ic_no_connection)
        else
            findViewById<ImageView>(R.id.ivRspIcon)?.setImageResource(R.drawable.ic_empty)

        setCategoryListVisible(true)
    }

    private fun showProgressDialog(message: String) {
        try {
            // Returns early while a dialog is already showing, so repeated calls never stack
            // dialogs.
            if (progressDialog != null && progressDialog!!.isShowing) {
                return
            } else {
                progressDialog = ProgressDialog(this)
                progressDialog?.setMessage(message)
                progressDialog?.setCancelable(false)
                progressDialog?.show()
            }
        } catch (ex: Exception) {
        }
    }

    private fun dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog!!.isShowing) {
                progressDialog?.dismiss()
            }
        } catch (ex: Exception) {
        }
    }

    private fun subscribeToCategory(courseCategory: CourseCategory, isSubscribe: Boolean,
                                    code: String?=null) {
        // isSubscribing blocks a second subscribe request until the callback or onStop clears it.
        if (!viewModel!!.isSubscribing) {
            viewModel?.isSubscribing = true
            showProgressDialog("")

            val params =  JSONObject()
            // The server receives 1 to subscribe and 2 to unsubscribe.
            val subscribe = if (isSubscribe) 1 else 2

            try {
                params.put("user_id", prefManager?.userId)
                params.put("category_id", courseCategory.id)
                // school_id is the owner's user id, so this needs courseOwner to be set.
                params.put("school_id", viewModel?.courseOwner?.user?.id)

                // subscribe_code is only sent for private categories, whose ID comes from the
                // panel.
                if (code != null)
                    params.put("subscribe_code", code)

                params.put("subscribe", subscribe)
            } catch (ex: Exception) {
                Log.d(tag, "subUnSubCourse: " + ex.message, ex)
            }

            val stringRequest = RequestFactory.postJsonRequest(PrefManager.getInstance(Milera.instance)!!
                .api + "subscribeUnsubscribeToCategory", params.toString(), object :
                ResponseCallback {
                override fun deliver(response: String?, error: VolleyError?) {
                    viewModel?.isSubscribing = false
                    dismissProgressDialog()

                    if (response != null) {
                        Log.d(tag, response)

                        try {
                            val `object` = JSONObject(response)
                            // getBoolean throws when "success" is missing, which lands in the
                            // catch below and shows the network-problem toast.
                            val success = `object`.getBoolean("success")

                            if (success) {
                                // The private-code panel is closed only on success, so a wrong ID
                                // leaves it open for another try.
                                findViewById<FrameLayout>(R.id.layoutSubPrivateCourses).apply {
                                    visibility = View.GONE
                                }

                                Toast.makeText(this@CourseOwnerActivity,
                                    R.string.subscribing_was_successful,
                                    Toast.LENGTH_LONG).show()

                                // The matching category's flag is changed in place, only on the
                                // first category with the same id, before refreshChapter is
                                // called.
                                if (viewModel!!.courseOwner.categories != null) {
                                    for (category in viewModel!!.courseOwner!!.categories!!) {
                                        if (category.id == courseCategory.id) {
                                            category.isSubscribed = isSubscribe
                                            break
                                        }
                                    }
                                }

                                viewModel?.refreshChapter()
                            } else {
                                // When a code was sent, a failed result is reported as a wrong ID,
                                // not as a general failure.
                                if (code!=null)
                                    Toast.makeText(this@CourseOwnerActivity,
                                        R.string.course_id_is_wrong, Toast.LENGTH_LONG).show()
                                else
                                    Toast.makeText(this@CourseOwnerActivity,
                                        R.string.subscribing_was_unsuccessful,
                                        Toast.LENGTH_LONG).show()
                            }
                        } catch (ex: JSONException) {
                            Milera.instance.logException(CourseActivity::class.java, ex)
                            Log.d(tag, "onReceive: " + ex.message, ex)

                            Toast.makeText(this@CourseOwnerActivity,
                                R.string.network_problem_try_again, Toast.LENGTH_LONG)
                                .show()
                        }
                    } else if (error != null) {
                        Milera.instance.logError(CourseActivity::class.java,
                            AppUtils.volleyErrorToString(tag, error))
                        Log.d(tag, "onErrorResponse: ${AppUtils.volleyErrorToString(tag, error)}")

                        // An HTTP error defaults to the no-connection message. Only a request with
                        // a code and a JSON error body whose "success" is false switches it to the
                        // wrong-ID message. Any
                        // parse failure keeps the default.
                        var msg = getString(R.string.no_internet_connection)

                        try {
                            if (error.networkResponse!=null &&
                                error.networkResponse.data!=null){
                                val body = String(error.networkResponse.data,
                                    Charsets.UTF_8)
                                if(code != null && !JSONObject(body).getBoolean("success"))
                                    msg = getString(R.string.course_id_is_wrong)
                            }
                        } catch (ex : Exception) {
                            // ignore
                        }

                        Toast.makeText(this@CourseOwnerActivity, msg, Toast.LENGTH_LONG)
                            .show()
                    }
                }
            })
            if (requestQueue != null)
                requestQueue!!.run {
                    stringRequest.setTag(tag)
                    add(stringRequest)
                }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any result from CourseActivity triggers a reload, whatever the resultCode.
        if (requestCode == 325) {
            fetchCourseOwner()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow acts like back, and the item is still passed on to super.
        if (item.getItemId() === android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        // Reloads after onStop cut off a fetch. The same check in onCreate covers a recreated
        // activity.
        if (viewModel!!.needsRefresh) {
            viewModel?.needsRefresh = false
            fetchCourseOwner()
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        // Cancelled Volley requests never deliver their callbacks, so the flags those callbacks
        // would clear are reset here by hand.
        if (requestQueue != null) requestQueue!!.cancelAll(tag)
        if (viewModel!!.isLoading) {
            viewModel?.isLoading = false
            // An interrupted load is marked for retry when the screen starts again.
            viewModel?.needsRefresh = true
            updateProgressVisibility()
        }
        // The cancelled subscribe callback would never reset this flag, and without this line
        // later subscribe taps would be ignored.
        viewModel?.isSubscribing = false
        dismissProgressDialog()
    }

    override fun onDestroy() {
        // Dismissing before super.onDestroy keeps the dialog from outliving its window.
        dismissProgressDialog()
        super.onDestroy()
    }
}
