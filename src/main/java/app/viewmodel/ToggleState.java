/*
 * Plain holder for an enabled flag and an aboutUs text that starts as an empty string.
 */
package app.viewmodel;

import androidx.lifecycle.ViewModel;

public class ToggleState extends ViewModel {
    public boolean enabled = false;
    public String aboutUs = "";
}
