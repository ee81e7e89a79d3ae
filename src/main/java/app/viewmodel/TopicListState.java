/*
 * Keeps a list of Course topics, with paging and reload flags, and publishes it through LiveData
 * made on first use.
 */
package app.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.model.Course;

import java.util.ArrayList;
import java.util.List;

public class TopicListState extends ViewModel {

    public ArrayList<Course> topics = new ArrayList<>();
    public MutableLiveData<List<Course>> topicsData;
    public boolean loading;
    public boolean loaded;
    public int page = 1;
    public boolean reloadRequested = true;
    public boolean isLoading, isLoaded, shouldReload = true;

    public TopicListState() {}

    public LiveData<List<Course>> getTopics() {
        if (topicsData == null) {
            topicsData = new MutableLiveData<>();
            // The first call publishes null, not an empty list, and sets topics to null, so
            // observers must handle null.
            setTopics(null);
        }
        return topicsData;
    }

    public void setTopics(List<Course> data) {
        if (topicsData == null) {
            topicsData = new MutableLiveData<>();
        }
        // Copies non-null input so later edits to the caller's list do not reach topics.
        if (data != null) {
            this.topics = new ArrayList<>(data);
        } else {
            this.topics = null;
        }
        topicsData.setValue(topics);
    }

}
