/*
 * Shows today's ad videos for the current user in a grid and lets the user watch an unwatched one
 * as a rewarded ad. After the reward, the ad's rating is credited to the user's balance and the ad
 * is marked watched on the server. Volley requests built by RequestFactory feed the
 * ItemSelectionState view model, and its items LiveData drives the adapter and the empty or error
 * views. The view model's loading, dataLoaded, isReady and selectedIndex flags are shared by the
 * network callbacks, the click handler and the lifecycle methods. onCreate must run first, because
 * it creates the queue, preferences, view model and both ad callbacks that the other methods
 * dereference.
 */
package af.edu.milera.activities

import af.edu.milera.R
import af.edu.milera.application.Milera
import af.edu.milera.utils.PrefManager
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.adapter.VideoAdsAdapter
import milera.ui.base.BaseLanguageActivity
import h.a.a.listener.OnViewClickListener
import app.model.WatchRecord
import app.network.ConnectivityLiveData
import app.network.RequestFactory
import app.network.ResponseCallback
import app.network.VolleySingleton
import app.util.AppUtils
import app.util.RecyclerTouchListener
import app.viewmodel.ItemSelectionState
import com.airbnb.lottie.LottieAnimationView
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.VolleyError
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.material.snackbar.Snackbar
import org.json.JSONException
import org.json.JSONObject
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale

/**
 * Registers itself as the swipe-to-refresh listener, so pulling the list down re-runs
 * loadTodayAds.
 */
class AdVideosActivity : BaseLanguageActivity(), SwipeRefreshLayout.OnRefreshListener {
    private var adapter: VideoAdsAdapter? = null
    private var prefManager: PrefManager? = null
    private var requestQueue: RequestQueue? = null
    private var snackbar: Snackbar? = null
    private var rewardedVideoAd: RewardedAd? = null
    /**
     * Obtained through ViewModelProvider, so the list, the selected index and the loading and
     * dataLoaded flags are held by the view model rather than by the activity instance.
     */
    private var adsViewModel: ItemSelectionState? = null
    /**
     * Load callback passed to every loadAd call; it is built in onCreate, after the first
     * RewardedAd instance is created.
     */
    private var rewardedVideoListener: RewardedAdLoadCallback? = null
    /**
     * Show callback passed to RewardedAd.show; its onUserEarnedReward is where crediting and
     * marking happen.
     */
    private var rewardCallback: RewardedAdCallback? = null

    /**
     * Serves both as the log tag and as the Volley request tag, so onStop can cancel every request
     * this screen queued with one cancelAll call.
     */
    private val tag = AdVideosActivity::class.java.simpleName
    /**
     * Set by onStop when a list request was cancelled mid-flight, so that onStart issues it again.
     */
    private var reloadAdsOnStart = false
    private var decimalFormat: DecimalFormat? = null
    /**
     * Locale.US keeps the grouping and decimal symbols fixed whatever the device language;
     * onCreate casts it to DecimalFormat and applies a pattern.
     */
    private val numberFormat: NumberFormat = NumberFormat.getNumberInstance(Locale.US)

    override fun onRefresh() {
        loadTodayAds()
    }

    private fun loadTodayAds() {
        // The loading flag stops concurrent list loads: a refresh or connectivity change while a
        // request is pending does nothing.
        if (!adsViewModel!!.loading) {
            adsViewModel?.loading = true
            updateProgress()
            // The URL is the stored API base, then getUserTodayAds/, then the user id as a path
            // segment.
            val request: Request<*> = RequestFactory.getRequest(PrefManager.getInstance(Milera.getInstance()).api + "getUserTodayAds/" + PrefManager.getInstance(Milera.getInstance()).userId,
                    object : ResponseCallback {
                        override fun deliver(response: String?, error: VolleyError?) {
                            // Loading is cleared before parsing, so the spinner stops whether the
                            // response parses or fails.
                            adsViewModel?.loading = false
                            updateProgress()
                            if (response != null) {
                                Log.d(tag, response)
                                try {
                                    val jsonObject = JSONObject(response)
                                    // Without a data key the items stay unchanged and dataLoaded
                                    // stays false, so the connectivity observer will try again on
                                    // the next change.
                                    if (jsonObject.has("data")) {
                                        adsViewModel?.setItems(WatchRecord.fromJsonArray(jsonObject.getJSONArray("data")))
                                        // Once true, connectivity changes no longer trigger
                                        // reloads of the list, rewarded ad and balance.
                                        adsViewModel?.dataLoaded = true
                                    }
                                } catch (e: JSONException) {
                                    Milera.getInstance().logException(AdVideosActivity::class.java, e)
                                    Log.d(tag, "onReceive: " + e.message, e)
                                    showError(true, getString(R.string.network_problem_try_again))
                                }
                            } else if (error != null) {
                                val message = AppUtils.volleyErrorToString(tag, error)
                                Milera.getInstance().logError(AdVideosActivity::class.java, AppUtils.volleyErrorToString(tag, error))
                                Log.d(tag, "onErrorResponse: $message")
                                showError(true, getString(R.string.network_problem_try_again))
                            }
                        }
                    })
            requestQueue?.let {
                // Tagging before adding lets onStop cancel this request along with the others.
                request.tag = tag
                it.add(request)
            }
        }
    }

    /**
     * Each call replaces the RewardedAd with a fresh instance for the same ad unit string and
     * starts loading it. The load callback only logs a success and calls this method again on
     * failure.
     */
    private fun loadRewardedAd() {
        rewardedVideoAd = RewardedAd(this, getString(R.string.ad_mob_credit_ad_key))
        val adRequest = AdRequest.Builder().build()
        adRequest.isTestDevice(this)
        rewardedVideoAd?.loadAd(adRequest, rewardedVideoListener)
    }

    private fun markVideoWatched() {
        // The record at the current selectedIndex is captured here; the response callback mutates
        // this same object and writes it back at selectedIndex.
        val watchRecord = adapter?.getAd(adsViewModel!!.selectedIndex)
        val postData = JSONObject()
        try {
            postData.put("user_id", prefManager?.userId)
            postData.put("_id", watchRecord?.id)
            postData.put("watched", true)
        } catch (e: JSONException) {
            Milera.getInstance().logException(AdVideosActivity::class.java, e)
            Log.e(tag, "setVideoAddToWatched: " + e.message, e)
        }
        val request: Request<*> = RequestFactory.postJsonRequest(PrefManager.getInstance(Milera.getInstance()).api + "changeWatchStatus"
                , postData.toString(), object : ResponseCallback {
            override fun deliver(response: String?, error: VolleyError?) {
                if (response != null) {
                    AppUtils.logDebug(tag, response)
                    try {
                        val jsonObject = JSONObject(response)
                        // Only an explicit success true marks the record watched. A false or
                        // missing success flag writes it back with watched false.
                        if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                            watchRecord?.watched = true
                            adsViewModel?.setItemAt(adsViewModel!!.selectedIndex, watchRecord)
                        } else {
                            watchRecord?.watched = false
                            adsViewModel?.setItemAt(adsViewModel!!.selectedIndex, watchRecord)
                        }
                    } catch (e: JSONException) {
                        Milera.getInstance().logException(AdVideosActivity::class.java, e)
                        Log.e(tag, "onResponse: " + e.message, e)
                    }
                } else if (error != null) {
                    Milera.getInstance().logError(AdVideosActivity::class.java, AppUtils.volleyErrorToString(tag, error))
                    Log.d(tag, "onErrorResponse: " + AppUtils.volleyErrorToString(tag, error))
                }
            }
        })
        requestQueue?.let {
            request.tag = tag
            it.add(request)
        }
    }

    /**
     * Keeps the swipe spinner and the Lottie progress view in step with the view model's loading
     * flag. While loading, the error views are hidden so the list area is visible.
     */
    private fun updateProgress() {
        findViewById<SwipeRefreshLayout>(R.id.srlRefresh)?.let {
            it.isRefreshing = adsViewModel!!.loading
        }
        if (adsViewModel!!.loading) {
            setErrorVisible(false)
            findViewById<LottieAnimationView>(R.id.pbProgress)?.let {
                it.visibility = View.VISIBLE
            }
        } else {
            findViewById<LottieAnimationView>(R.id.pbProgress)?.let {
                it.visibility = View.GONE
            }
        }
    }

    /**
     * Switches between two states: the list alone, or the message text and icon without the list.
     */
    private fun setErrorVisible(isActive: Boolean) {
        if (isActive) {
            findViewById<RecyclerView>(R.id.rvAds)?.let {
                it.visibility = View.GONE
            }
            findViewById<TextView>(R.id.tvRspText)?.let {
                it.visibility = View.VISIBLE
            }
            findViewById<ImageView>(R.id.ivRspIcon)?.let {
                it.visibility = View.VISIBLE
            }
        } else {
            findViewById<TextView>(R.id.tvRspText)?.let {
                it.visibility = View.GONE
            }
            findViewById<ImageView>(R.id.ivRspIcon)?.let {
                it.visibility = View.GONE
            }
            findViewById<RecyclerView>(R.id.rvAds)?.let {
                it.visibility = View.VISIBLE
            }
        }
    }

    /**
     * connectionError picks the icon: true shows the no-connection drawable, false shows the empty
     * drawable. The message text is set in either case before the error views are revealed.
     */
    private fun showError(connectionError: Boolean, message: String?) {
        findViewById<TextView>(R.id.tvRspText)?.let { it.text = message }
        if (connectionError) {
            findViewById<ImageView>(R.id.ivRspIcon)?.let {
                it.setImageResource(R.drawable.ic_no_connection)
            }
        } else {
            findViewById<ImageView>(R.id.ivRspIcon)?.let {
                it.setImageResource(R.drawable.ic_empty)
            }
        }
        setErrorVisible(true)
    }

    /**
     * Posts to debitCreditAccount with the ad's rating as the balance field and type 1. On success
     * the server's returned balance, not a local sum, is stored and displayed.
     */
    private fun creditBalance(rating: Float) {
        val putData = JSONObject()
        try {
            putData.put("user_id", prefManager?.userId)
            putData.put("balance", rating)
            putData.put("type", 1)
        } catch (e: JSONException) {
            Milera.getInstance().logException(AdVideosActivity::class.java, e)
            Log.e(tag, "updateUserBalance: " + e.message, e)
        }
        val request: Request<*> = RequestFactory.postJsonRequest(PrefManager.getInstance(Milera.getInstance()).api + "debitCreditAccount"
                , putData.toString(), object : ResponseCallback {
            override fun deliver(response: String?, error: VolleyError?) {
                if (response != null) {
                    AppUtils.logDebug(tag, response)
                    try {
                        val jsonObject = JSONObject(response)
                        if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                            if (jsonObject.has("data")) {
                                val data = jsonObject.getJSONObject("data")
                                // The returned balance is applied only when the response's user_id
                                // equals the stored one. The toast is still shown whenever success
                                // and data are present.
                                if (data.getString("user_id") == prefManager?.userId) {
                                    prefManager?.userBalance = data.getDouble("balance")
                                    findViewById<TextView>(R.id.tvCurrentCredit)?.let {
                                        it.text = String.format(Locale.ENGLISH, "%s", prefManager?.userBalance)
                                    }
                                }
                                Toast.makeText(Milera.getInstance(), R.string.account_credited, Toast.LENGTH_SHORT).show()
                            }
                        }
                    } catch (e: JSONException) {
                        Milera.getInstance().logException(AdVideosActivity::class.java, e)
                        Log.e(tag, "onResponse: " + e.message, e)
                        // The shared snackbar created in onCreate is reused here; its text is
                        // replaced before each show.
                        snackbar?.let {
                            it.setText(R.string.network_problem_try_again)
                            it.show()
                        }
                    }
                } else if (error != null) {
                    val message = AppUtils.volleyErrorToString(tag, error)
                    Milera.getInstance().logError(AdVideosActivity::class.java, message)
                    Log.d(tag, "onErrorResponse: $message")
                    snackbar?.let {
                        it.setText(R.string.network_problem_try_again)
                        it.show()
                    }
                }
            }
        })
        requestQueue?.let {
            request.tag = tag
            it.add(request)
        }
    }

    /**
     * Uses the same response handling as creditBalance to refresh the stored and displayed
     * balance. It shows no toast or snackbar, and failures are only logged.
     */
    private fun fetchBalance() {
        val getData = JSONObject()
        try {
            getData.put("user_id", prefManager?.userId)
            Log.d(tag, "updateUserBalance: $getData")
        } catch (e: JSONException) {
            Milera.getInstance().logException(AdVideosActivity::class.java, e)
            Log.e(tag, "updateUserBalance: " + e.message, e)
        }
        val request: Request<*> = RequestFactory.postJsonRequest(PrefManager.getInstance(Milera.getInstance()).api + "getBalance"
                , getData.toString(), object : ResponseCallback {
            override fun deliver(response: String?, error: VolleyError?) {
                if (response != null) {
                    AppUtils.logDebug(tag, response)
                    try {
                        val jsonObject = JSONObject(response)
                        if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                            if (jsonObject.has("data")) {
                                val data = jsonObject.getJSONObject("data")
                                if (data.getString("user_id") == prefManager?.userId) {
                                    prefManager?.userBalance = data.getDouble("balance")
                                    findViewById<TextView>(R.id.tvCurrentCredit)?.let {
                                        it.text = String.format(Locale.ENGLISH, "%s", prefManager?.userBalance)
                                    }
                                }
                            }
                        }
                    } catch (e: JSONException) {
                        Milera.getInstance().logException(AdVideosActivity::class.java, e)
                        Log.e(tag, "onResponse: " + e.message, e)
                    }
                } else if (error != null) {
                    Milera.getInstance().logError(AdVideosActivity::class.java, AppUtils.volleyErrorToString(tag, error))
                    Log.d(tag, "onErrorResponse: " + AppUtils.volleyErrorToString(tag, error))
                }
            }
        })
        requestQueue?.let {
            request.tag = tag
            it.add(request)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ad_videos)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        requestQueue = VolleySingleton.getInstance().requestQueue
        prefManager = PrefManager.getInstance(this)
        adsViewModel = ViewModelProvider(this).get(ItemSelectionState::class.java)
        // The cast relies on the US number instance being a DecimalFormat. The pattern groups by
        // thousands and keeps exactly one decimal; for example, 1234567.89 becomes 1,234,567.9 and
        // 5 becomes 5.0.
        decimalFormat = (numberFormat as DecimalFormat).apply {
            applyPattern("###,###,##0.0")
        }
        // Created once with empty text and a short duration; creditBalance sets the message before
        // each show.
        snackbar = Snackbar.make(findViewById<CoordinatorLayout>(R.id.rootLayout), "", Snackbar.LENGTH_SHORT)
        adapter = VideoAdsAdapter(this@AdVideosActivity, decimalFormat)
        findViewById<RecyclerView>(R.id.rvAds).let {
            // Two columns per row.
            it.layoutManager = GridLayoutManager(it.context, 2)
            it.itemAnimator = DefaultItemAnimator()
            it.adapter = adapter
        }

        findViewById<RecyclerView>(R.id.rvAds)?.let {
            val recyclerView = findViewById<RecyclerView>(R.id.rvAds)
            it.addOnItemTouchListener(RecyclerTouchListener(this@AdVideosActivity
                    , recyclerView, object : OnViewClickListener {
                override fun onViewClicked(view: View, position: Int) {
                    Log.d(tag, "onClick: $position")
                    // The index is stored before the bounds check; onUserEarnedReward later reads
                    // it to find which ad to credit.
                    adsViewModel?.selectedIndex = position
                    // Taps that resolve to NO_POSITION or beyond the adapter's item count are
                    // ignored.
                    if (position == RecyclerView.NO_POSITION || position >= adapter!!.itemCount) return
                    val ad = adapter?.getAd(position)
                    if (ad!!.watched) {
                        Toast.makeText(Milera.getInstance(), R.string.you_watched_this_ad, Toast.LENGTH_SHORT).show()
                    } else {
                        Log.d(tag, "onClick: mRewardedVideoAd.isLoaded(): " + rewardedVideoAd?.isLoaded)
                        // If the rewarded ad has not finished loading, the user only gets a
                        // loading toast and the tap does nothing else.
                        if (rewardedVideoAd?.isLoaded!!) {
                            rewardedVideoAd?.show(this@AdVideosActivity, rewardCallback)
                        } else {
                            Log.d(tag, "onClick: " + getString(R.string.loading_ad))
                            Toast.makeText(Milera.getInstance(), R.string.loading_ad, Toast.LENGTH_SHORT).show()
                        }
                    }
                }

                override fun onViewLongClicked(view: View, position: Int) {}
            }))
        }

        val adKeyResourceId: Int = R.string.ad_mob_credit_ad_key
        // Creates an instance up front so the click handler can query isLoaded before
        // loadRewardedAd has replaced it.
        rewardedVideoAd = RewardedAd(this, getString(adKeyResourceId))
        findViewById<SwipeRefreshLayout>(R.id.srlRefresh)?.setOnRefreshListener(this)
        findViewById<TextView>(R.id.tvCurrentCredit)?.let {
            it.text = String.format(Locale.ENGLISH, "%s", prefManager?.userBalance)
        }
        rewardCallback = object : RewardedAdCallback() {
            override fun onRewardedAdClosed() {
                super.onRewardedAdClosed()
                Log.d(tag, "onRewardedAdClosed")
                // After a close, a new ad is requested only if the current instance does not
                // report itself loaded.
                if (!rewardedVideoAd!!.isLoaded) {
                    loadRewardedAd()
                }
            }

            override fun onRewardedAdFailedToShow(adError: AdError?) {
                super.onRewardedAdFailedToShow(adError)
                Log.d(tag, "onRewardedAdFailedToShow: " + adError?.message)
                // A failed show replaces the ad at once, so the next tap uses a fresh load.
                loadRewardedAd()
            }

            // One reward triggers three independent steps: a credit of the selected ad's rating, a
            // server watch-status update, and loading of the next rewarded ad.
            override fun onUserEarnedReward(rewardItem: RewardItem) {
                Log.d(tag, "onRewarded: " + rewardItem.amount)
                val ad = adapter?.getAd(adsViewModel!!.selectedIndex)
                creditBalance(ad!!.rating)
                markVideoWatched()
                loadRewardedAd()
            }
        }
        rewardedVideoListener = object : RewardedAdLoadCallback() {
            override fun onRewardedAdFailedToLoad(i: LoadAdError?) {
                super.onRewardedAdFailedToLoad(i)
                Log.d(tag, "onRewardedVideoAdFailedToLoad: errorMessage: " + i?.message)
                // These codes are only logged; every failure path falls through to the reload
                // below.
                when (i?.code) {
                    0 -> Log.d(tag, "onRewardedVideoAdFailedToLoad: ERROR_CODE_INTERNAL_ERROR: " + i.code)
                    1 -> Log.d(tag, "onRewardedVideoAdFailedToLoad: ERROR_CODE_INVALID_REQUEST: " + i.code)
                    2 -> Log.d(tag, "onRewardedVideoAdFailedToLoad: ERROR_CODE_NETWORK_ERROR: " + i.code)
                    3 -> Log.d(tag, "onRewardedVideoAdFailedToLoad: ERROR_CODE_NO_FILL: " + i.code)
                }
                // Retries immediately with a new instance, with no delay or attempt limit.
                loadRewardedAd()
            }

            override fun onRewardedAdLoaded() {
                super.onRewardedAdLoaded()
                Log.d(tag, "onRewardedAdLoaded")
            }
        }
        // Every list change reaches the adapter. An empty list shows the no-video message with the
        // empty icon; otherwise the error views are hidden and the list is shown.
        adsViewModel!!.items.observe(this, Observer { ads: List<WatchRecord> ->
            adapter?.setAds(ads)
            if (ads.size < 1) {
                showError(false, getString(R.string.no_video_ad_found))
            } else {
                setErrorVisible(false)
            }
        })
        // First start of this screen: load the ads, the rewarded ad and the balance
        if (adsViewModel!!.isReady) {
            // Clearing isReady makes this initial load run once per view model, so a recreated
            // activity does not repeat it.
            adsViewModel?.isReady = false
            loadTodayAds()
            loadRewardedAd()
            fetchBalance()
        }
        // On each connectivity report while the list has not been loaded, a connected state
        // reloads all three. The loading guard prevents a duplicate list request, but the rewarded
        // ad and balance are requested again. The internet status is shown on every report.
        ConnectivityLiveData(this).observe(this, Observer { isConnected: Boolean ->
            if (!adsViewModel!!.dataLoaded) {
                if (isConnected) {
                    loadTodayAds()
                    loadRewardedAd()
                    fetchBalance()
                }
            }
            AppUtils.showInternetStatus(this@AdVideosActivity, isConnected)
        })
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The toolbar home arrow behaves like the system back button.
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
        // The flag is cleared before reloading, so one stop causes only one reload.
        if (reloadAdsOnStart) {
            reloadAdsOnStart = false
            loadTodayAds()
        }
    }

    override fun onStop() {
        super.onStop()
        // Cancelling by tag covers the list, watch-status, credit and balance requests queued by
        // this screen.
        requestQueue?.cancelAll(tag)
        // A cancelled list request never clears loading itself. It is reset here so that the guard
        // in loadTodayAds lets onStart reload.
        if (adsViewModel?.loading == true) {
            adsViewModel?.loading = false
            reloadAdsOnStart = true
        }
    }
}
