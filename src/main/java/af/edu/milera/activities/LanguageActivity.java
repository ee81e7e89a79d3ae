/*
 * Lists Dari and Pashto, checks the row of the stored language and applies a new pick through a
 * full app restart. The "fromLauncher" flag in the "mBundle" extra marks the first-start visit. In
 * that case the back icon is hidden, back restarts the launcher, and even picking the current
 * language restarts instead of just closing.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import milera.ui.base.BaseLanguageActivity;
import h.a.a.listener.OnViewClickListener;
import app.model.CountedLabel;
import app.util.AppUtils;
import app.util.RecyclerTouchListener;

import java.util.ArrayList;

/**
 * Offers two languages. A tap stores the choice, reloads resources and restarts from
 * LauncherActivity in a fresh task, so screens built in the old language are discarded.
 */
public class LanguageActivity extends BaseLanguageActivity implements OnViewClickListener {

    public static final String TAG = BaseLanguageActivity.class.getSimpleName();
    public RecyclerView languageList;
    public ArrayList<CountedLabel> languages = new ArrayList<>();
    public LanguageAdapter adapter;
    public boolean fromLauncher;
    public PrefManager prefManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        Milera.getInstance();
        prefManager = PrefManager.getInstance(this);
        // The choice is marked as made as soon as the screen opens, so LauncherActivity will not
        // send the user here again even if they leave without tapping a row.
        prefManager.setLanguageChosen(true);
        // The two rows are added only when the list is empty, and each starts unselected until
        // selectCurrentLanguage runs.
        if (languages.size() == 0) {
            languages.add(new CountedLabel("fa", "دری", R.drawable.afghanistan, false));
            languages.add(new CountedLabel("ps", "پشتو", R.drawable.afghanistan, false));
        }

        languageList = findViewById(R.id.lvLanguage);
        languageList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new LanguageAdapter();
        languageList.setAdapter(adapter);
        languageList.addOnItemTouchListener(new RecyclerTouchListener(this, languageList, this));
        // selectCurrentLanguage needs the adapter assigned above, because it ends with a notify
        // call.
        selectCurrentLanguage();
        findViewById(R.id.ivBack).setOnClickListener(v -> LanguageActivity.this.onBackPressed());
        Log.d(TAG, "onCreate: Intent has mBundle: " + getIntent().hasExtra("mBundle"));
        if (getIntent().hasExtra("mBundle")) {
            Bundle mBundle = getIntent().getBundleExtra("mBundle");
            Log.d(TAG, "onCreate: mBundle: " + getIntent().getBundleExtra("mBundle"));
            if (mBundle != null) {
                Log.d(TAG, "onCreate: mBundle: : fromLauncher" + mBundle.getBoolean("fromLauncher"));
                // getBoolean defaults to false, so a bundle without the key counts as a visit that
                // did not come from the launcher.
                fromLauncher = mBundle.getBoolean("fromLauncher");
            }
        }
        if (fromLauncher)
            findViewById(R.id.ivBack).setVisibility(View.GONE);
    }


    /**
     * Unchecks every selected row and refreshes only the rows that changed.
     */
    public final void clearSelection() {
        if (languages.size() > 0) {
            for (int i = 0; i < languages.size(); i++) {
                if (languages.get(i).isSelected()) {
                    languages.get(i).setSelected(false);
                    adapter.notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * Checks the first row whose code equals the stored language; if none matches, no row is
     * checked.
     */
    public final void selectCurrentLanguage() {
        for (int j = 0; j < languages.size(); j++)
            if (prefManager.getLanguage().equals(languages.get(j).getCode())) {
                languages.get(j).setSelected(true);
                break;
            }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onViewLongClicked(View view, int position) {

    }

    @Override
    public void onViewClicked(View view, int position) {
        // The previous check mark is cleared before anything else, so only the tapped row can end
        // up checked.
        clearSelection();
        if (languages.size() > 0 && languages.get(position) != null) {
            // Picking the language already in use just closes the screen. On first start the
            // launcher has already finished, so the app is restarted even then.
            if (prefManager.getLanguage()
                    .equals(languages.get(position).getCode()) && !fromLauncher)
                finish();
            else {
                languages.get(position).setSelected(true);
                adapter.notifyItemChanged(position);
                prefManager.setLanguage(languages.get(position).getCode());
                // Resources are reloaded before LauncherActivity starts, so the new task is built
                // in the chosen language. The task-clearing flags drop every screen created in the
                // old one.
                AppUtils.loadLanguageResource(this);
                Intent launcherIntent = new Intent(this, LauncherActivity.class);
                launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(launcherIntent);
                finish();
            }
        }
    }


    @Override
    public void onBackPressed() {
        // On first start there is no earlier screen to go back to, so back restarts the launcher.
        // The launcher now moves on, because onCreate already marked the choice as made.
        if (fromLauncher) {
            Intent launcherIntent = new Intent(this, LauncherActivity.class);
            launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(launcherIntent);
            finish();
            return;
        }
        super.onBackPressed();
    }

    public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder> {

        /**
         * All rows share one view type.
         */
        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public void onBindViewHolder(@NonNull LanguageViewHolder holder, int position) {
            CountedLabel language = languages.get(position);
            // A failed flag image load is only logged, so the title and check mark are still
            // bound.
            try {
                com.bumptech.glide.Glide.with(LanguageActivity.this)
                        .load(language.getFlag())
                        .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform())
                        .into(holder.flag);
            } catch (Exception e) {
                Log.e(TAG, "onBindViewHolder: " + e.getMessage(), e);
            }
            holder.title.setText(language.getTitle());
            if (language.isSelected()) {
                holder.checkMark.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the check mark's space, so the row layout stays
                // the same whether checked or not.
                holder.checkMark.setVisibility(View.INVISIBLE);
            }
        }

        @NonNull
        @Override
        public LanguageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new LanguageViewHolder(LayoutInflater.from(LanguageActivity.this).inflate(R.layout.list_item_language, parent, false));
        }

        @Override
        public int getItemCount() {
            return languages.size();
        }

        public class LanguageViewHolder extends RecyclerView.ViewHolder {

            public TextView title;
            public ImageView flag, checkMark;

            public LanguageViewHolder(View itemView) {
                super(itemView);
                title = (TextView) itemView.findViewById(R.id.tvTitle);
                flag = (ImageView) itemView.findViewById(R.id.ivFlag);
                checkMark = (ImageView) itemView.findViewById(R.id.ivCheckMark);
            }
        }
    }

}
