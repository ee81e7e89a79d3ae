/*
 * These tests drive the study flows end to end under Robolectric, against the server set up by
 * ServerTest. Each test signs in a seeded student and opens the first screen with the Intent and
 * "mBundle" extras its caller would build. It then waits for server-backed lists to fill and acts
 * through real clicks, row taps and the main looper's clock. Each Intent a screen starts is taken
 * from that activity's shadow and passed unchanged into the next screen, so one test can go from a
 * menu screen through a test to its result. The last test calls the scoring and page-numbering
 * code directly.
 */
package af.edu.milera.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import af.edu.milera.R;
import af.edu.milera.ServerTest;
import af.edu.milera.activities.ExamResultDetailsActivity;
import af.edu.milera.activities.ExamResultsActivity;
import af.edu.milera.activities.ExamSourcesActivity;
import af.edu.milera.activities.LearnActivity;
import af.edu.milera.activities.Questions2Activity;
import af.edu.milera.activities.QuestionsActivity;
import af.edu.milera.activities.ResourcesActivity;
import af.edu.milera.activities.TestActivity;
import af.edu.milera.activities.TestResultActivity;
import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.adapter.ResourceAdapter;
import app.fragments.AnswerFragment;
import app.fragments.QuizFragment;
import app.model.Exam;
import app.model.Question;
import app.model.QuestionBundle;
import com.github.mikephil.charting.charts.PieChart;
import com.google.android.material.snackbar.Snackbar;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J53–J60: tests, study, forms and results against the replacement server, each screen started as its caller starts it. */
@RunWith(RobolectricTestRunner.class)
public class StudyJobsTest extends ServerTest {

    /**
     * Seeded user ids for signInAs; each is paired with its own token, display name and grade
     * argument in the sign-in calls below.
     */
    private static final String AHMAD = "5e1000000000000000000001", ZAHRA = "5e1000000000000000000002", NASIR = "5e1000000000000000000003";
    /**
     * Subject ids: CHEMISTRY is matched against a subject test's ref_id, and PHYSICS against a
     * bookmarked question's review ref id.
     */
    private static final String MATHS = "5f6000000000000000000001", PHYSICS = "5f6000000000000000000002", CHEMISTRY = "5f6000000000000000000003";
    /**
     * Form ids, found by indexOf in the forms adapter; FORM_1 is also the ref_id expected for a
     * form test and the source given to the older questions screen.
     */
    private static final String FORM_1 = "5f6200000000000000000001", MATHS_FORM = "5f6200000000000000000002",
            FULL_FORM = "5f6200000000000000000003", FREE_FORM = "5f6200000000000000000004";
    /**
     * The exam searched for by id in the result list, so the check does not depend on list order.
     */
    private static final String PAST_EXAM = "5f6300000000000000000001";

    /**
     * setup() runs create, start and resume, so views and view models exist before any assertion
     * reads them.
     */
    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** MainActivity's menu tiles start these screens with no extras, or with mBundle {type} for the review list. */
    private <T extends Activity> T openFromMenu(Class<T> cls, Bundle mBundle) {
        Intent intent = new Intent(app, cls);
        // With a null bundle the screen gets no extras at all, which is how the menu starts most
        // of these screens.
        if (mBundle != null) intent.putExtra("mBundle", mBundle);
        return open(cls, intent);
    }

    /** The next screen the activity started, of the expected class. */
    private static Intent started(Activity from, Class<?> expected) {
        // getNextStartedActivity removes the Intent from the shadow's queue, so a second call for
        // the same start fails here; tests that must wait for an asynchronous start poll with
        // peekNextStartedActivity first, which leaves the Intent queued.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(expected.getSimpleName() + " started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    private static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** A finger tap on a row, as RecyclerTouchListener sees it. */
    private static void tap(RecyclerView list, int position) {
        View row = row(list, position);
        // The touch point is the row's centre in the RecyclerView's own coordinates, because a
        // child's left and top are relative to its parent.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        // Both events share one down time and the up follows 50 ms later, so the gesture reads as
        // a short tap rather than a long press.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        waitFor(() -> true);
    }

    private static QuizFragment quiz(TestActivity test) {
        // The pager can keep neighbouring pages alive, so the fragment is matched by the current
        // question's id and must have a view; if none matches, the AssertionError names the
        // missing id.
        String id = test.viewModel.playbackExam.getQuestions().get(test.pager.getCurrentItem()).getId();
        for (Fragment f : test.getSupportFragmentManager().getFragments())
            if (f instanceof QuizFragment && ((QuizFragment) f).quiz.getId().equals(id) && f.getView() != null) return (QuizFragment) f;
        throw new AssertionError("no page for question " + id);
    }

    private static AnswerFragment answerPage(Questions2Activity screen) {
        // Same search as quiz, keyed on the answer pager's current question instead of the test's
        // playback exam.
        String id = screen.questions.get(screen.questionPager.getCurrentItem()).getId();
        for (Fragment f : screen.getSupportFragmentManager().getFragments())
            if (f instanceof AnswerFragment && ((AnswerFragment) f).question.getId().equals(id) && f.getView() != null) return (AnswerFragment) f;
        throw new AssertionError("no answer page for question " + id);
    }

    /**
     * Server order of the forms is not fixed by the test, so positions are looked up by id; a
     * missing id throws instead of returning -1, so later code never indexes with a bad position.
     */
    private static int indexOf(java.util.List<QuestionBundle> items, String id) {
        for (int i = 0; i < items.size(); i++) if (items.get(i).getId().equals(id)) return i;
        throw new AssertionError("form " + id + " not listed");
    }

    private static String snackbarText(Snackbar snackbar) {
        // The text view is found by the Material library's snackbar_text id inside the snackbar's
        // own view.
        return text(snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text));
    }

    private Questions2Activity loaded(Intent intent) {
        // Waiting for both a finished load and a non-empty list lets callers index
        // questions.get(0) straight away.
        Questions2Activity screen = open(Questions2Activity.class, intent);
        waitFor(() -> !screen.isLoading && screen.questions.size() > 0);
        return screen;
    }

    /** J53: menu -> test sources -> a subject -> the test, answered right, wrong and by the timer -> the result and its chart. */
    @Test
    public void takeASubjectTestAndSeeTheResult() throws Exception {
        // Everything from here to the end of the first result runs as this one signed-in user.
        signInAs(AHMAD, "token-ahmad", "Ahmad Karimi", "12");
        ExamSourcesActivity sources = openFromMenu(ExamSourcesActivity.class, null);
        waitFor(() -> sources.currentSources.size() == 3);
        assertEquals(1, sources.forms.size()); // the one form Ahmad subscribed to
        // Row index 2 must be the Chemistry source; the ref_id check below confirms it.
        tap(sources.recyclerView, 2); // Chemistry: three questions
        // The exam is fetched before TestActivity starts, so the test polls without consuming the
        // Intent and lets started() take it afterwards.
        waitFor(() -> shadowOf(sources).peekNextStartedActivity() != null);
        Intent testIntent = started(sources, TestActivity.class);
        // The whole exam travels as a JSON string under "data" in the mBundle extra.
        JSONObject exam = new JSONObject(testIntent.getBundleExtra("mBundle").getString("data"));
        assertEquals(CHEMISTRY, exam.getString("ref_id"));
        assertEquals(3, exam.getJSONArray("questions").length());

        TestActivity test = open(TestActivity.class, testIntent);
        later(2000); // the timer starts after two seconds
        Question first = test.viewModel.playbackExam.getQuestions().get(0);
        // The choice view is picked from the correct index, 0 to 3, so the first answer is always
        // right whatever the seeded order.
        QuizFragment page = quiz(test);
        (first.getCorrectChoiceIndex() == 0 ? page.answer1View : first.getCorrectChoiceIndex() == 1 ? page.answer2View
                : first.getCorrectChoiceIndex() == 2 ? page.answer3View : page.answer4View).performClick();
        // Advancing four seconds lets the screen move to the next question, which the "2/3"
        // counter confirms.
        later(4000);
        assertEquals("2/3", text(test.questionCountText));
        Question second = test.viewModel.playbackExam.getQuestions().get(1);
        // A surely wrong choice: answer2 when the correct index is 0, otherwise answer1 (index 0),
        // which then differs from the correct index.
        page = quiz(test);
        (second.getCorrectChoiceIndex() == 0 ? page.answer2View : page.answer1View).performClick();
        later(4000);
        assertEquals("3/3", text(test.questionCountText));
        QuizFragment last = quiz(test);
        // With clipLength set to 0 the third question times out, so the totals become one correct
        // and two incorrect: one wrong click plus one timeout.
        test.viewModel.clipLength = 0; // the third question's time runs out
        waitFor(() -> last.answered);
        assertEquals(2, test.incorrectAnswersBar.getProgress());
        assertEquals(1, test.correctAnswersBar.getProgress());
        // Port 1 on localhost refuses connections, so the first automatic send fails and shows a
        // snackbar with a retry action; restoring the real URL before clicking that action lets
        // the retry reach the server.
        prefs.setApi("http://127.0.0.1:1/api/"); // the first send finds no server
        later(4000); // after the last answer the result is sent
        waitFor(() -> !test.viewModel.submitting && test.snackbar.isShownOrQueued());
        prefs.setApi(server.apiUrl());
        test.snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitFor(() -> shadowOf(test).peekNextStartedActivity() != null);
        Intent resultIntent = started(test, TestResultActivity.class);
        Bundle result = resultIntent.getBundleExtra("mBundle");
        assertEquals(3, result.getInt("totalQuestions"));
        assertEquals(1, result.getInt("correctAnswers"));
        // The score equals the correct count here because these seeded questions score 1 each.
        assertEquals(1.0, result.getDouble("score"), 0.001);

        TestResultActivity shown = open(TestResultActivity.class, resultIntent);
        assertEquals("1", text(shown.findViewById(R.id.tvCorrect)));
        assertEquals("2", text(shown.findViewById(R.id.tvIncorrect)));
        assertEquals("1.0", text(shown.findViewById(R.id.tvScore)));
        PieChart chart = shown.findViewById(R.id.chartResult);
        // Pie entry 0 holds the correct count and entry 1 the incorrect count.
        assertEquals(1f, chart.getData().getDataSets().get(0).getEntryForIndex(0).getValue(), 0.001f);
        assertEquals(2f, chart.getData().getDataSets().get(0).getEntryForIndex(1).getValue(), 0.001f);

        // the same exam cannot be sent twice: the second try keeps the test open with a retry message
        TestActivity again = open(TestActivity.class, testIntent);
        // submitExamResult is called directly on a fresh screen for the same exam, so the server
        // receives a second result for the same exam id.
        again.submitExamResult();
        waitFor(() -> !again.viewModel.submitting);
        assertTrue(again.snackbar.isShownOrQueued());
        assertFalse(again.isFinishing());

        // the server scored the answers itself: the result list shows 1 of 3
        ExamResultsActivity results = openFromMenu(ExamResultsActivity.class, null);
        // Two results are listed, and the one just sent comes first.
        waitFor(() -> results.exams.size() == 2);
        assertEquals(exam.getString("_id"), results.exams.get(0).getId());
        assertEquals(1, results.exams.get(0).getTotalCorrect());
        // 1 of 3 correct is 33.3 %, shown as a whole number.
        assertEquals("33 %", text(row(results.examsList, 0).findViewById(R.id.tvPercentage)));
    }

    /** J54: the result is shared into the feed (upload, then post) and to other apps. */
    @Test
    public void shareATestResult() {
        signInAs(AHMAD, "token-ahmad", "Ahmad Karimi", "12");
        // Storage write permission is granted up front, so the share actions do not stop at a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The bundle is built by hand with the keys that TestActivity fills in the first test,
        // plus title and time.
        Bundle totals = new Bundle();
        totals.putInt("totalQuestions", 3);
        totals.putInt("correctAnswers", 2);
        totals.putString("title", "کیمیا");
        totals.putDouble("score", 2.0);
        totals.putString("time", "00:35");
        TestResultActivity result = open(TestResultActivity.class, new Intent(app, TestResultActivity.class).putExtra("mBundle", totals));
        result.findViewById(R.id.ivShareMilera).performClick();
        String shared = app.getString(R.string.result_shared);
        // Sharing into the feed is judged done when a snackbar with the result_shared text appears
        // in the activity's view tree.
        waitFor(() -> {
            View bar = result.findViewById(com.google.android.material.R.id.snackbar_text);
            return bar != null && shared.equals(text(bar));
        });

        result.findViewById(R.id.ivShare).performClick();
        // The system share is expected as a chooser that wraps an ACTION_SEND carrying a stream
        // extra.
        Intent chooser = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** J55: menu -> learn: my subjects with progress; "new test" opens the test, "view questions" the bank. */
    @Test
    public void browseSubjectsAndStartATest() throws Exception {
        signInAs(NASIR, "token-nasir", "Nasir Rahimi", "10");
        LearnActivity learn = openFromMenu(LearnActivity.class, null);
        waitFor(() -> learn.subjects.size() == 3);
        // Nothing has been studied yet, so the first subject shows its 12 questions at "0 %".
        assertEquals(12, learn.subjects.get(0).getCount());
        View maths = row(learn.recyclerView, 0);
        assertEquals("0 %", text(maths.findViewById(R.id.pbText)));
        maths.findViewById(R.id.ivNewTest).performClick();
        waitFor(() -> shadowOf(learn).peekNextStartedActivity() != null);
        JSONObject exam = new JSONObject(started(learn, TestActivity.class).getBundleExtra("mBundle").getString("data"));
        // A test started from a subject has type 2; a form test below has type 3.
        assertEquals(2, exam.getInt("type"));
        assertEquals(12, exam.getJSONArray("questions").length());

        row(learn.recyclerView, 1).findViewById(R.id.ivViewForm).performClick();
        // No wait here: the bank opens synchronously on the click. Its mBundle type is 1 for a
        // subject bank, 2 for a form, 3 for a past exam and 4 for the review list.
        Bundle bank = started(learn, Questions2Activity.class).getBundleExtra("mBundle");
        assertEquals(1, bank.getInt("type"));
    }

    /** J56: a subject's bank pages ten at a time, next/previous pin the position, and the bank reopens there. */
    @Test
    public void studyASubjectAndResume() {
        signInAs(ZAHRA, "token-zahra", "Zahra Ahmadi", "11");
        LearnActivity learn = openFromMenu(LearnActivity.class, null);
        waitFor(() -> learn.subjects.size() == 3);
        row(learn.recyclerView, 0).findViewById(R.id.ivViewForm).performClick();
        Questions2Activity bank = loaded(started(learn, Questions2Activity.class));
        // Only the first page of ten is loaded, while lastPageText already shows the subject's
        // total of 12.
        assertEquals(10, bank.questions.size());
        assertEquals("12", text(bank.lastPageText));
        // Nine "next" clicks move from question 0 to question 9; after each, the loop waits until
        // the subject source's owner records that question's id, which is the saved position.
        for (int i = 1; i <= 9; i++) {
            bank.nextButton.performClick();
            String id = bank.questions.get(i).getId();
            waitFor(() -> bank.subjectSource.getOwner() != null && id.equals(bank.subjectSource.getOwner().getQuestionId()));
        }
        // Reaching question 9, the page's last, fetches page 2, giving 12 items with the two new
        // ones tagged page 2; currentPageText "10" is computePageNumber(10, 1).
        waitFor(() -> bank.questions.size() == 12); // reaching the page's last question loads page 2
        assertEquals(2, bank.questions.get(11).getPage());
        assertEquals("10", text(bank.currentPageText));

        LearnActivity again = openFromMenu(LearnActivity.class, null);
        waitFor(() -> again.subjects.size() == 3);
        // 10 of 12 questions reached is 83.3 %, shown as "83 %".
        assertEquals("83 %", text(row(again.recyclerView, 0).findViewById(R.id.pbText)));
        row(again.recyclerView, 0).findViewById(R.id.ivViewForm).performClick();
        Questions2Activity resumed = loaded(started(again, Questions2Activity.class));
        // The reopened bank returns to index 9, the position saved above.
        waitFor(() -> resumed.questionPager.getCurrentItem() == 9);
    }

    /** J57: bookmark a question (and un-bookmark it in its bank), review it from the menu's review list, and remove it there. */
    @Test
    public void bookmarkAndReviewQuestions() throws Exception {
        signInAs(NASIR, "token-nasir", "Nasir Rahimi", "10");
        LearnActivity learn = openFromMenu(LearnActivity.class, null);
        waitFor(() -> learn.subjects.size() == 3);
        row(learn.recyclerView, 1).findViewById(R.id.ivViewForm).performClick();
        Questions2Activity physics = loaded(started(learn, Questions2Activity.class));
        String bookmarked = physics.questions.get(0).getId();
        // First click bookmarks the question; isReviewInProgress turns false once the server has
        // answered.
        answerPage(physics).bookmarkView.performClick();
        waitFor(() -> !physics.isReviewInProgress);
        assertTrue(physics.questions.get(0).isAnswered());
        // Second click removes the bookmark, which the direct getReviewQuestions call confirms
        // with an empty list.
        answerPage(physics).bookmarkView.performClick(); // removed in the bank too
        waitFor(() -> !physics.isReviewInProgress);
        assertEquals(0, http("POST", "token-nasir", "getReviewQuestions", new JSONObject())
                .getJSONObject("data").getJSONArray("reviewQuestions").length());
        // Third click bookmarks it again, so the review list below holds exactly this one
        // question.
        answerPage(physics).bookmarkView.performClick();
        waitFor(() -> !physics.isReviewInProgress);

        Bundle review = new Bundle();
        review.putInt("type", 4);
        Questions2Activity reviewList = openFromMenu(Questions2Activity.class, review);
        waitFor(() -> !reviewList.isLoading && reviewList.questions.size() == 1);
        assertEquals(bookmarked, reviewList.questions.get(0).getId());
        assertEquals(PHYSICS, reviewList.questions.get(0).getReviewRefId());
        // The review list takes its title from the bookmarked question's subject.
        assertEquals("فزیک", text(reviewList.subjectTitleText));

        // Clicking the bookmark inside the review list removes the question from the list and
        // shows the empty-review message.
        answerPage(reviewList).bookmarkView.performClick();
        waitFor(() -> reviewList.questions.isEmpty());
        assertEquals(app.getString(R.string.no_question_found_review), text(reviewList.responseText));
        // A fresh review list stays empty, so the removal reached the server and was not only
        // local.
        Questions2Activity emptied = openFromMenu(Questions2Activity.class, review);
        waitFor(() -> !emptied.isLoading && emptied.responseText.getVisibility() == View.VISIBLE);
        assertTrue(emptied.questions.isEmpty());
    }

    /** J58: forms to buy: the first-run tour, buying with the balance, a free form, and "not enough credit". */
    @Test
    public void browseAndBuyForms() {
        signInAs(ZAHRA, "token-zahra", "Zahra Ahmadi", "11"); // balance 10
        ResourcesActivity forms = openFromMenu(ResourcesActivity.class, null);
        // The forms screen opens on the second tab, the forms to buy.
        assertEquals(1, forms.tabLayout.getSelectedTabPosition());
        waitFor(() -> forms.adapter.getItemCount() == 4);
        // Three seconds let the first-run tour show and record itself in prefs.
        later(3000);
        assertTrue(prefs.isNewResourcesShowCaseTutorialShown());
        ResourceAdapter adapter = forms.adapter;

        // Buying this 8-coin form from a balance of 10 leaves 2.
        int maths = indexOf(adapter.items, MATHS_FORM); // 8 coins
        row(forms.recyclerView, maths).findViewById(R.id.ivDownloadForm).performClick();
        AlertDialog buy = (AlertDialog) ShadowDialog.getLatestDialog();
        buy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> adapter.items.get(maths).isSubscribed());

        int full = indexOf(adapter.items, FULL_FORM); // 5 coins: 2 are left
        // The 5-coin form costs more than the 2 left, so after confirming, the adapter shows
        // not_enough_credit and the form stays unsubscribed.
        row(forms.recyclerView, full).findViewById(R.id.ivDownloadForm).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> adapter.snackbar.isShownOrQueued());
        assertEquals(app.getString(R.string.not_enough_credit), snackbarText(adapter.snackbar));
        assertFalse(adapter.items.get(full).isSubscribed());

        int free = indexOf(adapter.items, FREE_FORM); // free: no question asked
        // A free form must subscribe without a confirm dialog, checked by seeing that the latest
        // dialog is still the same object.
        Object dialogBefore = ShadowDialog.getLatestDialog();
        row(forms.recyclerView, free).findViewById(R.id.ivDownloadForm).performClick();
        waitFor(() -> adapter.items.get(free).isSubscribed());
        assertTrue(dialogBefore == ShadowDialog.getLatestDialog());

        ResourcesActivity again = openFromMenu(ResourcesActivity.class, null);
        waitFor(() -> again.viewModel.allBundles.size() == 4);
        // Tab 0 lists only subscribed forms: the bought maths form and the free form; the refused
        // one is absent.
        again.tabLayout.getTabAt(0).select();
        assertEquals(2, again.adapter.getItemCount());
        // These indexOf calls are made for their AssertionError if either form is missing.
        indexOf(again.adapter.items, MATHS_FORM);
        indexOf(again.adapter.items, FREE_FORM);
    }

    /** J59: a subscribed form: study its questions, or start a test from it. */
    @Test
    public void studyAFormOrStartItsTest() throws Exception {
        signInAs(AHMAD, "token-ahmad", "Ahmad Karimi", "12");
        ResourcesActivity forms = openFromMenu(ResourcesActivity.class, null);
        waitFor(() -> forms.viewModel.allBundles.size() == 4);
        forms.tabLayout.getTabAt(0).select();
        // On tab 0 this user has exactly one subscribed form, the one whose row is used below.
        assertEquals(1, forms.adapter.getItemCount());
        View row = row(forms.recyclerView, 0);
        row.findViewById(R.id.ivViewForm).performClick();
        Intent view = started(forms, Questions2Activity.class);
        // Viewing a form opens the bank with type 2.
        assertEquals(2, view.getBundleExtra("mBundle").getInt("type"));
        Questions2Activity form = loaded(view);
        assertEquals(10, form.questions.size());
        assertEquals("12", text(form.lastPageText));
        assertEquals("ریاضی", text(form.subjectTitleText));

        row.findViewById(R.id.ivNewTest).performClick();
        waitFor(() -> shadowOf(forms).peekNextStartedActivity() != null);
        JSONObject exam = new JSONObject(started(forms, TestActivity.class).getBundleExtra("mBundle").getString("data"));
        // A test started from a form has type 3 and carries the form's id as ref_id.
        assertEquals(3, exam.getInt("type"));
        assertEquals(FORM_1, exam.getString("ref_id"));
        assertEquals(12, exam.getJSONArray("questions").length());
    }

    /** J60: past results -> an exam's questions with my answers; the older result screens open too. */
    @Test
    public void reviewPastExamResults() {
        signInAs(AHMAD, "token-ahmad", "Ahmad Karimi", "12");
        ExamResultsActivity results = openFromMenu(ExamResultsActivity.class, null);
        // The list only needs to be non-empty; the past exam is then located by id.
        waitFor(() -> results.exams.size() >= 1);
        int at = -1;
        for (int i = 0; i < results.exams.size(); i++) if (results.exams.get(i).getId().equals(PAST_EXAM)) at = i;
        assertTrue(at >= 0);
        assertEquals("60 %", text(row(results.examsList, at).findViewById(R.id.tvPercentage)));
        // The row is tapped with touch events because row clicks are handled by a touch listener.
        tap(results.examsList, at);
        Intent open = started(results, Questions2Activity.class);
        // A past exam opens the bank with type 3, showing its five questions with the user's own
        // answers.
        assertEquals(3, open.getBundleExtra("mBundle").getInt("type"));
        Questions2Activity questions = loaded(open);
        assertEquals(5, questions.questions.size());
        assertEquals("5", text(questions.lastPageText));
        // Choice index 1 was chosen on the first question; -1 marks the fifth as unanswered.
        assertEquals(1, questions.questions.get(0).getUserChoiceIndex());
        assertEquals(-1, questions.questions.get(4).getUserChoiceIndex());

        Exam exam = results.exams.get(at);
        Bundle details = new Bundle();
        details.putParcelable("exam", exam);
        // The details screen gets the Exam parcel from the result list and loads the same five
        // questions.
        ExamResultDetailsActivity detail = open(ExamResultDetailsActivity.class, new Intent(app, ExamResultDetailsActivity.class).putExtra("mBundle", details));
        waitFor(() -> detail.questions.size() == 5);

        // The older questions screen gets a type-2 bundle whose source carries only the form id,
        // and loads a first page of ten.
        QuestionBundle form = new QuestionBundle();
        form.setId(FORM_1);
        Bundle bank = new Bundle();
        bank.putInt("type", 2);
        bank.putParcelable("questionSource", form);
        QuestionsActivity older = open(QuestionsActivity.class, new Intent(app, QuestionsActivity.class).putExtra("mBundle", bank));
        waitFor(() -> older.questions.size() == 10);
    }

    /** The rules scoring and paging rest on: a question scores its score, or 1 without one; ten questions a page. */
    @Test
    public void scoringAndPagingRules() throws Exception {
        signInAs(AHMAD, "token-ahmad", "Ahmad Karimi", "12");
        Bundle review = new Bundle();
        review.putInt("type", 4);
        Questions2Activity screen = openFromMenu(Questions2Activity.class, review);
        // computePageNumber(index, page) gives (page - 1) * 10 + index: (3, 2) is 13, (10, 2) is
        // 20 and (1, 3) is 21.
        assertEquals(4, screen.computePageNumber(4, 1));
        assertEquals(13, screen.computePageNumber(3, 2));
        assertEquals(20, screen.computePageNumber(10, 2));
        assertEquals(21, screen.computePageNumber(1, 3));

        // Question "a" has score 3 and "b" has none, so it counts as 1; answering both at their
        // correct indexes should give 2 correct and a score of 4.
        JSONObject data = new JSONObject()
                .put("_id", "local").put("title", "t").put("type", 2).put("total_question", 2)
                .put("questions", new org.json.JSONArray()
                        .put(new JSONObject().put("_id", "a").put("question", "q").put("score", 3).put("correct_choice_index", 0)
                                .put("choices", new org.json.JSONArray().put("1").put("2").put("3").put("4")))
                        .put(new JSONObject().put("_id", "b").put("question", "q").put("correct_choice_index", 1)
                                .put("choices", new org.json.JSONArray().put("1").put("2").put("3").put("4"))));
        Bundle mBundle = new Bundle();
        mBundle.putString("data", data.toString());
        TestActivity test = open(TestActivity.class, new Intent(app, TestActivity.class).putExtra("mBundle", mBundle));
        Question a = test.viewModel.playbackExam.getQuestions().get(0), b = test.viewModel.playbackExam.getQuestions().get(1);
        // onAnswerSelected is called directly with each question's correct choice, without going
        // through the pager views.
        test.onAnswerSelected(a, 0, true);
        test.onAnswerSelected(b, 1, true);
        assertEquals("4", text(test.scoreText));
        JSONObject sent = test.buildExamResultParams();
        assertEquals(2, sent.getInt("total_correct"));
        assertEquals(4.0, sent.getDouble("total_score"), 0.001);

        // Back opens a confirm dialog and leaves the activity running.
        test.onBackPressed(); // back asks before quitting
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(test.isFinishing());
        // An mBundle with no "data" key gives no exam, so the screen finishes during setup.
        TestActivity empty = open(TestActivity.class, new Intent(app, TestActivity.class).putExtra("mBundle", new Bundle()));
        assertTrue(empty.isFinishing()); // no exam data: a toast, and the screen closes
    }
}
