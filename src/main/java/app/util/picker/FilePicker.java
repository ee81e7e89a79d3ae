/*
 * Turns a picked Uri into a local file path and reports back to the listener on the main thread.
 * resolvePath answers null and file Uris at once. Otherwise it classifies the authority as cloud,
 * known local or unknown, cancels any earlier copy and starts a thread running copy. Each copy
 * owns a Task whose cancelled flag is checked by the copy loop, the progress posts and deliver, so
 * a superseded or cancelled copy reports nothing.
 */
package app.util.picker;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;

import app.media.uri.UriUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Resolves a picked document Uri (ACTION_GET_CONTENT) to a local path. A file Uri is its own path;
 * any other Uri is copied into a temporary folder in the cache, with progress, and the copy's path
 * is reported. release() deletes the temporary copies.
 */
public class FilePicker {

    /**
     * Matched with startsWith, so any authority beginning with "media" counts as local too.
     */
    private static final String[] LOCAL_PROVIDERS = {
            "com.android.externalstorage.documents",
            "com.android.providers.downloads.documents",
            "com.android.providers.media.documents",
            "media"
    };
    /**
     * Checked before the local list, so a match here makes isUnknown false.
     */
    private static final String[] CLOUD_PROVIDERS = {
            "com.google.android.apps.docs",
            "com.dropbox",
            "com.microsoft.skydrive"
    };

    private final Activity activity;
    private FilePickerListener listener;
    /**
     * Carries progress and results from the copy thread to the listener on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Task task;

    /** One copy; cancelling it stops its loop and drops its result. */
    private static final class Task {
        /**
         * volatile because the copy thread reads it while cancel sets it from another thread.
         */
        volatile boolean cancelled;
    }

    public FilePicker(Activity activity, FilePickerListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public File getTempDir() {
        return new File(activity.getCacheDir(), "picked_files");
    }

    public void resolvePath(Uri uri, int sdkInt) {
        if (uri == null) {
            deliver(null, null, false, false, false, "No file was picked");
            return;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            String path = uri.getPath();
            // ok follows whether the Uri carried a path; the reason is empty on success.
            deliver(path, uri, false, false, path != null, path != null ? "" : "No path in the Uri");
            return;
        }
        // An absent authority becomes empty, which matches no prefix and so counts as unknown.
        String authority = uri.getAuthority() != null ? uri.getAuthority() : "";
        boolean isCloud = startsWithAny(authority, CLOUD_PROVIDERS);
        boolean isUnknown = !isCloud && !startsWithAny(authority, LOCAL_PROVIDERS);

        // Flags the previous copy before the new Task takes its place, so that copy's progress and
        // result are dropped.
        cancel();
        Task current = new Task();
        task = current;
        if (listener != null) listener.showUploadDialog();
        // The thread gets its own Task rather than reading the field, so it keeps checking its own
        // flag after the field is replaced.
        new Thread(() -> copy(current, uri, isCloud, isUnknown), "FilePicker").start();
    }

    /**
     * synchronized on the picker, so a new copy waits until an earlier one leaves; that earlier
     * one is already cancelled and stops at its next chunk.
     */
    private synchronized void copy(Task current, Uri uri, boolean isCloud, boolean isUnknown) {
        File dir = getTempDir();
        File file = new File(dir, UriUtils.getFileName(activity, uri));
        try {
            if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("Cannot create " + dir);
            // -1 when the provider gives no size, which turns progress reporting off.
            long total = getSize(uri);
            try (InputStream in = activity.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                if (in == null) throw new IllegalStateException("Cannot read " + uri);
                byte[] buffer = new byte[8192];
                long copied = 0;
                int lastPercent = -1;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Checked once per 8 KB chunk, so a cancel takes effect within one read.
                    if (current.cancelled) break;
                    out.write(buffer, 0, read);
                    copied += read;
                    if (total > 0) {
                        // For example, 4096 of 10000 bytes gives 40; a post happens only when the
                        // whole percent changes.
                        int percent = (int) (copied * 100 / total);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            handler.post(() -> {
                                // Rechecked on the main thread because the post may run after
                                // cancel or release.
                                if (listener != null && !current.cancelled) listener.onPickiProgress(percent);
                            });
                        }
                    }
                }
            }
            // A cancelled copy leaves no partial file and reports nothing.
            if (current.cancelled) {
                file.delete();
                return;
            }
            deliver(current, file.getAbsolutePath(), uri, isCloud, isUnknown, true, "");
        } catch (Exception e) {
            // Any failure deletes the partial file; the reason is the exception message, or "null"
            // when it has none.
            file.delete();
            if (!current.cancelled) deliver(current, null, uri, isCloud, isUnknown, false, String.valueOf(e.getMessage()));
        }
    }

    private long getSize(Uri uri) {
        // A missing cursor, an empty result, a null column or a provider exception all fall
        // through to -1.
        try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getLong(0);
        } catch (RuntimeException ignored) {
        }
        return -1;
    }

    /**
     * Used for the early answers of resolvePath, which have no Task and so cannot be cancelled.
     */
    private void deliver(String path, Uri uri, boolean isCloud, boolean isUnknown, boolean ok, String reason) {
        deliver(null, path, uri, isCloud, isUnknown, ok, reason);
    }

    private void deliver(Task current, String path, Uri uri, boolean isCloud, boolean isUnknown, boolean ok, String reason) {
        Runnable report = () -> {
            if (current != null && current.cancelled) return;
            if (listener != null) listener.onFileSelected(path, uri, isCloud, isUnknown, ok, reason);
        };
        // On the main thread the listener is called directly; from the copy thread the report is
        // posted.
        if (Looper.myLooper() == Looper.getMainLooper()) report.run();
        else handler.post(report);
    }

    private static boolean startsWithAny(String authority, String[] prefixes) {
        for (String prefix : prefixes) {
            if (authority.startsWith(prefix)) return true;
        }
        return false;
    }

    /**
     * Stops a running copy; nothing is reported for it.
     */
    public void cancel() {
        // Only sets the flag; the copy thread stops itself at its next chunk or check.
        if (task != null) task.cancelled = true;
        task = null;
    }

    /**
     * Stops any copy, deletes the temporary copies and lets go of the listener.
     */
    public void release() {
        cancel();
        // Deletes only the folder's direct entries; listFiles gives null when the folder does not
        // exist.
        File[] files = getTempDir().listFiles();
        if (files != null) {
            for (File file : files) file.delete();
        }
        // With the listener null, any report still queued finds nothing to call.
        listener = null;
    }
}
