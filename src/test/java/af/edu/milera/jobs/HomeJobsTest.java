/*
 * Robolectric tests that drive the main screen against the test server inherited from ServerTest,
 * along with the inherited prefs, app, signInAs, waitFor and idleFor. Each test signs a user in
 * with the values the sign-in flow stores, builds MainActivity, clicks views, and checks the pager
 * page, the dialogs or the intents the screen starts. Started intents are read from the activity
 * shadow's queue: clearStarted empties it so that the next started() pops only the intent caused
 * by the click that follows. Server facts such as the unread count and the app version are read or
 * set on the server directly, so the screen can be compared with what the server holds.
 */
package af.edu.milera.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import af.edu.milera.R;
import af.edu.milera.ServerTest;
import af.edu.milera.activities.AboutUsActivity;
import af.edu.milera.activities.CreditActivity;
import af.edu.milera.activities.ExamResultsActivity;
import af.edu.milera.activities.ExamSourcesActivity;
import af.edu.milera.activities.FrescoTestActivity;
import af.edu.milera.activities.InstitutionsActivity;
import af.edu.milera.activities.LearnActivity;
import af.edu.milera.activities.MainActivity;
import af.edu.milera.activities.MajorsActivity;
import af.edu.milera.activities.ProfileActivity;
import af.edu.milera.activities.Questions2Activity;
import af.edu.milera.activities.RankingActivity;
import af.edu.milera.activities.ResourcesActivity;
import af.edu.milera.application.Milera;
import af.edu.milera.services.MileraService;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import app.fragments.SettingsFragment;
import app.model.UserProfile2;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J10–J12, J14–J16: the home screen, its main menu, settings and about, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest extends ServerTest {

    /**
     * The user id every test here signs in with unless it passes another; unreadOnServer puts the
     * same id into its request path.
     */
    private static final String AHMAD = "5e1000000000000000000001";

    /** Ahmad signed in with what the sign-in flow stores, the main screen up. */
    private MainActivity startMain(String userId) {
        // The token here is the same one unreadOnServer sends in its header, so both requests are
        // for the same session.
        signInAs(userId, "token-ahmad", "Ahmad", "12");
        prefs.setUserDisplayName("Ahmad Karimi");
        prefs.setUserPhone("+93700000001");
        prefs.setUniqueKey("ak1");
        // setup() runs create, start and resume and makes the activity visible, so the name, phone
        // and key stored above are already in preferences when the screen first reads them.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** the server's own unread count, asked directly */
    private int unreadOnServer(String userId) {
        // Asks the server over plain HTTP without going through the app, sending the API key and
        // token as headers; the path ends in the user id and 10, and the JSON reply's unreadCount
        // field is returned.
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                    new java.net.URL(server.apiUrl() + "getUserNotificationUnreadCount/" + userId + "/10").openConnection();
            c.setRequestProperty("apiKey", server.apiKey());
            c.setRequestProperty("token", "token-ahmad");
            try (java.io.InputStream in = c.getInputStream()) {
                return new org.json.JSONObject(new String(in.readAllBytes(), "UTF-8")).getInt("unreadCount");
            }
        } catch (Exception e) {
            // Any network or JSON failure is turned into an AssertionError, so the calling test
            // fails without declaring checked exceptions.
            throw new AssertionError(e);
        }
    }

    /**
     * The click is performed on the icon's grandparent, the view that takes the tab click;
     * navIndex is a position in itemIcons and not a pager page, as the tab-to-page table in
     * homeTabsUnreadBadgeAndBack shows.
     */
    private static void tapTab(MainActivity main, int navIndex) {
        ((View) main.spaceNavigationView.itemIcons.get(navIndex).getParent().getParent()).performClick();
    }

    private static Intent started(MainActivity main) {
        // Pops the oldest intent from the shadow's queue of started activities and fails the test
        // at once if nothing was started.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    /**
     * Pops until the queue is empty, so intents from setup or earlier clicks are not mistaken for
     * the one checked next.
     */
    private static void clearStarted(MainActivity main) {
        while (shadowOf(main).getNextStartedActivity() != null) ;
    }

    @Test
    public void homeTabsUnreadBadgeAndBack() {
        MainActivity main = startMain(AHMAD);
        // Badge 1 is the one that shows the unread count; it becomes visible only once the count
        // has arrived, hence the wait before its text is compared with the server's value.
        TextView badge = main.spaceNavigationView.itemBadges.get(1);
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals(String.valueOf(unreadOnServer(AHMAD)), badge.getText().toString());

        // Each pair is {tab index tapped, expected pager page}: tab 1 shows page 2 and tab 0 shows
        // page 3, so tab order and page order differ, and the last pair checks that tab 0 still
        // leads to page 3 after visiting page 0.
        int[][] tabToPage = {{1, 2}, {2, 1}, {0, 3}, {3, 0}, {0, 3}};
        for (int[] t : tabToPage) {
            tapTab(main, t[0]);
            assertEquals(t[1], main.viewPager.getCurrentItem());
        }
        // The loop ends on page 3, so the first back press moves the pager to page 0 instead of
        // leaving the screen.
        main.onBackPressed();
        assertEquals(0, main.viewPager.getCurrentItem());
        // Already on page 0, the second back press opens an exit confirmation dialog and the
        // activity is not finishing yet.
        main.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertFalse(main.isFinishing());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !exit.isShowing());
        assertFalse(main.exitRequested); // consumed by the back press that leaves the screen
    }

    @Test
    public void mainMenuShowsNameBalanceIdAndOpensEachEntry() {
        MainActivity main = startMain(AHMAD);
        // The menu reads the balance from preferences, so the test waits for the server's 25.0 to
        // be stored before opening it.
        waitFor(() -> prefs.getBalance() == 25.0); // getBalance on resume
        main.spaceNavigationView.getCenterButton().performClick();
        assertTrue(main.dialog.isShowing());
        assertEquals("Ahmad", ((TextView) main.dialog.findViewById(R.id.tvUserName)).getText().toString());
        // The balance is printed as a double, so 25 shows as "25.0".
        assertEquals("25.0", ((TextView) main.dialog.findViewById(R.id.tvBalance)).getText().toString());
        assertEquals("ID: ak1", ((TextView) main.dialog.findViewById(R.id.tvUniqueKey)).getText().toString());

        // Each row pairs a menu icon id with the activity class its click must start; each click
        // is checked against the intent popped right after it.
        Object[][] entries = {{R.id.ivResults, ExamResultsActivity.class}, {R.id.ivTest, ExamSourcesActivity.class},
                {R.id.ivReview, Questions2Activity.class}, {R.id.ivLearn, LearnActivity.class},
                {R.id.ivInstitutions, InstitutionsActivity.class}, {R.id.ivRankings, RankingActivity.class},
                {R.id.ivMajors, MajorsActivity.class}, {R.id.ivResources, ResourcesActivity.class},
                {R.id.ivAbout, AboutUsActivity.class}, {R.id.ivAddBalance, CreditActivity.class}};
        // Empties the queue of anything started during setup, so the first entry's check sees its
        // own intent.
        clearStarted(main);
        for (Object[] e : entries) {
            main.dialog.findViewById((Integer) e[0]).performClick();
            assertEquals(((Class<?>) e[1]).getName(), started(main).getComponent().getClassName());
        }
        // The settings entry starts no screen: it moves the pager to page 3 and closes the menu
        // dialog.
        main.dialog.findViewById(R.id.ivSettings).performClick();
        assertEquals(3, main.viewPager.getCurrentItem());
        assertFalse(main.dialog.isShowing());
    }

    @Test
    public void inviteFriendSharesTheInviteTextOfTheCurrentLanguage() {
        // The language is stored before the activity is built, so the screen uses it from the
        // start.
        prefs.setAppLanguage("ps");
        MainActivity main = startMain(AHMAD);
        main.spaceNavigationView.getCenterButton().performClick();
        clearStarted(main);
        main.dialog.findViewById(R.id.ivInviteFriend).performClick();
        Intent chooser = started(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        // The shared text must be the remote config value whose key ends in the language code; the
        // next assertion makes sure the two language keys hold different texts, otherwise this
        // check could pass with the wrong key.
        assertEquals(app.remoteConfig.getString("invite_text_ps"), share.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(app.remoteConfig.getString("invite_text_ps").equals(app.remoteConfig.getString("invite_text_en")));
        // Sharing also dismisses the menu dialog.
        assertFalse(main.dialog.isShowing());
    }

    @Test
    public void firstRunTourOnTheFeedIsShownOnce() {
        MainActivity main = startMain(AHMAD);
        assertFalse(prefs.isShowcaseShown());
        // Advances the main looper 2.6 s so the tour, which starts after a delay, is showing
        // before it is checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        assertTrue(main.presenter.isShowing());
        assertTrue(main.presenter.items.size() >= 2); // centre button, new post (and the Kankor banner when enabled)
        // The flag is stored as soon as the tour starts, and it is what keeps the tour from
        // showing again.
        assertTrue(prefs.isShowcaseShown());

        // A new activity reads the same preferences, so after the same wait it has queued no tour
        // items.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        assertFalse(again.presenter.isShowing());
        assertEquals(0, again.presenter.items.size());
    }

    /** J13: a version other than the app's own, sent by the server after welcome, prompts for an update. */
    @Test
    public void serverVersionPromptsForAnUpdateOnTheMainScreen() {
        MainActivity main = startMain(AHMAD);
        // Two passes: with force 0 the prompt must offer a dismiss button, with force 1 that
        // button must be hidden.
        for (int force = 0; force <= 1; force++) {
            server.appVersion("1.2.0", force, "New lessons for the Kankor");
            // The static flag is reset so the prompt may be shown again in the second pass.
            Milera.updateDialogShown = false;
            // Starting the service opens the socket on which the server sends the version after
            // welcome.
            MileraService service = Robolectric.buildService(MileraService.class).create().startCommand(0, 0).get();
            try {
                waitFor(() -> main.updateDialog != null && main.updateDialog.isShowing() && Milera.updateDialogShown);
                AlertDialog prompt = main.updateDialog;
                assertTrue(((TextView) prompt.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString().contains("1.2.0"));
                assertEquals("New lessons for the Kankor", ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
                assertEquals(force == 0, prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
                clearStarted(main);
                prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
                // The update button opens the app's store details page, matched by its id query on
                // the package name.
                assertTrue(started(main).getData().toString().contains("details?id=" + main.getPackageName()));
            } finally {
                // Disconnects the socket and restores the earlier version with no force and no
                // message, so the second pass and later tests start from it.
                service.socket.disconnect();
                server.appVersion("1.1.8.4", 0, "");
                // Clearing the field makes the next pass's wait require a newly created dialog.
                main.updateDialog = null;
            }
        }
    }

    /** A welcome that the server refuses (an unknown user) is sent again after a pause, not at once. */
    @Test
    public void refusedWelcomeIsSentAgainAfterAPause() throws Exception {
        // An id the server does not know, so its welcome is refused.
        String nobody = "5e10000000000000000000ff";
        signInAs(nobody, "token-nobody", "Nobody", "12");
        MileraService service = Robolectric.buildService(MileraService.class).create().startCommand(0, 0).get();
        try {
            waitFor(() -> server.welcomes(nobody) == 1);
            // A real one-second sleep with the count still at 1 shows that the refused welcome is
            // not resent at once.
            Thread.sleep(1000);
            assertEquals(1, server.welcomes(nobody));
            // Letting 5000 ms pass allows the delayed resend to run, after which a second welcome
            // must reach the server.
            idleFor(5000);
            waitFor(() -> server.welcomes(nobody) == 2);
        } finally {
            service.socket.disconnect();
        }
    }

    @Test
    public void aboutUsShowsTheServersStaticPage() {
        // English is stored so the page text matched below is the English one.
        prefs.setAppLanguage("en");
        MainActivity main = startMain(AHMAD);
        main.spaceNavigationView.getCenterButton().performClick();
        clearStarted(main);
        main.dialog.findViewById(R.id.ivAbout).performClick();
        // The intent the menu started is used to build AboutUsActivity, so the screen gets the
        // same extras as in the app.
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, started(main)).setup().get();
        // enabled turns true once the page has loaded; the text must be in both the view model and
        // the HTML loaded into the WebView.
        waitFor(() -> about.viewModel.enabled);
        assertTrue(about.viewModel.aboutUs.contains("Milera is a study app"));
        assertTrue(shadowOf(about.webView).getLastLoadDataWithBaseURL().data.contains("Milera is a study app"));
    }

    @Test
    public void settingsProfileCardEditVendorLinkAndAdminRows() {
        MainActivity main = startMain(AHMAD);
        // Tab 0 shows pager page 3, which holds the settings fragment at fragments index 3.
        tapTab(main, 0);
        SettingsFragment settings = (SettingsFragment) main.fragments.get(3);
        assertEquals("Ahmad Karimi", settings.profileNameView.getText().toString());
        assertEquals("+93700000001", settings.profileContactView.getText().toString());
        assertEquals(2, settings.settingsList.getAdapter().getItemCount()); // language, sign out

        clearStarted(main);
        settings.getView().findViewById(R.id.ivEditProfile).performClick();
        Intent profile = started(main);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile screen receives the user as a parcelable under "user" inside the "mBundle"
        // bundle extra.
        UserProfile2 user = profile.getBundleExtra("mBundle").getParcelable("user");
        assertNotNull(user);
        // The product-of link opens a view intent with a fixed address.
        settings.getView().findViewById(R.id.ivProductOf).performClick();
        Intent vendor = started(main);
        assertEquals(Intent.ACTION_VIEW, vendor.getAction());
        assertEquals("https://www.vendor.example/", vendor.getDataString());

        // the two admin ids the code names get two more rows; the first opens FrescoTestActivity
        MainActivity admin = startMain("5d51574e7c2ace38b0c1e4dd");
        admin.spaceNavigationView.changeCurrentItem(0);
        RecyclerView rows = ((SettingsFragment) admin.fragments.get(3)).settingsList;
        assertEquals(4, rows.getAdapter().getItemCount());
        // A RecyclerView creates no item views until it is measured and laid out, and
        // findViewHolderForAdapterPosition returns null for a position with no view, so the list
        // is given a 1000 by 2000 area first.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        clearStarted(admin);
        // Clears nothing here: the row click at adapter position 1 must start exactly the activity
        // checked next.
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.settingsLayoutClick).performClick();
        assertEquals(FrescoTestActivity.class.getName(), started(admin).getComponent().getClassName());
    }
}
