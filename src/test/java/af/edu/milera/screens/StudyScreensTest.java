/*
 * Robolectric tests that start each study-related screen with the Intent extras it is given, then
 * check what it shows while no server answers. Every screen is launched by open, which puts the
 * optional Bundle under the "mBundle" extra through withBundle and runs the activity through
 * Robolectric's setup lifecycle. Screens that load data on start are checked by
 * assertNetworkError, which polls with the inherited waitFor until the response text holds the
 * network-problem string. The exam and result screens get complete data instead, so their shown
 * values can be compared with numbers built here. setUp must run before each test so that the user
 * name and the expected message exist.
 */
package af.edu.milera.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import af.edu.milera.R;
import af.edu.milera.activities.ExamResultDetailsActivity;
import af.edu.milera.activities.ExamResultsActivity;
import af.edu.milera.activities.ExamSourcesActivity;
import af.edu.milera.activities.LearnActivity;
import af.edu.milera.activities.Questions2Activity;
import af.edu.milera.activities.QuestionsActivity;
import af.edu.milera.activities.ResourcesActivity;
import af.edu.milera.activities.TestActivity;
import af.edu.milera.activities.TestResultActivity;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import app.model.ContentItem;
import app.model.Exam;
import app.model.QuestionBundle;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The test, study, forms and results screens open as their callers start them and, with
 * no server reachable, show their own network-error state.
 */
@RunWith(RobolectricTestRunner.class)
public class StudyScreensTest extends OfflineScreenTest {

    /**
     * Expected text of the error message, resolved once in setUp and compared by
     * assertNetworkError.
     */
    private String networkProblem;

    @Before
    public void setUp() {
        prefs.setUserName("Ahmad Karimi"); // the test screen shows the first name only
        networkProblem = app.getString(R.string.network_problem_try_again);
    }

    /**
     * Builds an explicit Intent for cls. A null bundle leaves the Intent without extras, which is
     * how the tile screens are started here.
     */
    private static Intent withBundle(Class<? extends Activity> cls, Bundle bundle) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        if (bundle != null) intent.putExtra("mBundle", bundle);
        return intent;
    }

    private <T extends Activity> T open(Class<T> cls, Bundle bundle) {
        // setup() runs create, start, postCreate, resume and visible, so the views exist and
        // start-up loading has begun when it returns.
        return Robolectric.buildActivity(cls, withBundle(cls, bundle)).setup().get();
    }

    private void assertNetworkError(Activity activity) {
        TextView message = activity.findViewById(R.id.tvRspText);
        // The error may appear only after the failed request returns, so the check polls instead
        // of reading the view once. The class name in the message tells which screen failed when
        // one test checks several.
        assertTrue(activity.getClass().getSimpleName() + " shows its error",
                waitFor(() -> message.getVisibility() == View.VISIBLE
                        && networkProblem.equals(message.getText().toString())));
        // Read after the wait, so the icon must already be visible by the time the text matches.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivRspIcon).getVisibility());
    }

    /**
     * Two questions, each with choices A to D, correct index 1 and score 2. total_question matches
     * the array length, so the screen is expected to show 1/2 and two pager pages.
     */
    private static String examJson() throws Exception {
        JSONArray questions = new JSONArray();
        for (int i = 1; i <= 2; i++) {
            JSONObject q = new JSONObject();
            q.put("_id", "q" + i);
            q.put("question", "Question " + i);
            q.put("choices", new JSONArray().put("A").put("B").put("C").put("D"));
            q.put("correct_choice_index", 1);
            q.put("score", 2);
            questions.put(q);
        }
        JSONObject exam = new JSONObject();
        exam.put("_id", "e1");
        exam.put("title", "Mathematics");
        exam.put("type", 2);
        exam.put("total_question", 2);
        exam.put("questions", questions);
        return exam.toString();
    }

    /** MainActivity's test tile: no extras; the sources request fails. */
    @Test
    public void examSourcesShowsNetworkError() {
        assertNetworkError(open(ExamSourcesActivity.class, null));
    }

    /** ExamSourcesActivity passes the exam JSON under mBundle/data; submitting fails offline. */
    @Test
    public void testActivityRunsTheExamItIsGiven() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("data", examJson());
        TestActivity activity = open(TestActivity.class, bundle);
        assertFalse(activity.isFinishing());
        // Position 1 of the 2 questions built by examJson.
        assertEquals("1/2", ((TextView) activity.findViewById(R.id.tvQuestionCount)).getText().toString());
        assertEquals("Ahmad", ((TextView) activity.findViewById(R.id.tvProfileName)).getText().toString());
        assertEquals(2, activity.pagerAdapter.getCount());
        // Pager pages may be attached only after setup returns. The boolean from waitFor is not
        // checked here; assertNotNull below fails instead if the page never appears.
        waitFor(() -> activity.findViewById(R.id.tvAnswer1) != null);
        TextView answer = activity.findViewById(R.id.tvAnswer1);
        assertNotNull(answer);
        // First choice of the first question, in the order examJson added them.
        assertEquals("A", answer.getText().toString());

        // With no server reachable, the submit must end with submitting cleared, stopped set and a
        // snackbar shown, while the activity keeps running.
        activity.submitExamResult();
        assertTrue(waitFor(() -> !activity.viewModel.submitting));
        assertTrue(activity.viewModel.stopped);
        assertTrue(activity.snackbar.isShownOrQueued());
        assertFalse(activity.isFinishing());
    }

    /** TestActivity passes the totals under mBundle. */
    @Test
    public void testResultShowsTheTotals() {
        Bundle bundle = new Bundle();
        bundle.putInt("totalQuestions", 10);
        bundle.putInt("correctAnswers", 7);
        bundle.putString("title", "Mathematics");
        bundle.putDouble("score", 14.0);
        bundle.putString("time", "01:20");
        TestResultActivity activity = open(TestResultActivity.class, bundle);
        assertFalse(activity.isFinishing());
        assertEquals("7", ((TextView) activity.findViewById(R.id.tvCorrect)).getText().toString());
        // A derived value: 10 total questions minus 7 correct answers gives 3.
        assertEquals("3", ((TextView) activity.findViewById(R.id.tvIncorrect)).getText().toString());
        // The double 14.0 appears as Java's default text for a double, with the trailing .0.
        assertEquals("14.0", ((TextView) activity.findViewById(R.id.tvScore)).getText().toString());
        assertEquals("01:20", ((TextView) activity.findViewById(R.id.tvTime)).getText().toString());
        assertEquals("Mathematics", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
    }

    /** MainActivity's learn, results and resources tiles: no extras. */
    @Test
    public void listScreensShowNetworkError() {
        assertNetworkError(open(LearnActivity.class, null));
        assertNetworkError(open(ExamResultsActivity.class, null));
        assertNetworkError(open(ResourcesActivity.class, null));
    }

    /** MainActivity's review tile (type 4) and ExamResultsActivity's exam (type 3). */
    @Test
    public void questions2ShowsNetworkError() {
        Bundle review = new Bundle();
        review.putInt("type", 4);
        // A review bundle carries only the type and no question source.
        assertNetworkError(open(Questions2Activity.class, review));

        Exam exam = new Exam();
        exam.setId("e1");
        exam.setTitle("Mathematics");
        Bundle fromResults = new Bundle();
        fromResults.putParcelable("questionSource", exam);
        fromResults.putInt("type", 3);
        Questions2Activity activity = open(Questions2Activity.class, fromResults);
        // The title comes from the Exam parcel and is shown even though the later load fails.
        assertEquals("Mathematics", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
        assertNetworkError(activity);
    }

    /** The older question list (type 2 bundle) and result details (an exam): no callers left. */
    @Test
    public void olderQuestionScreensShowNetworkError() {
        QuestionBundle form = new QuestionBundle();
        form.setId("b1");
        Bundle bundle = new Bundle();
        bundle.putInt("type", 2);
        bundle.putParcelable("questionSource", form);
        // Type 2 with a QuestionBundle source on which only the id is set.
        assertNetworkError(open(QuestionsActivity.class, bundle));

        Exam exam = new Exam();
        exam.setId("e1");
        Bundle details = new Bundle();
        details.putParcelable("exam", exam);
        assertNetworkError(open(ExamResultDetailsActivity.class, details));
    }
}
