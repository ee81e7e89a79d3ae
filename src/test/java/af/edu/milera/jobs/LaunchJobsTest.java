/*
 * Drives the app's start through Robolectric against the test server and checks where each start
 * lands. launch() builds LauncherActivity, advances the main looper and returns the intent it
 * started. Each test first sets the language-chosen flag and sign-in state through the inherited
 * prefs and signInAs, because these decide the route. The tests then build the target activity
 * from that intent. tapRow() sends a raw touch pair to a list row so the language screens react as
 * to a finger tap.
 */
package af.edu.milera.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import af.edu.milera.R;
import af.edu.milera.ServerTest;
import af.edu.milera.activities.CompleteProfileActivity;
import af.edu.milera.activities.LanguageActivity;
import af.edu.milera.activities.LauncherActivity;
import af.edu.milera.activities.MainActivity;
import af.edu.milera.activities.WalkThroughActivity;
import af.edu.milera.activities.auth.WelcomePageActivity;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J01–J03: the app's start against the replacement server. The README's start command runs this
 * class: it prints the screens the start reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchJobsTest extends ServerTest {

    /** Starts the app as the launcher icon does and returns the screen it routes to. */
    private Intent launch() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Advancing the main looper's clock by 2.6 s lets any work the launcher posted with a
        // delay up to that long run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        // This consumes the recorded start, so each launch() call reads only the intent its own
        // launcher produced.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertNotNull(next);
        System.out.println("start: LauncherActivity -> " + next.getComponent().getShortClassName());
        return next;
    }

    /**
     * Precondition: the row at position must be laid out, or findViewByPosition returns null and
     * the next line throws.
     */
    private static void tapRow(RecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        // A point 5 px inside the row's top-left corner lies on that row, so the list routes the
        // touch to it.
        float x = row.getLeft() + 5, y = row.getTop() + 5;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up share coordinates and down time, so the list sees a tap rather than a
        // scroll.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void signedInUserReachesTheMainScreenWithTheFeedFromTheServer() {
        prefs.setLanguageChosen(true);
        signInAs("5e1000000000000000000001", "token-ahmad", "Ahmad", "12");
        Intent next = launch();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(4, main.pagerAdapter.getItemCount());
        RecyclerView feed = main.findViewById(R.id.rvNewsFeeds);
        // The feed loads asynchronously from the server; the check waits for at least 10 rows
        // before reading the count.
        waitFor(() -> feed.getAdapter() != null && feed.getAdapter().getItemCount() >= 10);
        System.out.println("start: MainActivity shows " + feed.getAdapter().getItemCount()
                + " feed rows from " + server.baseUrl());
    }

    @Test
    public void signedOutOrIncompleteUsersAreRoutedToSignInOrProfile() {
        prefs.setLanguageChosen(true);
        // No one is signed in yet at this point, so the launcher routes to the welcome screen.
        assertEquals(WelcomePageActivity.class.getName(), launch().getComponent().getClassName());
        // The same sign-in as the main-screen case but with an empty last argument is routed to
        // profile completion instead.
        signInAs("5e1000000000000000000003", "token-nasir", "Nasir", "");
        assertEquals(CompleteProfileActivity.class.getName(), launch().getComponent().getClassName());
    }

    /** J02: Pashto, then Dari, from the first-run screen; the restarted app's welcome screen speaks it. */
    @Test
    public void firstRunChoosesALanguageAndTheAppRestartsInIt() {
        // Each pair holds a language code and the text the welcome screen's continue button must
        // show after restarting in that language.
        for (String[] choice : new String[][]{{"ps", "دوام"}, {"fa", "ادامه"}}) {
            // Clearing the flag each round forces the language screen even after the previous
            // round chose one.
            prefs.setLanguageChosen(false);
            Intent next = launch();
            assertEquals(LanguageActivity.class.getName(), next.getComponent().getClassName());
            LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class, next).setup().get();
            RecyclerView list = language.findViewById(R.id.lvLanguage);
            // The row is picked by code rather than by a fixed position. The two languages may
            // come in either order, but this assumes the chosen one is at row 0 or 1.
            tapRow(list, language.languages.get(0).getCode().equals(choice[0]) ? 0 : 1);
            assertEquals(choice[0], prefs.getAppLanguage());
            assertEquals(LauncherActivity.class.getName(),
                    shadowOf(language).getNextStartedActivity().getComponent().getClassName());
            assertTrue(language.isFinishing());
            // The fresh launch() stands in for the restart LanguageActivity requested, and routes
            // to welcome because no one is signed in.
            WelcomePageActivity welcome = Robolectric.buildActivity(WelcomePageActivity.class, launch()).setup().get();
            assertEquals(choice[1], ((TextView) welcome.findViewById(R.id.btnContinue)).getText().toString());
        }
    }

    @Test
    public void choosingTheCurrentLanguageFromSettingsJustCloses() {
        prefs.setLanguageChosen(true);
        // An "mBundle" extra is how this test opens the screen as from settings rather than as
        // first run.
        Intent fromSettings = new Intent().putExtra("mBundle", new Bundle());
        LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class, fromSettings).setup().get();
        RecyclerView list = language.findViewById(R.id.lvLanguage);
        int dari = language.languages.get(0).getCode().equals("fa") ? 0 : 1;
        tapRow(list, dari);
        assertTrue(language.isFinishing());
        // A finishing screen with no started activity means that picking "fa" did not restart the
        // app.
        assertEquals(null, shadowOf(language).getNextStartedActivity());
    }

    @Test
    public void walkthroughOpensWithItsPages() {
        Activity walk = Robolectric.buildActivity(WalkThroughActivity.class).setup().get();
        ViewPager2 pager = walk.findViewById(R.id.pager);
        // The walkthrough pager is expected to hold exactly 4 pages.
        assertEquals(4, pager.getAdapter().getItemCount());
    }
}
