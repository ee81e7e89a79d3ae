package app.util.picker;

import android.net.Uri;

/**
 * Callbacks of FilePicker. The picker calls showUploadDialog, onPickiProgress and onFileSelected;
 * hosts that implement the other names (onPickingStarted, onFilePicked) get the call handed on.
 */
public interface FilePickerListener {

    void onPickiProgress(int progress);

    default void showUploadDialog() {
        onPickingStarted();
    }

    default void onPickingStarted() {
    }

    default void onFileSelected(String path, Uri uri, boolean isCloudFile, boolean fromUnknownProvider,
                                boolean wasSuccessful, String reason) {
        onFilePicked(path, uri, isCloudFile, fromUnknownProvider, wasSuccessful, reason);
    }

    default void onFilePicked(String path, Uri uri, boolean isCloudFile, boolean fromUnknownProvider,
                              boolean wasSuccessful, String reason) {
    }
}
