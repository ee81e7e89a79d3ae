/*
 * Drives the credit screens through Robolectric against a running server and checks each outcome
 * twice, in the views and through direct calls to the server's API. The reward test reads the
 * balance through balance(), reaches CreditActivity from the main menu, collects once, then
 * reopens the screen and has the server refuse a second collect. The request test walks
 * RequestCreditActivity through its checks, the user search, a tapped row and an amount to a
 * confirmed request, then finds that request in the other user's notifications. The answer test
 * creates two requests through the API, accepts one and rejects the other from
 * NotificationsActivity, then checks both balances, the requester's notifications and a fresh load
 * of the list.
 */
package af.edu.milera.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import af.edu.milera.R;
import af.edu.milera.ServerTest;
import af.edu.milera.activities.CreditActivity;
import af.edu.milera.activities.MainActivity;
import af.edu.milera.activities.NotificationsActivity;
import af.edu.milera.activities.RequestCreditActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import app.model.ActivityNotification;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J78, J80, J81: the balance and the daily reward, asking another user for credit, and answering such a request. */
@RunWith(RobolectricTestRunner.class)
public class CreditJobsTest extends ServerTest {

    /**
     * Fixed user ids sent as user_id and to_user_id in the API calls below, so the server must
     * already know all three.
     */
    private static final String AHMAD = "5e1000000000000000000001", ZAHRA = "5e1000000000000000000002",
            NASIR = "5e1000000000000000000003";

    /**
     * Posts getBalance for the given user and returns data.balance; the token chooses whose
     * session makes the call, so each user's balance is read with that user's own token.
     */
    private static double balance(String user, String token) throws Exception {
        return http("POST", token, "getBalance", new JSONObject().put("user_id", user)).getJSONObject("data").getDouble("balance");
    }

    // ---- J78: the balance from the server, and today's reward collected once ----

    @Test
    public void balanceIsShownAndTodaysRewardIsCollectedOnce() throws Exception {
        signInAs(AHMAD, "token-ahmad", "Ahmad", "12");
        // the entry: the "+" next to the balance in the main menu
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main-menu dialog must be shown before its add-balance view can be found on
        // main.dialog.
        main.showMainPageDialog();
        main.dialog.findViewById(R.id.ivAddBalance).performClick();
        // Robolectric records the start instead of launching the screen, so the test takes the
        // recorded intent and builds CreditActivity from it.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(CreditActivity.class.getName(), open.getComponent().getClassName());

        // Read from the server before the screen opens, so every later check is relative to it and
        // the test does not depend on a fixed starting balance.
        double before = balance(AHMAD, "token-ahmad");
        ActivityController<CreditActivity> controller = Robolectric.buildActivity(CreditActivity.class, open).setup();
        CreditActivity credit = controller.get();
        // The screen shows the balance as String.valueOf of a double, so a balance of 12.0 must
        // read "12.0" and, after the reward, "13.0"; the condition builds the expected text the
        // same way.
        waitFor(() -> credit.currentCreditText.getText().toString().equals(String.valueOf(before)));
        assertEquals(View.VISIBLE, credit.collectRewardsButton.getVisibility());
        credit.collectRewardsButton.performClick();
        waitFor(() -> credit.currentCreditText.getText().toString().equals(String.valueOf(before + 1)));
        assertEquals(View.INVISIBLE, credit.collectRewardsButton.getVisibility());
        assertEquals(app.getString(R.string.reward_collected), ShadowToast.getTextOfLatestToast());
        // Doubles are compared with a 0.001 tolerance; the same new balance must be held by the
        // server and by the locally stored preferences.
        assertEquals(before + 1, balance(AHMAD, "token-ahmad"), 0.001);
        assertEquals(before + 1, prefs.getUserBalance(), 0.001);
        // The first instance is taken through pause, stop and destroy before a second one is
        // built, so that second screen loads its balance and reward state from scratch.
        controller.pause().stop().destroy();

        // opened again the same day: the button stays hidden, and a second collect is refused by the server
        CreditActivity again = Robolectric.buildActivity(CreditActivity.class).setup().get();
        waitFor(() -> again.currentCreditText.getText().toString().equals(String.valueOf(before + 1)));
        waitFor(() -> again.collectRewardsButton.getVisibility() == View.INVISIBLE);
        // A direct collectReward call with reward 1 and type 1 must come back with success false
        // on the same day.
        assertTrue(!http("POST", "token-ahmad", "collectReward", new JSONObject().put("user_id", AHMAD).put("reward", 1).put("type", 1)).getBoolean("success"));
    }

    // ---- J80: ask another user for credit: search, choose a user and an amount, confirm ----

    @Test
    public void creditIsRequestedFromAnotherUser() throws Exception {
        signInAs(AHMAD, "token-ahmad", "Ahmad", "12");
        CreditActivity credit = Robolectric.buildActivity(CreditActivity.class).setup().get();
        credit.findViewById(R.id.btnCreditRequest).performClick();
        Intent open = shadowOf(credit).getNextStartedActivity();
        assertEquals(RequestCreditActivity.class.getName(), open.getComponent().getClassName());
        RequestCreditActivity screen = Robolectric.buildActivity(RequestCreditActivity.class, open).setup().get();

        // the checks: no user chosen, then no amount chosen
        screen.creditRequestButton.performClick();
        // With neither a user nor an amount chosen, the user check comes first and produces its
        // toast.
        assertEquals(app.getString(R.string.please_select_a_user), ShadowToast.getTextOfLatestToast());

        // fewer than three letters search nothing; three find Zahra
        screen.searchView.setIconified(false);
        screen.searchView.setQuery("Za", false);
        // The condition holds at once, so the zero-count assertion that follows checks the
        // two-letter query without waiting for any results.
        waitFor(() -> true);
        assertEquals(0, screen.userAdapter.getItemCount());
        screen.searchView.setQuery("Zah", false);
        waitFor(() -> screen.userAdapter.getItemCount() > 0);
        View user = row(screen.userList, 0);
        // A point 5 pixels inside the top-left corner of row 0, in the list's own coordinates, so
        // the touch lands on that row.
        float x = user.getLeft() + 5, y = user.getTop() + 5;
        long down = SystemClock.uptimeMillis();
        // A down and an up at the same point are dispatched to the list itself, so the row is
        // chosen through the list's touch handling rather than through performClick.
        screen.userList.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.userList.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        assertNotNull(screen.viewModel.selectedUser);
        assertEquals(ZAHRA, screen.viewModel.selectedUser.getId());
        assertEquals("Zahra Ahmadi", screen.friendNameView.getText().toString());

        // A user is now chosen, so this click stops at the amount check instead.
        screen.creditRequestButton.performClick();
        assertEquals(app.getString(R.string.please_select_an_amount), ShadowToast.getTextOfLatestToast());

        // 30 from the amounts (10, 30, 50, 100, 500, 1000), then the confirmation dialog
        row(screen.amountList, 1).findViewById(R.id.tvAmount).performClick();
        // Only after an amount is picked is the request button checked to be visible.
        assertEquals(View.VISIBLE, screen.creditRequestButton.getVisibility());
        screen.creditRequestButton.performClick();
        // The confirmation is the latest dialog shown; clicking its positive button sends the
        // request.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen finishes only after the request succeeds, and the success toast is checked
        // after that.
        waitFor(screen::isFinishing);
        assertEquals(app.getString(R.string.credit_request_sent_successfully), ShadowToast.getTextOfLatestToast());

        // Zahra has the request in her notifications: from Ahmad, 30, still pending
        JSONArray hers = http("GET", "token-zahra", "getUserNotification/" + ZAHRA + "/1", null).getJSONArray("data");
        JSONObject request = null;
        // Scans the other user's notifications for a type-8 entry from AHMAD; if several match,
        // the last one scanned is kept.
        for (int i = 0; i < hers.length(); i++)
            if (hers.getJSONObject(i).getInt("type") == 8 && hers.getJSONObject(i).getJSONObject("user").getString("_id").equals(AHMAD)) request = hers.getJSONObject(i);
        assertNotNull(request);
        assertEquals(30, request.getInt("count"));
        // A null challenge_status means the request has not been answered yet.
        assertTrue(request.isNull("challenge_status"));
    }

    // ---- J81: answer a credit request from its notification: accept moves the credit, reject does not ----

    private static int row(NotificationsActivity a, String requestId) {
        // Linear scan of the loaded notifications for the type-8 entry whose refId is the request
        // id; returns -1 when it is not loaded yet, which lets the waits test for a result of 0 or
        // more.
        for (int i = 0; i < a.viewModel.notifications.size(); i++) {
            ActivityNotification n = a.viewModel.notifications.get(i);
            if (n.getType() == 8 && n.getRefId().equals(requestId)) return i;
        }
        return -1;
    }

    @Test
    public void creditRequestIsAcceptedOrRejectedFromItsNotification() throws Exception {
        // Both requests are created through the API by NASIR towards ZAHRA, for 4 and 3, and their
        // ids are kept to find each card and each answer later.
        String accepted = http("POST", "token-nasir", "requestBalance", new JSONObject().put("balance", 4).put("user_id", NASIR).put("to_user_id", ZAHRA))
                .getJSONObject("data").getString("_id");
        String rejected = http("POST", "token-nasir", "requestBalance", new JSONObject().put("balance", 3).put("user_id", NASIR).put("to_user_id", ZAHRA))
                .getJSONObject("data").getString("_id");
        // Balances taken before either answer; accepting must move exactly 4 from ZAHRA to NASIR.
        double zahra = balance(ZAHRA, "token-zahra"), nasir = balance(NASIR, "token-nasir");

        signInAs(ZAHRA, "token-zahra", "Zahra", "11");
        NotificationsActivity list = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        // Both requests must be in the loaded list before any card is touched, since the later
        // get(row(...)) calls need a non-negative index.
        waitFor(() -> row(list, accepted) >= 0 && row(list, rejected) >= 0);
        // Maps the accepted request's index in the view model to its card in the list.
        View card = row(list.recyclerView, row(list, accepted));
        assertEquals(View.VISIBLE, card.findViewById(R.id.btnAcceptChallenge).getVisibility());
        card.findViewById(R.id.btnAcceptChallenge).performClick();
        // Waits until the accepted request reaches status 4 in the view model.
        waitFor(() -> list.viewModel.notifications.get(row(list, accepted)).getChallengeStatus() == 4);
        // The card is looked up again so the checks read it as drawn after the status change, not
        // the view taken before the tap.
        card = row(list.recyclerView, row(list, accepted));
        assertEquals(View.GONE, card.findViewById(R.id.btnAcceptChallenge).getVisibility());
        assertEquals(app.getString(R.string.user_requested_credit_accept, "4", "Nasir Rahimi"), ((TextView) card.findViewById(R.id.tvText)).getText().toString());
        // A request for 4 moves the credit: ZAHRA's balance falls by 4 and NASIR's rises by 4.
        assertEquals(zahra - 4, balance(ZAHRA, "token-zahra"), 0.001);
        assertEquals(nasir + 4, balance(NASIR, "token-nasir"), 0.001);

        row(list.recyclerView, row(list, rejected)).findViewById(R.id.btnRejectChallenge).performClick();
        // A rejected request reaches status 5 and leaves both balances where the accepted one left
        // them; the 3 is never moved.
        waitFor(() -> list.viewModel.notifications.get(row(list, rejected)).getChallengeStatus() == 5);
        assertEquals(zahra - 4, balance(ZAHRA, "token-zahra"), 0.001);
        assertEquals(nasir + 4, balance(NASIR, "token-nasir"), 0.001);

        // Nasir hears both answers (types 9 and 10), and the answered requests come back answered
        JSONArray his = http("GET", "token-nasir", "getUserNotification/" + NASIR + "/1", null).getJSONArray("data");
        int answers = 0;
        for (int i = 0; i < his.length(); i++) {
            JSONObject n = his.getJSONObject(i);
            // Counts only the type-9 answer to the accepted request and the type-10 answer to the
            // rejected one, so exactly 2 must match.
            if ((n.getInt("type") == 9 && n.getString("ref_id").equals(accepted)) || (n.getInt("type") == 10 && n.getString("ref_id").equals(rejected))) {
                answers++;
                assertEquals(n.getInt("type") == 9 ? 4 : 5, n.getInt("challenge_status")); // the app shows these rows without buttons
            }
        }
        assertEquals(2, answers);
        // left before the list arrived and come back: the cancelled load is made again
        NotificationsActivity reopened = Robolectric.buildActivity(NotificationsActivity.class).create().start().stop().start().get();
        // The reload is done once the rejected request is back in the list; both answered requests
        // must then carry their stored statuses, 4 and 5.
        waitFor(() -> row(reopened, rejected) >= 0);
        assertEquals(4, reopened.viewModel.notifications.get(row(reopened, accepted)).getChallengeStatus());
        assertEquals(5, reopened.viewModel.notifications.get(row(reopened, rejected)).getChallengeStatus());
    }
}
