package app.main.core.views.spacenav;

/**
 * Clicks on the SpaceNavigationView: the centre button, an item that was not selected, and the
 * selected item again.
 */
public interface SpaceClickListener {
    void onCenterClick();

    void onItemClick(int itemIndex, String itemName);

    void onItemReselected(int itemIndex, String itemName);
}
