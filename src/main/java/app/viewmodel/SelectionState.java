package app.viewmodel;

import androidx.lifecycle.ViewModel;

import app.model.FileAttachment2;

/**
 * Plain fields: capturedImagePath starts null, not empty.
 */
public class SelectionState extends ViewModel {
    public FileAttachment2 selectedSection;
    public String capturedImagePath = null;
    public boolean isRequestInProgress = false;

    public SelectionState() {}

}
