/*
 * Supplies tab text by position for the learning pager, one shared instance serving as the
 * TabLayoutMediator strategy.
 */
package app.fragments;

import af.edu.milera.R;

import com.google.android.material.tabs.TabLayout;

import com.google.android.material.tabs.TabLayoutMediator;

public final class TabLabelConfigurator implements TabLayoutMediator.TabConfigurationStrategy {

    public static final TabLabelConfigurator INSTANCE = new TabLabelConfigurator();

    @Override
    public final void onConfigureTab(TabLayout.Tab tab, int position) {
        // Positions other than 0 and 1 match no case and keep the tab's existing text.
        switch (position) {
            case 0:
                tab.setText(R.string.title_activity_institutions);
                break;
            case 1:
                tab.setText(R.string.courses_title);
                break;
        }
    }
}
