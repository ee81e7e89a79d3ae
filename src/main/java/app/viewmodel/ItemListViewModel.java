/*
 * Keeps a list of posts and a loading flag and publishes both through LiveData, next to paging,
 * query and filter fields that callers read and write directly. The getters create their LiveData
 * lazily and seed it with an empty list or false. Each mutator also creates the list LiveData if
 * it is missing, changes itemList in place and republishes that same list instance with setValue,
 * which LiveData requires on the main thread.
 */
package app.viewmodel;

import androidx.lifecycle.LiveData;

import app.model.Post;
import app.model.UserProfile2;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;

public class ItemListViewModel extends ViewModel {
    public List<Post> itemList = new ArrayList<>();
    public MutableLiveData<List<Post>> items;
    public MutableLiveData<Boolean> loadingState;

    public int currentPage = 1;
    public boolean user;
    public boolean hasMore;
    public boolean enabled;
    public String query;
    public boolean refreshing;
    public UserProfile2 filter;
    public boolean loading;

    public ItemListViewModel() {
        enabled = true;
        query = "";
    }

    public LiveData<List<Post>> getItems() {
        if (items == null) {
            items = new MutableLiveData<>();
            setItemList(new ArrayList<>());
        }
        return items;
    }

    public LiveData<Boolean> getLoadingState() {
        if (loadingState == null) {
            loadingState = new MutableLiveData<>();
            setLoading(false);
        }
        return loadingState;
    }

    /**
     * The given list is stored without a copy, so later addItems, removeItem, insertItem and
     * replaceItem calls modify the caller's list.
     */
    public void setItemList(List<Post> itemList) {
        if (items == null) {
            items = new MutableLiveData<>();
        }
        this.itemList = itemList;
        items.setValue(itemList);
    }

    public void setLoading(boolean loading) {
        if (loadingState == null) {
            loadingState = new MutableLiveData<>();
        }
        this.loading = loading;
        loadingState.setValue(loading);
    }

    public void addItems(List<Post> newItems) {
        if (items == null) {
            items = new MutableLiveData<>();
        }
        itemList.addAll(newItems);
        items.setValue(itemList);
    }

    /**
     * This is the index overload of remove; an index outside 0 to size minus 1 throws
     * IndexOutOfBoundsException before anything is published.
     */
    public void removeItem(int index) {
        if (items == null) {
            items = new MutableLiveData<>();
        }
        itemList.remove(index);
        items.setValue(itemList);
    }

    public void insertItem(int index, Post item) {
        if (items == null) {
            items = new MutableLiveData<>();
        }
        itemList.add(index, item);
        items.setValue(itemList);
    }

    public void replaceItem(int index, Post item) {
        if (items == null) {
            items = new MutableLiveData<>();
        }
        itemList.set(index, item);
        items.setValue(itemList);
    }
}
