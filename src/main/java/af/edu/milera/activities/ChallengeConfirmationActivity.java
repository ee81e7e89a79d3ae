/*
 * Asks the user to confirm sending a quiz challenge to another user, then sends it over the shared
 * Socket.IO connection and moves on to the waiting screen. onCreate reads the opponent, the exam
 * and an offline flag from the nested bundle mBundle, binds the views and fills them through
 * populateViews. Accepting builds a challenge-request JSON payload from the stored profile and the
 * exam and emits it on the socket held by MileraService. It then forwards the same bundle keys to
 * ChallengeWaitingForOpponentActivity. The sendingChallengeRequest flag survives recreation
 * through the saved instance state and is checked before each send.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.application.Milera;
import af.edu.milera.services.MileraService;
import af.edu.milera.utils.PrefManager;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import io.socket.client.Socket;

import app.model.Exam;
import app.model.UserProfile2;
import milera.ui.base.BaseLanguageActivity;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ChallengeConfirmationActivity extends BaseLanguageActivity implements View.OnClickListener {

    public static final String TAG = ChallengeConfirmationActivity.class.getSimpleName();
    public PrefManager prefManager;
    /**
     * When true, the accept button does nothing; only cancel has an effect.
     */
    public boolean offlineChallenge;
    public TextView challengedName, challengerName;
    public TextView titleText;
    public Button cancelButton, acceptButton;
    public ImageView challengedImage, challengerImage;
    public TextView confirmationDescription, confirmationTitle;
    public Socket socket;
    /**
     * Set before a send starts and cleared when the send cannot go ahead; it is saved in
     * onSaveInstanceState.
     */
    public boolean sendingChallengeRequest;

    public UserProfile2 user;
    public Exam exam;

    public final void populateViews() {
        if (user != null && exam != null) {
            Glide.with(this)
                    .load(user.getThumbUrl())
                    .apply(RequestOptions.circleCropTransform())
                    .into(challengedImage);
            Glide.with(this)
                    .load(prefManager.getUserImage())
                    .apply(RequestOptions.circleCropTransform())
                    .into(challengerImage);

            challengedName.setText(user.getDisplayName());
            challengerName.setText(prefManager.getUserDisplayName());
            titleText.setText(exam.getTitle());
            // Each question counts as 24 seconds, split into minutes and leftover seconds. For
            // example, 7 questions give 168 seconds, which is 2 minutes and 48 seconds, and 10
            // questions give exactly 4 minutes and 0 seconds.
            int size = (exam.getQuestions() != null) ? exam.getQuestions().size() : 0;
            long durationInSeconds = 24 * size;
            long durationMinutes = durationInSeconds / 60;
            long remainingSeconds = durationInSeconds - 60 * durationMinutes;
            // The format string comes from the current language's resources, but Locale.ENGLISH
            // keeps the numbers in ASCII digits.
            String confirmationText = String.format(Locale.ENGLISH, getString(R.string.challenge_confirmation_description), size, (int) durationMinutes, (int) remainingSeconds);

            confirmationDescription.setText(confirmationText);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge_confirmation);
        if (getIntent().hasExtra("mBundle") && getIntent().getBundleExtra("mBundle") != null) {
            Bundle extras = getIntent().getBundleExtra("mBundle");
            // Finishes only when neither exam nor user is present. If just one is there, the other
            // stays null, populateViews leaves the screen unfilled, and accept shows the retry
            // toast.
            if (!extras.containsKey("exam") && !extras.containsKey("user")) {
                Toast.makeText(this, R.string.network_problem_try_again, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            // The saved flag is restored only on this path, after the extras check has passed.
            if (savedInstanceState != null) {
                sendingChallengeRequest = savedInstanceState.getBoolean("isSendingChallengeRequest");
            }
            offlineChallenge = extras.getBoolean("isOfflineChallenge");
            user = extras.getParcelable("user");
            exam = extras.getParcelable("exam");
        } else {
            Toast.makeText(Milera.getInstance(), R.string.network_problem_try_again, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // prefManager must be assigned before populateViews runs, since that method reads the
        // current user's image and name from it.
        prefManager = PrefManager.getInstance(this);
        acceptButton = (Button) findViewById(R.id.btnAcceptChallenge);
        cancelButton = (Button) findViewById(R.id.btnCancelChallenge);
        challengedImage = (ImageView) findViewById(R.id.ivChallengedImage);
        challengerImage = (ImageView) findViewById(R.id.ivChallengerImage);
        challengedName = (TextView) findViewById(R.id.tvChallengedName);
        challengerName = (TextView) findViewById(R.id.tvChallengerName);
        titleText = (TextView) findViewById(R.id.tvTitle);
        confirmationTitle = (TextView) findViewById(R.id.tvChallengeConfirmationTitle);
        confirmationDescription = (TextView) findViewById(R.id.tvChallengeConfirmationDescription);

        acceptButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        populateViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isSendingChallengeRequest", sendingChallengeRequest);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnAcceptChallenge) {

            if (!offlineChallenge) {
                // A tap while a send is already marked as in progress clears the flag and shows a
                // wait message, so the following tap may emit again.
                if (!sendingChallengeRequest) {
                    sendingChallengeRequest = true;
                    if (user != null && exam != null) {
                        Log.d(TAG, "onClick: toUserId: " + user.getId());
                        // Without a running service or socket, the flag is reset, the service is
                        // restarted and the user is asked to retry; the screen stays open.
                        if (MileraService.getInstance() != null && MileraService.getInstance().getSocket() != null) {
                            socket = MileraService.getInstance().getSocket();

                            String event = "challenge-request";
                            Log.d(TAG, "Emitting...");
                            JSONObject params = new JSONObject();
                            // If a put throws, the payload is still emitted with whatever fields
                            // were added before the failure.
                            try {
                                params.put("exam_id", exam.getId());
                                params.put("title", exam.getTitle());
                                params.put("from_user_id", prefManager.getUserId());
                                params.put("from_user_display_name", prefManager.getUserDisplayName());
                                params.put("from_user_thumburl", prefManager.getUserImage() == null ? "" : prefManager.getUserImage());
                                params.put("from_user_education", "");
                                params.put("to_user_id", user.getId());
                                params.put("to_user_display_name", user.getDisplayName());
                                params.put("action", 1);
                                params.put("language", prefManager.getLanguageName());
                            } catch (JSONException e) {
                                Milera.getInstance().logException(ChallengeConfirmationActivity.class, e);
                                Log.e(TAG, "onClick: " + e.getMessage(), e);
                            }

                            Log.d(TAG, String.format("%s: before emit params: %s", event, params.toString()));
                            // The emit comes before connect; the Socket.IO client buffers events
                            // sent while disconnected and delivers them once the connection opens.
                            socket.emit(event, params);
                            socket.connect();
                        } else {
                            sendingChallengeRequest = false;
                            Milera.getInstance().restartMileraService();

                            Toast.makeText(Milera.getInstance(), R.string.network_problem_try_again, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Reached only after an emit. The same mBundle keys are passed on so the
                        // waiting screen can read them the same way, and this screen finishes so
                        // that back does not return to it.
                        Intent intent = new Intent(this, ChallengeWaitingForOpponentActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("isOfflineChallenge", offlineChallenge);
                        bundle.putParcelable("user", user);
                        bundle.putParcelable("exam", exam);
                        intent.putExtra("mBundle", bundle);
                        startActivity(intent);
                        finish();
                    } else {
                        sendingChallengeRequest = false;
                        Toast.makeText(Milera.getInstance(), R.string.network_problem_try_again, Toast.LENGTH_SHORT).show();
                        finish();
                    }

                } else {
                    sendingChallengeRequest = false;
                    Toast.makeText(Milera.getInstance(), R.string.please_wait_a_request_is_already_sent, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (id == R.id.btnCancelChallenge) {
            finish();
        }
    }
}
