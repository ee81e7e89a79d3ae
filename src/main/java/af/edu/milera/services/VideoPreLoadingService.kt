/*
 * Downloads queued video URIs from the shared Milera.tempList into the app's ExoPlayer cache, one
 * at a time and in the background. onHandleIntent waits for any earlier chain to finish, drops
 * URIs already in cachedVideos, and then starts preCacheVideo. preCacheVideo takes the head of
 * tempList and launches a coroutine that blocks in cacheVideo and then calls preCacheVideo again,
 * so each link starts the next one until the list is empty. URIs that reach 100 percent are added
 * to cachedVideos, and onDestroy cancels whichever job preCacheJob holds.
 */
package af.edu.milera.services

import af.edu.milera.R
import af.edu.milera.application.Milera
import af.edu.milera.application.Milera.cachedVideos
import af.edu.milera.application.Milera.tempList
import android.app.IntentService
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.FileDataSource
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.CacheDataSink
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.CacheKeyFactory
import com.google.android.exoplayer2.upstream.cache.CacheWriter
import com.google.android.exoplayer2.util.Util
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class VideoPreLoadingService : IntentService(VideoPreLoadingService::class.java.simpleName) {

    private lateinit var myApp: Milera
    /**
     * The app's shared Cache from Milera, set on every onHandleIntent; cacheVideo needs it to be
     * non-null.
     */
    private var dataSourceFactory: Cache? = null
    /**
     * Counts the URIs this instance has taken off tempList; it is used only in log output.
     */
    private var cachedCount: Int = 0

    companion object {
        // Kept for the process: a chain outlives the service instance that began it.
        @Volatile
        private var preCacheJob: Job? = null
    }

    private fun cacheVideo(
        dataSpec: DataSpec,
        cacheKeyFactory: CacheKeyFactory,
        dataSource: DataSource,
        progressListener: CacheWriter.ProgressListener
    ) {
        // The CacheDataSource serves cached ranges through FileDataSource, fetches the rest from
        // the network dataSource, and writes it to the cache through a CacheDataSink. cache()
        // blocks the calling thread until the whole DataSpec is cached or an error is thrown.
        CacheWriter(CacheDataSource(dataSourceFactory!!, dataSource, FileDataSource(), CacheDataSink(dataSourceFactory!!, CacheDataSink.DEFAULT_FRAGMENT_SIZE), 0, null, cacheKeyFactory), dataSpec, null, progressListener).cache()
    }

    private fun preCacheVideo() {
        var videoUri: String? = null

        // An empty list ends the chain: videoUri stays null, so no further job is launched.
        if (!tempList.isNullOrEmpty()) {
            try {
                Log.d("VideoPreLoading", "pendingVideosToCacheSize " + tempList.size)

                videoUri = tempList[0]
                tempList.removeAt(0)
                cachedCount++
            } catch (e: java.lang.Exception) {
                Log.e("VideoPreLoading", "Exception: " + e.message, e)
            }

        } else
            stopSelf()



        videoUri?.let {

            if (it.isNotBlank()) {

                Log.d("VideoPreLoading", "countVideosCached $cachedCount")

                val uri = Uri.parse(it)
                val dataSpec = DataSpec(uri)
                val cacheKeyFactory = CacheKeyFactory.DEFAULT


                val progressListener =
                    CacheWriter.ProgressListener { requestLength, bytesCached, newBytesCached ->
                        val downloadPercentage = (100.0 * bytesCached / requestLength).toInt()
                        Log.d(
                            "VideoPreLoading",
                            "countVideosCached: $cachedCount \nvideoUri: $uri \ndownloadPercentage: $downloadPercentage"
                        )
                        if (downloadPercentage == 100 && !cachedVideos.contains(videoUri)) {
                            cachedVideos.add(videoUri)
                        }
                    }



                val userAgent = Util.getUserAgent(this, getString(R.string.app_name))
                val dataSource: DataSource =
                    DefaultDataSourceFactory(myApp, userAgent).createDataSource()

                // Each link overwrites preCacheJob, so it always names the newest job; the
                // recursive call below runs on this IO thread and launches the next job before
                // this one completes.
                preCacheJob = GlobalScope.launch(Dispatchers.IO) {
                    try {
                        cacheVideo(dataSpec, cacheKeyFactory, dataSource, progressListener)
                    } catch (e: Exception) {
                        Log.e("VideoPreLoading", "error while caching ${e.message}", e)
                    }

                    preCacheVideo()
                }
            }

        }

    }

    override fun onDestroy() {
        super.onDestroy()
        preCacheJob?.cancel()
    }

    override fun onHandleIntent(intent: Intent?) {
        myApp = Milera.getInstance()
        dataSourceFactory = myApp.cache

        // An earlier chain is allowed to finish first, so only one chain consumes tempList.
        while (preCacheJob?.isCompleted == false) {
            runBlocking { preCacheJob?.join() }
        }

        if (!tempList.isNullOrEmpty()) {

            // Skips URIs that an earlier chain already cached in full, so they are not fetched
            // again.
            cachedVideos.forEach {
                if (tempList.contains(it)) {
                    tempList.remove(it)
                }
            }
            preCacheVideo()
        }

    }
}
