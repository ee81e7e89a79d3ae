/*
 * Hosts a two-page pager with matching tabs and two entry points that open the institution
 * registration screen. onViewCreated builds the pager adapter over the fragments list, turns off
 * swiping and calls setupTabs, which fills that list with the two page fragments, binds the tabs
 * and opens the second page. Views are looked up through findViewCached, whose map is emptied in
 * onDestroyView so a new view hierarchy is not served views from the old one.
 */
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
import java.util.Objects;

import com.google.android.material.tabs.TabLayoutMediator;

import kotlin.Unit;

public final class LearningFragment extends Fragment {

    /**
     * Created in onViewCreated; setupTabs does nothing while it is null.
     */
    public PageFragmentAdapter pagerAdapter;
    /**
     * The adapter is built over this same list, and setupTabs clears and refills it before handing
     * it over again through setFragments.
     */
    public final ArrayList<Fragment> fragments = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            String param1 = args.getString("param1");
            String param2 = args.getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_learning, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        androidx.fragment.app.FragmentActivity activity = getActivity();
        ArrayList<Fragment> fragments = LearningFragment.this.fragments;
        LearningFragment.this.pagerAdapter = new PageFragmentAdapter(activity, fragments);
        ViewPager2 pagerLearning = (ViewPager2) LearningFragment.this.findViewCached(ViewIds.pagerLearning);
        pagerLearning.setAdapter(LearningFragment.this.pagerAdapter);
        ViewPager2 viewPager2 = (ViewPager2) LearningFragment.this.findViewCached(ViewIds.pagerLearning);
        // With swiping off, pages change only through the tabs or setCurrentItem.
        viewPager2.setUserInputEnabled(false);
        // setupTabs must run after the pager has its adapter, because TabLayoutMediator.attach
        // throws when the pager has none.
        LearningFragment.this.setupTabs();
        ((ConstraintLayout) LearningFragment.this.findViewCached(ViewIds.layoutRegisterInstitution)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // The registration layout and the More button open the same screen, with no
                // extras.
                Intent intent = new Intent(LearningFragment.this.getContext(), RegisterInstInfoActivity.class);
                LearningFragment.this.startActivity(intent);
            }
        });
        ((MaterialButton) LearningFragment.this.findViewCached(ViewIds.mbtnMore)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                Intent intent = new Intent(LearningFragment.this.getContext(), RegisterInstInfoActivity.class);
                LearningFragment.this.startActivity(intent);
            }
        });
    }

    public final void setupTabs() {

        if (pagerAdapter != null) {
            // Clearing first keeps repeated calls from stacking duplicate pages.
            fragments.clear();
            fragments.add(CourseOwnersFragment.companion.newInstance("", ""));
            fragments.add(CoursesFragment.companion.newInstance("", ""));
            if (pagerAdapter != null) {
                pagerAdapter.setFragments(fragments);
            }
            // Tab text comes from TabLabelConfigurator by position, in the same order as the two
            // fragments added above.
            new TabLayoutMediator((TabLayout) findViewCached(ViewIds.tabLearning), (ViewPager2) findViewCached(ViewIds.pagerLearning),  TabLabelConfigurator.INSTANCE).attach();
            ViewPager2 viewPager2 = (ViewPager2) findViewCached(ViewIds.pagerLearning);
            // Opens on the second page, index 1, rather than the first.
            viewPager2.setCurrentItem(1);
        }
    }

    public static final class Factory {

        public Factory() {
        }

        public final LearningFragment createInstance(String param1, String param2) {
            // Both values must be non-null, or requireNonNull throws NullPointerException with the
            // parameter name as message; they are stored under the keys onCreate reads.
            Objects.requireNonNull(param1, "param1");
            Objects.requireNonNull(param2, "param2");
            LearningFragment fragment = new LearningFragment();
            Bundle bundle = new Bundle();
            bundle.putString("param1", param1);
            bundle.putString("param2", param2);
            Unit unit = Unit.INSTANCE;
            fragment.setArguments(bundle);
            return fragment;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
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
     * Example: the first call for an id runs findViewById on the root and stores the result, and
     * later calls return the stored view; with no root it returns null and stores nothing, and a
     * stored null is looked up again on the next call.
     */
    public View findViewCached(int resId) {
        if (viewCache == null)
            viewCache = new HashMap();

        View view = (View) viewCache.get(resId);

        if (view == null) {
            View root = LearningFragment.this.getView();
            if (root == null) {
                return null;
            }
            view = root.findViewById(resId);
            viewCache.put(resId, view);
        }
        return view;
    }

    public static final LearningFragment newInstance(String param1, String param2) {
        return LearningFragment.Companion.createInstance(param1, param2);
    }

    /**
     * newInstance goes through this single shared Factory.
     */
    public static final Factory Companion = new Factory();
}
