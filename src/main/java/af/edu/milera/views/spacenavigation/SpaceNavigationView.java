/*
 * Builds its children in code. Each addSpaceItem calls rebuild, which recreates every item view
 * and places the one centre button after the first half. itemIcons, itemTitles and itemBadges are
 * parallel lists indexed like spaceItems, filled by createItemView and read by updateSelection and
 * showBadgeAtIndex. currentItem, an item index or CENTER_INDEX, picks which item gets the active
 * colour. Because rebuild makes fresh views, badges shown before the last addSpaceItem are gone.
 * The iconsOnly flag carries over to new items.
 */
package af.edu.milera.views.spacenavigation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.main.core.views.spacenav.DensityUtils;
import app.main.core.views.spacenav.SpaceClickListener;
import app.main.core.views.spacenav.SpaceItem;

/**
 * A bottom bar of items with a round button in the middle: the first half of the items stand left
 * of it, the rest right. Selecting an item (by tap or changeCurrentItem) calls onItemClick, and
 * selecting the selected one again onItemReselected; the centre button calls onCenterClick.
 */
public class SpaceNavigationView extends LinearLayout {
    /**
     * Bundle key under which saveInstanceState and restoreInstanceState keep currentItem.
     */
    public static final String CURRENT_ITEM_KEY = "spaceNavigationView.currentItem";
    /** currentItem while the centre button is the selected one. */
    public static final int CENTER_INDEX = -1;

    public final int activeColor = Color.parseColor("#FF2196F3");
    public final int inactiveColor = Color.parseColor("#FF9E9E9E");

    /**
     * spaceItems holds the data; the three view lists below are rebuilt from it and always share
     * its indexes.
     */
    public final List<SpaceItem> spaceItems = new ArrayList<>();
    public final List<ImageView> itemIcons = new ArrayList<>();
    public final List<TextView> itemTitles = new ArrayList<>();
    public final List<TextView> itemBadges = new ArrayList<>();
    public ImageView centerButton;
    public SpaceClickListener spaceClickListener;
    /**
     * Starts at 0, so the first item is active once added; CENTER_INDEX matches no item and leaves
     * every item inactive.
     */
    public int currentItem = 0;
    public boolean iconsOnly;
    public boolean centerButtonSelectable;
    public boolean centerButtonIconFilterEnabled;

    public SpaceNavigationView(Context context) {
        super(context);
        init();
    }

    public SpaceNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // A background set in XML is kept; otherwise the bar is white.
        if (getBackground() == null)
            setBackgroundColor(Color.WHITE);
        int size = DensityUtils.dpToPx(48, getContext());
        centerButton = new ImageView(getContext());
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(activeColor);
        centerButton.setBackground(circle);
        centerButton.setImageResource(android.R.drawable.ic_input_add);
        centerButton.setScaleType(ImageView.ScaleType.CENTER);
        centerButton.setLayoutParams(new LayoutParams(size, size));
        centerButton.setOnClickListener(v -> {
            // A tap selects the centre only when it is selectable, but onCenterClick is called
            // either way.
            if (centerButtonSelectable) {
                currentItem = CENTER_INDEX;
                updateSelection();
            }
            if (spaceClickListener != null)
                spaceClickListener.onCenterClick();
        });
        rebuild();
    }

    /** Lays the items out again, the centre button after the first half. */
    private void rebuild() {
        removeAllViews();
        itemIcons.clear();
        itemTitles.clear();
        itemBadges.clear();
        // half rounds up: 5 items give 3, so three items sit left of the centre and two right; 4
        // items give two and two.
        int half = (spaceItems.size() + 1) / 2;
        for (int i = 0; i < spaceItems.size(); i++) {
            if (i == half)
                addView(centerButton);
            addView(createItemView(i));
        }
        // With 0 or 1 item the loop never reaches half, so the centre is added here: alone for 0
        // items, after the item for 1. For 2 or more, half is below the size and the loop has
        // already added it, so it appears exactly once.
        if (spaceItems.size() <= half)
            addView(centerButton);
        updateSelection();
    }

    private View createItemView(final int index) {
        SpaceItem item = spaceItems.get(index);
        int iconSize = DensityUtils.dpToPx(24, getContext());
        int badgeSize = DensityUtils.dpToPx(16, getContext());
        int padding = DensityUtils.dpToPx(6, getContext());

        LinearLayout itemView = new LinearLayout(getContext());
        itemView.setOrientation(VERTICAL);
        itemView.setGravity(Gravity.CENTER);
        itemView.setPadding(0, padding, 0, padding);
        // Zero width with weight 1 splits the room left by the fixed 48dp centre button equally
        // among the items.
        itemView.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0F));

        FrameLayout iconFrame = new FrameLayout(getContext());
        ImageView icon = new ImageView(getContext());
        icon.setImageResource(item.getItemIcon());
        // The frame is half a badge larger each way, and the icon is padded top and right by that
        // amount. The badge, anchored top-end, then overlaps the icon's corner. With a 16dp badge
        // the frame is 32dp and the padding 8dp.
        iconFrame.addView(icon, new FrameLayout.LayoutParams(iconSize + badgeSize / 2, iconSize + badgeSize / 2));
        icon.setPadding(0, badgeSize / 2, badgeSize / 2, 0);

        TextView badge = new TextView(getContext());
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(9);
        badge.setGravity(Gravity.CENTER);
        badge.setMinWidth(badgeSize);
        badge.setVisibility(GONE);
        iconFrame.addView(badge, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, badgeSize, Gravity.TOP | Gravity.END));
        itemView.addView(iconFrame);

        TextView title = new TextView(getContext());
        title.setText(item.getItemName());
        title.setTextSize(11);
        title.setGravity(Gravity.CENTER);
        // Reads the flag so that items added after showIconsOnly also come without titles.
        title.setVisibility(iconsOnly ? GONE : VISIBLE);
        itemView.addView(title);

        // Taps go through changeCurrentItem, so tap and code selection share the reselect and
        // click logic.
        itemView.setOnClickListener(v -> changeCurrentItem(index));
        itemIcons.add(icon);
        itemTitles.add(title);
        itemBadges.add(badge);
        return itemView;
    }

    private void updateSelection() {
        for (int i = 0; i < itemIcons.size(); i++) {
            // Only the item at currentItem is active; CENTER_INDEX or any index beyond the items
            // leaves all inactive.
            int color = i == currentItem ? activeColor : inactiveColor;
            itemIcons.get(i).setColorFilter(color);
            itemTitles.get(i).setTextColor(color);
        }
        // With the filter on, the centre icon is white while selected and light blue otherwise;
        // with it off, the icon keeps its own colours.
        if (centerButtonIconFilterEnabled)
            centerButton.setColorFilter(currentItem == CENTER_INDEX ? Color.WHITE : Color.parseColor("#FFE3F2FD"));
        else
            centerButton.clearColorFilter();
    }

    public void addSpaceItem(SpaceItem item) {
        spaceItems.add(item);
        rebuild();
    }

    public void setSpaceOnClickListener(SpaceClickListener listener) {
        spaceClickListener = listener;
    }

    /** Selects the item as a tap would, with the same callbacks. Out-of-range indexes are ignored. */
    public void changeCurrentItem(int index) {
        if (index < 0 || index >= spaceItems.size())
            return;
        String name = spaceItems.get(index).getItemName();
        // Choosing the selected item again changes nothing and only reports the reselect.
        if (index == currentItem) {
            if (spaceClickListener != null)
                spaceClickListener.onItemReselected(index, name);
            return;
        }
        currentItem = index;
        updateSelection();
        if (spaceClickListener != null)
            spaceClickListener.onItemClick(index, name);
    }

    public View getCenterButton() {
        return centerButton;
    }

    /** Marks the centre button selected, without a callback, when it is selectable. */
    public void setCenterButtonSelected() {
        if (!centerButtonSelectable)
            return;
        currentItem = CENTER_INDEX;
        updateSelection();
    }

    public void setCenterButtonSelectable(boolean selectable) {
        centerButtonSelectable = selectable;
    }

    public void setCenterButtonIconFilterEnabled(boolean enabled) {
        centerButtonIconFilterEnabled = enabled;
        updateSelection();
    }

    public void showIconsOnly() {
        iconsOnly = true;
        // Hides the titles that exist now; later items read the flag in createItemView.
        for (TextView title : itemTitles)
            title.setVisibility(GONE);
    }

    /** Shows count (99+ above 99) on the item in the given colour; a count under 1 hides it. */
    public void showBadgeAtIndex(int index, int count, int color) {
        // The range check uses itemBadges, which shares its indexes with the items.
        if (index < 0 || index >= itemBadges.size())
            return;
        TextView badge = itemBadges.get(index);
        if (count < 1) {
            badge.setVisibility(GONE);
            return;
        }
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(DensityUtils.dpToPx(8, getContext()));
        background.setColor(color);
        badge.setBackground(background);
        // Counts are capped for display, e.g. 150 shows "99+" and 7 shows "7".
        badge.setText(count > 99 ? "99+" : String.valueOf(count));
        badge.setVisibility(VISIBLE);
    }

    public void saveInstanceState(Bundle outState) {
        outState.putInt(CURRENT_ITEM_KEY, currentItem);
    }

    /**
     * Restores the index without calling the listener or checking its range; an index past the
     * items leaves every item inactive.
     */
    public void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(CURRENT_ITEM_KEY)) {
            currentItem = savedInstanceState.getInt(CURRENT_ITEM_KEY);
            updateSelection();
        }
    }
}
