/*
 * Callback for selecting a folder or a video, each with its list position.
 */
package h.a.a.listener;

import app.model.Attachment;
import app.model.FileAttachment;

public interface OnSelectionListener {

    void onFolderSelected(FileAttachment folder, int position);

    void onVideoSelected(Attachment video, int position);
}
