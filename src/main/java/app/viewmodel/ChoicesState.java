/*
 * Tracks a list of UserProfile2 choices and a has-choices boolean, each mirrored into its own
 * LiveData created on first use. Getters publish a default on their first call, an empty list or
 * false. Setters write the plain field first and then publish it, so the field and the observed
 * value match.
 */
package app.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.model.UserProfile2;

import java.util.ArrayList;
import java.util.List;

public class ChoicesState extends ViewModel {

    public boolean loaded = false, loading = false;
    public MutableLiveData<List<UserProfile2>> choicesData;
    public MutableLiveData<Boolean> hasChoicesData;
    public boolean hasChoices = false;
    public List<UserProfile2> choices = new ArrayList<>();

    public ChoicesState() {}

    public LiveData<Boolean> getHasChoices() {
        if (hasChoicesData == null) {
            hasChoicesData = new MutableLiveData<>();
            setHasChoices(false);
        }
        return hasChoicesData;
    }

    public LiveData<List<UserProfile2>> getChoices() {
        if (choicesData == null) {
            choicesData = new MutableLiveData<>();
            setChoices(new ArrayList<>());
        }
        return choicesData;
    }

    public void setHasChoices(boolean data) {
        if (hasChoicesData == null) {
            hasChoicesData = new MutableLiveData<>();
        }
        this.hasChoices = data;
        hasChoicesData.setValue(data);
    }
    /**
     * Edits the shared list in place and republishes the same reference. A position outside
     * 0..size-1 throws from List.set.
     */
    public void replaceChoice(int position, UserProfile2 choice) {
        if (choicesData == null) {
            choicesData = new MutableLiveData<>();
        }
        choices.set(position, choice);
        choicesData.setValue(choices);
    }

    /**
     * Keeps the caller's list as choices, so replaceChoice later edits that same list.
     */
    public void setChoices(List<UserProfile2> data) {
        if (choicesData == null) {
            choicesData = new MutableLiveData<>();
        }
        this.choices = data;
        choicesData.setValue(data);
    }


}
