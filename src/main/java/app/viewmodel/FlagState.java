/*
 * Carries two boolean signals, flagA and flagB. Each is stored in a plain field and mirrored in
 * LiveData that is created on first use with false as its first value. The named methods at the
 * end are aliases over these two flags.
 */
package app.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class FlagState extends ViewModel {
    public MutableLiveData<Boolean> flagAData;
    public MutableLiveData<Boolean> flagBData;
    public boolean flagA, flagB;
    public String inviteText;
    public boolean skipReselect = false;

    public LiveData<Boolean> getFlagA() {
        if (flagAData == null) {
            flagAData = new MutableLiveData<>();
            setFlagA(false);
        }
        return flagAData;
    }

    public LiveData<Boolean> getFlagB() {
        if (flagBData == null) {
            flagBData = new MutableLiveData<>();
            setFlagB(false);
        }
        return flagBData;
    }

    public void setFlagA(boolean data) {
        if (flagAData == null) {
            flagAData = new MutableLiveData<>();
        }
        this.flagA = data;
        flagAData.setValue(data);
    }

    public void setFlagB(boolean data) {
        if (flagBData == null) {
            flagBData = new MutableLiveData<>();
        }
        this.flagB = data;
        flagBData.setValue(data);
    }

    /**
     * getHomePressedAgain and setNewsFeedReselected both use flagA, so a value set through one is
     * seen through the other.
     */
    public LiveData<Boolean> getHomePressedAgain() { return getFlagA(); }
    public void setNewsFeedReselected(boolean data) { setFlagA(data); }
    /**
     * setRefreshNotifications and setNotificationsRead both write the flagB that
     * getRefreshNotifications observes, so either setter triggers the same observers.
     */
    public LiveData<Boolean> getRefreshNotifications() { return getFlagB(); }
    public void setRefreshNotifications(boolean data) { setFlagB(data); }
    public void setNotificationsRead(boolean data) { setFlagB(data); }


}
