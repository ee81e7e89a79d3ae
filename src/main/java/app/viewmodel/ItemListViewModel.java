package app.viewmodel;

import androidx.lifecycle.LiveData;

import app.model.Post;
import app.model.UserProfile2;

import j.r.b0;
import j.r.t_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the list state for an item list; every mutator hands the same itemList instance to items.
 */
public class ItemListViewModel extends b0 {
    public List<Post> itemList = new ArrayList<>();
    public t_2<List<Post>> items;
    public t_2<Boolean> loadingState;

    public int currentPage = 1;
    public boolean loadingMore;
    public boolean hasMore;
    public boolean enabled;
    public String query;
    public boolean refreshing;
    public UserProfile2 filter;
    public boolean loading;

    /**
     * The query starts as an empty string, so it is never null before first use.
     */
    public ItemListViewModel() {
        enabled = true;
        query = "";
    }

    public LiveData<List<Post>> getItems() {
        // On the first call this also replaces itemList with a new empty list, dropping anything
        // held before.
        if (items == null) {
            items = new t_2<>();
            setItemList(new ArrayList<>());
        }
        return items;
    }

    /**
     * The first call starts the state at false.
     */
    public LiveData<Boolean> getLoadingState() {
        if (loadingState == null) {
            loadingState = new t_2<>();
            setLoading(false);
        }
        return loadingState;
    }

    public void setItemList(List<Post> itemList) {
        if (items == null) {
            items = new t_2<>();
        }
        // The list is kept by reference, so later add, insert or remove calls change the caller's
        // list too.
        this.itemList = itemList;
        items.l(itemList);
    }

    public void setLoading(boolean loading) {
        if (loadingState == null) {
            loadingState = new t_2<>();
        }
        this.loading = loading;
        loadingState.l(loading);
    }

    public void addItems(List<Post> newItems) {
        if (items == null) {
            items = new t_2<>();
        }
        // A null newItems throws here, before items is touched.
        itemList.addAll(newItems);
        items.l(itemList);
    }

    public void removeItem(int index) {
        if (items == null) {
            items = new t_2<>();
        }
        // An index outside 0 to size - 1 throws and leaves items unchanged.
        itemList.remove(index);
        items.l(itemList);
    }

    public void insertItem(int index, Post item) {
        if (items == null) {
            items = new t_2<>();
        }
        // An index equal to size appends to the end.
        itemList.add(index, item);
        items.l(itemList);
    }

    public void replaceItem(int index, Post item) {
        if (items == null) {
            items = new t_2<>();
        }
        itemList.set(index, item);
        items.l(itemList);
    }
}
