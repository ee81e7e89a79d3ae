package app.download.task;

import java.io.File;

/**
 * Callbacks of DownloadTask. The task calls the first name of each step; the other names are the
 * ones the listening screens implement, so each step is handed on along its names.
 */
public interface DownloadListener {

    default void onDownloadStart(String path) { onDownloadStarted(path); }
    default void onDownloadStarted(String path) { onStarted(path); }
    default void onStarted(String path) {}

    default void onProgressUpdate(int percent, int downloadedBytes, int totalBytes) { onDownloadProgress(percent, downloadedBytes, totalBytes); }
    default void onDownloadProgress(int percent, int downloadedBytes, int totalBytes) { onProgress(percent, downloadedBytes, totalBytes); }
    default void onProgress(int percent, int downloadedBytes, int totalBytes) {}

    default void onDownloadComplete(File file, int position) { onDownloadFinished(file, position); }
    default void onDownloadFinished(File file, int position) { onCompleted(file, position); }
    default void onCompleted(File file, int position) {}

    default void onDownloadFailed(String error, int position) { onDownloadError(error, position); }
    default void onDownloadError(String error, int position) { onError(error, position); }
    default void onError(String error, int position) {}

    default void onDownloadCancelled() { onDownloadCanceled(); }
    default void onDownloadCanceled() { onCancelled(); }
    default void onCancelled() {}
}
