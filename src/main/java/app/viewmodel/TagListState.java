/*
 * Plain holder for a list of Badge items; as a ViewModel it outlives configuration changes.
 */
package app.viewmodel;

import androidx.lifecycle.ViewModel;

import app.model.Badge;

import java.util.ArrayList;
import java.util.List;

public class TagListState extends ViewModel {

    public List<Badge> items = new ArrayList<>();

    public TagListState() {}

}
