package app.viewmodel;

import androidx.lifecycle.ViewModel;

import app.model.Attachment;
import app.model.FileAttachment2;
import app.model.Post;

import java.util.ArrayList;

/**
 * Plain fields that are not observable. searchTerm starts null rather than empty, so readers must
 * handle null.
 */
public class ConfigState extends ViewModel {

    public Post config;
    public String searchTerm = null;
    public ArrayList<FileAttachment2> fileAttachments = new ArrayList<>();
    public ArrayList<Attachment> attachments = new ArrayList<>();
    public boolean includeArchived = false;
    public long maxAgeDays = 2591940L;
    public boolean sortByDate = false;

    public ConfigState() {}

}
