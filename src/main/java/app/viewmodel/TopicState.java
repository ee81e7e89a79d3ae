package app.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.model.Course;

public class TopicState extends ViewModel {
    public boolean firstLoad = true;
    public Course topic = null;
    public MutableLiveData<Course> topicData;
    public boolean loaded;
    public boolean loading;
    public boolean hasError;
    public int topicIndex;
    public boolean empty;

    public TopicState() {
    }

    /**
     * First call creates the LiveData and publishes the current topic, which may be null.
     */
    public LiveData<Course> getTopic() {
        if (topicData == null) {
            topicData = new MutableLiveData<>();
            setTopic(topic);
        }
        return topicData;
    }

    /**
     * Re-emits topic unchanged so that observers redraw after it was edited in place.
     */
    public void refreshTopic() {
        if (topicData == null) {
            topicData = new MutableLiveData<>();
        }
        topicData.setValue(topic);
    }
    public void setTopic(Course data) {
        if (topicData == null) {
            topicData = new MutableLiveData<>();
        }
        this.topic = data;
        topicData.setValue(data);
    }
}
