/*
 * Robolectric tests of how a signed-in session ends and how the device's push token is reported.
 * startMain signs Ahmad in, shows the main screen, checks that the screen started MileraService,
 * and then makes the ActivityManager report that service as running. That order matters because
 * sign-out is expected to stop the service afterwards. Sign-out is triggered from the Settings
 * row, by a push of type z or by the force-logout broadcast, and assertSignedOutToWelcome checks
 * the cleared session, the stopped service and the launch of the welcome screen. The token test
 * matches the server's answers in the app's log.
 */
package af.edu.milera.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import af.edu.milera.R;
import af.edu.milera.ServerTest;
import af.edu.milera.activities.MainActivity;
import af.edu.milera.activities.auth.WelcomePageActivity;
import af.edu.milera.services.FCMService;
import af.edu.milera.services.MileraService;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import app.fragments.SettingsFragment;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** J07–J09: sign out, forced logout and the device token, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest extends ServerTest {

    private static final String AHMAD = "5e1000000000000000000001";

    /** Signed in as Ahmad, the main screen up, and MileraService running as the platform reports it. */
    private MainActivity startMain() {
        signInAs(AHMAD, "token-ahmad", "Ahmad", "12");
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Reporting no running services first leads the main screen to start MileraService, which
        // the next lines check.
        shadowOf(manager).setServices(Collections.emptyList());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        java.util.List<String> services = startedServices();
        assertTrue(services.toString(), services.contains(MileraService.class.getName()));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, MileraService.class);
        // The service is then reported as running, so a later sign-out has a service to stop.
        shadowOf(manager).setServices(Collections.singletonList(running));
        return main;
    }

    private java.util.List<String> startedServices() {
        java.util.List<String> names = new java.util.ArrayList<>();
        // Drains every queued service start. Intents without a component are skipped, since they
        // name no class.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService())
            if (i.getComponent() != null) names.add(i.getComponent().getClassName());
        return names;
    }

    private void assertSignedOutToWelcome(MainActivity main) {
        assertFalse(prefs.isLoggedIn());
        assertEquals(null, prefs.getUserId());
        // getNextStoppedService consumes its entry, so each sign-out must be checked against a
        // fresh stop.
        assertEquals(MileraService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WelcomePageActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void signOutFromSettingsReturnsToWelcome() {
        MainActivity main = startMain();
        ((View) main.spaceNavigationView.itemIcons.get(0).getParent().getParent()).performClick();
        assertEquals(3, main.viewPager.getCurrentItem());
        RecyclerView rows = ((SettingsFragment) main.fragments.get(3)).settingsList;
        // Measure and layout are needed before the list creates view holders; without them
        // findViewHolderForAdapterPosition has nothing to return.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        // Sign-out is the last row of the settings list.
        RecyclerView.ViewHolder signOut = rows.findViewHolderForAdapterPosition(rows.getAdapter().getItemCount() - 1);
        signOut.itemView.findViewById(R.id.settingsLayoutClick).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertSignedOutToWelcome(main);
    }

    @Test
    public void forcedLogoutByPushAndByBroadcast() {
        // a push of type z while no screen is started: session cleared, service stopped, a notification to the welcome screen
        signInAs(AHMAD, "token-ahmad", "Ahmad", "12");
        // The screen is created and then stopped, so the push arrives while no screen is started.
        Robolectric.buildActivity(MainActivity.class).setup().stop();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, MileraService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        FCMService service = Robolectric.buildService(FCMService.class).create().get();
        RemoteMessage push = new RemoteMessage.Builder("server@fcm.googleapis.com")
                .addData("data", "{\"notification_type\":\"z\"}")
                .addData("notification_data", "{\"title\":\"Milera\",\"body\":\"Signed out\",\"icon\":\"\",\"sound\":\"\"}")
                .build();
        service.onMessageReceived(push);
        waitFor(() -> true);
        assertFalse(prefs.isLoggedIn());
        assertEquals(MileraService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The sign-out notification is posted with tag "Milera" and id 736, and tapping it opens
        // the welcome screen.
        Notification notification = shadowOf(manager).getNotification("Milera", 736);
        assertNotNull(notification);
        assertEquals(WelcomePageActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // the force-logout broadcast reaching a started screen of a signed-in user
        MainActivity main = startMain();
        app.sendBroadcast(new Intent("af.edu.milera.ReceiverForceLogout"));
        waitFor(() -> !prefs.isLoggedIn());
        assertSignedOutToWelcome(main);

        // the same push while the main screen is on view: straight to the welcome screen
        startMain();
        service.onMessageReceived(push);
        waitFor(() -> true);
        assertFalse(prefs.isLoggedIn());
        Intent welcome = shadowOf(app).getNextStartedActivity();
        assertEquals(WelcomePageActivity.class.getName(), welcome.getComponent().getClassName());
        assertTrue((welcome.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void deviceTokenGoesToTheServerOnStartAndWhenItChanges() {
        // the device already holds a push token (what Play services gave it at an earlier start)
        FirebaseInstanceId.getInstance();
        app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
                .putString("|T|000000000000|*", "{\"token\":\"device-token-1\",\"appVersion\":\"1\",\"timestamp\":"
                        + System.currentTimeMillis() + "}").commit();
        startMain();
        // The token must reach the server from the main screen's start. The check looks for the
        // server's logged answer that carries that token.
        waitFor(() -> logged(MainActivity.TAG, "\"device_token\":\"device-token-1\""));

        FCMService service = Robolectric.buildService(FCMService.class).create().get();
        service.onNewToken("device-token-2");
        waitFor(() -> logged(FCMService.TAG, "\"device_token\":\"device-token-2\""));
        // The same answer that carried the new token must also carry the signed-in user's id.
        assertTrue(logged(FCMService.TAG, "\"user_id\":\"" + AHMAD + "\""));
    }

    /** the server's answer, which the app logs as it arrives */
    private static boolean logged(String tag, String text) {
        // Only messages starting with "onResponse" count, so a logged request that carried the
        // same text would not match.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            if (item.msg.startsWith("onResponse") && item.msg.contains(text)) return true;
        return false;
    }
}
