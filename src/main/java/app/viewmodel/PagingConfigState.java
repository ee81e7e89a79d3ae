package app.viewmodel;

import androidx.lifecycle.ViewModel;

import app.model.Attachment;
import app.model.FileAttachment2;

import java.util.ArrayList;

/**
 * Plain fields that are not observable. query starts null and pageSize starts at 2.
 */
public class PagingConfigState extends ViewModel {
    public int pageSize = 2;
    public String query = null;
    public ArrayList<FileAttachment2> fileAttachments = new ArrayList<>();
    public ArrayList<Attachment> attachments = new ArrayList<>();
    public boolean includeArchived = false;
    public long maxAgeDays = 2591940L;
    public boolean sortByDate = false;

    public PagingConfigState() {}

}
