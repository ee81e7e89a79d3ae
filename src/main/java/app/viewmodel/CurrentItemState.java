/*
 * Holds the selected Course, a selected index and a list of Contact entries, each with a LiveData
 * twin created on first use. Every setter writes the plain field before calling setValue, so code
 * reading course, startPosition or courseList sees the same value observers get. startPosition is
 * shared by setSelectedIndex and getSelectedIndex, so a position set before the first
 * getSelectedIndex call is the value that call publishes.
 */
package app.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.model.Contact;
import app.model.Course;

import java.util.ArrayList;

public class CurrentItemState extends ViewModel {

    public Course course = null;
    public ArrayList<Contact> courseList = new ArrayList<>();
    public MutableLiveData<Course> selectedTopicData;
    /**
     * This has no getter; only setCourseList creates it, so it stays null until that runs.
     */
    public MutableLiveData<ArrayList<Contact>> courseListData;
    public boolean subscribed = false;

    /**
     * Starts at -1 and serves as the stored value behind selectedIndexData.
     */
    public int startPosition = -1;
    public MutableLiveData<Integer> selectedIndexData;

    public CurrentItemState() {}

    /**
     * First call publishes the current course, which may be null.
     */
    public LiveData<Course> getSelectedTopic() {
        if (selectedTopicData == null) {
            selectedTopicData = new MutableLiveData<>();
            setSelectedTopic(course);
        }
        return selectedTopicData;
    }

    /**
     * First call publishes the current startPosition, which is -1 unless it was set earlier.
     */
    public LiveData<Integer> getSelectedIndex() {
        if (selectedIndexData == null) {
            selectedIndexData = new MutableLiveData<>();
            setSelectedIndex(startPosition);
        }
        return selectedIndexData;
    }

    /**
     * Re-sends course unchanged so observers redraw after it was changed in place.
     */
    public void refreshSelectedTopic() {
        if (selectedTopicData == null) {
            selectedTopicData = new MutableLiveData<>();
        }
        selectedTopicData.setValue(course);
    }

    public void setSelectedTopic(Course data) {
        if (selectedTopicData == null) {
            selectedTopicData = new MutableLiveData<>();
        }
        this.course = data;
        selectedTopicData.setValue(data);
    }

    /**
     * Stores the caller's list itself; no copy is taken.
     */
    public void setCourseList(ArrayList<Contact> data) {
        if (courseListData == null) {

            courseListData = new MutableLiveData<>();
        }
        this.courseList = data;
        courseListData.setValue(data);
    }
    public void setSelectedIndex(int data) {
        if (selectedIndexData == null) {
            selectedIndexData = new MutableLiveData<>();
        }
        this.startPosition = data;
        selectedIndexData.setValue(data);
    }

}
