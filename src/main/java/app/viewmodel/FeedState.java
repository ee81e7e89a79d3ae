/*
 * Keeps a paged feed of ActivityNotification items and a loading flag, each backed by LiveData
 * created on first use. setCategories replaces the list, addCategories appends a page to it and
 * replaceCategory edits one slot. Each of them republishes the notifications list so observers
 * redraw. The Notifications and Loading methods at the end only forward to the Categories methods,
 * so both sets of names drive the same LiveData.
 */
package app.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.model.ActivityNotification;

import java.util.ArrayList;
import java.util.List;

public class FeedState extends ViewModel {

    public List<ActivityNotification> notifications = new ArrayList<>();
    public MutableLiveData<List<ActivityNotification>> categoriesData;
    public MutableLiveData<Boolean> hasCategoriesData;
    public boolean isLoading = false, loaded = false, loading = false;
    /**
     * Starts at 1. Nothing in this class changes it, so callers advance it.
     */
    public int page = 1;
    public boolean hasError = false;
    public boolean firstLoad = true, refreshPending = true;
    public boolean isFetchingExam = false, isFollowPending = false, isSubscribing = false;


    public FeedState() {}

    /**
     * Appends to notifications, which after setCategories is the caller's own list. data must not be
     * null.
     */
    public void addCategories(List<ActivityNotification> data) {
        if (categoriesData == null) {
            categoriesData = new MutableLiveData<>();
        }
        notifications.addAll(data);
        categoriesData.setValue(notifications);
    }


    /**
     * The first call publishes false, and through setHasCategories it also resets isLoading and
     * loading.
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
        // The chained assignment sets loading first and then isLoading, so after this call both
        // flags match the published value.
        this.isLoading = loading = data;
        hasCategoriesData.setValue(data);
    }

    /**
     * Edits in place and republishes the same list. LiveData still notifies because every setValue
     * counts as a new version. position must be inside 0..size-1.
     */
    public void replaceCategory(int position, ActivityNotification category) {
        if (categoriesData == null) {
            categoriesData = new MutableLiveData<>();
        }
        notifications.set(position, category);
        categoriesData.setValue(notifications);
    }

    /**
     * Keeps the caller's list, so addCategories and replaceCategory later change that caller-owned
     * list.
     */
    public void setCategories(List<ActivityNotification> data) {
        if (categoriesData == null) {
            categoriesData = new MutableLiveData<>();
        }
        this.notifications = data;
        categoriesData.setValue(data);
    }

    public LiveData<List<ActivityNotification>> getNotifications() { return getCategories(); }
    public LiveData<List<ActivityNotification>> getNotificationsLiveData() { return getCategories(); }
    public void setNotifications(List<ActivityNotification> data) { setCategories(data); }
    public void addNotifications(List<ActivityNotification> data) { addCategories(data); }
    /**
     * getLoading and getLoadingLiveData return the same LiveData as getHasCategories, and
     * setLoading writes through setHasCategories.
     */
    public LiveData<Boolean> getLoading() { return getHasCategories(); }
    public LiveData<Boolean> getLoadingLiveData() { return getHasCategories(); }
    public void setLoading(boolean data) { setHasCategories(data); }

}
