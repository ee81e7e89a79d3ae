package app.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import app.model.FileAttachment2;

import java.io.File;
import java.util.ArrayList;

/**
 * Reads external image entries from MediaStore into FileAttachment2 items, with the most recently
 * modified first.
 */
public class MediaLoader extends androidx.loader.content.AsyncTaskLoader<ArrayList<FileAttachment2>> {

    public ArrayList<FileAttachment2> items ;
    public Context context;

    public MediaLoader(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void deliverResult(ArrayList<FileAttachment2> data) {
        // When isReset() is true the incoming list is released, but it is still stored and passed on
        // below.
        if (isReset()) {
            // Clean up the data as we have been given ownership of it.
            if (data != null) {
                releaseResources(data);
            }
        }
        // Hold a reference to the old data until the new data has been delivered.
        ArrayList<FileAttachment2> oldFeeds = items;
        items = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        // Release the old data as we don't need it any more.
        if (oldFeeds != null) {
            releaseResources(oldFeeds);
        }
    }

    @Override
    public ArrayList<FileAttachment2> loadInBackground() {
        ArrayList<FileAttachment2> videoFiles = new ArrayList<>();
        Cursor cursor = null;
        try {
            // fromCursor reads by position, so the projection puts the path at 1 and the name at 3.
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DISPLAY_NAME},
                    null, null, MediaStore.Video.Media.DATE_MODIFIED + " DESC");
            if (cursor != null) {
                Log.d("loader","cursor size:" + cursor.getCount());
                // moveToFirst() returns false if the cursor has 0 rows. Very handy for
                // "if there's anything to look at, look at it" conditionals.
                if (cursor.moveToFirst()) {
                    do {
                        FileAttachment2 item = fromCursor(cursor);
                        if (item != null) {
                            videoFiles.add(item);
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            // Return whatever was loaded so far.
        } finally {
            // This runs after both success and an exception, so the cursor is always closed.
            if (cursor != null) {
                cursor.close();
            }
        }
        return videoFiles;
    }

    public static FileAttachment2 fromCursor(Cursor cursor) {
        // Returns null for a missing or closed cursor, and E skips null entries.
        if (cursor == null || cursor.isClosed()) return null;
        // uri and path both come from column 1, and name comes from column 3.
        Uri uri = Uri.fromFile(new File(cursor.getString(1)));
        String path = cursor.getString(1);
        String name = cursor.getString(3);
        Log.d("MessageActivity","uri: " + uri);
        FileAttachment2 videoEntry = new FileAttachment2(uri, path, name);
        return videoEntry;
    }

    @Override
    public void onCanceled(ArrayList<FileAttachment2> data) {
        super.onCanceled(data);

        releaseResources(data);
    }

    @Override
    public void onReset() {
        super.onReset();
        onStopLoading();
        // Release the resources associated with 'items' if needed.
        if (items != null) {
            releaseResources(items);
            items = null;
        }
    }

    public void releaseResources(ArrayList<FileAttachment2> data) {
        // For a simple List, there is nothing to do. For something like a Cursor, we
        // would close it in this method. All resources associated with the Loader
        // should be released here.
    }

    @Override
    public void onStartLoading() {
        if (items != null) {
            deliverResult(items);
        }

        if (takeContentChanged() || items == null) {
            forceLoad();
        }
    }

    @Override
    public void onStopLoading() {
        cancelLoad();
    }
}
