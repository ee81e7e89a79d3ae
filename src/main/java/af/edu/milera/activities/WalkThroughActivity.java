/*
 * Shows a swipeable walkthrough of four slides in a ViewPager2, with a worm-dots indicator bound
 * to the same pager. A page-change callback shows or hides the Prev and Next texts for the first,
 * middle and last pages. The adapter is built over the slides list while it is still empty.
 * addSlides then fills that list and passes it to the adapter at the end of onCreate. Views are
 * fetched through a small per-activity cache keyed by view id.
 */
package af.edu.milera.activities;

import af.edu.milera.R;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

import app.adapter.WalkthroughAdapter;
import app.model.EmptyRecord;

import java.util.ArrayList;
import java.util.HashMap;

public final class WalkThroughActivity extends AppCompatActivity {
    public final ArrayList<EmptyRecord> slides = new ArrayList<>();
    public WalkthroughAdapter adapter;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walk_through);

        adapter = new WalkthroughAdapter(this, slides);
        // Every lookup of R.id.pager goes through the cache, so these calls return the same pager
        // instance.
        final ViewPager2 pager = (ViewPager2) this._$_findCachedViewById(R.id.pager);
        if (pager != null) pager.setAdapter(adapter);

        final WormDotsIndicator wormDotsIndicator = (WormDotsIndicator) this._$_findCachedViewById(R.id.worm_dots_indicator);
        if (wormDotsIndicator != null) {
            final ViewPager2 pager1 = (ViewPager2) this._$_findCachedViewById(R.id.pager);
            wormDotsIndicator.setViewPager2(pager1);
        }

        final ViewPager2 pager2 = (ViewPager2) this._$_findCachedViewById(R.id.pager);
        if (pager2 != null) pager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                // With four slides, position 0 hides Prev, position 3 (getItemCount() - 1) hides
                // Next, and 1 or 2 show both. A single-slide pager matches the first branch only,
                // so Next stays visible there.
                if (position == 0) {
                    final TextView btnPrev = (TextView) WalkThroughActivity.this._$_findCachedViewById(R.id.btnPrev);
                    // INVISIBLE rather than GONE keeps the button's space, so the other button
                    // does not shift position as pages change.
                    btnPrev.setVisibility(View.INVISIBLE);

                    final TextView btnNext = (TextView) WalkThroughActivity.this._$_findCachedViewById(R.id.btnNext);
                    btnNext.setVisibility(View.VISIBLE);
                } else if (position == adapter.getItemCount() - 1) {
                    final TextView btnNext = (TextView) WalkThroughActivity.this._$_findCachedViewById(R.id.btnNext);
                    btnNext.setVisibility(View.INVISIBLE);

                    final TextView btnPrev = (TextView) WalkThroughActivity.this._$_findCachedViewById(R.id.btnPrev);
                    btnPrev.setVisibility(View.VISIBLE);
                } else {
                    final TextView btnPrev = (TextView) WalkThroughActivity.this._$_findCachedViewById(R.id.btnPrev);
                    btnPrev.setVisibility(View.VISIBLE);

                    final TextView btnNext = (TextView) WalkThroughActivity.this._$_findCachedViewById(R.id.btnNext);
                    btnNext.setVisibility(View.VISIBLE);

                }
            }
        });


        addSlides();
    }

    /**
     * Each call appends four more blank EmptyRecord slides to the list the adapter was built with,
     * so calling it twice yields eight.
     */
    public final void addSlides() {
        slides.add(new EmptyRecord());
        slides.add(new EmptyRecord());
        slides.add(new EmptyRecord());
        slides.add(new EmptyRecord());

        if (adapter != null) adapter.setItems(slides);
    }

    public HashMap _$_findViewCache;

    /**
     * Caches findViewById results by id in a lazily created map; an id that resolves to null is
     * stored as null and looked up again on the next call.
     */
    public View _$_findCachedViewById(final int viewId) {
        if (_$_findViewCache == null) {
            _$_findViewCache = new HashMap();
        }

        View view = (View)_$_findViewCache.get(viewId);
        if (view == null) {
            view = this.findViewById(viewId);
            _$_findViewCache.put(viewId, view);
        }

        return view;
    }
}
