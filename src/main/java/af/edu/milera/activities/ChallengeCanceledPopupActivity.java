/*
 * Shows a popup telling the user that a challenge with another user was canceled, with that user's
 * name and round avatar. onCreate reads a UserProfile2 under the key user from the nested bundle
 * mBundle. If the bundle or the key is missing, it shows a retry toast and finishes before any
 * view is bound. The only button closes the popup.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.application.Milera;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import app.model.UserProfile2;
import milera.ui.base.BaseLanguageActivity;

public class ChallengeCanceledPopupActivity extends BaseLanguageActivity implements View.OnClickListener {
    public TextView challengedName;
    public ImageView challengedImage;
    public TextView titleText;
    public Button cancelButton;

    /**
     * Stays null when the parcelable under user is null; populateViews then leaves the views
     * untouched.
     */
    public UserProfile2 user;

    public final void populateViews() {
        if (user != null) {
            challengedName.setText(user.getDisplayName());
            titleText.setText(R.string.challenge_canceled_title);

            // Glide ties the load to this activity's lifecycle and crops the thumbnail into a
            // circle.
            Glide.with(this)
                    .load(user.getThumbUrl())
                    .apply(RequestOptions.circleCropTransform())
                    .into(challengedImage);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge_canceled_popup);

        // Returning right after finish matters: the views below are never looked up, so
        // populateViews must not run in that case.
        if (getIntent().hasExtra("mBundle") && getIntent().getBundleExtra("mBundle") != null) {
            Bundle extras = getIntent().getBundleExtra("mBundle");
            if (!extras.containsKey("user")) {
                Toast.makeText(this, R.string.network_problem_try_again, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            user = extras.getParcelable("user");

        } else {
            Toast.makeText(Milera.getInstance(), R.string.network_problem_try_again, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        cancelButton = (Button) findViewById(R.id.btnCancelChallenge);
        challengedImage = (ImageView) findViewById(R.id.ivChallengedImage);
        challengedName = (TextView) findViewById(R.id.tvChallengedName);
        titleText = (TextView) findViewById(R.id.tvTitle);

        cancelButton.setOnClickListener(this);

        populateViews();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnCancelChallenge) {
            finish();
        }
    }
}
