/*
 * Owns a private list of WatchRecord items, published through LiveData made on first use, plus a
 * selection index and status flags. setItems copies its input into that same list instead of
 * adopting it, so the published list object stays the same across calls.
 */
package app.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.model.WatchRecord;

import java.util.ArrayList;
import java.util.List;

public class ItemSelectionState extends ViewModel {

    private ArrayList<WatchRecord> items = new ArrayList<>();
    public MutableLiveData<List<WatchRecord>> itemsData;

    // Flags de estat
    public boolean loading;
    public boolean dataLoaded;
    public boolean isReady = true;

    public int selectedIndex = -1;

    public ItemSelectionState() {}

    public LiveData<List<WatchRecord>> getItems() {
        if (itemsData == null) {
            itemsData = new MutableLiveData<>();
            setItems(new ArrayList<>());
        }
        return itemsData;
    }

    public void setItemAt(int index, WatchRecord item) {
        if (itemsData == null) {
            itemsData = new MutableLiveData<>();
        }
        // An index of -1, or one at or past the list size, is ignored: nothing changes and nothing
        // is published. Any other negative index reaches set and throws.
        if (index != -1) {
            if (index < items.size()) {
                items.set(index, item);
                itemsData.setValue(items);
            }
        }
    }

    public void setItems(List<WatchRecord> data) {
        if (itemsData == null) {
            itemsData = new MutableLiveData<>();
        }

        if (items == null) {
            items = new ArrayList<>();
        }

        // Copying into the owned list keeps later edits to the caller's list out of items. data
        // must not be null.
        items.clear();
        items.addAll(data);
        itemsData.setValue(items);
    }
}
