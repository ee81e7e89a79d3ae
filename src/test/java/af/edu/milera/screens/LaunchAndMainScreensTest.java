/*
 * Robolectric tests of the launch path and of a push notification: each test sets its own sign-in
 * state, runs the launcher, and reads the intent it started next. launch idles the main looper for
 * 2.6 s of its clock so a delayed start by the launcher runs, then asserts that an activity was
 * started. The main screen and the notifications screen are then built from that intent, so they
 * get exactly the extras their caller set. With the server unreachable, each screen's first
 * request ends in its network-error text.
 */
package af.edu.milera.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import af.edu.milera.R;
import af.edu.milera.activities.LanguageActivity;
import af.edu.milera.activities.LauncherActivity;
import af.edu.milera.activities.MainActivity;
import af.edu.milera.activities.NotificationsActivity;
import af.edu.milera.activities.auth.WelcomePageActivity;
import af.edu.milera.services.FCMService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher routes a first run, a signed-out and a signed-in user; the main screen opens. */
@RunWith(RobolectricTestRunner.class)
public class LaunchAndMainScreensTest extends OfflineScreenTest {

    /**
     * Returning false makes the base class skip its signInAs, so the first-run and signed-out
     * tests start with no session.
     */
    @Override
    protected boolean startsSignedIn() {
        return false;
    }

    @Before
    public void setUp() {
        // On a device FirebaseInitProvider does this at process start; Robolectric creates
        // providers only on first use.
        FirebaseApp.initializeApp(app);
    }

    private Intent launch() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Advances the main looper's clock by 2.6 s, long enough for a start that the launcher
        // posts with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    private void signIn() {
        // Marking the language as chosen keeps the launcher from routing to the language screen;
        // signInAs then stores the session.
        prefs.setLanguageChosen(true);
        signInAs("5e1000000000000000000001", "t-1", "Ahmad", "12");
    }

    @Test
    public void firstRunChoosesTheLanguage() {
        Intent next = launch();
        assertEquals(LanguageActivity.class.getName(), next.getComponent().getClassName());
        // The launcher flags in the nested "mBundle" that it started the language screen.
        assertTrue(next.getBundleExtra("mBundle").getBoolean("fromLauncher"));

        LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class, next).setup().get();
        RecyclerView list = language.findViewById(R.id.lvLanguage);
        // The list offers 2 languages; the back arrow is hidden because there is no earlier screen
        // to return to.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.GONE, language.findViewById(R.id.ivBack).getVisibility());
        // Just opening the screen from the launcher is enough to record the language as chosen.
        assertTrue(prefs.isLanguageChosen());
    }

    @Test
    public void signedOutUserGoesToWelcome() {
        // A chosen language with no session routes to the welcome screen.
        prefs.setLanguageChosen(true);
        Intent next = launch();
        assertEquals(WelcomePageActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void signedInUserReachesTheMainScreenWithItsTabs() throws Exception {
        signIn();
        Intent next = launch();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Both the fragment list and the pager adapter hold 4 pages, and the pager opens on page
        // 0, the news feed.
        assertEquals(4, main.fragments.size());
        assertEquals(4, main.pagerAdapter.getItemCount());
        assertEquals(0, main.viewPager.getCurrentItem());
        // With no server the news feed ends in its own network-error state.
        TextView response = main.findViewById(R.id.tvRspText);
        waitFor(() -> response != null && response.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.network_problem_try_again), response.getText().toString());
        // The feed hands its showcase steps to the main screen (addShowcase, startShowcase) once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        assertTrue(prefs.isShowcaseShown());
    }

    @Test
    public void pushOpensTheNotificationsScreenWhichShowsItsNetworkError() throws Exception {
        signIn();
        // The service is created without binding, and onMessageReceived is called directly with a
        // hand-built message.
        FCMService service = Robolectric.buildService(FCMService.class).create().get();
        // Both data values are JSON strings that the service parses.
        service.onMessageReceived(new RemoteMessage.Builder("server@fcm.googleapis.com")
                .addData("data", "{\"notification_type\":\"h\"}")
                .addData("notification_data", "{\"title\":\"Milera\",\"body\":\"New activity\",\"icon\":\"\",\"sound\":\"\"}")
                .build());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is found by tag "Milera", the title sent in the payload, and id 741.
        Notification notification = shadowOf(manager).getNotification("Milera", 741);
        assertNotNull(notification);
        assertEquals("New activity", shadowOf(notification).getContentText().toString());
        // The saved intent inside the PendingIntent names the screen that tapping the notification
        // opens.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotificationsActivity.class.getName(), opened.getComponent().getClassName());

        // The notifications screen is built from that same intent, so it sees the extras the
        // service set.
        NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class, opened).setup().get();
        TextView response = screen.findViewById(R.id.tvRspText);
        waitFor(() -> response.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.network_problem_try_again), response.getText().toString());
    }
}
