/*
 * Feeds a ViewPager2 from a list of already-built fragment instances, handing out the one at each
 * page position. Replacing the list through setFragments redraws the pager.
 */
package app.adapter;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

public class PageFragmentAdapter extends FragmentStateAdapter {
    public List<Fragment> fragments;

    public PageFragmentAdapter(androidx.fragment.app.FragmentActivity fragmentActivity, List<Fragment> fragments) {
        super(fragmentActivity);
        this.fragments = fragments;
    }

    @Override
    public Fragment createFragment(int position) {
        // Returns the stored instance itself instead of building a new fragment, so page n is
        // always whatever object sits at index n.
        return fragments.get(position);
    }

    @Override
    public int getItemCount() {
        return fragments.size();
    }

    public void setFragments(List<Fragment> fragments){
        this.fragments = fragments;
        notifyDataSetChanged();
    }
}
