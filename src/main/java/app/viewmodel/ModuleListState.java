/*
 * Keeps a paged list of Post items and a loading flag, each published through LiveData created on
 * first use, plus a users list and status flags. addAll appends a page, and insertModule,
 * removeModule and replaceModule each edit one slot. setModules swaps in a whole new list. Each of
 * these methods ends by publishing the current posts list.
 */
package app.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.model.Post;
import app.model.UserProfile2;

import java.util.ArrayList;
import java.util.List;

public class ModuleListState extends ViewModel {

    public final ArrayList<UserProfile2> users = new ArrayList<>();
    /**
     * This is the same object as users, not a copy, so changes made through either name show in
     * both.
     */
    public final ArrayList<UserProfile2> modules = users;
    public List<Post> posts = new ArrayList<>();
    public MutableLiveData<List<Post>> modulesData;
    public MutableLiveData<Boolean> hasModulesData;
    public int page = 1;
    public boolean deletingPost = false;
    public boolean morePostsLoading = false;
    public boolean needsRefresh = true;
    public boolean postsLoading;
    public boolean followersLoading, followersLoaded;
    public boolean postsLoaded = false;

    public ModuleListState() {}

    /**
     * Appends to the current posts list, which after setModules is the caller's own list. data
     * must not be null.
     */
    public void addAll(List<Post> data) {
        if (modulesData == null) {
            modulesData = new MutableLiveData<>();
        }
        posts.addAll(data);
        modulesData.setValue(posts);
    }


    public LiveData<Boolean> getHasModules() {
        if (hasModulesData == null) {
            hasModulesData = new MutableLiveData<>();
            setHasModules(false);
        }
        return hasModulesData;
    }

    public LiveData<List<Post>> getModules() {
        if (modulesData == null) {
            modulesData = new MutableLiveData<>();
            setModules(new ArrayList<>());
        }
        return modulesData;
    }
    /**
     * Adds at position and shifts later posts up. position may equal size to append.
     */
    public void insertModule(int position, Post module) {
        if (modulesData == null) {
            modulesData = new MutableLiveData<>();
        }
        posts.add(position, module);
        modulesData.setValue(posts);
    }
    public void removeModule(int position) {
        if (modulesData == null) {
            modulesData = new MutableLiveData<>();
        }
        // The int argument selects List.remove(int), so the post is removed by index, not by
        // value.
        posts.remove(position);
        modulesData.setValue(posts);
    }

    /**
     * Keeps postsLoading equal to the value being published.
     */
    public void setHasModules(boolean data) {
        this.postsLoading = data;
        hasModulesData.setValue(data);
    }
    public void replaceModule(int position, Post module) {
        if (modulesData == null) {
            modulesData = new MutableLiveData<>();
        }
        posts.set(position, module);
        modulesData.setValue(posts);
    }

    /**
     * Adopts the caller's list, so addAll and the slot edits later change that list.
     */
    public void setModules(List<Post> data) {
        if (modulesData == null) {
            modulesData = new MutableLiveData<>();
        }
        this.posts = data;
        modulesData.setValue(data);
    }

}
