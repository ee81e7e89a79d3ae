/*
 * Shows the application's issue log in a text view, reloading it each time the floating button is
 * pressed.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.application.Milera;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import app.shared.core.ViewIds;

import java.util.HashMap;

public final class ShowIssuesActivity extends androidx.appcompat.app.AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_issues);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Looked up through findViewCached, so repeated lookups of the same id reuse the first
        // result.
        FloatingActionButton floatingActionButton = (FloatingActionButton) findViewCached(ViewIds.fab);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                reloadIssues();
                Snackbar.make(it, "Reloading issues", Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Reads the log text from the application object and puts it into the issues view. A null
     * result leaves the shown text as it was.
     */
    public final void reloadIssues() {
        Milera instance = Milera.getInstance();
        String contents = instance.readIssueLog();
        if (contents != null) {
            TextView issuesView = (TextView) findViewCached(ViewIds.tvIssues);
            if (issuesView != null) {
                issuesView.setText(contents);
            }
        }
    }

    /**
     * Maps a view id to its view. It is created on first use in findViewCached.
     */
    public HashMap viewCache;

    // Looks up a view by id once and keeps it for later calls.
    public View findViewCached(int ad) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        // If a lookup finds no view, null is stored too. The next call sees null again and repeats
        // the findViewById lookup.
        View view = (View) viewCache.get(ad);
        if (view == null) {
            view = findViewById(ad);
            viewCache.put(ad, view);
        }
        return view;
    }
}
