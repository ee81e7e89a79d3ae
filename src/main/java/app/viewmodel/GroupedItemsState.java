/*
 * Groups Institute entries by EducationLevel in institutionsByType and publishes one level's
 * entries at a time as groupedItems. The first getGroupedItems call shows the HIGHER_EDUCATIONS
 * level. filterByLevel switches levels by refilling groupedItems from the map. insertItem adds to
 * a level's list in the map and republishes a copy of that list.
 */
package app.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.model.EducationLevel;
import app.model.Institute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupedItemsState extends ViewModel {
    public int page = 1;
    public Map<EducationLevel, ArrayList<Institute>> institutionsByType = new HashMap<>();
    public ArrayList<Institute> groupedItems = new ArrayList<>();
    public boolean loading;
    public MutableLiveData<List<Institute>> groupedItemsData;

    public MutableLiveData<Boolean> hasItemsData;

    public GroupedItemsState() { }


    public LiveData<List<Institute>> getGroupedItems() {
        if (groupedItemsData == null) {
            groupedItemsData = new MutableLiveData<>();
            // On first access this publishes the HIGHER_EDUCATIONS entries, or an empty list if
            // the map has no entry for that level.
            filterByLevel(EducationLevel.HIGHER_EDUCATIONS);
        }
        return groupedItemsData;
    }

    public LiveData<Boolean> getHasItems() {
        if (hasItemsData == null) {
            hasItemsData = new MutableLiveData<>();
            setHasItems(false);
        }
        return hasItemsData;
    }

    public void insertItem(int position, Institute item, EducationLevel level) {
        if (groupedItemsData == null) {
            groupedItemsData = new MutableLiveData<>();
        }
        // If the level has no list in the map, the item is not added and nothing is published.
        if (institutionsByType.get(level)!=null) {
            // position must be in 0..size of that level's list, or add throws.
            institutionsByType.get(level).add(position, item);
            // A copy: filterByLevel clears groupedItems, which must not empty the map's list.
            this.groupedItems = new ArrayList<>(institutionsByType.get(level));
            groupedItemsData.setValue(groupedItems);
        }
    }

    public void setHasItems(boolean data) {
        this.loading = data;
        hasItemsData.setValue(data);
    }
    public void filterByLevel(EducationLevel level) {
        if (groupedItemsData == null) {
            groupedItemsData = new MutableLiveData<>();
        }
        if (groupedItems==null) {
            groupedItems = new ArrayList<>();
        }
        // Clears in place, so the list object observers already hold is reused and refilled rather
        // than replaced.
        groupedItems.clear();
        if (institutionsByType.get(level)!=null) {
            groupedItems.addAll(institutionsByType.get(level));
        }
        groupedItemsData.setValue(groupedItems);
    }

}
