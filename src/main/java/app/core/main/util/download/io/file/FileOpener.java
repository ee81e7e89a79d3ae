package app.core.main.util.download.io.file;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import af.edu.milera.services.MileraFileProvider;

import java.io.File;
import java.util.Locale;

/**
 * Opens a downloaded file in another app through MileraFileProvider. The helpers are static; the
 * Companion field carries the same helpers for the callers that go through FileOpener.Companion.
 */
public class FileOpener {

    public static final String AUTHORITY = "af.edu.milera.fileprovider";

    public static final Companion Companion = new Companion();

    /**
     * Whether a file of this name is in the app's external Downloads folder, where downloads go.
     */
    public static boolean isFileDownloaded(String name, Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return dir != null && name != null && new File(dir, name).exists();
    }

    /**
     * A file can be viewed once it is downloaded; until then it is offered for download.
     */
    public static boolean isViewable(String name, Context context) {
        return isFileDownloaded(name, context);
    }

    public static String getMimeType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String type = null;
        if (dot >= 0) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ENGLISH));
        }
        return type != null ? type : "*/*";
    }

    public static Intent getOpenIntent(File file, Context context) {
        Uri uri = MileraFileProvider.getUriForFile(context, AUTHORITY, file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, getMimeType(file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static Intent createOpenIntent(File file, Context context) {
        return getOpenIntent(file, context);
    }

    public static Intent createOpenFileIntent(File file, Context context) {
        return getOpenIntent(file, context);
    }

    public static Intent getOpenFileIntent(File file, Context context) {
        return getOpenIntent(file, context);
    }

    /**
     * Starts the app that views this type; with none installed a toast says so.
     */
    public static void open(File file, Context context) {
        try {
            context.startActivity(getOpenIntent(file, context));
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            Toast.makeText(context, "No app found to open " + file.getName(), Toast.LENGTH_SHORT).show();
        }
    }

    public static void openFile(File file, Context context) {
        open(file, context);
    }

    public static final class Companion {
        private Companion() {
        }

        public boolean isFileDownloaded(String name, Context context) {
            return FileOpener.isFileDownloaded(name, context);
        }

        public boolean isViewable(String name, Context context) {
            return FileOpener.isViewable(name, context);
        }

        public Intent getOpenIntent(File file, Context context) {
            return FileOpener.getOpenIntent(file, context);
        }

        public Intent getOpenFileIntent(File file, Context context) {
            return FileOpener.getOpenIntent(file, context);
        }

        public void open(File file, Context context) {
            FileOpener.open(file, context);
        }

        public void openFile(File file, Context context) {
            FileOpener.open(file, context);
        }
    }
}
