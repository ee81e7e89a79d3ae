package app.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.model.Post;
import app.model.UserProfile2;

import java.util.ArrayList;
import java.util.List;

public class ModuleListState extends ViewModel {

    public ArrayList<UserProfile2> profiles = new ArrayList<>();
    public List<Post> modules = new ArrayList<>();
    public MutableLiveData<List<Post>> modulesData;
    public MutableLiveData<Boolean> hasModulesData;
    public int page = 1;
    public boolean hasError = false;
    public boolean refreshing = false;
    public boolean canLoadMore = true;
    public boolean hasModules;
    public boolean loading, loaded;
    public boolean empty = false;

    public ModuleListState() {}

    /**
     * Appends to the current modules list, which after setModules is the caller's own list. data
     * must not be null.
     */
    public void addAll(List<Post> data) {
        if (modulesData == null) {
            modulesData = new MutableLiveData<>();
        }
        modules.addAll(data);
        modulesData.setValue(modules);
    }


    /**
     * Call this before setHasModules, because that setter does not create hasModulesData.
     */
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
    public void insertModule(int position, Post module) {
        if (modulesData == null) {
            modulesData = new MutableLiveData<>();
        }
        modules.add(position, module);
        modulesData.setValue(modules);
    }
    /**
     * Removes by index, not by object, because position is an int. A position out of range throws.
     */
    public void removeModule(int position) {
        if (modulesData == null) {
            modulesData = new MutableLiveData<>();
        }
        modules.remove(position);
        modulesData.setValue(modules);
    }

    public void setHasModules(boolean data) {
        this.hasModules = data;
        hasModulesData.setValue(data);
    }
    public void replaceModule(int position, Post module) {
        if (modulesData == null) {
            modulesData = new MutableLiveData<>();
        }
        modules.set(position, module);
        modulesData.setValue(modules);
    }

    /**
     * Keeps the caller's list by reference, so later insert, remove and replace calls change that
     * same list.
     */
    public void setModules(List<Post> data) {
        if (modulesData == null) {
            modulesData = new MutableLiveData<>();
        }
        this.modules = data;
        modulesData.setValue(data);
    }

}
