package app.viewmodel;

import androidx.lifecycle.ViewModel;

import app.model.FileAttachment2;

/**
 * Plain fields: label starts null, not empty.
 */
public class SelectionState extends ViewModel {
    public FileAttachment2 selectedSection;
    public String label = null;
    public boolean hasSelection = false;

    public SelectionState() {}

}
