/*
 * Holds a list of UserProfile2 answers behind LiveData created on first use; each method creates
 * that LiveData if needed, changes answers and then publishes it.
 */
package app.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.model.UserProfile2;

import java.util.ArrayList;
import java.util.List;

public class AnswerListState extends ViewModel {

    public List<UserProfile2> answers = new ArrayList<>();
    public MutableLiveData<List<UserProfile2>> answersData;
    public boolean loading, changed;

    public AnswerListState() {}

    public LiveData<List<UserProfile2>> getAnswers() {
        if (answersData == null) {
            answersData = new MutableLiveData<>();
            setAnswers(new ArrayList<>());
        }
        return answersData;
    }

    /**
     * Edits the list in place and republishes the same list, and LiveData notifies on every
     * setValue, so observers still fire. position must be within 0..size-1.
     */
    public void replaceAnswer(int position, UserProfile2 answer) {
        if (answersData == null) {
            answersData = new MutableLiveData<>();
        }
        answers.set(position, answer);
        answersData.setValue(answers);
    }

    /**
     * Stores the caller's list itself, not a copy.
     */
    public void setAnswers(List<UserProfile2> data) {
        if (answersData == null) {
            answersData = new MutableLiveData<>();
        }
        this.answers = data;
        answersData.setValue(data);
    }


}
