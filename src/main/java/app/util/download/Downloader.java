/*
 * Wraps one app.download.task.DownloadTask built from a Builder's settings. The Builder gathers
 * the context, url and position, plus an optional directory, file name, extension, listener and
 * timeout. build() passes them all to the task's constructor. start() and cancel() then forward to
 * the task's execute() and cancelDownload().
 */
package app.util.download;

import android.content.Context;

import app.download.task.DownloadListener;

import java.lang.ref.WeakReference;

/**
 * Downloads one file through a DownloadTask. Made by its Builder (also named DownloadTask, as
 * NewsFeedFragment calls it); start() runs the task, cancel() stops it.
 */
public class Downloader {

    private final app.download.task.DownloadTask task;

    private Downloader(app.download.task.DownloadTask task) {
        this.task = task;
    }

    public void start() {
        task.execute();
    }

    public void cancel() {
        task.cancelDownload();
    }

    public static class Builder {
        private final Context context;
        private final String url;
        private final int position;
        private String directory;
        private String fileName;
        private String extension;
        private DownloadListener listener;
        /**
         * Timeout handed to the task unless setTimeOut replaces it.
         */
        private int timeOut = 30000;

        public Builder(Context context, String url, int position) {
            this.context = context;
            this.url = url;
            this.position = position;
            // Defaults to the app's cache directory, so build() has a directory even when
            // setDirectory is never called.
            this.directory = context.getCacheDir().getAbsolutePath();
        }

        public Builder setDirectory(String directory) {
            this.directory = directory;
            return this;
        }

        /**
         * Same as setDirectory under another name.
         */
        public Builder setDestination(String directory) {
            return setDirectory(directory);
        }

        /**
         * The extension may come with or without its dot: the file is saved as base + "." + ext.
         */
        public Builder setFileName(String fileName, String extension) {
            this.fileName = fileName;
            // One leading dot is stripped: ".pdf" becomes "pdf", "pdf" stays "pdf", and null stays
            // null.
            this.extension = extension != null && extension.startsWith(".") ? extension.substring(1) : extension;
            return this;
        }

        public Builder setListener(DownloadListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setTimeOut(int timeOut) {
            this.timeOut = timeOut;
            return this;
        }

        public Downloader build() {
            // The context goes in a WeakReference so the task does not keep it reachable; fileName
            // and extension stay null unless setFileName was called.
            return new Downloader(new app.download.task.DownloadTask(position, url, new WeakReference<>(context),
                    directory, timeOut, listener, null, fileName, extension));
        }
    }

    /**
     * Adds nothing to Builder; it lets callers write new Downloader.DownloadTask(context, url,
     * position) for the same builder.
     */
    public static class DownloadTask extends Builder {
        public DownloadTask(Context context, String url, int position) {
            super(context, url, position);
        }
    }
}
