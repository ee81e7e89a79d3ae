/*
 * Runs the live and offline challenge flows against the stub server by building the app's screens
 * with Robolectric, clicking them, and following the intents they start. The app's user is signed
 * in through appUser, which starts MileraService and waits until the server lists that user as
 * online. When a test needs a second live player, an Opponent opens its own socket.io connection
 * and records the events it receives, and sends HTTP calls through ServerTest.http. Most checks
 * read server state back from notifications: the tests expect type 4 on the recipient's list and
 * type 7 on the sender's, with challenge_status 0 while pending, 1 once started or played, and 2
 * once declined. The After method disconnects the service's socket and every Opponent socket, so
 * one test's connections do not outlive it.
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
import af.edu.milera.activities.ChallengeActivity;
import af.edu.milera.activities.ChallengeConfirmationActivity;
import af.edu.milera.activities.ChallengeReceivedPopupActivity;
import af.edu.milera.activities.ChallengeResultActivity;
import af.edu.milera.activities.ChallengeSourcesActivity;
import af.edu.milera.activities.ChallengeWaitingForOpponentActivity;
import af.edu.milera.activities.NotificationsActivity;
import af.edu.milera.activities.OfflineChallengeActivity;
import af.edu.milera.services.MileraService;
import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import app.adapter.DirectChallengeAdapter;
import app.model.Exam;
import app.model.ExamNotification;
import app.model.Question;
import app.model.UserProfile2;
import app.viewmodel.ModuleListState;
import io.socket.client.IO;
import io.socket.client.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * J45–J52: live and offline challenges against the replacement server. The app's user plays through
 * the app's screens and its socket service; the opponent is a second seeded user driven through the
 * server (a socket.io client and HTTP calls).
 */
@RunWith(RobolectricTestRunner.class)
public class ChallengeJobsTest extends ServerTest {

    /**
     * Ids of the two seeded users; every test plays one of them inside the app and, where needed,
     * drives the other through the server.
     */
    private static final String AHMAD = "5e1000000000000000000001", ZAHRA = "5e1000000000000000000002";
    /**
     * Content ids of the two seeded subjects: the mathematics exams are the ones that get played,
     * and the physics one is expected to be refused.
     */
    private static final String MATHS = "5f6000000000000000000001", PHYSICS = "5f6000000000000000000002";

    /**
     * Set by appUser; stays null in tests that never start the service, which disconnect checks
     * before using it.
     */
    private MileraService service;
    /**
     * Every Opponent socket is listed here when it is made, so disconnect can close it even when
     * the test fails part way.
     */
    private final List<Socket> sockets = new ArrayList<>();

    @Before
    public void playableSounds() throws Exception {
        // Gives every media source a 100 ms duration with no preparation delay, so the sounds the
        // challenge screens load can be prepared and played under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    @After
    public void disconnect() throws Exception {
        // Both parts may be null when a test failed before appUser finished, or never called it.
        if (service != null && service.socket != null) service.socket.disconnect();
        for (Socket s : sockets) s.disconnect();
    }

    // ---- the opponent, driven through the server ----

    /** A second user's socket.io connection, welcomed as that user; it records what it is sent. */
    private final class Opponent {
        final String id, token;
        final Socket socket;
        /**
         * Payloads keyed by event name, in arrival order; the concurrent map and copy-on-write
         * lists are needed because socket.io callbacks add entries on their own threads while the
         * test thread reads.
         */
        final Map<String, List<JSONObject>> got = new ConcurrentHashMap<>();

        Opponent(String id, String token) throws Exception {
            this.id = id;
            this.token = token;
            socket = IO.socket(server.socketUrl());
            sockets.add(socket);
            // Listeners are attached before connect, so an event sent right after the handshake is
            // not lost.
            for (String event : new String[]{"welcome", "challenge-request", "start-challenge", "challenge-question-check", "finish-challenge"})
                socket.on(event, args -> got.computeIfAbsent(event, k -> new CopyOnWriteArrayList<>()).add(json(args[0])));
            socket.connect();
            // The welcome event ties this socket to the user id; the constructor returns only once
            // the server has answered welcome, so later emits come from an identified user.
            socket.emit("welcome", new JSONObject().put("user_id", id).put("language", "english"));
            waitFor(() -> !events("welcome").isEmpty());
        }

        /**
         * An event never received yields a fresh empty list, which is not stored in the map.
         */
        List<JSONObject> events(String event) {
            return got.getOrDefault(event, new ArrayList<>());
        }

        /**
         * Returns the newest payload's "data" object; with no payload yet, list.get(-1) throws,
         * and the waitFor lambdas that call this catch it as "not yet".
         */
        JSONObject last(String event) throws Exception {
            List<JSONObject> list = events(event);
            return list.get(list.size() - 1).getJSONObject("data");
        }

        /**
         * Sends the HTTP call with this opponent's token, so the server treats it as coming from
         * that user.
         */
        JSONObject call(String method, String path, JSONObject body) throws Exception {
            return http(method, token, path, body);
        }
    }

    /**
     * socket.io may hand over a JSONObject or something else; anything else is parsed from its
     * string form, and a parse failure fails the test as an AssertionError.
     */
    private static JSONObject json(Object arg) {
        try {
            return arg instanceof JSONObject ? (JSONObject) arg : new JSONObject(String.valueOf(arg));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A challenge exam on mathematics, made the way ChallengeSourcesActivity asks for one. */
    private static Exam challengeExam(String token, String from, String to) throws Exception {
        // Asks the server for a new mathematics challenge exam from one user to another, with the
        // same fields the sources screen sends.
        JSONObject rsp = http("POST", token, "exam", new JSONObject().put("user_id", from).put("ref_id", MATHS)
                .put("title", "Mathematics").put("is_challenge", 1).put("type", 2).put("to_user_id", to));
        // The whole reply is the failure message, so the server's own error shows up in the
        // report.
        assertTrue(rsp.toString(), rsp.getBoolean("success"));
        // parseFull reads the exam together with its questions, which later checks count and
        // iterate over.
        return Exam.parseFull(rsp.getJSONObject("data"));
    }

    /** The challenge-request payload ChallengeConfirmationActivity emits (action 1) or a decline (3). */
    private static JSONObject request(Exam exam, String from, String fromName, String to, int action) throws Exception {
        // Only the exam, the title, the sender's id and name, the recipient's id, the action and
        // the language carry values; the remaining fields are sent empty.
        return new JSONObject().put("exam_id", exam.getId()).put("title", exam.getTitle()).put("from_user_id", from)
                .put("from_user_display_name", fromName).put("from_user_thumburl", "").put("from_user_education", "")
                .put("to_user_id", to).put("to_user_display_name", "").put("action", action).put("language", "english");
    }

    /**
     * Scans page 1 of the owner's notifications for the first entry that has this type and whose
     * ref_id is the exam id; returns null when there is no such entry or no data array.
     */
    private static JSONObject notificationOf(String owner, String token, int type, String examId) throws Exception {
        JSONObject rsp = http("GET", token, "getUserNotification/" + owner + "/1", null);
        JSONArray list = rsp.optJSONArray("data");
        for (int i = 0; list != null && i < list.length(); i++)
            if (list.getJSONObject(i).getInt("type") == type && list.getJSONObject(i).getString("ref_id").equals(examId)) return list.getJSONObject(i);
        return null;
    }

    // ---- the app's side ----

    /** A signed-in app user with the socket service running, as Milera.startMileraService starts it. */
    private void appUser(String id, String token, String name) throws Exception {
        // Switching the app user within one test closes the previous service's socket first, so
        // the server does not keep the earlier user marked online.
        if (service != null && service.socket != null) service.socket.disconnect();
        // Stores the first word of the display name as the user name and grade "12", then sets the
        // full name below.
        signInAs(id, token, name.split(" ")[0], "12");
        prefs.setUserDisplayName(name);
        // Builds the service and delivers one start command, as the system would when the
        // application starts it.
        service = Robolectric.buildService(MileraService.class).create().startCommand(0, 0).get();
        // The search is run with the other seeded user's token, the way a second player would see
        // this one.
        String other = id.equals(ZAHRA) ? "token-ahmad" : "token-zahra";
        // Waits until the search's first hit is flagged online, which shows the service's socket
        // has reached the server as this user; any exception along the way counts as not yet.
        waitFor(() -> {
            try {
                JSONArray found = http("POST", other, "searchUsers", new JSONObject().put("keyword", name).put("user_id", "")).getJSONObject("data").getJSONArray("user");
                return found.length() > 0 && found.getJSONObject(0).getBoolean("online");
            } catch (Exception e) {
                return false;
            }
        });
    }

    /**
     * A minimal profile with an empty third constructor argument; the name is also set through
     * setName so screens reading it find it.
     */
    private static UserProfile2 user(String id, String name) {
        UserProfile2 u = new UserProfile2(id, name, "");
        u.setName(name);
        return u;
    }

    /**
     * The screens read their arguments from a Bundle stored under the extra "mBundle".
     */
    private static Intent intent(Class<?> screen, Bundle mBundle) {
        return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), screen).putExtra("mBundle", mBundle);
    }

    /**
     * Waits until the activity has started another one, then takes that intent off the queue; peek
     * only looks, so the two calls together consume exactly one.
     */
    private static Intent next(Activity a) {
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Advances the main looper's clock, which runs delayed tasks such as the screens' timers and
     * page changes that fall due within that span.
     */
    private static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Sends a real down and up pair into the list instead of calling performClick, so the list's
     * own touch handling decides what was tapped.
     */
    private static void tap(RecyclerView list, int position) {
        // An empty list has not been laid out yet, so it is given a 480x800 layout before a row
        // can be found.
        if (list.getChildCount() == 0) {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
        }
        View row = list.getLayoutManager().findViewByPosition(position);
        assertNotNull(row);
        later(500); // past the double-tap timeout, so a tap right after another is a tap of its own
        long now = SystemClock.uptimeMillis();
        // Touches a point 10 px from the row's left and 5 px below its top, so the event lands
        // inside that row.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, row.getLeft() + 10, row.getTop() + 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, row.getLeft() + 10, row.getTop() + 5, 0));
        later(10);
    }

    /** The question fragment on screen (ChallengeFragment2 in live play, ChallengeFragment offline). */
    private static Fragment current(FragmentActivity a, Question q) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            Question shown = f.getArguments() == null ? null : f.getArguments().getParcelable("QUIZ");
            if (shown != null && shown.getId().equals(q.getId()) && f.getView() != null) return f;
        }
        throw new AssertionError("question " + q.getId() + " is not on screen");
    }

    /**
     * Choice index 0 to 3 maps to these answer views, so ANSWERS[right] is the correct answer's
     * view.
     */
    private static final int[] ANSWERS = {R.id.tvAnswer1, R.id.tvAnswer2, R.id.tvAnswer3, R.id.tvAnswer4};

    // ---- J45, J46, J47: challenge a friend from the feed strip; the friend accepts ----

    @Test
    public void liveChallengeFromTheFeedStripStartsWhenTheFriendAccepts() throws Exception {
        // The opponent connects before the app user, so the server already lists ZAHRA as online
        // when the follower strip is read.
        Opponent zahra = new Opponent(ZAHRA, "token-zahra");
        appUser(AHMAD, "token-ahmad", "Ahmad Karimi");

        // the feed's strip of friends with their status: Zahra is online, so the challenge is live
        JSONObject followers = http("POST", "token-ahmad", "getFollowersWithStatus", new JSONObject().put("user_id", AHMAD));
        ModuleListState strip = new ModuleListState();
        strip.users.addAll(UserProfile2.listFromJsonByName(followers.getJSONObject("data").getJSONArray("followers"), true));
        // Stays -1 when ZAHRA is missing from the followers, and the next line then fails on
        // get(-1).
        int row = -1;
        for (int i = 0; i < strip.users.size(); i++) if (strip.users.get(i).getId().equals(ZAHRA)) row = i;
        assertTrue(strip.users.get(row).isOnline());
        // A bare activity hosts the adapter, so the strip's row can be clicked without the full
        // feed screen.
        Activity feed = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(feed);
        list.setLayoutManager(new LinearLayoutManager(feed));
        list.setAdapter(new DirectChallengeAdapter(feed, strip));
        feed.setContentView(list, new FrameLayout.LayoutParams(480, 800));
        list.measure(480, 800);
        list.layout(0, 0, 480, 800);
        // The row's challenge button starts the sources screen; because the friend is online, its
        // bundle must not ask for an offline challenge.
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.layoutDirectChallenge).performClick();
        Intent pick = next(feed);
        assertFalse(pick.getBundleExtra("mBundle").getBoolean("isOfflineChallenge"));

        // J45: subjects and forms; physics has too few questions for a challenge, mathematics has enough
        ChallengeSourcesActivity sources = Robolectric.buildActivity(ChallengeSourcesActivity.class, pick).setup().get();
        // Waits until the subjects have arrived and loading has ended, so the indexes found below
        // match the rows on screen.
        waitFor(() -> sources.currentSource.size() > 0 && !sources.isLoading);
        int physics = -1, maths = -1;
        for (int i = 0; i < sources.currentSource.size(); i++) {
            String id = ((app.model.ContentItem) sources.currentSource.get(i)).getId();
            if (id.equals(PHYSICS)) physics = i;
            if (id.equals(MATHS)) maths = i;
        }
        // Tapping physics must show the refusal snackbar and start no activity.
        tap(sources.recyclerView, physics);
        TextView refused = sources.snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        // The snackbar text is compared with the app's own string resource, not a literal.
        waitFor(() -> sources.getString(R.string.you_cant_this_subject).equals(refused.getText().toString()));
        assertNull(shadowOf(sources).peekNextStartedActivity());
        tap(sources.recyclerView, maths);
        Intent confirmIntent = next(sources);
        assertEquals(ChallengeConfirmationActivity.class.getName(), confirmIntent.getComponent().getClassName());
        Exam exam = confirmIntent.getBundleExtra("mBundle").getParcelable("exam");
        // Expects at least ten questions in the exam handed to the confirmation screen.
        assertTrue(exam.getQuestions().size() >= 10);

        // J46: accept sends the request over the socket; Zahra hears it, and a notification waits for her
        ChallengeConfirmationActivity confirm = Robolectric.buildActivity(ChallengeConfirmationActivity.class, confirmIntent).setup().get();
        // Accepting emits the challenge request over the app's socket; the opponent must receive
        // it with action 1, this exam and the sender's display name.
        confirm.findViewById(R.id.btnAcceptChallenge).performClick();
        waitFor(() -> !zahra.events("challenge-request").isEmpty());
        JSONObject heard = zahra.last("challenge-request");
        assertEquals(1, heard.getInt("action"));
        assertEquals(exam.getId(), heard.getString("exam_id"));
        assertEquals("Ahmad Karimi", heard.getString("from_user_display_name"));
        // The server is expected to have stored a type-4 notification for ZAHRA with status 0,
        // pending.
        assertEquals(0, notificationOf(ZAHRA, "token-zahra", 4, exam.getId()).getInt("challenge_status"));
        // The waiting screen was started synchronously by the click, so it is taken without
        // waiting.
        Intent waitIntent = shadowOf(confirm).getNextStartedActivity();
        assertEquals(ChallengeWaitingForOpponentActivity.class.getName(), waitIntent.getComponent().getClassName());

        // J47: while Ahmad waits, Zahra accepts (her popup's two calls); the server starts Ahmad's challenge
        ActivityController<ChallengeWaitingForOpponentActivity> waiting = Robolectric.buildActivity(ChallengeWaitingForOpponentActivity.class, waitIntent).setup();
        // These two calls are the ones the received-challenge popup makes on accepting: fetch the
        // exam's questions, then start the challenge.
        JSONObject questions = zahra.call("POST", "getExamQuestions", new JSONObject().put("exam_id", exam.getId()).put("user_id", ZAHRA));
        assertEquals(exam.getQuestions().size(), questions.getJSONObject("data").getJSONArray("questions").length());
        // Starting the challenge from ZAHRA to AHMAD makes the server signal AHMAD's socket, and
        // the waiting screen then opens the live challenge screen.
        JSONObject started = zahra.call("POST", "startChallenge", new JSONObject().put("exam_id", exam.getId()).put("from_user_id", ZAHRA).put("to_user_id", AHMAD));
        assertEquals(ZAHRA, started.getJSONObject("data").getString("from_user_id"));
        Intent play = next(waiting.get());
        assertEquals(ChallengeActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(exam.getQuestions().size(), play.getBundleExtra("mBundle").getParcelableArrayList("questions").size());
        assertEquals(ZAHRA, ((UserProfile2) play.getBundleExtra("mBundle").getParcelable("user")).getId());
        // Once started, the recipient's notification moves to status 1.
        assertEquals(1, notificationOf(ZAHRA, "token-zahra", 4, exam.getId()).getInt("challenge_status"));
        // Taking the waiting screen through pause, stop and destroy ends its countdown before the
        // next test.
        waiting.pause().stop().destroy();
    }

    // ---- J45 from a profile: the opponent's status, checked over the socket, picks a live or an offline challenge ----

    @Test
    public void challengeFromAProfileIsOfflineWhenTheUserIsOffline() throws Exception {
        // No Opponent is made, so ZAHRA has no connected socket during this test.
        appUser(AHMAD, "token-ahmad", "Ahmad Karimi");
        UserProfile2 stale = user(ZAHRA, "Zahra Ahmadi");
        stale.setOnline(true); // as a list showed her a while ago; she is not connected now
        Bundle b = new Bundle();
        b.putParcelable("user", stale);
        ActivityController<af.edu.milera.activities.UserProfileActivity> profile = Robolectric.buildActivity(
                af.edu.milera.activities.UserProfileActivity.class, intent(af.edu.milera.activities.UserProfileActivity.class, b)).setup();
        // The profile screen asks over the socket whether the user is online; the wait ends once
        // its view model has replaced the stale flag with offline.
        waitFor(() -> profile.get().viewModel.filter != null && !profile.get().viewModel.filter.isOnline());
        profile.get().findViewById(R.id.ivChallenge).performClick();
        Intent pick = next(profile.get());
        assertEquals(ChallengeSourcesActivity.class.getName(), pick.getComponent().getClassName());
        // The status checked over the socket, not the stale flag, decides that the challenge is
        // offline.
        assertTrue(pick.getBundleExtra("mBundle").getBoolean("isOfflineChallenge"));
        profile.pause().stop().destroy();
    }

    // ---- J47: the friend declines, the challenger cancels, or the wait runs out into an offline challenge ----

    private ActivityController<ChallengeWaitingForOpponentActivity> sendAndWait(Exam exam, UserProfile2 to, int secondsLeft) throws Exception {
        Bundle b = new Bundle();
        b.putBoolean("isOfflineChallenge", false);
        b.putParcelable("user", to);
        b.putParcelable("exam", exam);
        ChallengeConfirmationActivity confirm = Robolectric.buildActivity(ChallengeConfirmationActivity.class, intent(ChallengeConfirmationActivity.class, b)).setup().get();
        confirm.findViewById(R.id.btnAcceptChallenge).performClick();
        // The screen is only created here, so its private remainingSeconds can be overwritten
        // before start, postCreate, resume and visible run.
        ActivityController<ChallengeWaitingForOpponentActivity> waiting = Robolectric.buildActivity(ChallengeWaitingForOpponentActivity.class, next(confirm)).create();
        java.lang.reflect.Field seconds = ChallengeWaitingForOpponentActivity.class.getDeclaredField("remainingSeconds");
        seconds.setAccessible(true);
        seconds.setInt(waiting.get(), secondsLeft);
        return waiting.start().postCreate(null).resume().visible();
    }

    @Test
    public void waitingEndsWhenTheFriendDeclinesWhenCancelledOrAsAnOfflineChallenge() throws Exception {
        Opponent zahra = new Opponent(ZAHRA, "token-zahra");
        appUser(AHMAD, "token-ahmad", "Ahmad Karimi");
        UserProfile2 friend = user(ZAHRA, "Zahra Ahmadi");

        Exam declined = challengeExam("token-ahmad", AHMAD, ZAHRA);
        // 45 seconds leaves enough time for the decline to arrive before the countdown ends.
        ActivityController<ChallengeWaitingForOpponentActivity> waiting = sendAndWait(declined, friend, 45);
        waitFor(() -> !zahra.events("challenge-request").isEmpty());
        // The opponent replies on the same event with action 3, the decline.
        zahra.socket.emit("challenge-request", request(declined, AHMAD, "Ahmad Karimi", ZAHRA, 3));
        waitFor(() -> waiting.get().isFinishing());
        // The decline must also leave a type-7 notification on the sender's list; any exception
        // while polling counts as not yet.
        waitFor(() -> {
            try {
                return notificationOf(AHMAD, "token-ahmad", 7, declined.getId()) != null;
            } catch (Exception e) {
                return false;
            }
        });
        // After the decline, both the recipient's and the sender's notifications are expected at
        // status 2.
        assertEquals(2, notificationOf(ZAHRA, "token-zahra", 4, declined.getId()).getInt("challenge_status"));
        assertEquals(2, notificationOf(AHMAD, "token-ahmad", 7, declined.getId()).getInt("challenge_status"));
        waiting.pause().stop().destroy();

        Exam cancelled = challengeExam("token-ahmad", AHMAD, ZAHRA);
        ActivityController<ChallengeWaitingForOpponentActivity> waiting2 = sendAndWait(cancelled, friend, 45);
        // Waits until the recipient's notification exists, so the cancel below has something to
        // remove.
        waitFor(() -> notificationOrNull(cancelled) != null);
        waiting2.get().findViewById(R.id.btnCancelChallenge).performClick();
        // Cancelling must send the opponent an action-3 request for this exam, not the earlier
        // declined one.
        waitFor(() -> {
            try {
                return zahra.last("challenge-request").getInt("action") == 3 && zahra.last("challenge-request").getString("exam_id").equals(cancelled.getId());
            } catch (Exception e) {
                return false;
            }
        });
        waitFor(() -> waiting2.get().isFinishing());
        // After cancelling, the recipient's notification is expected to be gone, not left at some
        // status.
        assertNull(notificationOrNull(cancelled));
        waiting2.pause().stop().destroy();

        Exam unanswered = challengeExam("token-ahmad", AHMAD, ZAHRA);
        // With 2 seconds on the clock the countdown runs out within the wait below.
        ActivityController<ChallengeWaitingForOpponentActivity> waiting3 = sendAndWait(unanswered, friend, 2);
        View offline = waiting3.get().findViewById(R.id.btnAcceptOfflineChallenge);
        // The offline button stays hidden until the countdown has run out.
        assertEquals(View.GONE, offline.getVisibility());
        waitFor(() -> offline.getVisibility() == View.VISIBLE);
        offline.performClick();
        Intent alone = next(waiting3.get());
        assertEquals(OfflineChallengeActivity.class.getName(), alone.getComponent().getClassName());
        // The challenger plays the offline challenge first, so isFirstUser must be true.
        assertTrue(alone.getBundleExtra("mBundle").getBoolean("isFirstUser"));
        waiting3.pause().stop().destroy();
    }

    /**
     * Lets the waitFor lambdas use notificationOf without handling its checked exception; a failed
     * call reads as null.
     */
    private static JSONObject notificationOrNull(Exam exam) {
        try {
            return notificationOf(ZAHRA, "token-zahra", 4, exam.getId());
        } catch (Exception e) {
            return null;
        }
    }

    // ---- J48: a live challenge arrives; the popup accepts one and declines another ----

    @Test
    public void receivedChallengeIsAcceptedOrDeclinedFromThePopup() throws Exception {
        // Here the roles swap: AHMAD is the remote challenger and ZAHRA is the app's user.
        Opponent ahmad = new Opponent(AHMAD, "token-ahmad");
        appUser(ZAHRA, "token-zahra", "Zahra Ahmadi");
        List<String> requests = new CopyOnWriteArrayList<>();
        // Collects the "rsp" extra of each broadcast the app sends on this action, which carries
        // the received challenge request.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                requests.add(intent.getStringExtra("rsp"));
            }
        }, new IntentFilter("af.edu.milera.ReceiverChallengeRequest"));

        Exam exam = challengeExam("token-ahmad", AHMAD, ZAHRA);
        ahmad.socket.emit("challenge-request", request(exam, AHMAD, "Ahmad Karimi", ZAHRA, 1));
        waitFor(() -> !requests.isEmpty());
        // the popup opens with the request's data, as the type-a push carries it
        Bundle b = new Bundle();
        // The popup's bundle is built from the broadcast's "data", the form the test treats as the
        // push content.
        b.putParcelable("challenge", ExamNotification.fromJson(new JSONObject(requests.get(0)).getJSONObject("data")));
        ActivityController<ChallengeReceivedPopupActivity> popup = Robolectric.buildActivity(ChallengeReceivedPopupActivity.class, intent(ChallengeReceivedPopupActivity.class, b)).setup();
        assertEquals("Ahmad Karimi", ((android.widget.TextView) popup.get().findViewById(R.id.tvChallengedName)).getText().toString());
        // Accepting must open the live challenge against AHMAD with the exam's full question list,
        // and send AHMAD's socket a start-challenge event from ZAHRA.
        popup.get().findViewById(R.id.btnAcceptChallenge).performClick();
        Intent play = next(popup.get());
        assertEquals(ChallengeActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(AHMAD, ((UserProfile2) play.getBundleExtra("mBundle").getParcelable("user")).getId());
        assertEquals(exam.getQuestions().size(), play.getBundleExtra("mBundle").getParcelableArrayList("questions").size());
        waitFor(() -> !ahmad.events("start-challenge").isEmpty());
        assertEquals(AHMAD, ahmad.last("start-challenge").getString("to_user_id"));
        assertEquals(ZAHRA, ahmad.last("start-challenge").getString("from_user_id"));
        popup.pause().stop().destroy();
        // Ends the first challenge on the server before the second request is sent.
        ahmad.socket.emit("finish-challenge", new JSONObject().put("user_id", AHMAD));

        Exam second = challengeExam("token-ahmad", AHMAD, ZAHRA);
        ahmad.socket.emit("challenge-request", request(second, AHMAD, "Ahmad Karimi", ZAHRA, 1));
        waitFor(() -> requests.size() == 2);
        Bundle b2 = new Bundle();
        b2.putParcelable("challenge", ExamNotification.fromJson(new JSONObject(requests.get(1)).getJSONObject("data")));
        ActivityController<ChallengeReceivedPopupActivity> popup2 = Robolectric.buildActivity(ChallengeReceivedPopupActivity.class, intent(ChallengeReceivedPopupActivity.class, b2)).setup();
        // Declining finishes the popup at once, and the challenger must hear action 3 for the
        // second exam.
        popup2.get().findViewById(R.id.btnCancelChallenge).performClick();
        assertTrue(popup2.get().isFinishing());
        waitFor(() -> {
            try {
                return ahmad.last("challenge-request").getInt("action") == 3;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(second.getId(), ahmad.last("challenge-request").getString("exam_id"));
        popup2.pause().stop().destroy();
    }

    // ---- J49: a live challenge played to its result; both players' answers cross the socket ----

    @Test
    public void liveChallengeIsPlayedToTheResult() throws Exception {
        Opponent zahra = new Opponent(ZAHRA, "token-zahra");
        appUser(AHMAD, "token-ahmad", "Ahmad Karimi");
        Exam exam = challengeExam("token-ahmad", AHMAD, ZAHRA);
        // These two calls put the server in the state it reaches after the opponent accepts,
        // before the app user's screen opens.
        zahra.call("POST", "getExamQuestions", new JSONObject().put("exam_id", exam.getId()).put("user_id", ZAHRA));
        zahra.call("POST", "startChallenge", new JSONObject().put("exam_id", exam.getId()).put("from_user_id", ZAHRA).put("to_user_id", AHMAD));

        Bundle b = new Bundle();
        b.putParcelable("exam", exam);
        b.putParcelableArrayList("questions", exam.getQuestions());
        b.putParcelable("user", user(ZAHRA, "Zahra Ahmadi"));
        ActivityController<ChallengeActivity> controller = Robolectric.buildActivity(ChallengeActivity.class, intent(ChallengeActivity.class, b)).setup();
        ChallengeActivity challenge = controller.get();
        // Lets two seconds of screen time pass before the questions are answered.
        later(2000);
        // Checks that the per-question timer counts down from 20 and shows its text.
        waitFor(() -> challenge.viewModel.secondsLeft < 20 && !challenge.timerView.getText().toString().isEmpty()); // the 20 s timer runs
        int n = exam.getQuestions().size(), herCorrect = 0;
        JSONArray herAnswers = new JSONArray();
        // The app user always answers correctly, while ZAHRA answers wrongly on every third
        // question from index 0. For example, with right = 2 her choice is (2 + 1) % 4 = 3.
        for (int i = 0; i < n; i++) {
            // The question is read from the pager's current page, and the page must match the loop
            // index, so the screen moves forward one question at a time.
            Question q = challenge.viewModel.exam.getQuestions().get(challenge.questionPager.getCurrentItem());
            assertEquals(i, challenge.questionPager.getCurrentItem());
            int right = q.getCorrectChoiceIndex(), hers = i % 3 == 0 ? (right + 1) % 4 : right;
            if (hers == right) herCorrect++;
            herAnswers.put(new JSONObject().put("question_id", q.getId()).put("user_choice_index", hers));
            current(challenge, q).getView().findViewById(ANSWERS[right]).performClick();
            // ZAHRA's answer goes to the app user's socket as a question-check event that has not
            // timed out.
            zahra.socket.emit("challenge-question-check", new JSONObject().put("to_user_id", AHMAD).put("question_id", q.getId())
                    .put("from_user_id", ZAHRA).put("exam_id", exam.getId()).put("user_choice_index", hers).put("timeout", false));
            int answered = i + 1;
            // Waits until the view model has recorded this question's answer before moving on.
            waitFor(() -> challenge.viewModel.answers.size() == answered);
            // Three seconds of looper time let the screen move on to the next question, or to the
            // result after the last one.
            later(3000);
        }
        Intent result = next(challenge);
        assertEquals(ChallengeResultActivity.class.getName(), result.getComponent().getClassName());
        Bundle r = result.getBundleExtra("mBundle");
        // The result must show all n answers correct for the app user and herCorrect for the
        // opponent.
        assertEquals(n, r.getInt("myCorrectAnswers"));
        assertEquals(herCorrect, r.getInt("oppCorrectAnswers"));
        assertFalse(r.getBoolean("isOfflineChallenge"));

        // Zahra sends hers too; both results are read back as the notification list does
        JSONObject sent = zahra.call("POST", "examResult", new JSONObject().put("user_id", ZAHRA).put("exam_id", exam.getId()).put("type", 2)
                .put("offline", 0).put("left_challenge", 0).put("exam_time", 60).put("questions", herAnswers));
        assertTrue(sent.toString(), sent.getBoolean("success"));
        // Each of the two results read back must carry the matching player's correct count.
        JSONArray both = http("POST", "token-ahmad", "getChallengeExamResult", new JSONObject().put("exam_id", exam.getId())).getJSONArray("data");
        assertEquals(2, both.length());
        for (int i = 0; i < 2; i++) {
            JSONObject e = both.getJSONObject(i).getJSONObject("exam");
            assertEquals(e.getString("user_id").equals(AHMAD) ? n : herCorrect, e.getInt("total_correct"));
        }
        controller.pause().stop().destroy();
    }

    // ---- J50, J51: an offline challenge, first player then second from the notification list; a rejected one ----

    private static Bundle playOffline(OfflineChallengeActivity a, boolean wrongOnThirds, boolean timeOutLast, JSONArray opponentChoices) throws Exception {
        later(2000);
        // The question count comes from the screen's view model, so the loop covers exactly what
        // the screen shows.
        int n = a.viewModel.exam.getQuestions().size();
        for (int i = 0; i < n; i++) {
            Question q = a.viewModel.exam.getQuestions().get(a.viewPager.getCurrentItem());
            int right = q.getCorrectChoiceIndex(), mine = wrongOnThirds && i % 3 == 0 ? (right + 1) % 4 : right;
            View page = current(a, q).getView();
            if (timeOutLast && i == n - 1) { // left unanswered until its 20 s run out: the next tick answers it
                // Zeroing timeLeft makes the screen's next timer tick treat the question as timed
                // out and answer it.
                a.viewModel.timeLeft = 0;
                waitFor(() -> a.viewModel.answered);
                page.findViewById(ANSWERS[mine]).performClick(); // J50: a tap after the timeout is no second answer
            }
            else page.findViewById(ANSWERS[mine]).performClick();
            if (opponentChoices != null) {
                int theirs = -1;
                for (int k = 0; k < opponentChoices.length(); k++)
                    if (opponentChoices.getJSONObject(k).getString("_id").equals(q.getId())) theirs = opponentChoices.getJSONObject(k).getInt("user_choice_index");
                int[] icons = {R.id.ivOppAns1, R.id.ivOppAns2, R.id.ivOppAns3, R.id.ivOppAns4};
                if (theirs >= 0) assertEquals(View.VISIBLE, page.findViewById(icons[theirs]).getVisibility()); // -1: timed out
            }
            // Exactly one answer per question is recorded, even when a tap follows a timeout.
            assertEquals(i + 1, a.viewModel.myAnswers.size());
            // Four seconds of looper time let the screen move to the next question, or open the
            // result after the last one.
            later(4000);
        }
        Intent result = next(a);
        assertEquals(ChallengeResultActivity.class.getName(), result.getComponent().getClassName());
        return result.getBundleExtra("mBundle");
    }

    /**
     * Position of the type-4 notification for this exam in the list's view model, or -1 while it
     * has not loaded.
     */
    private static int row(NotificationsActivity a, String examId) {
        for (int i = 0; i < a.viewModel.notifications.size(); i++)
            if (a.viewModel.notifications.get(i).getType() == 4 && examId.equals(a.viewModel.notifications.get(i).getRefId())) return i;
        return -1;
    }

    /** The challenge card of the notification list, laid out on screen. */
    private static View card(NotificationsActivity a, String examId) {
        // Waits until the notification is loaded and the adapter already has a row for it, then
        // lays the list out tall enough to bind that row.
        waitFor(() -> row(a, examId) >= 0 && a.adapter.getItemCount() > row(a, examId));
        int at = row(a, examId);
        a.recyclerView.scrollToPosition(at);
        a.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        a.recyclerView.layout(0, 0, 480, 2000);
        RecyclerView.ViewHolder holder = a.recyclerView.findViewHolderForAdapterPosition(at);
        assertNotNull(holder);
        // A pending challenge card must show its accept button; the row's view is returned so the
        // caller can press accept or reject.
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.btnAcceptChallenge).getVisibility());
        return holder.itemView;
    }

    @Test
    public void offlineChallengeIsPlayedByBothPlayersInTurn() throws Exception {
        appUser(AHMAD, "token-ahmad", "Ahmad Karimi");
        Exam exam = challengeExam("token-ahmad", AHMAD, ZAHRA);
        Bundle b = new Bundle();
        b.putParcelable("exam", exam);
        b.putParcelableArrayList("questions", exam.getQuestions());
        b.putParcelable("user", user(ZAHRA, "Zahra Ahmadi"));
        b.putBoolean("isFirstUser", true);
        ActivityController<OfflineChallengeActivity> first = Robolectric.buildActivity(OfflineChallengeActivity.class, intent(OfflineChallengeActivity.class, b)).setup();
        // The first player gets every third question wrong and lets the last one time out.
        Bundle mine = playOffline(first.get(), true, true, null);
        // wrong on every third question from the first, and the last one timed out (already wrong if it is a third)
        int n = exam.getQuestions().size(), ahmadCorrect = n - (n + 2) / 3 - ((n - 1) % 3 == 0 ? 0 : 1);
        assertEquals(ahmadCorrect, mine.getInt("myCorrectAnswers"));
        assertTrue(mine.getBoolean("isOfflineChallenge"));
        first.pause().stop().destroy();

        // J51: the challenge waits in Zahra's notifications; she accepts it and plays against Ahmad's answers
        JSONObject waitingForHer = notificationOf(ZAHRA, "token-zahra", 4, exam.getId());
        assertEquals(0, waitingForHer.getInt("challenge_status"));
        assertEquals(AHMAD, waitingForHer.getJSONObject("user").getString("_id"));
        // Switches the app's user to ZAHRA; appUser closes AHMAD's service socket first.
        appUser(ZAHRA, "token-zahra", "Zahra Ahmadi");
        // AHMAD's stored answers, read the way the second player's screen needs them, so
        // playOffline can check the opponent icons.
        JSONArray his = http("POST", "token-zahra", "getExamResult", new JSONObject().put("user_id", AHMAD).put("exam_id", exam.getId()))
                .getJSONObject("data").getJSONArray("questions");
        ActivityController<NotificationsActivity> list = Robolectric.buildActivity(NotificationsActivity.class).setup();
        card(list.get(), exam.getId()).findViewById(R.id.btnAcceptChallenge).performClick();
        Intent accepted = next(list.get());
        assertEquals(OfflineChallengeActivity.class.getName(), accepted.getComponent().getClassName());
        // Accepting from the list opens the offline screen as the second player and closes the
        // list.
        assertFalse(accepted.getBundleExtra("mBundle").getBoolean("isFirstUser"));
        assertTrue(list.get().isFinishing());
        list.pause().stop().destroy();
        ActivityController<OfflineChallengeActivity> second = Robolectric.buildActivity(OfflineChallengeActivity.class, accepted).setup();
        Bundle hers = playOffline(second.get(), false, false, his);
        assertEquals(n, hers.getInt("myCorrectAnswers"));
        double weights = 0; // all hers right: each question's full weight, whatever Ahmad earned on it
        // A question with no positive score counts as 1. For example, scores 2, 0 and 3 add up to
        // 6.
        for (Question q : exam.getQuestions()) weights += q.getScore() > 0 ? q.getScore() : 1;
        assertEquals(weights, hers.getDouble("myScore"), 0.001);
        // The second player's result must carry the first player's correct count as the
        // opponent's.
        assertEquals(ahmadCorrect, hers.getInt("oppCorrectAnswers"));
        assertFalse(hers.getBoolean("isOfflineChallenge"));
        second.pause().stop().destroy();
        // Once both players have played, both notifications are expected at status 1.
        assertEquals(1, notificationOf(ZAHRA, "token-zahra", 4, exam.getId()).getInt("challenge_status"));
        assertEquals(1, notificationOf(AHMAD, "token-ahmad", 7, exam.getId()).getInt("challenge_status"));

        // a second offline challenge, which Zahra rejects from the list
        Exam other = challengeExam("token-ahmad", AHMAD, ZAHRA);
        // AHMAD's answers (choice 0 on every question) are posted as an offline result directly,
        // which must leave ZAHRA's type-4 notification pending at status 0.
        JSONArray answers = new JSONArray();
        for (Question q : other.getQuestions()) answers.put(new JSONObject().put("question_id", q.getId()).put("user_choice_index", 0));
        assertTrue(http("POST", "token-ahmad", "examResult", new JSONObject().put("user_id", AHMAD).put("exam_id", other.getId()).put("type", 2)
                .put("offline", 1).put("exam_time", 30).put("questions", answers)).getBoolean("success"));
        assertEquals(0, notificationOf(ZAHRA, "token-zahra", 4, other.getId()).getInt("challenge_status"));
        ActivityController<NotificationsActivity> list2 = Robolectric.buildActivity(NotificationsActivity.class).setup();
        // Rejecting from the card must move that list entry to status 2; the wait polls the view
        // model until it does.
        card(list2.get(), other.getId()).findViewById(R.id.btnRejectChallenge).performClick();
        waitFor(() -> row(list2.get(), other.getId()) >= 0 && list2.get().viewModel.notifications.get(row(list2.get(), other.getId())).getChallengeStatus() == 2);
        list2.pause().stop().destroy();
        // The server must show the rejection on both users' notifications.
        assertEquals(2, notificationOf(ZAHRA, "token-zahra", 4, other.getId()).getInt("challenge_status"));
        assertEquals(2, notificationOf(AHMAD, "token-ahmad", 7, other.getId()).getInt("challenge_status"));
    }

    // ---- J52: the result screen shares to Milera, to the share sheet and to Facebook ----

    @Test
    public void resultIsSharedToMileraTheShareSheetAndFacebook() throws Exception {
        // Only a stored session is needed here; no service or socket is started.
        signInAs(AHMAD, "token-ahmad", "Ahmad", "12");
        prefs.setUserDisplayName("Ahmad Karimi");
        // Storage permissions are granted so that the result screen can write its image for
        // sharing.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The bundle holds a finished live result: 9 of 12 correct for the app user and 6 of 12
        // for the opponent, with their scores, title and time.
        Bundle b = new Bundle();
        b.putParcelable("user", user(ZAHRA, "Zahra Ahmadi"));
        b.putBoolean("isOpponentOnline", true);
        b.putInt("myTotalQuestions", 12);
        b.putInt("myCorrectAnswers", 9);
        b.putDouble("myScore", 18);
        b.putInt("oppTotalQuestions", 12);
        b.putInt("oppCorrectAnswers", 6);
        b.putDouble("oppScore", 12);
        b.putBoolean("isOfflineChallenge", false);
        b.putString("title", "Mathematics");
        b.putString("time", "03:10");
        ActivityController<ChallengeResultActivity> controller = Robolectric.buildActivity(ChallengeResultActivity.class, intent(ChallengeResultActivity.class, b)).setup();
        ChallengeResultActivity result = controller.get();
        // The share buttons' container must be visible on this result.
        assertEquals(View.VISIBLE, result.findViewById(R.id.layoutShare).getVisibility());

        // Sharing inside the app must create a new post for AHMAD, with post_type 3 and one image;
        // the wait polls that user's first posts page until the newest post matches.
        result.findViewById(R.id.ivShareMilera).performClick();
        waitFor(() -> {
            try {
                JSONObject posts = http("GET", "token-ahmad", "getUserPost/" + AHMAD + "/1", null).getJSONObject("data").getJSONObject("posts");
                JSONObject top = posts.getJSONArray("post").getJSONObject(0);
                return top.getInt("post_type") == 3 && top.getJSONArray("images_url").length() == 1;
            } catch (Exception e) {
                return false;
            }
        });

        // The share sheet wraps an ACTION_SEND intent whose stream URI comes from the app's
        // FileProvider authority.
        result.findViewById(R.id.ivShare).performClick();
        Intent chooser = next(result);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("af.edu.milera.fileprovider", ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        // no Facebook app here: the share dialog hands its outcome to the SDK's own activity
        result.findViewById(R.id.ivShareFacebook).performClick();
        // The next started activity must be the SDK's own activity.
        assertEquals("com.facebook.FacebookActivity", next(result).getComponent().getClassName());
        controller.pause().stop().destroy();
    }
}
