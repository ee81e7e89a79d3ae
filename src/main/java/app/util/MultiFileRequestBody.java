/*
 * Uploads one file of a batch as an OkHttp body while reporting progress across the whole batch.
 * The constructor sums every file's length. writeTo streams only currentFile and sets that task's
 * finished and paused flags. The progress runnables posted along the way read those flags on other
 * tasks to add the bytes of files already done.
 */
package app.util;

import af.edu.milera.application.Milera;

import android.os.Handler;
import android.os.Looper;

import app.model.DownloadTask;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class MultiFileRequestBody extends RequestBody {

    public DownloadTask currentFile;

    public ArrayList<DownloadTask> files;

    public MultiFileListener listener;

    public String mediaType;

    public long totalLength;

    public MultiFileRequestBody(ArrayList<DownloadTask> files, DownloadTask currentFile,
            MultiFileListener listener, String mediaType) {
        this.currentFile = currentFile;
        this.mediaType = mediaType;
        this.listener = listener;
        this.files = files;

        // Lengths are summed once here, so files that later grow or shrink do not change the
        // denominator.
        for (DownloadTask file : files) {
            totalLength += file.getFile().length();
        }
    }

    @Override
    public long contentLength() {
        return currentFile.getFile().length();
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(mediaType);
    }

    @Override
    public void writeTo(okio.BufferedSink bufferedSink) throws IOException {

        currentFile.getFile().length();
        byte[] buffer = new byte[2048];
        // The stream is opened before the try, so a missing file throws without calling onError or
        // touching the task flags.
        FileInputStream inputStream = new FileInputStream(currentFile.getFile());
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            long uploaded = 0;
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                // report the progress on the main thread
                handler.post(new MultiFileProgressRunnable(uploaded, currentFile.getProgress()));
                uploaded += read;
                // write the bytes to the request body
                bufferedSink.write(buffer, 0, read);
            }
            currentFile.setFinished(true);

        } catch (IOException ex) {
            Milera.getInstance().logException(MultiFileRequestBody.class, ex);

            // tell the listener that the upload failed
            listener.onError();
            currentFile.setFinished(false);
            throw new IOException("ioException");
        } finally {
            // This runs on success and failure alike. Only a completed loop leaves finished set to
            // true.
            currentFile.setPaused(true);
            inputStream.close();
        }
    }

    public class MultiFileProgressRunnable implements Runnable {

        public long bytesUploaded;

        public int fileIndex;

        /**
         * index receives the current task's getProgress value, and run skips any finished task
         * whose getProgress equals it.
         */
        public MultiFileProgressRunnable(long uploaded, int index) {
            this.bytesUploaded = uploaded;
            this.fileIndex = index;
        }

        @Override
        public void run() {
            long uploadedFileLength = bytesUploaded;

            // add the sizes of the other files that are already done
            for (DownloadTask file : files) {
                // For example, lengths of 100, 300 and 600 give a total of 1000. With the first
                // file done and 200 bytes of the second sent, the report is (200 + 100) × 100 /
                // 1000 = 30.
                if (file.isPaused() && file.isFinished() && file.getProgress() != fileIndex) {
                    uploadedFileLength += file.getFile().length();
                }
            }

            listener.onProgress((int) (100 * uploadedFileLength / totalLength));
        }
    }

    public interface MultiFileListener {
        /**
         * onProgress forwards to onProgressUpdate, which does nothing by default, so implementers
         * may override either one; only onError must be implemented.
         */
        default void onProgress(int progress) { onProgressUpdate(progress); }

        default void onProgressUpdate(int progress) {
        }

        void onError();
    }
}
