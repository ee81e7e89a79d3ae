package app.viewmodel;

import androidx.lifecycle.ViewModel;

import app.model.Attachment;
import app.model.FileAttachment2;

import java.util.ArrayList;

/**
 * Plain fields that are not observable. cameraImagePath starts null and composerMode starts at 2.
 */
public class PagingConfigState extends ViewModel {
    public int composerMode = 2;
    public String cameraImagePath = null;
    public ArrayList<FileAttachment2> selectedImages = new ArrayList<>();
    public ArrayList<Attachment> selectedFiles = new ArrayList<>();
    public boolean isBusy = false;
    public long pollLength = 2591940L;
    public boolean isDocumentPick = false;

    public PagingConfigState() {}

}
