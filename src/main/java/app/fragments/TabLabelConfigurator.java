package app.fragments;

import af.edu.milera.R;

import com.google.android.material.tabs.TabLayout;

import l.f.b.f.o0.a;

import s.r.d.g;

/**
 * Labels for the LearningFragment tabs by page position.
 */
public final class TabLabelConfigurator implements a.b {

    public static final TabLabelConfigurator INSTANCE = new TabLabelConfigurator();

    @Override
    public final void a(TabLayout.g tab, int position) {
        g.e(tab, "tab");
        // Must stay in step with the page order in LearningFragment.setupTabs; any other position
        // gets no label.
        switch (position) {
            case 0:
                tab.q(R.string.title_activity_institutions);
                break;
            case 1:
                tab.q(R.string.courses_title);
                break;
        }
    }
}
