package app.viewmodel;

import androidx.lifecycle.ViewModel;

import app.model.Attachment;
import app.model.FileAttachment2;
import app.model.Post;

import java.util.ArrayList;

/**
 * Plain fields that are not observable. cameraImagePath starts null rather than empty, so readers must
 * handle null.
 */
public class ConfigState extends ViewModel {

    public Post post;
    public String cameraImagePath = null;
    public ArrayList<FileAttachment2> images = new ArrayList<>();
    public ArrayList<Attachment> files = new ArrayList<>();
    public boolean uploading = false;
    public long pollLength = 2591940L;
    public boolean attachingDocs = false;

    public ConfigState() {}

}
