/*
 * Splash screen that routes the user after a pause. On first start it goes to LanguageActivity;
 * otherwise it goes to MainActivity, CompleteProfileActivity or WelcomePageActivity, depending on
 * login and profile state.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.activities.auth.WelcomePageActivity;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import milera.ui.base.BaseLanguageActivity;
import app.util.AppUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

public class LauncherActivity extends BaseLanguageActivity {

    public PrefManager prefManager;

    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        Milera.getInstance();
        prefManager = PrefManager.getInstance(this);
        new FirebaseRemoteConfigSettings.Builder().build();
        if (prefManager.isLanguageChosen()) {
            handler = new Handler();
            // The next screen opens after 2500 ms. onDestroy removes the pending callback, so it
            // cannot start a screen once this activity is gone.
            handler.postDelayed(this::openNextScreen, 2500);
        } else {
            Intent languageIntent = new Intent(this, LanguageActivity.class);
            Bundle mBundle = new Bundle();
            mBundle.putBoolean("fromLauncher", true);
            languageIntent.putExtra("mBundle", mBundle);
            // The language screen starts in a fresh task with "fromLauncher" set, and this
            // activity finishes.
            languageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(languageIntent);
            finish();
        }
    }

    public final void openNextScreen() {
        Intent intent;
        if (prefManager.isLoggedIn()) {
            // A logged-in user needs both a valid name and a valid grade to reach MainActivity;
            // otherwise the profile must be completed first.
            if (AppUtils.isValidText(prefManager.getUserName()) && AppUtils.isValidText(prefManager.getUserGrade())) {
                intent = new Intent(this, MainActivity.class);
            } else {
                intent = new Intent(this, CompleteProfileActivity.class);
            }
        } else {
            intent = new Intent(this, WelcomePageActivity.class);
        }
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * Back does nothing here; the screen leaves only through the routing above.
     */
    @Override
    public void onBackPressed() {
    }
}
