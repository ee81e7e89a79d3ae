/*
 * Holds one UserProfile as courseOwner, plus a Course and several status flags, and exposes
 * courseOwner through LiveData created on first use.
 */
package app.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.model.Course;
import app.model.UserProfile;

public class ChapterState extends ViewModel {

    public UserProfile courseOwner = null;
    public MutableLiveData<UserProfile> chapterData;
    public Course course = null;
    public boolean isLoading;
    public boolean needsRefresh = true;
    public boolean isFetched;
    public boolean hasError;
    public boolean isSubscribing;

    public ChapterState() {
    }

    public LiveData<UserProfile> getChapter() {
        if (chapterData == null) {
            chapterData = new MutableLiveData<>();
            // The first call publishes whatever courseOwner holds, which is null unless setChapter
            // ran earlier.
            refreshChapter();
        }
        return chapterData;
    }
    /**
     * Re-sends courseOwner unchanged, so observers redraw after the object was edited in place.
     */
    public void refreshChapter() {
        if (chapterData == null) {
            chapterData = new MutableLiveData<>();
        }
        chapterData.setValue(courseOwner);
    }

    public void setChapter(UserProfile data) {
        if (chapterData == null) {
            chapterData = new MutableLiveData<>();
        }
        this.courseOwner = data;
        chapterData.setValue(data);
    }
}
