/*
 * Stores a list of Contact entries as courses, with loading and error flags, and publishes the
 * list through LiveData made on first use.
 */
package app.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.model.Contact;
import app.model.Lesson;

import java.util.ArrayList;

public class CourseListState extends ViewModel {

    public ArrayList<Contact> courses = new ArrayList<>();
    public MutableLiveData<ArrayList<Contact>> coursesData;
    public boolean loading;
    public boolean firstLoad = true;
    public boolean hasError = false;    public Lesson video = null;

    public CourseListState() { }

    public LiveData<ArrayList<Contact>> getCourses() {
        if (coursesData == null) {
            coursesData = new MutableLiveData<>();
            // The first call publishes the current courses, which is the initial empty list unless
            // setCourses ran earlier.
            setCourses(courses);
        }
        return coursesData;
    }
    /**
     * Re-emits the same list so observers redraw after items inside it changed.
     */
    public void refreshCourses() {
        if (coursesData == null) {
            coursesData = new MutableLiveData<>();
        }
        coursesData.setValue(courses);
    }
    /**
     * Keeps the caller's list, not a copy.
     */
    public void setCourses(ArrayList<Contact> data) {
        if (coursesData == null) {
            coursesData = new MutableLiveData<>();
        }
        this.courses = data;
        coursesData.setValue(data);
    }
}
