package app.fragments;

import af.edu.milera.R;
import af.edu.milera.activities.RegisterInstInfoActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;

import app.adapter.PageFragmentAdapter;

import app.shared.core.ViewIds;

import java.util.ArrayList;
import java.util.HashMap;

import l.f.b.f.o0.a;

import s.m_2;
import s.r.d.g;

/**
 * Two-tab pager; both the register row and the more button open RegisterInstInfoActivity.
 */
public final class LearningFragment extends Fragment {

    public PageFragmentAdapter pagerAdapter;
    public final ArrayList<Fragment> fragments = new ArrayList<>();

    @Override
    public void C0(Bundle savedInstanceState) {
        super.C0(savedInstanceState);
        Bundle args = r();
        if (args != null) {
            String param1 = args.getString("param1");
            String param2 = args.getString("param2");
        }
    }

    @Override
    public View H0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        g.e(inflater, "inflater");
        return inflater.inflate(R.layout.fragment_learning, container, false);
    }

    @Override
    public void e1(View view, Bundle savedInstanceState) {
        g.e(view, "view");
        super.e1(view, savedInstanceState);
        j.o.d.d activity = j();
        g.c(activity);
        ArrayList<Fragment> fragments = LearningFragment.this.fragments;
        LearningFragment.this.pagerAdapter = new PageFragmentAdapter(activity, fragments);
        ViewPager2 pagerLearning = (ViewPager2) LearningFragment.this.findViewCached(ViewIds.pagerLearning);
        g.d(pagerLearning, "pagerLearning");
        pagerLearning.setAdapter(LearningFragment.this.pagerAdapter);
        ViewPager2 viewPager2 = (ViewPager2) LearningFragment.this.findViewCached(ViewIds.pagerLearning);
        g.d(viewPager2, "pagerLearning");
        // User swipes do not change the page.
        viewPager2.setUserInputEnabled(false);
        LearningFragment.this.setupTabs();
        ((ConstraintLayout) LearningFragment.this.findViewCached(ViewIds.layoutRegisterInstitution)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                Intent intent = new Intent(LearningFragment.this.t(), RegisterInstInfoActivity.class);
                LearningFragment.this.X1(intent);
            }
        });
        ((MaterialButton) LearningFragment.this.findViewCached(ViewIds.mbtnMore)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                Intent intent = new Intent(LearningFragment.this.t(), RegisterInstInfoActivity.class);
                LearningFragment.this.X1(intent);
            }
        });
    }

    /**
     * Does nothing until pagerAdapter is set. Page order must match the positions labelled in
     * TabLabelConfigurator: 0 is CourseOwnersFragment, 1 is CoursesFragment.
     */
    public final void setupTabs() {

        PageFragmentAdapter pageFragmentAdapter = pagerAdapter;
        if (pageFragmentAdapter != null) {
            fragments.add(CourseOwnersFragment.Companion.createInstance("", ""));
            fragments.add(CoursesFragment.Companion.createInstance("", ""));
            if (pagerAdapter != null) {
                pagerAdapter.setFragments(fragments);
            }
            // TabLabelConfigurator.INSTANCE supplies each tab's label by position.
            new a((TabLayout) findViewCached(ViewIds.tabLearning), (ViewPager2) findViewCached(ViewIds.pagerLearning),  TabLabelConfigurator.INSTANCE).a();
            ViewPager2 viewPager2 = (ViewPager2) findViewCached(ViewIds.pagerLearning);
            g.d(viewPager2, "pagerLearning");
            // Starts on the second page, the courses list.
            viewPager2.setCurrentItem(1);
        }
    }

    public static final class Factory {

        public Factory() {
        }

        public final LearningFragment createInstance(String param1, String param2) {
            g.e(param1, "param1");
            g.e(param2, "param2");
            LearningFragment fragment = new LearningFragment();
            Bundle bundle = new Bundle();
            bundle.putString("param1", param1);
            bundle.putString("param2", param2);
            m_2 unit = m_2.a;
            fragment.M1(bundle);
            return fragment;
        }
    }

    @Override
    public void K0() {
        super.K0();
        // Once cleared, the next lookup searches f0() again instead of returning a view from an
        // earlier tree.
        clearViewCache();
    }

    public HashMap viewCache;

    public void clearViewCache() {
        HashMap hashMap = LearningFragment.this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    /**
     * Caches lookups by resource id. Returns null without caching when f0() is null; a null from
     * findViewById is stored but reads back as null, so it is looked up again next time.
     */
    public View findViewCached(int resId) {
        if (viewCache == null)
            viewCache = new HashMap();

        View view = (View) viewCache.get(resId);

        if (view == null) {
            View root = LearningFragment.this.f0();
            if (root == null) {
                return null;
            }
            view = root.findViewById(resId);
            viewCache.put(resId, view);
        }
        return view;
    }

    /**
     * Same as calling Companion.createInstance.
     */
    public static final LearningFragment newInstance(String param1, String param2) {
        return LearningFragment.Companion.createInstance(param1, param2);
    }

    /**
     * Shared factory used by newInstance.
     */
    public static final Factory Companion = new Factory();
}
