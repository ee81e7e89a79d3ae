/*
 * These tests open the challenge screens offline, with a local sign-in and no reachable server.
 * Each screen gets an "mBundle" holding an opponent, an exam and questions made by the helpers
 * below, in the form its callers send. The tests check that it stays open, shows names, titles and
 * counts, and falls into its network-error state where it calls the server. Screens whose later
 * lifecycle steps are exercised are kept as ActivityControllers and taken through pause, stop and
 * destroy at the end.
 */
package af.edu.milera.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import af.edu.milera.R;
import af.edu.milera.activities.ChallengeActivity;
import af.edu.milera.activities.ChallengeActivityNew;
import af.edu.milera.activities.ChallengeCanceledPopupActivity;
import af.edu.milera.activities.ChallengeConfirmationActivity;
import af.edu.milera.activities.ChallengeReceivedPopupActivity;
import af.edu.milera.activities.ChallengeResultActivity;
import af.edu.milera.activities.ChallengeSourcesActivity;
import af.edu.milera.activities.ChallengeWaitingForOpponentActivity;
import af.edu.milera.activities.OfflineChallengeActivity;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.adapter.DirectChallengeAdapter;
import app.model.Exam;
import app.model.ExamNotification;
import app.model.Question;
import app.model.UserProfile2;
import app.viewmodel.ModuleListState;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The challenge screens open as their callers start them, and show their network-error states. */
@RunWith(RobolectricTestRunner.class)
public class ChallengeScreensTest extends OfflineScreenTest {

    /**
     * Every test runs as the same signed-in user, whose display name is then set to a full name.
     */
    @Before
    public void setUp() {
        signInAs("me1", "t", "Karim", "12");
        prefs.setUserDisplayName("Karim Rahimi");
    }

    /**
     * The opponent has a full name and is online; rows and in-game headers expect only its first
     * word, while confirmation and popups expect the whole name.
     */
    private static UserProfile2 opponent() {
        UserProfile2 user = new UserProfile2("op7", "Sara Noori", "");
        user.setName("Sara Noori");
        user.setOnline(true);
        return user;
    }

    /**
     * Builds n questions with ids q10, q11 and so on, four fixed choices, a score of 1 each and
     * correct indexes cycling 0, 1, 2, 3 through i % 4.
     */
    private static ArrayList<Question> questions(int n) {
        ArrayList<Question> list = new ArrayList<>();
        for (int i = 0; i < n; i++)
            list.add(new Question("q" + (10 + i), 1f, new ArrayList<>(Arrays.asList("a", "b", "c", "d")), "Question " + i, i % 4));
        return list;
    }

    /**
     * A type-2 exam of ten questions, the count behind the "1/10" counters and the 10 in the
     * confirmation text.
     */
    private static Exam exam() {
        Exam exam = new Exam();
        exam.setId("ex1");
        exam.setTitle("Biology");
        exam.setType(2);
        exam.setQuestions(questions(10));
        return exam;
    }

    private static Intent intent(Class<?> screen, Bundle mBundle) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("mBundle", mBundle);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void directChallengeRowOpensSourcesWhichShowTheNetworkError() {
        // The adapter is fed one user and hosted by a plain Activity, so the row's click must
        // start the sources screen from that host.
        ModuleListState data = new ModuleListState();
        data.users.add(opponent());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DirectChallengeAdapter adapter = new DirectChallengeAdapter(host, data);
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(host));
        list.setAdapter(adapter);
        host.setContentView(list, new FrameLayout.LayoutParams(400, 400));
        // RecyclerView creates view holders only after measure and layout, so without these two
        // calls position 0 would have no holder.
        list.measure(400, 400);
        list.layout(0, 0, 400, 400);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertNotNull(row);
        assertEquals("Sara", ((TextView) row.itemView.findViewById(R.id.tvFriendName)).getText().toString());
        row.itemView.findViewById(R.id.layoutDirectChallenge).performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(ChallengeSourcesActivity.class.getName(), started.getComponent().getClassName());

        ChallengeSourcesActivity sources = Robolectric.buildActivity(ChallengeSourcesActivity.class, started).setup().get();
        assertFalse(sources.isFinishing());
        // With no server the sources screen shows network_problem_try_again and hides its list.
        waitFor(() -> sources.findViewById(R.id.tvRspText).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.network_problem_try_again), text(sources, R.id.tvRspText));
        assertEquals(View.GONE, sources.findViewById(R.id.rvSources).getVisibility());
    }

    @Test
    public void confirmationWaitingAndCanceledPopupsShowTheOpponent() {
        Bundle b = new Bundle();
        b.putBoolean("isOfflineChallenge", false);
        b.putParcelable("user", opponent());
        b.putParcelable("exam", exam());
        ChallengeConfirmationActivity confirm = Robolectric.buildActivity(ChallengeConfirmationActivity.class,
                intent(ChallengeConfirmationActivity.class, b)).setup().get();
        assertFalse(confirm.isFinishing());
        assertEquals("Sara Noori", text(confirm, R.id.tvChallengedName));
        assertEquals("Biology", text(confirm, R.id.tvTitle));
        // The description is formatted with Locale.ENGLISH from 10, 4 and 0, and 10 matches the
        // exam's question count.
        assertEquals(String.format(Locale.ENGLISH, confirm.getString(R.string.challenge_confirmation_description), 10, 4, 0),
                text(confirm, R.id.tvChallengeConfirmationDescription));

        // The waiting screen is built from the same bundle; for an online challenge its offline
        // accept button stays gone.
        ActivityController<ChallengeWaitingForOpponentActivity> waiting = Robolectric.buildActivity(
                ChallengeWaitingForOpponentActivity.class, intent(ChallengeWaitingForOpponentActivity.class, b)).setup();
        assertFalse(waiting.get().isFinishing());
        assertEquals("Sara Noori", text(waiting.get(), R.id.tvChallengerName));
        assertEquals(View.GONE, waiting.get().findViewById(R.id.btnAcceptOfflineChallenge).getVisibility());
        // The controller is taken through to destroy before the next screen is built.
        waiting.pause().stop().destroy();

        // A copy of the bundle with isOfflineChallenge set shows the accept button, and clicking
        // it starts OfflineChallengeActivity as the first user.
        Bundle offline = new Bundle(b);
        offline.putBoolean("isOfflineChallenge", true);
        ActivityController<ChallengeWaitingForOpponentActivity> offlineWait = Robolectric.buildActivity(
                ChallengeWaitingForOpponentActivity.class, intent(ChallengeWaitingForOpponentActivity.class, offline)).setup();
        assertEquals(View.VISIBLE, offlineWait.get().findViewById(R.id.btnAcceptOfflineChallenge).getVisibility());
        offlineWait.get().findViewById(R.id.btnAcceptOfflineChallenge).performClick();
        Intent next = shadowOf(offlineWait.get()).getNextStartedActivity();
        assertEquals(OfflineChallengeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBundleExtra("mBundle").getBoolean("isFirstUser"));

        Bundle c = new Bundle();
        c.putParcelable("user", opponent());
        ChallengeCanceledPopupActivity canceled = Robolectric.buildActivity(ChallengeCanceledPopupActivity.class,
                intent(ChallengeCanceledPopupActivity.class, c)).setup().get();
        assertEquals("Sara Noori", text(canceled, R.id.tvChallengedName));
        assertEquals(app.getString(R.string.challenge_canceled_title), text(canceled, R.id.tvTitle));
    }

    @Test
    public void receivedPopupAcceptFailsQuietlyWithoutServer() throws Exception {
        // The JSON carries the fields given to ExamNotification.fromJson, addressed to the
        // signed-in user's id.
        JSONObject data = new JSONObject().put("exam_id", "ex1").put("action", 1).put("to_user_id", "me1")
                .put("title", "Biology").put("from_user_id", "op7").put("from_user_display_name", "Sara Noori")
                .put("from_user_thumburl", "").put("from_user_education", "");
        Bundle b = new Bundle();
        b.putParcelable("challenge", ExamNotification.fromJson(data));
        ActivityController<ChallengeReceivedPopupActivity> controller = Robolectric.buildActivity(
                ChallengeReceivedPopupActivity.class, intent(ChallengeReceivedPopupActivity.class, b)).setup();
        ChallengeReceivedPopupActivity popup = controller.get();
        assertEquals("Sara Noori", text(popup, R.id.tvChallengedName));
        assertEquals("Biology", text(popup, R.id.tvTitle));
        popup.findViewById(R.id.btnAcceptChallenge).performClick();
        // The flag is set as soon as accept is clicked, and clears once the failed request
        // returns; the popup stays open rather than closing.
        assertTrue(popup.viewModel.waitingForResponse);
        waitFor(() -> !popup.viewModel.waitingForResponse);
        assertFalse(popup.viewModel.waitingForResponse);
        assertFalse(popup.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void challengeScreensOpenWithTheExamAndPlayers() {
        // Questions travel both inside the exam and as a separate list under "questions".
        Bundle b = new Bundle();
        b.putParcelable("exam", exam());
        b.putParcelableArrayList("questions", questions(10));
        b.putParcelable("user", opponent());

        ActivityController<ChallengeActivity> online = Robolectric.buildActivity(ChallengeActivity.class,
                intent(ChallengeActivity.class, b)).setup();
        assertFalse(online.get().isFinishing());
        // The challenger header shows the signed-in user's first name, and the opponent's header
        // shows its first name.
        assertEquals("Karim", text(online.get(), R.id.tvNameChallenger));
        assertEquals("Sara", text(online.get(), R.id.tvNameChallenged));
        assertEquals("1/10", text(online.get(), R.id.tvQuestionCount));
        online.pause().stop().destroy();

        ActivityController<ChallengeActivityNew> single = Robolectric.buildActivity(ChallengeActivityNew.class,
                intent(ChallengeActivityNew.class, b)).setup();
        assertFalse(single.get().isFinishing());
        // The single-player screen is expected to show the text of the last of the ten questions.
        assertEquals("Question 9", text(single.get(), R.id.tvQuestion));
        single.pause().stop().destroy();

        // A copy of the bundle with isFirstUser added, the flag the offline waiting screen puts in
        // when accept is clicked.
        Bundle first = new Bundle(b);
        first.putBoolean("isFirstUser", true);
        ActivityController<OfflineChallengeActivity> offline = Robolectric.buildActivity(OfflineChallengeActivity.class,
                intent(OfflineChallengeActivity.class, first)).setup();
        assertFalse(offline.get().isFinishing());
        assertEquals("1/10", text(offline.get(), R.id.tvQuestionCount));
        offline.pause().stop().destroy();
    }

    @Test
    public void resultScreenShowsBothPlayersAndThePie() {
        Bundle b = new Bundle();
        b.putParcelable("user", opponent());
        b.putBoolean("isOpponentOnline", true);
        // Both players answered ten questions: 7 right with 7.5 for the user and 4 right with 4.0
        // for the opponent, each count shown in its own field.
        b.putInt("myTotalQuestions", 10);
        b.putInt("myCorrectAnswers", 7);
        b.putDouble("myScore", 7.5);
        b.putInt("oppTotalQuestions", 10);
        b.putInt("oppCorrectAnswers", 4);
        b.putDouble("oppScore", 4.0);
        b.putBoolean("isOfflineChallenge", false);
        b.putString("title", "Biology");
        b.putString("time", "02:10");
        ChallengeResultActivity result = Robolectric.buildActivity(ChallengeResultActivity.class,
                intent(ChallengeResultActivity.class, b)).setup().get();
        assertFalse(result.isFinishing());
        assertEquals("Biology", text(result, R.id.tvTitle));
        assertEquals("7", text(result, R.id.tvCorrectMyy));
        assertEquals("4", text(result, R.id.tvCorrectOpponent));
        assertEquals("7.5", text(result, R.id.tvScoreMyy));
        assertEquals("Sara", text(result, R.id.tvOpponentName));
        // The pie's first data set has two entries, and the share area is visible for this online
        // result.
        assertEquals(2, result.chartResult.getData().getDataSets().get(0).getEntryCount());
        assertEquals(View.VISIBLE, result.findViewById(R.id.layoutShare).getVisibility());
    }
}
