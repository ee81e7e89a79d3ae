package app.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.model.Course;

public class TopicState extends ViewModel {
    public boolean isFetchPending = true;
    public Course course = null;
    public MutableLiveData<Course> topicData = new MutableLiveData<>();
    public boolean isLoaded;
    public boolean isFetching;
    public boolean isLikeInProgress;
    public int selectedVideoIndex;
    public boolean isSubscribeInProgress;

    public TopicState() {
    }

    /**
     * First call creates the LiveData and publishes the current course, which may be null.
     */
    public LiveData<Course> getTopic() {
        if (topicData == null) {
            topicData = new MutableLiveData<>();
            setTopic(course);
        }
        return topicData;
    }

    /**
     * Re-emits course unchanged so that observers redraw after it was edited in place.
     */
    public void refreshTopic() {
        if (topicData == null) {
            topicData = new MutableLiveData<>();
        }
        topicData.setValue(course);
    }
    public void setTopic(Course data) {
        if (topicData == null) {
            topicData = new MutableLiveData<>();
        }
        this.course = data;
        topicData.setValue(data);
    }
}
