/*
 * Shows a paged set of questions from one of four sources (subject, question bundle, exam, review)
 * in two pagers kept on the same index: one holds question pages and the other the matching answer
 * pages. Every network call (loading questions, adding or removing a review bookmark, pinning a
 * question) sends its reply as an in-app broadcast with a numeric type. responseReceiver,
 * registered only between onStart and onStop, parses that broadcast and updates the shared
 * questions list, counters and views. Subject and bundle sources load server pages on demand,
 * appending the next page at the last item and prepending the previous one at index 0; exam and
 * review load everything in one request. The isLoading and isReviewInProgress flags allow one load
 * and one bookmark call at a time, and onStop cancels pending requests and clears both.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;
import af.edu.milera.views.NonSwipeAbleViewPager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import milera.ui.base.BaseLanguageActivity;
import app.fragments.AnswerFragment;
import app.fragments.QuestionFragment;
import app.model.ContentItem;
import app.model.Exam;
import app.model.Question;
import app.model.QuestionBundle;
import app.model.ReferenceProgress;
import app.network.ImageCache;
import app.network.RequestFactory;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, page-change and answer-fragment listener, so the buttons, the question
 * pager and the answer fragments all call back into the fields below.
 */
public class Questions2Activity extends BaseLanguageActivity implements AnswerFragment.OnAnswerFragmentListener, View.OnClickListener, ViewPager.OnPageChangeListener {

    public ConstraintLayout contentLayout;
    public LottieAnimationView progressView;
    public TextView responseText;
    public ImageView responseIcon;
    public NonSwipeAbleViewPager questionPager;
    public NonSwipeAbleViewPager answerPager;
    public TextView titleText;
    public TextView subjectTitleText;
    public TextView firstPageText;
    public TextView lastPageText;
    public TextView currentPageText;
    public ImageView backButton;
    public FloatingActionButton nextButton;
    public FloatingActionButton prevButton;

    /**
     * Total shown as the last page label; set from the source for subject and bundle, and to the
     * list size after an exam or review load or a review removal.
     */
    public int count = 0;
    /**
     * Server page of the current question; starts from the saved pin, changes in onPageSelected,
     * and gates updateLoadingIndicator, which only acts while it is 1.
     */
    public int pageNumber = 1;
    /**
     * 1 subject, 2 question bundle, 3 exam, 4 review, read from the launch bundle; it stays 0
     * without a bundle or becomes -1 without the key, and neither value matches any branch, so
     * getQuestions sends nothing.
     */
    public int sourceType;
    public Exam examSource;
    public ContentItem subjectSource;
    public QuestionBundle qBundleSource;

    public AnswerPagerAdapter answersAdapter;
    public QuestionPagerAdapter questionsAdapter;
    /**
     * Shared backing list for both adapters; loads append or prepend to it for subject and bundle,
     * and replace it for exam and review.
     */
    public ArrayList<Question> questions = new ArrayList<>();
    /**
     * Ids already bookmarked, taken from the subject or bundle source and used by
     * mergeQuestionReviews to flag each newly loaded page.
     */
    public ArrayList<String> reviewedIds = new ArrayList<>();

    public RequestQueue requestQueue;
    public PrefManager prefManager;
    /**
     * Registered in onStart for connectivity broadcasts and hands each change to
     * AppUtils.handleNetworkChange with this activity.
     */
    public BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("Questions2Activity", "onReceive: networkStateChangeReceiver");
            AppUtils.handleNetworkChange(Questions2Activity.this);
        }
    };
    /**
     * True while a question request is out; getQuestions returns early while it is set, so
     * reaching both ends of the list can't start two overlapping page loads.
     */
    public boolean isLoading;
    public boolean isLoadingShown;
    /**
     * Reference id sent with loads, reviews and pins: the subject, bundle or exam id, or the user
     * id in review mode.
     */
    public String refId;
    /**
     * Last answer visibility reported by an AnswerFragment; reapplied to each answer page on
     * selection and forced true for exams in setupPagers.
     */
    public boolean isAnswerShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questions2);
        //initialization
        prefManager = PrefManager.getInstance(this);
        requestQueue = ImageCache.getInstance().getRequestQueue();

        // Reads back what onSaveInstanceState wrote; the key strings must match on both sides or
        // the values come back as defaults.
        if (savedInstanceState != null) {
            questions = savedInstanceState.getParcelableArrayList("questions");
            count = savedInstanceState.getInt("count");
            pageNumber = savedInstanceState.getInt("pageNumber");
            isLoading = savedInstanceState.getBoolean("isLoading");
            isLoadingShown = savedInstanceState.getBoolean("isLoadingShow");
            isReviewInProgress = savedInstanceState.getBoolean("isAddingOrRemovingReview");
        }

        bindViews();

        // The source, its type and refId are rebuilt from the launch intent on every creation, so
        // they are not saved; after a restore the pin's page from the source replaces the restored
        // pageNumber.
        Bundle mBundle = getIntent().getBundleExtra("mBundle");
        if (mBundle != null) {
            sourceType = mBundle.getInt("type", -1);
            switch (sourceType) {
                case 1:
                    //subject
                    subjectSource = mBundle.getParcelable("questionSource");
                    if (subjectSource != null && subjectSource.getOwner() != null) {
                        // Starts from the server page of the saved pin so the first request
                        // fetches the page that holds the pinned question.
                        pageNumber = subjectSource.getOwner().getPage();
                        Log.d("Questions2Activity", "onCreate: Pin: " + subjectSource.getOwner().toString());
                    } else {
                        Log.d("Questions2Activity", "onCreate: Pin: null");
                    }
                    count = subjectSource.getCount();
                    refId = subjectSource.getId();
                    titleText.setText(subjectSource.getTitleDr());
                    reviewedIds = subjectSource.getReviews();
                    break;
                case 2:
                    //question bundle
                    qBundleSource = mBundle.getParcelable("questionSource");
                    if (qBundleSource != null && qBundleSource.getProgress() != null) {
                        pageNumber = qBundleSource.getProgress().getPage();
                        Log.d("Questions2Activity", "onCreate: Pin: " + qBundleSource.getProgress().toString());
                    } else {
                        Log.d("Questions2Activity", "onCreate: Pin: null");
                    }
                    count = qBundleSource.getCount();
                    refId = qBundleSource.getId();
                    titleText.setText(qBundleSource.getTitle());
                    reviewedIds = qBundleSource.getReviews();
                    break;
                case 3:
                    //exam
                    examSource = mBundle.getParcelable("questionSource");
                    refId = examSource.getId();
                    titleText.setText(examSource.getTitle());
                    break;
                case 4:
                    //review
                    refId = prefManager.getUserId();
                    titleText.setText(R.string.review);
                    break;
            }
        }
        // Title text scales uniformly between the two integer resources in steps of 1, with unit
        // constant 2, which is TypedValue.COMPLEX_UNIT_SP.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(titleText, getResources().getInteger(R.integer.title_text_minimum),
                getResources().getInteger(R.integer.title_text_maximum), 1, 2);

        setupPagers();
        updatePageNumbers();

        // A fresh start fetches the pin's page as a first-time, append load; a restored one reuses
        // the saved list and only redraws, passing isAdded true so the pager is not repositioned.
        if (savedInstanceState == null) {
            getQuestions(true, pageNumber, true);
        } else {
            onQuestionsLoaded(false, true, pageNumber);
        }
    }

    /**
     * Builds both adapters over the shared questions list: questionPager gets answersAdapter,
     * which makes QuestionFragment pages, and answerPager gets questionsAdapter, which makes
     * AnswerFragment pages.
     */
    public final void setupPagers() {
        if (sourceType == 3) {
            isAnswerShown = true;
        }
        answersAdapter = new AnswerPagerAdapter(getSupportFragmentManager());
        questionsAdapter = new QuestionPagerAdapter(getSupportFragmentManager());
        questionPager.setAdapter(answersAdapter);
        answerPager.setAdapter(questionsAdapter);
    }

    /**
     * For subject and bundle the current label comes from computePageNumber with the 1-based pager
     * index and that question's server page; other sources show the 1-based index, and the last
     * label is always count.
     */
    public final void updatePageNumbers() {
        //start page is always 1
        firstPageText.setText(String.format(Locale.ENGLISH, "%d", 1));
        int currentPageNumber = questionPager.getCurrentItem() + 1;
        if ((sourceType == 2 || sourceType == 1) && questionPager != null && questions != null) {
            if (questions.size() > 0 && currentPageNumber > 0) {
                currentPageNumber = computePageNumber(questionPager.getCurrentItem() + 1, questions.get(questionPager.getCurrentItem()).getPage());
            }
        }
        currentPageText.setText(String.format(Locale.ENGLISH, "%d", currentPageNumber));
        lastPageText.setText(String.format(Locale.ENGLISH, "%d", count));
    }

    /**
     * Disables prev on the first item, next on the last, and both when there is one question; an
     * empty list leaves the buttons as they were.
     */
    public final void updateNavButtons() {
        if (questions.size() > 0) {
            if (questions.size() == 1) {
                prevButton.setEnabled(false);
                nextButton.setEnabled(false);
            } else {
                if (questionPager.getCurrentItem() == 0) {
                    prevButton.setEnabled(false);
                    nextButton.setEnabled(true);
                } else if (questionPager.getCurrentItem() == questions.size() - 1) {
                    nextButton.setEnabled(false);
                    prevButton.setEnabled(true);
                } else {
                    prevButton.setEnabled(true);
                    nextButton.setEnabled(true);
                }
            }
        }
    }

    /**
     * Only toggles the spinner while pageNumber is 1, so loads of later pages never show it;
     * showing it also hides the message views.
     */
    public final void updateLoadingIndicator() {
        if (pageNumber == 1) {
            if (isLoadingShown) {
                setMessageVisible(false);
                progressView.setVisibility(View.VISIBLE);
            } else {
                progressView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Switches between the question content and the message text with its icon; afterwards exactly
     * one of the two is visible.
     */
    public final void setMessageVisible(boolean isVisible) {
        if (isVisible) {
            contentLayout.setVisibility(View.GONE);
            responseText.setVisibility(View.VISIBLE);
            responseIcon.setVisibility(View.VISIBLE);
        } else {
            responseText.setVisibility(View.GONE);
            responseIcon.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Picks the no-connection icon for network failures and the empty icon otherwise, then hides
     * the content.
     */
    public final void showMessage(boolean isErrorConnection, String message) {
        responseText.setText(message);
        if (isErrorConnection) {
            responseIcon.setImageResource(R.drawable.ic_no_connection);
        } else {
            responseIcon.setImageResource(R.drawable.ic_empty);
        }
        setMessageVisible(true);
    }

    /**
     * Listens to questionPager only. Keeps answerPager on the same index without animation,
     * records the question's server page, and for subject and bundle requests the next page at the
     * last item or the previous page at index 0 when above page 1.
     */
    @Override
    public void onPageSelected(int position) {
        // This label is written again by updatePageNumbers just below.
        currentPageText.setText(String.format(Locale.ENGLISH, "%d", position + 1));
        updateSubjectTitle();
        updatePageNumbers();
        if (answerPager.getCurrentItem() != questionPager.getCurrentItem()) {
            answerPager.setCurrentItem(questionPager.getCurrentItem(), false);
        }
        // Must run before the fetch below, which derives the page to request from it.
        pageNumber = questions.get(position).getPage();
        updateNavButtons();

        if (sourceType == 2 || sourceType == 1) {
            Log.d("Questions2Activity", String.format(Locale.ENGLISH, "onPageSelected: pageNumber %d, position: %d", pageNumber, position));
            if (questions.size() > 0) {
                if (position == questions.size() - 1) {
                    // Example: the list holds pages 2 and 3 and the user reaches the last item of
                    // page 3, so page 4 is requested with isAtEnd true and appended.
                    getQuestions(false, pageNumber + 1, true);
                } else if (position == 0 && pageNumber > 1) {
                    // isAtEnd false makes the receiver insert the page at the front and then
                    // restore the view position.
                    getQuestions(false, pageNumber - 1, false);
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onToggleAnswer(boolean isShown) {
        isAnswerShown = isShown;
    }

    @Override
    public void onBookmarkAdded(Question question) {
        // Sends answerPager's index with the question's server page and id; addReview adds this
        // screen's refId and sourceType.
        addReview(answerPager.getCurrentItem(), question.getPage(), question.getId());
    }

    @Override
    public void onBookmarkRemoved(Question question) {
        // Finds the index by id; it stays -1 when absent, and the removal handler in
        // responseReceiver ignores negative positions.
        int position = -1;
        for (int i = 0; i < questions.size(); i++) {
            if (questions.get(i).getId().equals(question.getId())) {
                position = i;
                break;
            }
        }
        // In review mode, sends the review page, ref id and type stored on the question, not this
        // screen's refId and sourceType, which there are the user id and 4. A subject or form bank
        // sends its own, as addReview does: its questions carry no review fields.
        if (sourceType == 4)
            removeReview(position, question.getReviewPage(), question.getId(), question.getReviewRefId(), question.getReviewType());
        else removeReview(position, question.getPage(), question.getId(), refId, sourceType);
    }

    /**
     * Turns a 1-based position and a server page into the shown label. Example: position 3 on page
     * 2 gives index 3, page drops to 1, result 13; position 10 on page 2 gives index 0, result 20;
     * position 3 on page 1 gives 3.
     */
    public final int computePageNumber(int position, int page) {
        int answerIndex = position % 10;
        if (answerIndex != 0) {
            // On page 1 the position within the block of ten is the label itself.
            if (page <= 1) {
                return answerIndex;
            } else {
                page--;
            }
        }
        return (page * 10) + answerIndex;
    }

    //region core methods

    public final int findPagePosition(int page) {
        // Returns the index of the first question on the given server page, or 0 when no question
        // has it.
        int position = 0;
        for (int i = 0; i < questions.size(); i++) {
            if (questions.get(i).getPage() == page) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Linear search by id; returns null for a null id or no match, which the pin handler checks
     * before using the result.
     */
    private Question findQuestionById(String qid) {
        for (Question q : questions) {
            if (qid != null && qid.equals(q.getId())) {
                return q;
            }
        }
        return null;
    }

    /**
     * Returns the index of the question whose id matches the pin, or -1 when it is not in the
     * list, in which case the pager is left where it is.
     */
    public final int findQuestionIndex(ArrayList<Question> questions, ReferenceProgress pin) {
        int pinPosition = -1;
        for (int i = 0; i < questions.size(); i++) {
            if (questions.get(i).getId().equals(pin.getQuestionId())) {
                pinPosition = i;
                break;
            }
        }
        return pinPosition;
    }

    /**
     * Builds the request body and endpoint for the source type, posts it, and broadcasts the reply
     * or error as type 1, with pageAdded and isFirstTimeLoad echoing the arguments.
     */
    public final void getQuestions(boolean isFirstTime, int page, boolean isAtEnd) {
        Log.d("Questions2Activity", "getQuestions: pageAdded: " + isAtEnd);
        if (!isLoading) {
            isLoading = true;
            String url = null;
            JSONObject params = new JSONObject();
            try {
                // user_id is put first, so its presence in params below shows the JSON building
                // got past the first put.
                params.put("user_id", prefManager.getUserId());
                if (sourceType == 2) {
                    params.put("page", page);
                    params.put("bundle_id", refId);
                    url = PrefManager.getInstance(Milera.getInstance()).getApi() + "getUserBundleQuestions";
                } else if (sourceType == 1) {
                    params.put("page", page);
                    params.put("subject_id", refId);
                    url = PrefManager.getInstance(Milera.getInstance()).getApi() + "getUserSubjectQuestions";
                } else if (sourceType == 3) {
                    params.put("exam_id", examSource.getId());
                    params.put("type", examSource.getType());
                    url = PrefManager.getInstance(Milera.getInstance()).getApi() + "getExamResult";
                } else if (sourceType == 4) {
                    // Review sends only the user id and exam sends its id and type; neither sends
                    // a page, as both load in one request.
                    url = PrefManager.getInstance(Milera.getInstance()).getApi() + "getReviewQuestions";
                }
            } catch (JSONException e) {
                Milera.getInstance().logException(Questions2Activity.class, e);
                Log.e("Questions2Activity", "getQuestions: " + e.getMessage(), e);
            }
            // When no url was chosen or user_id could not be put, the flag is cleared again so
            // later calls are not blocked.
            if (url != null && params.has("user_id")) {
                // Picks the spinner by comparing the built url with each endpoint: subject and
                // bundle show it only for page 1, exam and review always.
                if (url.equals(PrefManager.getInstance(Milera.getInstance()).getApi() + "getUserBundleQuestions") ||
                        url.equals(PrefManager.getInstance(Milera.getInstance()).getApi() + "getUserSubjectQuestions")) {
                    if (page == 1) {
                        isLoadingShown = true;
                        updateLoadingIndicator();
                    } else {
                        isLoadingShown = false;
                    }
                } else {
                    if (url.equals(PrefManager.getInstance(Milera.getInstance()).getApi() + "getExamResult") ||
                            url.equals(PrefManager.getInstance(Milera.getInstance()).getApi() + "getReviewQuestions")) {
                        //for exam and review
                        isLoadingShown = true;
                        updateLoadingIndicator();
                    } else {
                        isLoadingShown = false;
                    }
                }
                // Both callbacks clear the flags and broadcast instead of touching the list, so
                // every result goes through responseReceiver, which only listens between onStart
                // and onStop.
                Request request = RequestFactory.postRequest(
                        url,
                        response -> {
                            Log.d("Questions2Activity", response);
                            isLoadingShown = false;
                            isLoading = false;
                            updateLoadingIndicator();
                            Intent intent = new Intent();
                            intent.putExtra("response", response);
                            intent.putExtra("type", 1);
                            intent.putExtra("pageAdded", isAtEnd);
                            intent.putExtra("isFirstTimeLoad", isFirstTime);
                            broadcastResponse(intent);
                        },
                        error -> {
                            isLoadingShown = false;
                            isLoading = false;
                            updateLoadingIndicator();
                            String err = AppUtils.getErrorMessage("Questions2Activity", error);
                            Milera.getInstance().logError(Questions2Activity.class, AppUtils.getErrorMessage("Questions2Activity", error));
                            Log.d("Questions2Activity", "onErrorResponse: " + err);
                            Intent intent = new Intent();
                            intent.putExtra("type", 1);
                            intent.putExtra("pageAdded", isAtEnd);
                            intent.putExtra("isFirstTimeLoad", isFirstTime);
                            intent.putExtra("error", err);
                            broadcastResponse(intent);
                        },
                        params.toString());
                // The tag lets onStop cancel every request this screen queued.
                request.setTag("Questions2Activity");
                requestQueue.add(request);
            } else {
                isLoading = false;
            }
        }
    }

    /**
     * True while an add or remove review call is out; both methods do nothing while it is set, so
     * a second bookmark tap during a call is dropped.
     */
    public boolean isReviewInProgress;

    /**
     * Plays the bookmark sound, then posts action 1 with this screen's refId and sourceType;
     * success is broadcast as type 2 with the index and question id, while an error is only
     * logged.
     */
    public final void addReview(int ip, int page, String qid) {
        if (!isReviewInProgress) {
            isReviewInProgress = true;
            Milera.getInstance().broadcastStartMusic(R.raw.bookmarked);
            try {
                JSONObject params = new JSONObject();
                params.put("user_id", prefManager.getUserId());
                params.put("ref_id", refId);
                params.put("question_id", qid);
                params.put("type", sourceType);
                params.put("page", page);
                params.put("action", 1);
                Log.d("Questions2Activity", "addRemoveReview: params: " + params.toString());
                String url = PrefManager.getInstance(Milera.getInstance()).getApi() + "addRemoveReview";
                Request request = RequestFactory.postRequest(
                        url,
                        response -> {
                            isReviewInProgress = false;
                            Log.d("Questions2Activity", "onResponse: " + response);
                            Intent intent = new Intent();
                            intent.putExtra("response", response);
                            intent.putExtra("position", ip);
                            intent.putExtra("question_id", qid);
                            intent.putExtra("type", 2);
                            broadcastResponse(intent);
                        },
                        error -> {
                            isReviewInProgress = false;
                            Milera.getInstance().logError(Questions2Activity.class, AppUtils.getErrorMessage("Questions2Activity", error));
                            Log.d("Questions2Activity", "onErrorResponse: " + AppUtils.getErrorMessage("Questions2Activity", error));
                        },
                        params.toString());
                request.setTag("Questions2Activity");
                requestQueue.add(request);
            } catch (JSONException e) {
                Milera.getInstance().logException(Questions2Activity.class, e);
                Log.e("Questions2Activity", "addRemoveReview: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Works like addReview but sends action 2 with the caller's refId and type, plays the
     * unbookmark sound and broadcasts type 3; the refId parameter shadows the field.
     */
    public final void removeReview(int ip, int page, String qid, String refId, int type) {
        if (!isReviewInProgress) {
            isReviewInProgress = true;
            Milera.getInstance().broadcastStartMusic(R.raw.unbookmarked);
            try {
                JSONObject params = new JSONObject();
                params.put("user_id", prefManager.getUserId());
                params.put("question_id", qid);
                params.put("ref_id", refId);
                params.put("type", type);
                params.put("page", page);
                params.put("action", 2);
                Log.d("Questions2Activity", "addRemoveReview: params: " + params.toString());
                String url = PrefManager.getInstance(Milera.getInstance()).getApi() + "addRemoveReview";
                Request request = RequestFactory.postRequest(
                        url,
                        response -> {
                            isReviewInProgress = false;
                            Log.d("Questions2Activity", "onResponse: " + response);
                            Intent intent = new Intent();
                            intent.putExtra("response", response);
                            intent.putExtra("position", ip);
                            intent.putExtra("question_id", qid);
                            intent.putExtra("type", 3);
                            broadcastResponse(intent);
                        },
                        error -> {
                            isReviewInProgress = false;
                            Milera.getInstance().logError(Questions2Activity.class, AppUtils.getErrorMessage("Questions2Activity", error));
                            Log.d("Questions2Activity", "onErrorResponse: " + AppUtils.getErrorMessage("Questions2Activity", error));
                        },
                        params.toString());
                request.setTag("Questions2Activity");
                requestQueue.add(request);
            } catch (JSONException e) {
                Milera.getInstance().logException(Questions2Activity.class, e);
                Log.e("Questions2Activity", "addRemoveReview: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Subject shows a blank title; bundle, exam and review show the current question's subject
     * title when it exists and otherwise keep the previous text.
     */
    public final void updateSubjectTitle() {
        if (questions != null && questions.size() > 0 && questionPager.getCurrentItem() >= 0) {
            Question question = questions.get(questionPager.getCurrentItem());
            switch (sourceType) {
                case 1:
                    //subject
                    subjectTitleText.setText(" ");
                    break;
                case 2:
                    //question bundle
                    if (question.getSubject() != null && question.getSubject().getTitleDr() != null) {
                        subjectTitleText.setText(question.getSubject().getTitleDr());
                    }
                    break;
                case 3:
                    //exam
                    if (question.getSubject() != null && question.getSubject().getTitleDr() != null) {
                        subjectTitleText.setText(question.getSubject().getTitleDr());
                    }
                    break;
                case 4:
                    //review
                    if (question.getSubject() != null && question.getSubject().getTitleDr() != null) {
                        subjectTitleText.setText(question.getSubject().getTitleDr());
                    }
                    break;
                default:
                    subjectTitleText.setText(" ");
                    break;
            }
        }
    }

    /**
     * Marks each question whose id is in reviewedIds as answered and never clears the flag;
     * returns at once when either list is empty. Example: ids a and c against questions a, b, c
     * set a and c.
     */
    public static void mergeQuestionReviews(ArrayList<Question> questions, ArrayList<String> reviewedIds) {
        if (questions.size() > 0 && reviewedIds.size() > 0) {
            boolean isFound;
            for (Question question : questions) {
                isFound = false;
                for (String reviewId : reviewedIds) {
                    Log.d("Questions2Activity", "mergeQuestionsReviews: questionId: " + reviewId);
                    Log.d("Questions2Activity", "mergeQuestionsReviews: question.getId: " + question.getId());
                    if (reviewId != null && question.getId() != null && question.getId().equals(reviewId)) {
                        isFound = true;
                        break;
                    }
                }
                if (isFound) {
                    question.setAnswered(true);
                }
            }
        }
    }

    /**
     * Redraws after the list changed. On a first subject or bundle load it jumps to the pinned
     * question; after a prepend (isAdded false) it moves to the first question of currentPage so
     * the view stays put. An empty list shows the source's no-question message.
     */
    public final void onQuestionsLoaded(boolean isFirstTime, boolean isAdded, int currentPage) {
        if (questions != null && questions.size() > 0) {
            // Both adapters return POSITION_NONE, so this rebuilds every page and a prepend can't
            // leave old fragments at shifted indices.
            answersAdapter.notifyDataSetChanged();
            questionsAdapter.notifyDataSetChanged();
            updateSubjectTitle();
            updatePageNumbers();
            updateNavButtons();
            setMessageVisible(false);
            Log.d("Questions2Activity", "onReceive: isFirstTimeLoad: " + isFirstTime);
            Log.d("Questions2Activity", "onReceive: sourceType: " + sourceType);
            if (sourceType == 1 && subjectSource.getOwner() != null && isFirstTime) {
                Log.d("Questions2Activity", "onReceive: subject.getPin(): " + (subjectSource.getOwner() != null));
                int pinPosition = findQuestionIndex(questions, subjectSource.getOwner());
                if (pinPosition >= 0) {
                    questionPager.setCurrentItem(pinPosition);
                }
            } else if (sourceType == 2 && qBundleSource.getProgress() != null && isFirstTime) {
                Log.d("Questions2Activity", "onReceive: qBundle.getPin(): " + (qBundleSource.getProgress() != null));
                int pinPosition = findQuestionIndex(questions, qBundleSource.getProgress());
                if (pinPosition >= 0) {
                    questionPager.setCurrentItem(pinPosition);
                }
            }
            if ((sourceType == 2 || sourceType == 1) && !isAdded) {
                Log.d("Questions2Activity", "onReceive: lastPage: " + currentPage + ", pageNumber: " + pageNumber + ", pageAdded: " + isAdded);
                // Example: page 3 filled indices 0 to 9 and page 2 was prepended; currentPage is
                // 3, findPagePosition returns 10, and the pager goes back to the question the user
                // was on.
                questionPager.setCurrentItem(findPagePosition(currentPage), false);
            }
        } else {
            switch (sourceType) {
                case 1:
                    //subject
                    showMessage(false, getString(R.string.no_question_found));
                    break;
                case 2:
                    //question bundle
                    showMessage(false, getString(R.string.no_question_found));
                    break;
                case 3:
                    //exam
                    showMessage(false, getString(R.string.no_question_found_exam));
                    break;
                case 4:
                    //review
                    showMessage(false, getString(R.string.no_question_found_review));
                    break;
            }
        }
    }

    /**
     * Handles each broadcast from broadcastResponse by its type extra: 1 load, 2 bookmark added, 3
     * bookmark removed, 4 pin. pageAdded defaults to true when missing, and a load error is
     * handled only when no reply text came with it.
     */
    public BroadcastReceiver responseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int position, type;
            String res;
            String err;
            boolean isAdded, isFirstTimeLoad;
            String qid;
            res = intent.getStringExtra("response");
            err = intent.getStringExtra("error");
            type = intent.getIntExtra("type", -1);
            position = intent.getIntExtra("position", -1);
            qid = intent.getStringExtra("question_id");
            isFirstTimeLoad = intent.getBooleanExtra("isFirstTimeLoad", false);
            isAdded = intent.getBooleanExtra("pageAdded", true);
            Log.d("Questions2Activity", "responseReceiver: pageAdded: " + isAdded);
            if (err == null && res != null) {
                switch (type) {
                    case 1:
                        //load
                        try {
                            JSONObject object = new JSONObject(res);
                            // The values are unused, but both getters throw when the key is
                            // missing, so such a reply skips the update and is logged.
                            object.getBoolean("success");
                            object.getString("message");
                            // Captured before the list changes: after a prepend it is the server
                            // page of what was the first question, which onQuestionsLoaded uses to
                            // restore the position.
                            int lastPage = pageNumber;
                            if (object.has("data")) {
                                switch (sourceType) {
                                    // Subject has no break and runs the bundle branch below.
                                    case 1:
                                        //subject

                                    case 2:
                                        //question bundle
                                        if (questions.size() > 0) {
                                            lastPage = questions.get(0).getPage();
                                        }
                                        // Reviewed ids are merged before insertion so new pages
                                        // show their bookmark state; count is not changed here and
                                        // keeps the source's value.
                                        ArrayList<Question> qsns = Question.fromJsonArray(object.getJSONObject("data").getJSONArray("questions"));
                                        mergeQuestionReviews(qsns, reviewedIds);
                                        if (isAdded) {
                                            questions.addAll(qsns);
                                        } else {
                                            //previous page goes in front
                                            questions.addAll(0, qsns);
                                        }
                                        break;
                                    case 3:
                                        //exam
                                        JSONObject object2 = object.getJSONObject("data");
                                        // Exam and review replace the list and take count from its
                                        // size.
                                        questions = Question.fromJsonArray(object2.getJSONArray("questions"));
                                        count = questions.size();
                                        break;
                                    case 4:
                                        //review
                                        JSONObject object3 = object.getJSONObject("data");
                                        questions = Question.fromReviewJson(object3);
                                        count = questions.size();
                                        break;
                                }
                            }
                            onQuestionsLoaded(isFirstTimeLoad, isAdded, lastPage);
                        } catch (JSONException e) {
                            Milera.getInstance().logException(Questions2Activity.class, e);
                            Log.d("Questions2Activity", "onReceive: " + e.getMessage(), e);
                        }
                        break;
                    case 2:
                        //add bookmark
                        if (position >= 0) {
                            try {
                                JSONObject object = new JSONObject(res);
                                boolean success = object.getBoolean("success");
                                object.getString("message");
                                if (success) {
                                    // Flags the first question with that id as answered; nothing
                                    // is redrawn here.
                                    for (Question question : questions) {
                                        if (qid != null && qid.equals(question.getId())) {
                                            question.setAnswered(true);
                                            break;
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                Milera.getInstance().logException(Questions2Activity.class, e);
                                Log.d("Questions2Activity", "onReceive: " + e.getMessage(), e);
                            }
                        }
                        break;
                    case 3:
                        //remove bookmark
                        if (position >= 0) {
                            try {
                                JSONObject object = new JSONObject(res);
                                boolean success = object.getBoolean("success");
                                object.getString("message");
                                if (success) {
                                    // Subject and bundle keep the question and only clear its
                                    // flag; review drops it from the list.
                                    if (sourceType == 2 || sourceType == 1) {
                                        for (Question question : questions) {
                                            if (qid != null && qid.equals(question.getId())) {
                                                question.setAnswered(false);
                                                break;
                                            }
                                        }
                                    } else if (sourceType == 4) {
                                        // Removes by the index captured when the request was sent;
                                        // afterwards count follows the new size, or the empty
                                        // review message appears when nothing is left.
                                        questions.remove(position);
                                        questionsAdapter.notifyDataSetChanged();
                                        answersAdapter.notifyDataSetChanged();
                                        if (questions != null && questions.size() > 0) {
                                            count = questions.size();
                                            updateSubjectTitle();
                                            updatePageNumbers();
                                            updateNavButtons();
                                            setMessageVisible(false);
                                        } else {
                                            showMessage(false, getString(R.string.no_question_found_review));
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                Milera.getInstance().logException(Questions2Activity.class, e);
                                Log.d("Questions2Activity", "onReceive: " + e.getMessage(), e);
                            }
                        }
                        break;
                    case 4:
                        //add pin
                        try {
                            JSONObject object = new JSONObject(res);
                            boolean success = object.getBoolean("success");
                            String message = object.getString("message");
                            // The pin is stored on the source only when the server reported
                            // success and the question is still in the list.
                            Question question = findQuestionById(qid);
                            if (success && question != null) {
                                // Any type other than bundle takes the subject branch; onClick
                                // sends pins only for types 1 and 2.
                                if (sourceType == 2) {
                                    //question bundle
                                    if (qBundleSource.getProgress() != null) {
                                        qBundleSource.getProgress().setPage(question.getPage());
                                        qBundleSource.getProgress().setQuestionId(question.getId());
                                    } else {
                                        // The first pin for this source creates its progress
                                        // record with the source id, the question's page and its
                                        // id.
                                        qBundleSource.setProgress(new ReferenceProgress(0.0f, qBundleSource.getId(), question.getPage(), question.getId()));
                                    }
                                } else {
                                    //subject
                                    if (subjectSource.getOwner() != null) {
                                        subjectSource.getOwner().setPage(question.getPage());
                                        subjectSource.getOwner().setQuestionId(question.getId());
                                    } else {
                                        subjectSource.setOwner(new ReferenceProgress(0.0f, subjectSource.getId(), question.getPage(), question.getId()));
                                    }
                                }
                            }
                            Log.d("Questions2Activity", "onReceive: message: " + message);
                        } catch (JSONException e) {
                            Milera.getInstance().logException(Questions2Activity.class, e);
                            Log.d("Questions2Activity", "onReceive: " + e.getMessage(), e);
                        }
                        break;
                }
            } else if (err != null && type == 1) {
                updateLoadingIndicator();
                if (questions == null || questions.isEmpty()) {
                    showMessage(true, getString(R.string.network_problem_try_again));
                }
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("questions", questions);
        outState.putBoolean("isAddingOrRemovingReview", isReviewInProgress);
        outState.putBoolean("isLoading", isLoading);
        outState.putBoolean("isLoadingShow", isLoadingShown);
        outState.putInt("pageNumber", pageNumber);
        outState.putInt("count", count);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both receivers live only while the activity is started; the response receiver is not
        // exported, and broadcastResponse also sets this package, so the replies stay inside the
        // app.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        app.util.compat.ContextCompat.registerReceiver(this, responseReceiver, new IntentFilter("af.edu.milera.ResponseReceiverQuestions"),
                Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelled requests never reply, so the flags are reset here; otherwise later loads and
        // bookmark calls would stay blocked.
        requestQueue.cancelAll("Questions2Activity");
        isLoading = false;
        isReviewInProgress = false;
        unregisterReceiver(networkReceiver);
        unregisterReceiver(responseReceiver);
    }

    /**
     * Sends the intent with the action the response receiver filters on.
     */
    public final void broadcastResponse(Intent response) {
        response.setAction("af.edu.milera.ResponseReceiverQuestions");
        response.setPackage(getPackageName());
        sendBroadcast(response);
    }

    public final void bindViews() {
        contentLayout = findViewById(R.id.layoutContent);
        progressView = findViewById(R.id.pbProgress);
        responseText = findViewById(R.id.tvRspText);
        responseIcon = findViewById(R.id.ivRspIcon);
        questionPager = findViewById(R.id.pagerQuestions);
        // With clipping off, side padding of twice the margin lets the neighbouring question pages
        // show at the edges; a resource of 16 dp would give 32 dp of padding and a 16 dp gap.
        questionPager.setClipToPadding(false);
        int layoutPadding = (int) AppUtils.dpToPx(
                getResources().getInteger(R.integer.question_pager_padding), this);
        questionPager.setPadding(layoutPadding * 2, 0, layoutPadding * 2, 0);
        questionPager.setPageMargin(layoutPadding);
        answerPager = findViewById(R.id.pagerAnswers);
        titleText = findViewById(R.id.tvTitle);
        subjectTitleText = findViewById(R.id.tvSubjectTitle);
        firstPageText = findViewById(R.id.tvFirstPage);
        lastPageText = findViewById(R.id.tvLastPage);
        currentPageText = findViewById(R.id.tvCurrentPage);
        backButton = findViewById(R.id.ivBack);
        nextButton = findViewById(R.id.fabNext);
        prevButton = findViewById(R.id.fabPrev);
        //register listeners
        backButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        questionPager.addOnPageChangeListener(this);
        answerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int pos) {
                // Reapplies the stored answer visibility to the current answer fragment, which
                // setPrimaryItem records in the adapter; the bounds check skips out-of-range
                // positions.
                if (pos > -1 && pos < questions.size()) {
                    AnswerFragment f = questionsAdapter.getCurrentFragment();
                    if (f != null) {
                        f.updateAnswerVisibility(isAnswerShown);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        // Next and previous move both pagers, then post a pin for the new question when the source
        // is a subject or bundle.
        switch (view.getId()) {
            case R.id.ivBack:
                onBackPressed();
                break;
            case R.id.fabNext:
                // Bounded by the list size, so next on the last item does nothing; loading the
                // next server page is left to onPageSelected.
                int newNext = questionPager.getCurrentItem() + 1;
                if (newNext < questions.size()) {
                    answerPager.setCurrentItem(newNext);
                    questionPager.setCurrentItem(newNext);
                    if (sourceType == 1 || sourceType == 2) {
                        pinQuestion(newNext, questions.get(newNext).getPage(), questions.get(newNext).getId());
                    }
                }
                break;
            case R.id.fabPrev:
                int newPrev = questionPager.getCurrentItem() - 1;
                if (newPrev >= 0) {
                    answerPager.setCurrentItem(newPrev);
                    questionPager.setCurrentItem(newPrev);
                    if (sourceType == 1 || sourceType == 2) {
                        pinQuestion(newPrev, questions.get(newPrev).getPage(), questions.get(newPrev).getId());
                    }
                }
                break;
        }
    }

    /**
     * Plays the pin sound and posts the source, question and server page; a reply is broadcast as
     * type 4 and errors are only logged. It has no in-progress flag, so quick taps send one pin
     * each.
     */
    public final void pinQuestion(int position, int pageNumber, String questionId) {
        Milera.getInstance().broadcastStartMusic(R.raw.pinquestion);
        JSONObject params = new JSONObject();
        try {
            params.put("user_id", prefManager.getUserId());
            params.put("ref_id", refId);
            params.put("question_id", questionId);
            params.put("type", sourceType);
            params.put("page", pageNumber);
            Log.d("Questions2Activity", "addRemovePin: params: " + params.toString());
            String url = PrefManager.getInstance(Milera.getInstance()).getApi() + "addRemovePin";
            Request request = RequestFactory.postRequest(
                    url,
                    response -> {
                        Log.d("Questions2Activity", "onResponse: " + response);
                        Intent intent = new Intent();
                        intent.putExtra("response", response);
                        intent.putExtra("position", position);
                        intent.putExtra("question_id", questionId);
                        intent.putExtra("type", 4);
                        broadcastResponse(intent);
                    },
                    error -> {
                        Milera.getInstance().logError(Questions2Activity.class, AppUtils.getErrorMessage("Questions2Activity", error));
                        Log.d("Questions2Activity", "onErrorResponse: " + AppUtils.getErrorMessage("Questions2Activity", error));
                    },
                    params.toString());
            request.setTag("Questions2Activity");
            requestQueue.add(request);
        } catch (JSONException e) {
            Milera.getInstance().logException(Questions2Activity.class, e);
            Log.e("Questions2Activity", "addRemovePin: " + e.getMessage(), e);
        }
    }

    //endregion

    //region inner classes

    public class AnswerPagerAdapter extends FragmentStatePagerAdapter {

        public AnswerPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            // Both adapters read the shared list directly, so each must be notified after every
            // change to it.
            return questions.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Builds a QuestionFragment for the item; this adapter backs questionPager.
            return QuestionFragment.newInstance(questions.get(position));
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every page be recreated on notifyDataSetChanged.
            return POSITION_NONE;
        }
    }

    public class QuestionPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Fragment last made primary; stays null until the pager sets one.
         */
        public AnswerFragment currentFragment;

        public QuestionPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return questions.size();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Records the primary page so answerPager's selection listener can reach it.
            if (getCurrentFragment() != object) {
                currentFragment = ((AnswerFragment) object);
            }
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public Fragment getItem(int position) {
            // Each AnswerFragment also receives sourceType along with its question.
            return AnswerFragment.newInstance(questions.get(position), sourceType);
        }

        public AnswerFragment getCurrentFragment() {
            return currentFragment;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    //endregion
}
