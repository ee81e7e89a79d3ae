/*
 * Holds a selected user and a selected CreditAmount, plus two lists, amounts and subjectLessons,
 * each published through its own LiveData created on first use. Setters store the given list
 * itself in the field and then publish it, so the field and the observed value are one object.
 */
package app.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.model.CreditAmount;
import app.model.UserProfile2;

import java.util.ArrayList;
import java.util.List;

public class SubjectProgressState extends ViewModel {

    public UserProfile2 selectedUser;


    public CreditAmount selectedAmount;


    public List<CreditAmount> amounts = new ArrayList<>();
    public List<UserProfile2> subjectLessons = new ArrayList<>();
    public MutableLiveData<List<CreditAmount>> subjectProgressData;
    public MutableLiveData<List<UserProfile2>> subjectLessonsData;

    public SubjectProgressState() {
    }

    /**
     * First call publishes an empty list and replaces amounts with that new list.
     */
    public LiveData<List<CreditAmount>> getSubjectProgress() {
        if (subjectProgressData == null) {
            subjectProgressData = new MutableLiveData<>();
            setSubjectProgress(new ArrayList<>());
        }
        return subjectProgressData;
    }

    /**
     * The first call replaces subjectLessons with a fresh empty list and publishes it, dropping
     * anything written to the field directly before.
     */
    public LiveData<List<UserProfile2>> getSubjectLessons() {
        if (subjectLessonsData == null) {
            subjectLessonsData = new MutableLiveData<>();
            setSubjectLessons(new ArrayList<>());
        }
        return subjectLessonsData;
    }

    public void setSubjectProgress(List<CreditAmount> data) {
        if (subjectProgressData == null) {
            subjectProgressData = new MutableLiveData<>();
        }
        this.amounts = data;
        subjectProgressData.setValue(data);
    }
    /**
     * No copy is taken, so later edits by the caller change what observers hold.
     */
    public void setSubjectLessons(List<UserProfile2> data) {
        if (subjectLessonsData == null) {
            subjectLessonsData = new MutableLiveData<>();
        }
        this.subjectLessons = data;
        subjectLessonsData.setValue(data);
    }

}
