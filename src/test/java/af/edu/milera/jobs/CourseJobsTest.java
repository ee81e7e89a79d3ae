/*
 * Drives the app's learning screens under Robolectric and checks each result twice: on screen, and
 * on the server through direct http calls. Each test signs in as one of the fixed users, builds or
 * starts a screen, waits for asynchronous loads, then acts by clicks, synthetic touches or dialog
 * buttons. The helpers work together: layout forces a measure and layout pass so RecyclerView rows
 * exist, row waits until a position has a view, and started and start chain screens by reading the
 * intent the previous screen launched. The expected counts, titles and codes must match the data
 * the server holds.
 */
package af.edu.milera.jobs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import af.edu.milera.R;
import af.edu.milera.ServerTest;
import af.edu.milera.activities.AdVideosActivity;
import af.edu.milera.activities.CourseActivity;
import af.edu.milera.activities.CourseOwnerActivity;
import af.edu.milera.activities.CoursesActivity;
import af.edu.milera.activities.PlayerActivity;
import af.edu.milera.activities.VideoCommentsActivity;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import app.fragments.CourseOwnersFragment;
import app.fragments.CoursesFragment;
import app.fragments.LearningFragment;
import app.model.Course;
import app.model.UserProfile2;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ui.PlayerView;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J61–J67 and J79: course providers, courses, lessons, lesson comments and rewarded ads against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class CourseJobsTest extends ServerTest {

    /**
     * Fixed ids that the tests sign in with and query by, so they must match the server's data
     * exactly.
     */
    private static final String AHMAD = "5e1000000000000000000001", ZAHRA = "5e1000000000000000000002", NASIR = "5e1000000000000000000003";
    /**
     * ACADEMY is sent as the school's user_id, while MATHS and KANKOR_CLASS are matched against
     * category ids in the school profile.
     */
    private static final String ACADEMY = "5e7000000000000000000001", MATHS = "5e7100000000000000000001", KANKOR_CLASS = "5e7100000000000000000002";
    private static final String ALGEBRA = "5e7200000000000000000001";

    // ---- helpers ----
    private static Intent started(Activity from, Class<?> screen) {
        // getNextStartedActivity removes the intent from the shadow's queue, so a second call sees
        // the next launch; the asserts fail if nothing was started or if it targets another class.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private static void layout(Activity a) {
        View root = a.getWindow().getDecorView();
        // Exact 1080 by 1920 specs give every RecyclerView a real size, so it binds rows and gives
        // them coordinates; row and tap rely on this for findViewByPosition and for touch
        // positions.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** The row view at a list position, once the list has laid it out. */
    private static View row(Activity a, RecyclerView list, int position) {
        // Layout is redone inside the wait because the adapter may get its data after an earlier
        // pass, and a position that is not laid out yet gives null.
        waitFor(() -> {
            layout(a);
            return list.getLayoutManager().findViewByPosition(position) != null;
        });
        // Looked up again after the wait because the condition lambda can only return a boolean.
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** A finger tap on a list item (the lists with a RecyclerTouchListener react to touches, not clicks). */
    private static void tap(Activity a, RecyclerView list, int position) {
        View item = row(a, list, position);
        // getLeft and getTop are relative to the RecyclerView, which receives the events; a row
        // with left 0, width 1080, top 300 and height 200 gives a centre of x 540, y 400.
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Both events share down time t and the up follows 50 ms later, which reads as a tap and
        // not a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the touch listener's gesture handling and whatever it starts run before the caller
        // checks the result.
        idleFor(400);
    }

    /**
     * The latest dialog must be an androidx AlertDialog, or the cast fails.
     */
    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void waitForToast(int text) {
        String expected = app.getString(text);
        // String.valueOf turns a missing toast into "null", which never matches; an earlier toast
        // with the same text would pass at once, which is why j63 resets the toasts before its
        // second subscription.
        waitFor(() -> expected.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    /** The category as the server now reports it to the user (subscribed, subscribe_count). */
    private static JSONObject category(String token, String viewer, String categoryId) throws Exception {
        // The profile is requested with viewer as my_user_id, so per-user flags such as subscribed
        // belong to that user.
        JSONObject profile = http("POST", token, "getSchoolProfile", new JSONObject().put("user_id", ACADEMY).put("my_user_id", viewer)).getJSONObject("data");
        for (int i = 0; i < profile.getJSONArray("category").length(); i++) {
            // Each array entry wraps the actual category under a key named category.
            JSONObject c = profile.getJSONArray("category").getJSONObject(i).getJSONObject("category");
            if (c.getString("_id").equals(categoryId)) return c;
        }
        // Reached only when no entry has the id, so a missing category fails the test instead of
        // returning null.
        throw new AssertionError("no category " + categoryId);
    }

    /** The Courses tab as the main screen shows it: the learning pager on its course list. */
    private LearningFragment learningTab(FragmentActivity host) {
        LearningFragment learning = new LearningFragment();
        // commitNow attaches the fragment synchronously to the host's content view, so its pager
        // and child fragments can be looked up right away.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, learning).commitNow();
        return learning;
    }

    /** A course row of the orphan course list screen (CoursesActivity), opened: the CourseActivity it starts. */
    private CourseActivity openCourse(int position, String title) {
        // A fresh list screen starts on each call, so a test that opens two courses goes through
        // two list screens.
        CoursesActivity list = start(CoursesActivity.class, new Intent(app, CoursesActivity.class));
        // The title check guards against a reordered list sending the click to the wrong course.
        waitFor(() -> list.adapter.getItemCount() == 4);
        assertEquals(title, list.adapter.courses.get(position).getTitle());
        // This list reacts to plain clicks, unlike the lesson and ad lists, which use tap.
        row(list, list.findViewById(R.id.rvCourses), position).performClick();
        return start(CourseActivity.class, started(list, CourseActivity.class));
    }

    // ---- jobs ----
    @Test
    public void j61_j62_coursesTabListsCoursesAndProvidersAndOpensThem() throws Exception {
        signInAs(AHMAD, "token-ahmad", "Ahmad", "12");
        // A plain FragmentActivity is enough to host LearningFragment, so the main screen itself
        // is not started.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LearningFragment learning = learningTab(host);

        // J61: the schools tab lists the schools that have courses; a row opens the school
        ViewPager2 pager = host.findViewById(R.id.pagerLearning);
        pager.setCurrentItem(0, false);
        CourseOwnersFragment owners = (CourseOwnersFragment) learning.fragments.get(0);
        // The adapter is checked for null before its count because the fragment creates it
        // asynchronously.
        waitFor(() -> {
            layout(host);
            return owners.adapter != null && owners.adapter.getItemCount() == 2;
        });
        row(host, owners.getView().findViewById(R.id.rvCourseOwners), 0).performClick();
        Intent school = started(host, CourseOwnerActivity.class);
        // The school screen gets both a user profile and a course-owner record; the owner record
        // carries a total of three courses.
        assertEquals(ACADEMY, ((UserProfile2) school.getParcelableExtra("user")).getId());
        assertEquals(3, ((app.model.UserProfile) school.getParcelableExtra("courseOwner")).getTotalCourses());

        // J62: the courses tab lists every course, newest first; a row opens the course
        pager.setCurrentItem(1, false);
        CoursesFragment courses = (CoursesFragment) learning.fragments.get(1);
        waitFor(() -> {
            layout(host);
            return courses.courseAdapter != null && courses.courseAdapter.getItemCount() == 4;
        });
        // Position 0 must hold the newest course, so this title is what checks the ordering.
        assertEquals("Kankor mathematics", courses.courseAdapter.courses.get(0).getTitle());
        row(host, courses.getView().findViewById(R.id.rvCourses), 1).performClick();
        Intent course = started(host, CourseActivity.class);
        // The course travels as a parcel along with its category, and the checks read title, owner
        // display name and lesson count straight from it.
        Course algebra = course.getParcelableExtra("course");
        assertEquals("Algebra basics", algebra.getTitle());
        assertEquals("Kabul Science Academy", algebra.getUser().getDisplayName());
        assertEquals(MATHS, ((app.model.Category) course.getParcelableExtra("courseCategory")).getId());
        assertEquals(2, algebra.getVideoCount());

        // the orphan course list stays reachable by its manifest entry and lists the same courses
        assertNotNull(app.getPackageManager().getActivityInfo(new ComponentName(app, CoursesActivity.class), 0));
        // Started directly, since no tab opens it; it must reach the same four courses.
        CoursesActivity orphan = start(CoursesActivity.class, new Intent(app, CoursesActivity.class));
        waitFor(() -> orphan.adapter.getItemCount() == 4);
    }

    @Test
    public void j63_schoolFollowAndSubscribeToPublicAndPrivateCategories() throws Exception {
        signInAs(AHMAD, "token-ahmad", "Ahmad", "12");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LearningFragment learning = learningTab(host);
        ((ViewPager2) host.findViewById(R.id.pagerLearning)).setCurrentItem(0, false);
        CourseOwnersFragment owners = (CourseOwnersFragment) learning.fragments.get(0);
        waitFor(() -> {
            layout(host);
            return owners.adapter != null && owners.adapter.getItemCount() == 2;
        });
        row(host, owners.getView().findViewById(R.id.rvCourseOwners), 0).performClick();
        CourseOwnerActivity school = start(CourseOwnerActivity.class, started(host, CourseOwnerActivity.class));
        RecyclerView categories = school.findViewById(R.id.rvCourseCategories);
        // Position 0 is the public category and position 1 the private one, as the subscribe
        // buttons used below show.
        waitFor(() -> categories.getAdapter() != null && categories.getAdapter().getItemCount() == 2);
        assertEquals("Kabul Science Academy", text(school, R.id.tvTitle));

        // follow the school
        school.findViewById(R.id.ivFollow).performClick();
        waitFor(() -> {
            try {
                // Following is checked on the server, not on screen; any exception inside the poll
                // becomes an AssertionError because the lambda cannot throw checked ones.
                return http("POST", "token-ahmad", "getSchoolProfile", new JSONObject().put("user_id", ACADEMY).put("my_user_id", AHMAD))
                        .getJSONObject("data").getInt("isFollowing") == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // the private category asks for its 8-character code
        row(school, categories, 1).findViewById(R.id.mBtnSubscribePrivateCourseCategory).performClick();
        // The private button opens an inline code form and not a dialog.
        assertEquals(View.VISIBLE, school.findViewById(R.id.layoutSubPrivateCourses).getVisibility());
        EditText code = school.findViewById(R.id.etCID);
        code.setText("KSA123");
        school.findViewById(R.id.btnSubCourse).performClick();
        // KSA123 has six characters, two short of eight, so the form puts an error on the field.
        assertEquals(school.getString(R.string.please_enter_your_id_correctly), String.valueOf(code.getError()));
        code.setText("WRONG123");
        school.findViewById(R.id.btnSubCourse).performClick();
        // WRONG123 has the right length but the server refuses it; the toast appears and the next
        // check shows that subscribed is still 0.
        waitForToast(R.string.course_id_is_wrong);
        assertEquals(0, category("token-ahmad", AHMAD, KANKOR_CLASS).getInt("subscribed"));
        code.setText("KSA12345");
        school.findViewById(R.id.btnSubCourse).performClick();
        // The right code shows the success toast, hides the form and sets subscribed to 1 on the
        // server.
        waitForToast(R.string.subscribing_was_successful);
        assertEquals(View.GONE, school.findViewById(R.id.layoutSubPrivateCourses).getVisibility());
        assertEquals(1, category("token-ahmad", AHMAD, KANKOR_CLASS).getInt("subscribed"));

        // the public category asks for a confirmation only
        ShadowToast.reset();
        row(school, categories, 0).findViewById(R.id.mBtnSubscribeCourseCategory).performClick();
        yes();
        waitForToast(R.string.subscribing_was_successful);
        assertEquals(1, category("token-ahmad", AHMAD, MATHS).getInt("subscribed"));
        // After subscribing, the public row hides its subscribe button.
        assertEquals(View.GONE, row(school, categories, 0).findViewById(R.id.mBtnSubscribeCourseCategory).getVisibility());
    }

    @Test
    public void j64_courseLikeSubscribeAndPrivateCode() throws Exception {
        signInAs(NASIR, "token-nasir", "Nasir", "10");
        CourseActivity course = openCourse(1, "Algebra basics");
        RecyclerView lessons = course.findViewById(R.id.rvVideos);
        // Two lessons, matching the video count the course parcel carried in the first test.
        waitFor(() -> lessons.getAdapter().getItemCount() == 2);
        // the intro video plays from the server
        Player intro = ((PlayerView) course.findViewById(R.id.playerView)).getPlayer();
        // The intro URI is the server's base URL plus the upload path, so playback comes from the
        // test server.
        assertEquals(server.baseUrl() + "public/uploads/videos/algebra-intro.wav", intro.getCurrentMediaItem().playbackProperties.uri.toString());

        // like
        assertEquals("1", text(course, R.id.tvNumLikes));
        // The like count text is also the like button; one click raises it from 1 to 2.
        course.findViewById(R.id.tvNumLikes).performClick();
        waitFor(() -> "2".equals(text(course, R.id.tvNumLikes)));
        // The server's course view for this user confirms the like was stored: liked is 1 and
        // like_count is 2.
        JSONObject reported = http("GET", "token-nasir", "getCourseVideo/" + ALGEBRA + "/" + NASIR, null).getJSONObject("course");
        assertEquals(1, reported.getInt("liked"));
        assertEquals(2, reported.getInt("like_count"));

        // subscribe to its public category after the confirmation
        course.findViewById(R.id.btnSubscribeCourse).performClick();
        yes();
        waitForToast(R.string.subscribing_was_successful);
        // The follow label switches to the subscribed text.
        assertEquals(course.getString(R.string.subscribed), text(course, R.id.tvFollowCourse));
        assertEquals(1, category("token-nasir", NASIR, MATHS).getInt("subscribed"));

        // a private course takes exactly 8 characters of code
        CourseActivity kankor = openCourse(0, "Kankor mathematics");
        waitFor(() -> ((RecyclerView) kankor.findViewById(R.id.rvVideos)).getAdapter().getItemCount() == 1);
        kankor.findViewById(R.id.btnSubscribeCourse).performClick();
        assertEquals(View.VISIBLE, kankor.findViewById(R.id.layoutSubPrivateCourses).getVisibility());
        EditText code = kankor.findViewById(R.id.etCID);
        // Seven characters, one short, are rejected on the field and the category stays
        // unsubscribed.
        code.setText("KSA1234");
        kankor.findViewById(R.id.btnSubCourse).performClick();
        assertEquals(kankor.getString(R.string.please_enter_your_id_correctly), String.valueOf(code.getError()));
        assertEquals(0, category("token-nasir", NASIR, KANKOR_CLASS).getInt("subscribed"));
        code.setText("KSA12345");
        kankor.findViewById(R.id.btnSubCourse).performClick();
        // Success is detected by the form hiding, since no toast is awaited here.
        waitFor(() -> kankor.findViewById(R.id.layoutSubPrivateCourses).getVisibility() == View.GONE);
        assertEquals(1, category("token-nasir", NASIR, KANKOR_CLASS).getInt("subscribed"));
    }

    @Test
    public void j65_j66_j67_playLessonsDownloadTheExerciseAndComment() throws Exception {
        signInAs(ZAHRA, "token-zahra", "Zahra", "11");
        CourseActivity course = openCourse(1, "Algebra basics");
        RecyclerView lessons = course.findViewById(R.id.rvVideos);
        waitFor(() -> lessons.getAdapter().getItemCount() == 2);
        // Row 0 opens the player on the first lesson.
        tap(course, lessons, 0);
        PlayerActivity player = start(PlayerActivity.class, started(course, PlayerActivity.class));

        // J65: the subscribed user's player holds every lesson, streamed from the server
        Player exo = ((PlayerView) player.findViewById(R.id.video_view)).getPlayer();
        // The timeline fills asynchronously; two windows mean both lessons are queued, in order.
        waitFor(() -> exo.getCurrentTimeline().getWindowCount() == 2);
        // One Window object is reused for both lookups, each getWindow call filling it anew.
        Timeline.Window window = new Timeline.Window();
        assertEquals(server.baseUrl() + "public/uploads/videos/algebra-1.wav",
                exo.getCurrentTimeline().getWindow(0, window).mediaItem.playbackProperties.uri.toString());
        assertEquals(server.baseUrl() + "public/uploads/videos/algebra-2.wav",
                exo.getCurrentTimeline().getWindow(1, window).mediaItem.playbackProperties.uri.toString());
        // Fetches the first lesson file directly: status 200 and a body that starts with the four
        // bytes RIFF, the WAV header.
        HttpURLConnection file = (HttpURLConnection) new URL(server.baseUrl() + "public/uploads/videos/algebra-1.wav").openConnection();
        assertEquals(200, file.getResponseCode());
        assertEquals("RIFF", new String(file.getInputStream().readNBytes(4), UTF_8));
        assertEquals("Linear equations", text(player, R.id.tvVideoTitle));
        // J66: the lesson's exercise file is downloaded into Downloads and opened
        assertEquals(View.VISIBLE, player.findViewById(R.id.mabExercise).getVisibility());
        player.findViewById(R.id.mabExercise).performClick();
        // The expected path is the app's external files Downloads directory plus the exercise
        // name.
        File exercise = new File(player.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "algebra-1-exercise.txt");
        // Waits for both file content and a queued viewer intent; peek leaves that intent for the
        // assert below to consume.
        waitFor(() -> exercise.length() > 0 && shadowOf(player).peekNextStartedActivity() != null);
        assertEquals("Solve: 2x + 3 = 11", new String(Files.readAllBytes(exercise.toPath()), UTF_8));
        assertEquals(Intent.ACTION_VIEW, shadowOf(player).getNextStartedActivity().getAction());

        // J67: comments on the lesson
        player.findViewById(R.id.mtbnComments).performClick();
        VideoCommentsActivity comments = start(VideoCommentsActivity.class, started(player, VideoCommentsActivity.class));
        RecyclerView list = comments.findViewById(R.id.rvComments);
        // One comment is there before this user adds one.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        EditText box = comments.findViewById(R.id.etComment);
        box.setText("   ");
        comments.findViewById(R.id.btnSend).performClick();
        // Whitespace alone counts as blank, so the box keeps its text and no comment is added.
        assertEquals("   ", box.getText().toString()); // blank: nothing sent
        box.setText("Where is the second exercise?");
        comments.findViewById(R.id.btnSend).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // A sent comment raises the list to two and empties the box.
        assertEquals("", box.getText().toString());

        // J65: playing to the end reports the lesson as watched, which the course progress shows
        for (int i = 0; i < 100 && exo.getPlaybackState() != Player.STATE_ENDED; i++) {
            // At most 100 rounds of 100 ms idle plus a 10 ms real sleep, about 11 seconds, ending
            // early once the player reports STATE_ENDED.
            idleFor(100);
            Thread.sleep(10);
        }
        assertEquals(Player.STATE_ENDED, exo.getPlaybackState());
        // Progress reaches the server asynchronously, so its percent is polled until it is above
        // zero.
        waitFor(() -> {
            try {
                return http("GET", "token-zahra", "getCourseVideo/" + ALGEBRA + "/" + ZAHRA, null).getJSONObject("course").getInt("percent") > 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // back from the background: the player released at stop is built again with every lesson
        player.onStop();
        // onStop has to come first; the new player must then queue both lessons again.
        player.onStart();
        Player rebuilt = ((PlayerView) player.findViewById(R.id.video_view)).getPlayer();
        // A different Player object shows that the released one was not reused.
        assertNotSame(exo, rebuilt);
        waitFor(() -> rebuilt.getCurrentTimeline().getWindowCount() == 2);
    }

    @Test
    public void j79_rewardedAdCreditsTheBalanceOnce() throws Exception {
        signInAs(AHMAD, "token-ahmad", "Ahmad", "12");
        AdVideosActivity ads = start(AdVideosActivity.class, new Intent(app, AdVideosActivity.class));
        RecyclerView list = ads.findViewById(R.id.rvAds);
        // Waits for three ads and a starting credit shown as 25.0, one decimal place.
        waitFor(() -> list.getAdapter().getItemCount() == 3 && "25.0".equals(text(ads, R.id.tvCurrentCredit)));

        tap(ads, list, 0);
        // Watching the first ad adds one to the credit, from 25.0 to 26.0 on screen.
        waitFor(() -> "26.0".equals(text(ads, R.id.tvCurrentCredit)));
        waitForToast(R.string.account_credited);
        // The server balance is a double, so it is compared with a 0.001 tolerance.
        assertEquals(26.0, http("POST", "token-ahmad", "getBalance", new JSONObject().put("user_id", AHMAD)).getJSONObject("data").getDouble("balance"), 0.001);
        // The server's list of today's ads marks the first one as watched.
        JSONObject first = http("GET", "token-ahmad", "getUserTodayAds/" + AHMAD, null).getJSONArray("data").getJSONObject(0);
        assertTrue(first.getBoolean("watched"));

        // the watched ad pays no more
        waitFor(() -> ((app.adapter.VideoAdsAdapter) list.getAdapter()).getAd(0).isWatched());
        tap(ads, list, 0);
        waitForToast(R.string.you_watched_this_ad);
        // The second tap only shows the already-watched toast, and the credit stays 26.0.
        assertEquals("26.0", text(ads, R.id.tvCurrentCredit));
    }
}
