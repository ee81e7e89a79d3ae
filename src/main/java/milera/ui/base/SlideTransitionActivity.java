/*
 * Base activity that plays a slide animation after each forward navigation and each finish or back
 * press.
 */
package milera.ui.base;

import af.edu.milera.R;

import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

public class SlideTransitionActivity extends BaseLanguageActivity {

    public void applyForwardTransition() {
        // overridePendingTransition must run right after startActivity or finish, which is why
        // each override below calls it after its super call.
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    public void applyBackTransition() {
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    public void finish() {
        super.finish();
        applyBackTransition();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        applyBackTransition();
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        // Only delegates; this overload runs solely for activities launched in persistable mode.
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        applyForwardTransition();
    }
}
