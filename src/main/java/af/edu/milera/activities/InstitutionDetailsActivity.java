/*
 * Shows one institution passed in the launching intent under the key "institution", and closes at
 * once when that extra is missing. The title, address, HTML description, average rating and icon
 * are filled into views found through a lazily built map from view ids to views. An app bar offset
 * listener shows the screen title only while the bar is fully collapsed, and keeps a flag that
 * survives recreation. The rating area and the floating button open the rating and comment
 * screens, each passing the same institution on.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.views.ratingbar.BaseRatingBar;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.model.Institute;

import app.shared.core.ViewIds;

import java.util.HashMap;

import com.bumptech.glide.RequestBuilder;

public final class InstitutionDetailsActivity extends androidx.appcompat.app.AppCompatActivity
        implements AppBarLayout.OnOffsetChangedListener {

    /**
     * Maps view ids to the views found by findCachedView; it is created on first use.
     */
    public HashMap _$_findViewCache;
    public Toolbar toolbar;
    public Institute institution;
    public CollapsingToolbarLayout collapsingToolbar;
    /**
     * True while the title is shown. Starting at true makes the first offset short of full
     * collapse blank the title.
     */
    public boolean isAppBarCollapsed = true;

    /**
     * Total scroll range of the app bar in pixels; -1 means it has not been measured yet.
     */
    public int scrollRange = -1;

    /**
     * Static reader of the institution field used by the click listeners, which read it at click
     * time rather than when they were created.
     */
    public static final Institute access$getInstitution$p(InstitutionDetailsActivity $this) {
        return $this.institution;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_institution_details);
        setSupportActionBar(this.toolbar);
        this.institution = getIntent().getParcelableExtra("institution");
        // finish only schedules closing; the else branch keeps the views from being filled when no
        // institution arrived.
        if (this.institution == null) {
            finish();
        } else {
            // Restores the collapse flag so the title logic continues after recreation. The scroll
            // range is not saved, since it differs per orientation, so it is measured again.
            if (savedInstanceState != null) {
                isAppBarCollapsed = savedInstanceState.getBoolean("isAppBarCollapsed");
                scrollRange = savedInstanceState.getInt("scrollRange", -1);
            }

            collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
            AppBarLayout appBar = (AppBarLayout) findViewById(R.id.app_bar);

            // From here on, every offset change drives the collapsed title through
            // onOffsetChanged.
            appBar.addOnOffsetChangedListener(this);
            TextView tvInstitutionTitle = (TextView) findCachedView(ViewIds.tvInstitutionTitle);
            String text = this.institution != null ? this.institution.getTitle() : null;
            tvInstitutionTitle.setText(text);
            TextView tvInstitutionAddress = (TextView) findCachedView(ViewIds.tvInstitutionAddress);
            text = this.institution != null ? this.institution.getAddress() : null;

            tvInstitutionAddress.setText(text);
            TextView tvInstitutionDescription = (TextView) findCachedView(ViewIds.tvInstitutionDescription);

            String htmlDescription = this.institution != null ? this.institution.getDescription() : null;
            // Html.fromHtml turns the markup into styled text, so tags in the description render
            // as formatting instead of appearing as text.
            tvInstitutionDescription.setText(Html.fromHtml(htmlDescription));
            BaseRatingBar rbInstitutionRating = (BaseRatingBar) findCachedView(ViewIds.rbInstitutionRating);
            Double reviewsAverage = this.institution != null ? this.institution.getReviewsAverage() : null;
            // The double average is narrowed to float, the type the rating bar takes.
            rbInstitutionRating.setRating((float) reviewsAverage.doubleValue());
            final RequestBuilder t;
            // Glide loads the icon URL into the toolbar background and shows the bundled
            // kabul_university drawable if the load fails.
            t = com.bumptech.glide.Glide.with(this).load(this.institution != null ? this.institution.getIconUrl() : null).error(R.drawable.kabul_university);
            final RequestBuilder item_rating = t;
            item_rating.into((ImageView) this.findCachedView(ViewIds.toolbar_background));

            // Both buttons start their screen with the institution under the same "institution"
            // key that this screen reads.
            findCachedView(ViewIds.ratingClick).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    Intent ratingActivityIntent = new Intent(InstitutionDetailsActivity.this, RateInstitutionActivity.class);
                    ratingActivityIntent.putExtra("institution", access$getInstitution$p(InstitutionDetailsActivity.this));
                    InstitutionDetailsActivity.this.startActivity(ratingActivityIntent);
                }
            });

            ((FloatingActionButton) findCachedView(ViewIds.fab)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    Intent commentActivityIntent = new Intent(InstitutionDetailsActivity.this, CommentOnInstitutionActivity.class);
                    commentActivityIntent.putExtra("institution", access$getInstitution$p(InstitutionDetailsActivity.this));
                    InstitutionDetailsActivity.this.startActivity(commentActivityIntent);
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the collapse flag is written, and its key must match the key read in onCreate.
        outState.putBoolean("isAppBarCollapsed", isAppBarCollapsed);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // The range is measured on the first callback and reused for later ones.
        if (this.scrollRange == -1) {
            this.scrollRange = appBarLayout.getTotalScrollRange();
        }

        // verticalOffset is 0 when the bar is fully expanded and the negative scroll range when it
        // is fully collapsed. With a range of 300, an offset of -300 gives 0, which sets the title
        // and the flag. An offset of -120 gives 180; if the flag is true, the title becomes a
        // single space and the flag clears, and later offsets do nothing until the bar collapses
        // again.
        if (this.scrollRange + verticalOffset == 0) {
            this.collapsingToolbar.setTitle(this.getString(R.string.title_activity_institution_details));
            this.isAppBarCollapsed = true;
        } else if (this.isAppBarCollapsed) {
            this.collapsingToolbar.setTitle(" ");
            this.isAppBarCollapsed = false;
        }

    }

    /**
     * The first call for an id runs findViewById and stores the result; later calls return the
     * stored view. A null result is stored too, but reading it back gives null again, so that id
     * is looked up anew on every call.
     */
    public View findCachedView(int i) {
        if (_$_findViewCache == null) {
            _$_findViewCache = new HashMap();
        }

        View view = (View) _$_findViewCache.get(Integer.valueOf(i));
        if (view == null) {
            view = findViewById(i);
            _$_findViewCache.put(Integer.valueOf(i), view);
        }

        return view;
    }
}
