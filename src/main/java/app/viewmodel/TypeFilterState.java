/*
 * Tracks two QuestionBundle lists, typeFilters and typeItems, plus creating-exam and loading
 * flags, each mirrored into LiveData created on first use. Getters publish an empty list or false
 * on their first call. Setters store the value in the plain field and then publish it. allBundles
 * and displayedBundles are second names for the two lists, and the setters reassign each pair
 * together so it keeps pointing at one list.
 */
package app.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.model.QuestionBundle;

import java.util.ArrayList;
import java.util.List;

public class TypeFilterState extends ViewModel {

    public boolean isLoading = false;
    public boolean pendingInitialFetch = true;
    public List<QuestionBundle> typeFilters = new ArrayList<>();
    public List<QuestionBundle> typeItems = new ArrayList<>();
    /**
     * These start as the same objects as typeFilters and typeItems. setTypeFilters and
     * setTypeItems reassign both names at once to keep each pair on one list.
     */
    public List<QuestionBundle> allBundles = typeFilters, displayedBundles = typeItems;
    public MutableLiveData<List<QuestionBundle>> typeFiltersData;
    public MutableLiveData<List<QuestionBundle>> typeItemsData;
    public MutableLiveData<Boolean> creatingExamData;
    public MutableLiveData<Boolean> loadingData;

    public boolean isRefreshing = false;

    public boolean creatingExam = false;
    public boolean hasTypeB = false;

    public TypeFilterState() {}

    public LiveData<List<QuestionBundle>> getTypeItems() {
        if (typeItemsData == null) {
            typeItemsData = new MutableLiveData<>();
            // The first call points both typeItems and displayedBundles at one new empty list.
            setTypeItems(new ArrayList<>());
        }
        return typeItemsData;
    }
    public LiveData<Boolean> getCreatingExam() {
        if (creatingExamData == null) {
            creatingExamData = new MutableLiveData<>();
            setCreatingExam(false);
        }
        return creatingExamData;
    }

    public LiveData<Boolean> getLoading() {
        if (loadingData == null) {
            loadingData = new MutableLiveData<>();
            setLoading(false);
        }
        return loadingData;
    }
    public LiveData<List<QuestionBundle>> getTypeFilters() {
        if (typeFiltersData == null) {
            typeFiltersData = new MutableLiveData<>();
            setTypeFilters(new ArrayList<>());
        }
        return typeFiltersData;
    }
    public void setCreatingExam(boolean data) {
        if (creatingExamData == null) {
            creatingExamData = new MutableLiveData<>();
        }
        this.creatingExam = data;
        // Publishes the field just written, which equals data.
        creatingExamData.setValue(creatingExam);
    }
    public void setLoading(boolean data) {
        if (loadingData == null) {
            loadingData = new MutableLiveData<>();
        }
        this.isLoading = data;
        loadingData.setValue(data);
    }

    public void setTypeItems(List<QuestionBundle> data) {
        if (typeItemsData == null) {
            typeItemsData = new MutableLiveData<>();
        }
        // The chained assignment points displayedBundles and typeItems at the caller's own list;
        // no copy is taken.
        this.typeItems = displayedBundles = data;
        typeItemsData.setValue(data);
    }

    public void setTypeFilters(List<QuestionBundle> data) {
        if (typeFiltersData == null) {
            typeFiltersData = new MutableLiveData<>();
        }
        // The chained assignment points allBundles and typeFilters at the caller's own list, so
        // edits through either name reach both.
        this.typeFilters = allBundles = data;
        typeFiltersData.setValue(data);
    }
}
