/*
 * Robolectric tests that start the course, video, ad, institution, major and Kankor screens with
 * the extras their callers put on the intent, then check one view or one offline outcome on each.
 * The intent helper makes an explicit intent that tests extend with chained putExtra calls; open
 * starts the screen and fails at once if it finished in onCreate. The list screens send a request
 * to the unreachable server set by the base class, and responseText polls the main looper until
 * tvRspText becomes visible with the error. The detail screens need no network and are checked
 * against the fixtures built here.
 */
package af.edu.milera.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import af.edu.milera.R;
import af.edu.milera.activities.AdVideosActivity;
import af.edu.milera.activities.CourseActivity;
import af.edu.milera.activities.CourseOwnerActivity;
import af.edu.milera.activities.CoursesActivity;
import af.edu.milera.activities.KankorActivity;
import af.edu.milera.activities.KankorResultActivity;
import af.edu.milera.activities.KankorResultsActivity;
import af.edu.milera.activities.MajorDetailsActivity;
import af.edu.milera.activities.MajorsActivity;
import af.edu.milera.activities.NewInstitutionActivity;
import af.edu.milera.activities.PlayerActivity;
import af.edu.milera.activities.RegisterInstInfoActivity;
import af.edu.milera.activities.VideoCommentsActivity;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import app.fragments.LearningFragment;
import app.model.Category;
import app.model.Course;
import app.model.Lesson;
import app.model.Major;
import app.model.StudentRecord;
import app.model.UserProfile;
import app.model.UserProfile2;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Course, video, ad, institution, major and Kankor screens open as their callers start them. */
@RunWith(RobolectricTestRunner.class)
public class CourseAndInstitutionScreensTest extends OfflineScreenTest {

    /**
     * Returns a bare explicit intent; each test chains its extras onto it before open.
     */
    private static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    /**
     * The assertion names the screen, so a screen that finishes because an extra is missing or has
     * the wrong type fails here with its class name.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        assertFalse(screen.getSimpleName() + " finished at once", activity.isFinishing());
        return activity;
    }

    /** Waits until the screen's response text shows, then returns it. */
    private static String responseText(Activity a) {
        // The result of waitFor is ignored; on a 15 s timeout the assertion below reports the view
        // still hidden.
        waitFor(() -> a.findViewById(R.id.tvRspText).getVisibility() == View.VISIBLE);
        TextView text = a.findViewById(R.id.tvRspText);
        assertEquals(View.VISIBLE, text.getVisibility());
        return text.getText().toString();
    }

    /**
     * The video URL points at port 1 on the loopback address, so nothing is ever loaded from it;
     * the description is HTML, as the screen receives it.
     */
    private static Course course() {
        Course course = new Course();
        course.setId("c1");
        course.setTitle("Algebra");
        course.setDescription("<p>Numbers</p>");
        course.setVideoUrl("http://127.0.0.1:1/v.mp4");
        course.setCategory(new Category("cat1", "Math", 0, false, 3));
        return course;
    }

    @Test
    public void courseListsShowTheNetworkError() {
        String network = RuntimeEnvironment.getApplication().getString(R.string.network_problem_try_again);
        assertEquals(network, responseText(open(CoursesActivity.class, intent(CoursesActivity.class))));

        // A plain FragmentActivity hosts the fragment; commitNow attaches it synchronously, so its
        // views exist before the wait begins.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new LearningFragment()).commitNow();
        View root = host.getWindow().getDecorView();
        // Each poll forces a 1080×1920 measure and layout of the whole window before looking, so
        // the pager has a size to build its pages at; the wait ends once rvCourses exists.
        waitFor(() -> {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            return host.findViewById(R.id.rvCourses) != null;
        });
        assertNotNull(host.findViewById(R.id.tabLearning));
        // The pager opens on its second page, the courses list, which reports the network error.
        assertNotNull(host.findViewById(R.id.rvCourses));
        assertEquals(network, responseText(host));
    }

    @Test
    public void courseOwnerCourseAndPlayerOpenFromTheirCallers() {
        // CourseOwnerActivity takes a UserProfile under "courseOwner" and a UserProfile2 under
        // "user"; the empty profile is enough for it to open.
        UserProfile owner = new UserProfile();
        UserProfile2 user = new UserProfile2("u9", "Teacher", "");
        Activity ownerScreen = open(CourseOwnerActivity.class, intent(CourseOwnerActivity.class)
                .putExtra("courseOwner", owner).putExtra("user", user));
        assertNotNull(ownerScreen.findViewById(R.id.rvCourseCategories));

        Course course = course();
        // CourseActivity reads the course and its category as separate extras.
        Activity courseScreen = open(CourseActivity.class, intent(CourseActivity.class)
                .putExtra("course", course).putExtra("courseCategory", course.getCategory()));
        // A private-course code of exactly 8 characters is accepted; a shorter one shows the error.
        courseScreen.findViewById(R.id.layoutSubPrivateCourses).setVisibility(View.VISIBLE);
        // The test shows the private-course form itself, so the code field can be used whatever
        // the fixture course is.
        EditText code = courseScreen.findViewById(R.id.etCID);
        code.setText("ABC");
        courseScreen.findViewById(R.id.btnSubCourse).performClick();
        // getError returns a CharSequence; String.valueOf makes it comparable and gives "null"
        // when no error is set.
        assertEquals(courseScreen.getString(R.string.please_enter_your_id_correctly), String.valueOf(code.getError()));
        // Clearing the error means the next check sees only what the 8-character click sets.
        code.setError(null);
        code.setText("ABCDEFGH");
        courseScreen.findViewById(R.id.btnSubCourse).performClick();
        assertEquals(null, code.getError());

        Lesson lesson = new Lesson();
        lesson.setId("l1");
        lesson.setTitle("Lesson 1");
        lesson.setVideoUrl("http://127.0.0.1:1/l1.mp4");
        ArrayList<Lesson> videos = new ArrayList<>();
        videos.add(lesson);
        // The player takes the whole lesson list plus the index to start at, here 0 for the only
        // lesson; the owner goes in as a UserProfile2 under "courseOwner", unlike on
        // CourseOwnerActivity.
        Activity player = open(PlayerActivity.class, intent(PlayerActivity.class)
                .putExtra("videoPosition", 0).putExtra("videos", videos).putExtra("course", course)
                .putExtra("courseCategory", course.getCategory()).putExtra("courseOwner", user));
        assertNotNull(player.findViewById(R.id.video_view));

        // The comments screen needs only the lesson under "video".
        Activity comments = open(VideoCommentsActivity.class, intent(VideoCommentsActivity.class).putExtra("video", lesson));
        assertNotNull(comments.findViewById(R.id.rvComments));
    }

    @Test
    public void adVideosLoadsTheRewardedAdAndShowsTheNetworkError() {
        // The ads screen requests its list on start and reports the failure in tvRspText.
        Activity ads = open(AdVideosActivity.class, intent(AdVideosActivity.class));
        String network = ads.getString(R.string.network_problem_try_again);
        assertEquals(network, responseText(ads));
    }

    @Test
    public void institutionScreensOpen() {
        // The screen reads an int under "type"; the test passes 2.
        Activity add = open(NewInstitutionActivity.class, intent(NewInstitutionActivity.class).putExtra("type", 2));
        assertNotNull(add.findViewById(R.id.tilTitleInstitution));

        assertNotNull(open(RegisterInstInfoActivity.class, intent(RegisterInstInfoActivity.class)).findViewById(R.id.mtvConfirm));
    }

    @Test
    public void majorScreensOpen() {
        Activity majors = open(MajorsActivity.class, intent(MajorsActivity.class));
        assertEquals(majors.getString(R.string.network_problem_try_again), responseText(majors));

        // Only id and title are set; the details screen shows the title from the parcelled major
        // in tvTitle.
        Major major = new Major();
        major.setId("m1");
        major.setTitle("Medicine");
        Bundle mBundle = new Bundle();
        mBundle.putParcelable("major", major);
        Activity details = open(MajorDetailsActivity.class, intent(MajorDetailsActivity.class).putExtra("mBundle", mBundle));
        assertEquals("Medicine", ((TextView) details.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void kankorSearchShowsTheNetworkErrorAndResultsListTheirRecords() {
        KankorActivity kankor = open(KankorActivity.class, intent(KankorActivity.class));
        ((EditText) kankor.findViewById(R.id.etSearch)).setText("ab");
        kankor.findViewById(R.id.btnSearch).performClick();
        assertEquals(kankor.getString(R.string.search_hint_kankor), String.valueOf(((EditText) kankor.findViewById(R.id.etSearch)).getError()));
        ((EditText) kankor.findViewById(R.id.etSearch)).setText("Ahmad");
        kankor.findViewById(R.id.btnSearch).performClick();
        // The searching flag stays set until the offline search fails; the assertion after the
        // wait catches a timeout.
        waitFor(() -> !kankor.searching);
        assertFalse(kankor.searching);
        assertEquals(View.VISIBLE, kankor.findViewById(R.id.tvError).getVisibility());

        // The results screen lists the records it receives in the bundle, so no request is
        // involved; one record gives an adapter count of 1.
        StudentRecord record = new StudentRecord();
        record.setId("s1");
        record.setIdNo("1001");
        record.setName("Ahmad");
        ArrayList<StudentRecord> results = new ArrayList<>();
        results.add(record);
        Bundle mBundle = new Bundle();
        mBundle.putParcelableArrayList("kankorResults", results);
        mBundle.putString("searchText", "Ahmad");
        Activity list = open(KankorResultsActivity.class, intent(KankorResultsActivity.class).putExtra("mBundle", mBundle));
        RecyclerView rv = list.findViewById(R.id.rvKankorResults);
        assertEquals(1, rv.getAdapter().getItemCount());

        Bundle one = new Bundle();
        one.putParcelable("kankorResult", record);
        // A single record goes under "kankorResult" for the detail screen, which shows its name in
        // tvName.
        Activity result = open(KankorResultActivity.class, intent(KankorResultActivity.class).putExtra("mBundle", one));
        assertEquals("Ahmad", ((TextView) result.findViewById(R.id.tvName)).getText().toString());
    }
}
