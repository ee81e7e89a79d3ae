/*
 * Checks the notification features of the app against the test server: the notifications tab in
 * MainActivity and NotificationsActivity, opening each kind of notification, and push messages
 * handled by FCMService. Read state is checked on the server through the inherited http helper,
 * while the screens are driven with clicks. next() waits for and consumes each started intent, so
 * every check reads the start caused by the click just before it. The push tests feed
 * RemoteMessage bundles straight into onMessageReceived. They then read the posted notifications
 * from the shadow NotificationManager by tag "Milera" and id, and their content intents show which
 * screen a tap opens.
 */
package af.edu.milera.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import af.edu.milera.R;
import af.edu.milera.ServerTest;
import af.edu.milera.activities.ChallengeReceivedPopupActivity;
import af.edu.milera.activities.ChallengeResultActivity;
import af.edu.milera.activities.MainActivity;
import af.edu.milera.activities.NotificationsActivity;
import af.edu.milera.activities.PostActivity;
import af.edu.milera.activities.ResourcesActivity;
import af.edu.milera.activities.UserProfileActivity;
import af.edu.milera.services.FCMService;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.fragments.NotificationsFragment;
import app.model.ActivityNotification;
import app.model.ExamNotification;
import com.google.firebase.messaging.RemoteMessage;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J42–J44: the notification list (tab and screen), opening each kind of notification, and push messages. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest extends ServerTest {

    /**
     * These are the ids of the three seeded users; each is paired with its token ("token-ahmad"
     * and so on) in the calls below.
     */
    private static final String AHMAD = "5e1000000000000000000001", ZAHRA = "5e1000000000000000000002",
            NASIR = "5e1000000000000000000003";

    private static int unreadOnServer(String user, String token) throws Exception {
        // The server's unread count for user, read from the "unreadCount" field.
        return http("GET", token, "getUserNotificationUnreadCount/" + user + "/10", null).getInt("unreadCount");
    }

    private static boolean readOnServer(String user, String token, String notificationId) throws Exception {
        // The first matching _id decides the result. A missing id fails the test with
        // AssertionError rather than returning false.
        JSONArray all = http("GET", token, "getUserNotification/" + user + "/1", null).getJSONArray("data");
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getString("_id").equals(notificationId)) return all.getJSONObject(i).getBoolean("read");
        throw new AssertionError("no notification " + notificationId);
    }

    private static int position(List<ActivityNotification> list, int type) {
        // The index of the first row with that type; a list without one fails the test.
        for (int i = 0; i < list.size(); i++) if (list.get(i).getType() == type) return i;
        throw new AssertionError("no row of type " + type);
    }

    private static Intent next(Activity a) {
        // Waiting with peek does not consume the start; getNextStartedActivity then removes it, so
        // two calls in a row return two different starts.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    private TextView badge(MainActivity main) {
        // Index 1 of the navigation view's badges is the one these tests read as the unread count.
        return main.spaceNavigationView.itemBadges.get(1);
    }

    // ---- J42: the tab and the screen, one and all read, the badge follows ----

    @Test
    public void notificationsAreReadOneAndAllAndTheBadgeFollows() throws Exception {
        signInAs(ZAHRA, "token-zahra", "Zahra", "11");
        int unread = unreadOnServer(ZAHRA, "token-zahra");
        assertTrue(unread > 0);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The badge becomes visible only once the unread count has loaded, so its text is checked
        // after that.
        waitFor(() -> badge(main).getVisibility() == View.VISIBLE);
        assertEquals(String.valueOf(unread), badge(main).getText().toString());

        NotificationsFragment tab = null;
        // If several NotificationsFragment instances are attached, the last one in the fragment
        // manager's list is used.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof NotificationsFragment) tab = (NotificationsFragment) f;
        assertNotNull(tab);
        NotificationsFragment fragment = tab;
        // Both conditions are needed: rows may already be shown while a load is still running and
        // could still replace them.
        waitFor(() -> fragment.adapter.getItemCount() > 0 && !fragment.notificationsViewModel.isLoading);
        // an unread comment: pinned card; a tap opens the post and marks just that one read on the server
        int at = position(fragment.notificationsViewModel.notifications, 1);
        ActivityNotification comment = fragment.notificationsViewModel.notifications.get(at);
        assertFalse(comment.isRead());
        CardView card = row(fragment.notificationsList, at).findViewById(R.id.layoutNotification);
        assertEquals(app.getResources().getColor(R.color.pinned), card.getCardBackgroundColor().getDefaultColor());
        card.performClick();
        Intent post = next(main);
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(comment.getRefId(), post.getBundleExtra("mBundle").getString("ref_id"));
        // readOnServer throws checked exceptions, so the lambda wraps them in AssertionError to
        // fit the condition passed to waitFor.
        waitFor(() -> { try { return readOnServer(ZAHRA, "token-zahra", comment.getNotificationId()); } catch (Exception e) { throw new AssertionError(e); } });
        // Pausing and resuming makes the activity run its resume path again, which is where the
        // badge is expected to pick up the new count.
        controller.pause().resume();
        // When only one notification was unread, the badge may hide rather than show 0. The
        // "unread == 1" branch lets that case pass without a text match.
        waitFor(() -> badge(main).getText().toString().equals(String.valueOf(unread - 1)) || unread == 1);

        // "read all" in the tab: the server marks every one read, the rows turn white and the badge goes
        main.findViewById(R.id.tvReadAll).performClick();
        waitFor(() -> badge(main).getVisibility() == View.GONE);
        assertEquals(0, unreadOnServer(ZAHRA, "token-zahra"));
        for (ActivityNotification n : fragment.notificationsViewModel.notifications) assertTrue(n.isRead());
        // The main screen is torn down before NotificationsActivity is built, so only one screen
        // reacts to the new notification.
        controller.pause().stop().destroy();

        // a new follower, then NotificationsActivity and its menu item "read all"
        assertTrue(http("POST", "token-nasir", "followUnfollow", new JSONObject().put("option", "1").put("user_id", NASIR).put("follower_id", ZAHRA)).getBoolean("success"));
        // Exactly one unread notification after read-all shows that the follow created a single
        // new notification.
        assertEquals(1, unreadOnServer(ZAHRA, "token-zahra"));
        NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        waitFor(() -> screen.adapter.getItemCount() > 0 && !screen.viewModel.loading);
        // The newest notification is expected at index 0 and must be the type-6 follow that was
        // just created.
        ActivityNotification follow = screen.viewModel.notifications.get(0);
        assertEquals(6, follow.getType());
        assertFalse(follow.isRead());
        shadowOf(screen).clickMenuItem(R.id.action_read_all);
        // The screen updates its list only after the server call returns, so the check waits for
        // the first row to flip to read.
        waitFor(() -> screen.viewModel.notifications.get(0).isRead());
        assertEquals(0, unreadOnServer(ZAHRA, "token-zahra"));
    }

    // ---- J43: each kind of notification opens its subject ----

    @Test
    public void eachKindOfNotificationOpensItsSubject() throws Exception {
        // an offline challenge Ahmad sent and Zahra played: the server tells Ahmad she completed it
        JSONObject exam = http("POST", "token-ahmad", "exam", new JSONObject().put("user_id", AHMAD).put("ref_id", "5f6000000000000000000001")
                .put("title", "Mathematics").put("is_challenge", 1).put("type", 2).put("to_user_id", ZAHRA)).getJSONObject("data");
        // Every question gets choice index 0, so both players submit identical answers and totals
        // equal the question count.
        JSONArray answers = new JSONArray();
        for (int i = 0; i < exam.getJSONArray("questions").length(); i++)
            answers.put(new JSONObject().put("question_id", exam.getJSONArray("questions").getJSONObject(i).getString("_id")).put("user_choice_index", 0));
        // Both the sender and the opponent submit an offline result. The server needs both of them
        // to raise the completed-challenge notification that Ahmad sees.
        for (String[] player : new String[][]{{AHMAD, "token-ahmad"}, {ZAHRA, "token-zahra"}})
            assertTrue(http("POST", player[1], "examResult", new JSONObject().put("user_id", player[0]).put("exam_id", exam.getString("_id")).put("type", 2)
                    .put("offline", 1).put("left_challenge", 0).put("exam_time", 30).put("questions", answers)).getBoolean("success"));
        signInAs(AHMAD, "token-ahmad", "Ahmad", "12");
        NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        List<ActivityNotification> rows = screen.viewModel.notifications;
        // the challenge row gets its exam's title from getExamSubjecOrBundle
        waitFor(() -> screen.adapter.getItemCount() > 0 && screen.viewModel.notifications.get(position(screen.viewModel.notifications, 7)).getExam() != null);
        List<ActivityNotification> list = screen.viewModel.notifications;

        // like -> the post
        ActivityNotification like = list.get(position(list, 2));
        // row() is the inherited helper that returns the laid-out view at that adapter position.
        row(screen.recyclerView, position(list, 2)).findViewById(R.id.layoutNotification).performClick();
        Intent post = next(screen);
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(like.getRefId(), post.getBundleExtra("mBundle").getString("ref_id"));

        // follow -> the follower's profile
        row(screen.recyclerView, position(list, 6)).findViewById(R.id.layoutNotification).performClick();
        Intent profile = next(screen);
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(ZAHRA, profile.getBundleExtra("mBundle").getString("ref_id"));

        // a new form: its title on the row, a tap opens the forms
        View formRow = row(screen.recyclerView, position(list, 5));
        // The seeded form's title is shown in the row's user-name field.
        assertEquals("Chemistry basics", ((TextView) formRow.findViewById(R.id.tvUserName)).getText().toString());
        formRow.findViewById(R.id.layoutNotification).performClick();
        assertEquals(ResourcesActivity.class.getName(), next(screen).getComponent().getClassName());

        // the opponent completed my challenge -> both results from getChallengeExamResult on the result screen
        int at = position(list, 7);
        String title = list.get(at).getExam().getTitle();
        View challengeRow = row(screen.recyclerView, at);
        assertTrue(((TextView) challengeRow.findViewById(R.id.tvText)).getText().toString().contains(title));
        challengeRow.findViewById(R.id.layoutNotification).performClick();
        Intent result = next(screen);
        assertEquals(ChallengeResultActivity.class.getName(), result.getComponent().getClassName());
        Bundle b = result.getBundleExtra("mBundle");
        assertEquals(title, b.getString("title"));
        assertEquals("Mathematics", title);
        // Both totals equal the number of submitted answers, one per question of the exam.
        assertEquals(answers.length(), b.getInt("myTotalQuestions"));
        assertEquals(answers.length(), b.getInt("oppTotalQuestions"));
        assertEquals(ZAHRA, ((app.model.UserProfile2) b.getParcelable("user")).getId());

        // every row opened was marked read on the server
        for (int type : new int[]{2, 6, 5, 7}) assertTrue(readOnServer(AHMAD, "token-ahmad", list.get(position(list, type)).getNotificationId()));
    }

    // ---- J44: a push, handed over as the platform would, posts a notification whose tap opens its screen ----

    private static RemoteMessage push(String data, String notificationData) {
        // The bundle mirrors the keys of a delivered data message; each payload key is added only
        // when given, so missing-key cases can be built.
        Bundle b = new Bundle();
        b.putString("from", "1234567890");
        if (data != null) b.putString("data", data);
        if (notificationData != null) b.putString("notification_data", notificationData);
        return new RemoteMessage(b);
    }

    private static final String SHOWN = "{\"title\":\"Milera\",\"body\":\"Something new\",\"icon\":\"ic\",\"sound\":\"default\"}";

    /**
     * Returns null when nothing is posted under tag "Milera" with that id, which the null checks
     * below rely on.
     */
    private Notification posted(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification("Milera", id);
    }

    private Intent tap(int id) {
        Notification n = posted(id);
        assertNotNull("notification " + id, n);
        // The intent saved in the PendingIntent is the one a tap on the notification would launch.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void pushMessagesPostNotificationsThatOpenTheirScreens() throws Exception {
        signInAs(AHMAD, "token-ahmad", "Ahmad", "12");
        FCMService fcm = Robolectric.buildService(FCMService.class).create().get();
        // Each case holds a notification_type code, the notification id it must be posted under,
        // and the activity its tap must open.
        String[][] cases = {{"b", "733", PostActivity.class.getName()}, {"c", "734", PostActivity.class.getName()},
                {"d", "735", MainActivity.class.getName()}, {"f", "737", ResourcesActivity.class.getName()},
                {"e", "738", UserProfileActivity.class.getName()}, {"h", "741", NotificationsActivity.class.getName()},
                {"I", "742", NotificationsActivity.class.getName()}, {"J", "743", NotificationsActivity.class.getName()}};
        for (String[] c : cases) {
            fcm.onMessageReceived(push("{\"notification_type\":\"" + c[0] + "\",\"ref_id\":\"" + ZAHRA + "\"}", SHOWN));
            Notification n = posted(Integer.parseInt(c[1]));
            assertNotNull(c[0], n);
            assertEquals("Something new", shadowOf(n).getContentText().toString());
            Intent open = tap(Integer.parseInt(c[1]));
            assertEquals(c[0], c[2], open.getComponent().getClassName());
            // Only post and profile taps are checked for the ref_id; the other targets are opened
            // without it.
            if (c[2].equals(PostActivity.class.getName()) || c[2].equals(UserProfileActivity.class.getName()))
                assertEquals(ZAHRA, open.getBundleExtra("mBundle").getString("ref_id"));
        }
        // "g" and unknown codes post nothing; a message without all four notification_data keys is dropped
        fcm.onMessageReceived(push("{\"notification_type\":\"g\"}", SHOWN));
        // Code "g" would use id 739 in the same numbering; nothing is posted there.
        assertNull(posted(739));
        fcm.onMessageReceived(push("{\"notification_type\":\"x\"}", SHOWN));
        assertNull(posted(731));
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // The earlier notifications were cancelled, so an empty 733 here shows this message was
        // dropped, not left over from the loop.
        fcm.onMessageReceived(push("{\"notification_type\":\"b\",\"ref_id\":\"p\"}", "{\"title\":\"t\",\"body\":\"b\"}"));
        assertNull(posted(733));
        // a notification-only message opens the main screen
        Bundle plain = new Bundle();
        // This bundle has no "data" key, only notification keys, so the service handles it as a
        // notification-only message.
        plain.putString("gcm.n.e", "1");
        plain.putString("gcm.n.title", "Milera");
        plain.putString("gcm.n.body", "Hello");
        fcm.onMessageReceived(new RemoteMessage(plain));
        assertEquals(MainActivity.class.getName(), tap(731).getComponent().getClassName());

        // a challenge to me: the notification opens the popup, and the broadcast opens it at once on the main screen
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        String challenge = new JSONObject().put("notification_type", "a").put("exam_id", "5f6300000000000000000001").put("action", 1)
                .put("to_user_id", AHMAD).put("title", "Mathematics").put("from_user_id", ZAHRA).put("from_user_display_name", "Zahra Ahmadi")
                .put("from_user_thumburl", "").put("from_user_education", "").toString();
        fcm.onMessageReceived(push(challenge, SHOWN));
        Intent popup = tap(732);
        assertEquals(ChallengeReceivedPopupActivity.class.getName(), popup.getComponent().getClassName());
        ExamNotification sent = popup.getBundleExtra("mBundle").getParcelable("challenge");
        assertEquals(ZAHRA, sent.getChallenger().getId());
        // The same push both posts notification 732 and makes the live main screen start the popup
        // itself.
        Intent opened = next(controller.get());
        assertEquals(ChallengeReceivedPopupActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("5f6300000000000000000001", ((ExamNotification) opened.getBundleExtra("mBundle").getParcelable("challenge")).getExamId());
        controller.pause().stop().destroy();

        // signed out: a post push posts nothing
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // The service checks the signed-in state: once it is false, the same post push that showed
        // 733 earlier posts nothing.
        prefs.setLoggedIn(false);
        fcm.onMessageReceived(push("{\"notification_type\":\"b\",\"ref_id\":\"p\"}", SHOWN));
        assertNull(posted(733));
    }
}
