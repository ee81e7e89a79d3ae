/*
 * Keeps a list of UserProfile chapters behind LiveData created on first use; setChapters copies
 * its input and publishes the copy, and the first getChapters call publishes null.
 */
package app.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.model.UserProfile;

import java.util.ArrayList;
import java.util.List;

public class ChapterListState extends ViewModel {

    public ArrayList<UserProfile> chapters = new ArrayList<>();
    public MutableLiveData<List<UserProfile>> chaptersData;
    public boolean isLoading;
    public boolean isDataLoaded;
    public int schoolId = 1;
    public boolean needsRefresh = true;

    public ChapterListState() {}

    public LiveData<List<UserProfile>> getChapters() {
        if (chaptersData == null) {
            chaptersData = new MutableLiveData<>();
            setChapters(null);
        }
        return chaptersData;
    }

    public void setChapters(List<UserProfile> data) {
        if (chaptersData == null) {
            chaptersData = new MutableLiveData<>();
        }
        // The copy keeps later edits to the caller's list out of chapters. A null input leaves
        // chapters null, so readers of the field must check for null.
        if (data != null) {
            this.chapters = new ArrayList<>(data);
        } else {
            this.chapters = null;
        }
        chaptersData.setValue(chapters);
    }

}
