/*
 * Downloads one URL over HttpURLConnection into downloadDir as fileName.extension on an AsyncTask
 * worker thread, and reports start, progress, completion, failure and cancellation to a
 * DownloadListener. doInBackground opens the connection and applies the headers, then lets
 * prepareFileName fill in a missing name and extension from the response. It then either accepts
 * an existing file of matching length or streams the body to disk. It returns a success flag with
 * an optional exception, which onPostExecute turns into a listener call. The connection is kept in
 * a field so that onCancelled can disconnect it from the main thread.
 */
package app.download.task

import android.content.Context
import android.os.AsyncTask
import android.util.Pair
import app.download.utils.MimeTypeUtils
import app.download.utils.NetworkUtils
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL

data class DownloadTask(
    val positionPost: Int,
    val url: String,
    private val context: WeakReference<Context>,
    private val downloadDir: String?,
    private val timeOut: Int,
    private val downloadListener: DownloadListener?,
    private val header: Map<String, String>?,
    private var fileName: String?,
    private var extension: String?
) :
    AsyncTask<Void, Void, Pair<Boolean, Exception?>>() {

    private var connection: HttpURLConnection? = null
    private var outputFile: File? = null
    private var downloadedBytes = 0
    private var progressPercent = 0
    private var totalBytes = 0


    /**
     * The listener is told first; cancel(true) then interrupts the worker, and AsyncTask calls
     * onCancelled instead of onPostExecute.
     */
    fun cancelDownload() {
        downloadListener?.onDownloadCancelled()
        this.cancel(true)
    }

    /**
     * Runs only when no fileName was given, so a caller-supplied name also keeps its
     * caller-supplied extension.
     */
    private fun prepareFileName() {

        // A missing Content-Type header yields the string "null" here, because toString on a null
        // reference returns that text.
        val extensionFromUrl: String = connection?.getHeaderField("Content-Type").toString()
        if (fileName == null) {
            val fileContentDisposition = connection?.getHeaderField("Content-Disposition")

            // For attachment; filename="clip.mp4", the part after '=' is "clip.mp4"; the quotes
            // and any directory part are removed and the extension is cut, leaving clip. A missing
            // header also enters this branch and leaves fileName null.
            if (fileContentDisposition == null || fileContentDisposition.indexOf("=") != -1) {
                fileName = fileContentDisposition?.split("=".toRegex())
                    ?.dropLastWhile { it.isEmpty() }
                    ?.toTypedArray()?.get(1)?.replace("\"", "")
                    ?.substringAfterLast('/')?.substringAfterLast('\\')
                    ?.takeIf { it.isNotBlank() }
                val pos = fileName?.lastIndexOf(".")
                if (pos != null && pos != -1) fileName = fileName?.substring(0, pos)
            }
            // Falls back to the last URL segment: .../files/clip.mp4 gives clip.mp4, which is cut
            // to clip.
            if (fileName == null) {
                fileName = url.substringAfterLast("/")
                val pos = fileName?.lastIndexOf(".")
                if (pos != null && pos != -1) fileName = fileName!!.substring(0, pos)
            }
            fileName = fileName ?: System.currentTimeMillis().toString()
            // The extension always comes from the Content-Type value and never from the name found
            // above.
            extension = MimeTypeUtils.getExtensionFromMimeType(extensionFromUrl)
        }

    }

    override fun doInBackground(vararg voids: Void?): Pair<Boolean, Exception?> {
        var inputStream: BufferedInputStream? = null
        var outputStream: BufferedOutputStream? = null
        try {
            val url = URL(url)
            connection = url.openConnection() as HttpURLConnection
            connection?.connectTimeout = timeOut
            connection?.readTimeout = timeOut
            connection?.doInput = true
            connection?.instanceFollowRedirects = true
            connection?.requestMethod = "GET"

            header?.let {
                for ((key, value) in it) {
                    connection?.setRequestProperty(key, value)
                }

            }
            connection?.connect()
            // derive fileName from the headers or the url and extension from the content type
            prepareFileName()

            // contentLength is -1 when the server sends no length, which keeps the progress value
            // at 0 below.
            totalBytes = connection?.contentLength!!
            outputFile = File("$downloadDir${File.separator}$fileName.$extension")

            // file already fully downloaded
            if (outputFile!!.exists() && outputFile?.length() == totalBytes.toLong()) {
                connection?.disconnect()
                return Pair(true, null)
            }


            inputStream = BufferedInputStream(connection?.inputStream)
            val fos = if (downloadedBytes == 0) {
                FileOutputStream(outputFile)
            } else {
                FileOutputStream(outputFile, true)
            }

            outputStream = BufferedOutputStream(fos, 1024)

            var progressPercentTemp: Int = -1

            val dataBuffer = ByteArray(256 * 128)
            var bytesRead: Int

            while (true) {
                // Each pass reads at most 1024 bytes, even though dataBuffer is larger; the loop
                // ends at end of stream or once the task is cancelled.
                if ((inputStream.read(dataBuffer, 0, 1024).also {
                        bytesRead = it
                    }) >= 0 && !isCancelled()
                ) {
                    // The network is checked before every chunk is written. If the context has
                    // been cleared, get() returns null and the !! throws, which the catch below
                    // turns into a failure.
                    if (!NetworkUtils.isNetworkAvailable(context.get()!!)) {
                        runCatching { outputStream.close() }
                        runCatching { inputStream.close() }
                        connection?.disconnect()
                        return Pair(false, IllegalStateException("Please check your network!"))
                    }
                    outputStream.write(dataBuffer, 0, bytesRead)
                    downloadedBytes += bytesRead
                    // For example, 512000 of 2048000 bytes gives 25.
                    progressPercent = if (totalBytes > 0)
                        ((downloadedBytes.toFloat() * 100) / totalBytes.toFloat()).toInt() else 0
                    // The listener fires only when the whole-number percentage changes, and it is
                    // called on the background thread, not the main thread.
                    if (progressPercentTemp != progressPercent) {
                        downloadListener?.onProgressUpdate(
                            progressPercent,
                            downloadedBytes,
                            totalBytes
                        )
                        progressPercentTemp = progressPercent
                    }

                } else {
                    break
                }
            }

            outputStream.flush()
            outputStream.close()
            inputStream.close()
            connection?.disconnect()

            // A cancelled task also reaches this line, but AsyncTask then delivers onCancelled
            // rather than onPostExecute.
            return Pair(true, null)
        } catch (e: Exception) {
            runCatching { outputStream?.close() }
            runCatching { inputStream?.close() }
            connection?.disconnect()

            return Pair(false, e)
        }


    }

    override fun onPostExecute(result: Pair<Boolean, Exception?>) {
        super.onPostExecute(result)
        if (result.first) {
            downloadListener?.onDownloadComplete(outputFile, positionPost)
        } else {
            // The listener gets the exception's toString, for example
            // java.lang.IllegalStateException: Please check your network!
            val error = result.second.toString()
            downloadListener?.onDownloadFailed(error, positionPost)
        }
    }


    override fun onCancelled() {
        super.onCancelled()
        connection?.disconnect()
    }

    override fun onPreExecute() {
        super.onPreExecute()
        // Reports the name and extension passed to the constructor, before prepareFileName may
        // replace them, so this path can differ from outputFile.
        downloadListener?.onDownloadStart(
            File(
                downloadDir,
                "$fileName.$extension"
            ).absolutePath
        )
    }


}
