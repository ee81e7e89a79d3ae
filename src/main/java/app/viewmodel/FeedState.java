package app.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.model.ActivityNotification;

import java.util.ArrayList;
import java.util.List;

public class FeedState extends ViewModel {

    public List<ActivityNotification> categories = new ArrayList<>();
    public MutableLiveData<List<ActivityNotification>> categoriesData;
    public MutableLiveData<Boolean> hasCategoriesData;
    public boolean hasCategories = false, loaded = false, loading = false;
    public int page = 1;
    public boolean hasError = false;
    public boolean firstLoad = true;


    public FeedState() {}

    /**
     * Appends to categories, which after setCategories is the caller's own list. data must not be
     * null.
     */
    public void addCategories(List<ActivityNotification> data) {
        if (categoriesData == null) {
            categoriesData = new MutableLiveData<>();
        }
        categories.addAll(data);
        categoriesData.setValue(categories);
    }


    /**
     * First call publishes false. setHasCategories creates the LiveData too, so it may be called
     * first.
     */
    public LiveData<Boolean> getHasCategories() {
        if (hasCategoriesData == null) {
            hasCategoriesData = new MutableLiveData<>();
            setHasCategories(false);
        }
        return hasCategoriesData;
    }

    public LiveData<List<ActivityNotification>> getCategories() {
        if (categoriesData == null) {
            categoriesData = new MutableLiveData<>();
            setCategories(new ArrayList<>());
        }
        return categoriesData;
    }

    public void setHasCategories(boolean data) {
        if (hasCategoriesData == null) {
            hasCategoriesData = new MutableLiveData<>();
        }
        this.hasCategories = data;
        hasCategoriesData.setValue(data);
    }

    /**
     * position must be an existing index, or set throws IndexOutOfBoundsException.
     */
    public void replaceCategory(int position, ActivityNotification category) {
        if (categoriesData == null) {
            categoriesData = new MutableLiveData<>();
        }
        categories.set(position, category);
        categoriesData.setValue(categories);
    }

    /**
     * Stores the reference without copying. Observers receive this same list.
     */
    public void setCategories(List<ActivityNotification> data) {
        if (categoriesData == null) {
            categoriesData = new MutableLiveData<>();
        }
        this.categories = data;
        categoriesData.setValue(data);
    }


}
