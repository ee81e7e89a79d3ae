/*
 * Turns Firebase Cloud Messaging pushes into local notifications and in-app broadcasts, and
 * reports each new device token to the backend. onMessageReceived flattens the data map into JSON
 * and parses its nested "data" and "notification_data" strings. It then maps the letter code in
 * notification_type to a numeric id with notificationTypeToId and picks a target activity for that
 * id, in most cases only when PrefManager reports a logged-in user. Those ids double as the
 * notification id and the PendingIntent request code inside sendNotification. Challenge and
 * force-logout messages are also rebroadcast to the app's own receivers through
 * sendSocketResponseBroadcast.
 */
package af.edu.milera.services;

import af.edu.milera.R;
import af.edu.milera.activities.ChallengeReceivedPopupActivity;
import af.edu.milera.activities.MainActivity;
import af.edu.milera.activities.NotificationsActivity;
import af.edu.milera.activities.PostActivity;
import af.edu.milera.activities.ResourcesActivity;
import af.edu.milera.activities.UserProfileActivity;
import af.edu.milera.activities.auth.WelcomePageActivity;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

import app.model.ExamNotification;
import app.network.RequestFactory;
import app.network.ImageCache;
import app.util.AppUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import java.util.Map;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMService extends FirebaseMessagingService {

    public static final String TAG = FCMService.class.getSimpleName();
    /**
     * Refreshed from PrefManager at the start of every onMessageReceived, so it holds nothing
     * until the first message arrives.
     */
    public PrefManager prefManager;

    /**
     * Posts a notification whose tap starts notificationIntent directly, with no back stack built
     * in front of it.
     */
    public final void sendNotification(String body, String title, int notificationType, Intent notificationIntent) {
        sendNotification(body, title, notificationType, notificationIntent, null);
    }

    /**
     * When stackBuilder is given, notificationIntent is pushed onto it last, so a tap opens the
     * whole stack with the target on top and the caller's parents behind it; otherwise a plain
     * activity PendingIntent is used. notificationType is both the request code and the
     * notification id under the tag "Milera", so a new message of the same type replaces the
     * earlier one and FLAG_UPDATE_CURRENT refreshes its extras. For example, two type-733 posts
     * leave one notification, and it opens the later ref_id.
     */
    private void sendNotification(String body, String title, int notificationType, Intent notificationIntent, TaskStackBuilder stackBuilder) {
        // Done before the try so that the fallback path below reuses the same stack without
        // pushing the intent a second time.
        if (stackBuilder != null) stackBuilder.addNextIntent(notificationIntent);
        try {
            PendingIntent pendingIntent = stackBuilder != null ? stackBuilder.getPendingIntent(notificationType, PendingIntent.FLAG_UPDATE_CURRENT) : PendingIntent.getActivity(this, notificationType, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The sound is addressed by a resource URI built from the package name and the raw
            // resource id.
            Uri soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + R.raw.call_remember);
            // The notification is posted to this channel id; on Android 8 and later the system
            // shows it only if a channel with that id has been created.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "af.edu.milera.NotificationChannelNotifications");
            notificationBuilder.setSmallIcon(R.drawable.ic_launcher_notification);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(body);
            notificationBuilder.setPriority(1); // high priority
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setSound(soundUri);
            notificationBuilder.setContentIntent(pendingIntent);

            NotificationManagerCompat.from(this).notify("Milera", notificationType, notificationBuilder.build());
        } catch (Exception e) {
            // Any exception while building or posting is logged here before the reduced
            // notification below is tried.
            Log.e(TAG, "sendNotification: " + e.getMessage(), e);
            try {
                // Safe notification without icon and sound
                PendingIntent pendingIntent = stackBuilder != null ? stackBuilder.getPendingIntent(notificationType, PendingIntent.FLAG_UPDATE_CURRENT) : PendingIntent.getActivity(this, notificationType, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "af.edu.milera.NotificationChannelNotifications");
                notificationBuilder.setContentTitle(title);
                notificationBuilder.setContentText(body);
                notificationBuilder.setPriority(1); // high priority
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setContentIntent(pendingIntent);

                NotificationManagerCompat.from(this).notify("Milera", notificationType, notificationBuilder.build());
            } catch (Exception ex) {
                // If the second attempt also throws, the error is only logged and no notification
                // appears.
                Log.e(TAG, "sendNotification: " + ex.getMessage(), ex);
            }

        }

    }

    /**
     * Sends the FCM token to the backend as a JSON body with the stored user id, platform 1, and
     * the application's IP address and getMacAddress value. The request is queued on the shared
     * Volley queue and runs asynchronously; a success is only logged, while an error is logged and
     * passed to Milera.reportError. A JSONException while building the body skips the request
     * entirely.
     */
    public final void sendRegistrationToServer(String token) {
        try {
            JSONObject params = new JSONObject();
            params.put("user_id", PrefManager.getInstance(this).getUserId());
            params.put("device_token", token);
            params.put("platform", 1);
            params.put("ip_address", Milera.getInstance().getIpAddress());
            params.put("device_id", Milera.getInstance().getMacAddress());

            Log.d(TAG, "sendRegistrationToServer: " + params.toString());

            // The endpoint is the stored base URL with sendDeviceToken appended directly, so the
            // base URL must end with a slash.
            com.android.volley.toolbox.StringRequest jsonObjectRequest = RequestFactory.createRequest(PrefManager.getInstance(Milera.getInstance()).getBaseUrl() + "sendDeviceToken",
                    response -> Log.d(TAG, "onResponse: " + response),
                    error -> {
                        Milera.getInstance().reportError(WelcomePageActivity.class, AppUtils.getErrorMessage(TAG, error));
                        Log.d(TAG, "onErrorResponse: " + AppUtils.getErrorMessage(TAG, error));
                    },
                    params.toString());

            ImageCache.getInstance().getRequestQueue().add(jsonObjectRequest);
        } catch (JSONException e) {
            Milera.getInstance().reportException(FCMService.class, e);
            Log.e(TAG, "handleNow: " + e.getMessage(), e);
        }
    }

    /**
     * setPackage limits delivery to receivers in this app's package, and the payload travels as
     * the string extra rsp.
     */
    public final void sendSocketResponseBroadcast(String action, String rsp) {
        Log.d(TAG, "sendSocketResponseBroadCast: action: " + action);
        Log.d(TAG, "sendSocketResponseBroadCast: rsp: " + rsp);
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        intent.putExtra("rsp", rsp);
        Milera.getInstance().sendBroadcast(intent);
    }

    // called when message is received
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Data messages take the first branch and notification-only messages the second; Firebase
        // passes notification-only messages to this method only while the app is in the
        // foreground.
        Log.d(TAG, "From: " + remoteMessage.getFrom()); // from
        Log.d(TAG, "Notification: " + remoteMessage.getNotification()); // notification
        Log.d(TAG, "Data: " + remoteMessage.getData()); // data

        prefManager = PrefManager.getInstance(this);

        // A data map with at least one entry is handled as a data message, even if a notification
        // part is also present.
        if (remoteMessage.getData() != null && remoteMessage.getData().size() > 0) {
            // Built for every data message but used only by the branches that call the
            // five-argument sendNotification; those branches place MainActivity before the target.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

            // Default tap target is MainActivity in a fresh, cleared task. Branches that replace
            // this intent drop these flags, and branches that keep it open MainActivity.
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            try {
                // Every FCM data value is a string, so nested objects arrive as JSON text and are
                // parsed a second time below.
                JSONObject notification = getJSONFromData(remoteMessage.getData());
                // Both nested payloads must be present and non-null; otherwise the message is
                // dropped without a notification.
                if (notification.has("data") && notification.has("notification_data") && !notification.isNull("data") && !notification.isNull("notification_data")) {
                    JSONObject notificationData = new JSONObject(notification.getString("notification_data")); // Keys: title, body, icon, sound
                    JSONObject data = new JSONObject(notification.getString("data"));

                    Log.d(TAG, "notificationData: " + notificationData.toString());
                    Log.d(TAG, "data: " + data.toString());

                    // Stays 731 when notification_type is absent; notificationTypeToId also
                    // returns 731 for any unknown code.
                    int notificationType = 731; // 731 for Other Notification
                    if (data.has("notification_type"))
                        notificationType = notificationTypeToId(data.getString("notification_type"));

                    // getString throws JSONException if any of title, body, icon or sound is
                    // missing, which sends the whole message to the catch below and posts nothing.
                    String notfiTitle = notificationData.getString("title");
                    String notfiBody = notificationData.getString("body");
                    String icon = notificationData.getString("icon");
                    String soundUri = notificationData.getString("sound");

                    Log.d(TAG, "typeId: " + notificationType);
                    Log.d(TAG, "notfiTitle: " + notfiTitle);
                    Log.d(TAG, "notfiBody: " + notfiBody);

                    boolean isAppActive = Milera.isAppActive;

                    // Ids 731 and 739 post nothing; every other handled id except 732 first
                    // requires a logged-in user.
                    switch (notificationType) {
                        case 731: // Other Notification
                            break;

                        case 732: // Challenge
                            // If fromJson returns null, both the notification and the broadcast
                            // are skipped.
                            ExamNotification examNotification = ExamNotification.fromJson(data);
                            if (examNotification != null) {
                                Log.d(TAG, "onMessageReceived: challenge: ExamId: " + examNotification.getExamId());
                                Log.d(TAG, "onMessageReceived: challenge: ToUserId: " + examNotification.getToUserId());
                                if (examNotification.getChallenger() != null)
                                    Log.d(TAG, "onMessageReceived: challenge: ChallengerId: " + examNotification.getChallenger().getId());

                                // Only a status-1 challenge addressed to the current user opens
                                // the popup, with the challenge parcel in the "mBundle" extra; any
                                // other challenge still shows a notification that opens
                                // MainActivity.
                                if (examNotification.getStatus() == 1) {
                                    if (examNotification.getToUserId().equals(prefManager.getUserId())) {
                                        notificationIntent = new Intent(this, ChallengeReceivedPopupActivity.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putParcelable("challenge", examNotification);
                                        notificationIntent.putExtra("mBundle", bundle);
                                    }
                                }
                                sendNotification(notfiBody, notfiTitle, notificationType, notificationIntent);

                                // Receivers of this action get the raw data JSON in the rsp extra
                                // whether or not the popup intent was chosen.
                                sendSocketResponseBroadcast("af.edu.milera.ReceiverChallengeRequestNotification", data.toString());
                            }
                            break;

                        case 733: // Post
                            if (prefManager.isLoggedIn()) {
                                if (data.has("ref_id") && !data.isNull("ref_id")) {
                                    // Without ref_id the target stays MainActivity, but the
                                    // notification is still posted through the stack builder.
                                    notificationIntent = new Intent(this, PostActivity.class);
                                    // addNextIntentWithParentStack places MainActivity, plus any
                                    // parents declared for it, first, so Back from PostActivity
                                    // returns there.
                                    stackBuilder.addNextIntentWithParentStack(new Intent(this, MainActivity.class));
                                    Bundle bundle = new Bundle();
                                    bundle.putString("ref_id", data.getString("ref_id"));
                                    notificationIntent.putExtra("mBundle", bundle);
                                }
                                sendNotification(notfiBody, notfiTitle, notificationType, notificationIntent, stackBuilder);
                            }
                            break;

                        // Same handling as 733: codes "b" and "c" both lead to PostActivity with
                        // the ref_id in "mBundle".
                        case 734: // Post
                            if (prefManager.isLoggedIn()) {
                                if (data.has("ref_id") && !data.isNull("ref_id")) {
                                    notificationIntent = new Intent(this, PostActivity.class);
                                    stackBuilder.addNextIntentWithParentStack(new Intent(this, MainActivity.class));
                                    Bundle bundle = new Bundle();
                                    bundle.putString("ref_id", data.getString("ref_id"));
                                    notificationIntent.putExtra("mBundle", bundle);
                                }
                                sendNotification(notfiBody, notfiTitle, notificationType, notificationIntent, stackBuilder);
                            }
                            break;

                        // Logged-in users get a notification that opens MainActivity in a new
                        // cleared task, with no back stack.
                        case 735:
                            if (prefManager.isLoggedIn()) {
                                sendNotification(notfiBody, notfiTitle, notificationType, notificationIntent);
                            }
                            break;

                        case 736: // Force Logout
                            // A device with no logged-in user ignores the message. Otherwise the
                            // order is: notify with the welcome screen as tap target, broadcast
                            // the data to running screens, log out through the application object,
                            // then clear the stored session.
                            if (prefManager.isLoggedIn()) {
                                notificationIntent = new Intent(this, WelcomePageActivity.class);
                                sendNotification(notfiBody, notfiTitle, notificationType, notificationIntent);

                                sendSocketResponseBroadcast("af.edu.milera.ReceiverForceLogout", data.toString());
                                Milera.getInstance().forceLogout();

                                AppUtils.clearSession(this, prefManager);
                            }
                            break;

                        case 737: // Resources
                            // No extras are read from data; ResourcesActivity opens above
                            // MainActivity.
                            if (prefManager.isLoggedIn()) {
                                notificationIntent = new Intent(this, ResourcesActivity.class);
                                stackBuilder.addNextIntentWithParentStack(new Intent(this, MainActivity.class));
                                sendNotification(notfiBody, notfiTitle, notificationType, notificationIntent, stackBuilder);
                            }

                            break;

                        case 738: // User Profile
                            if (prefManager.isLoggedIn()) {
                                // Same ref_id rule as the post cases, with UserProfileActivity as
                                // the target.
                                if (data.has("ref_id") && !data.isNull("ref_id")) {
                                    notificationIntent = new Intent(this, UserProfileActivity.class);
                                    stackBuilder.addNextIntentWithParentStack(new Intent(this, MainActivity.class));
                                    Bundle bundle = new Bundle();
                                    bundle.putString("ref_id", data.getString("ref_id"));
                                    notificationIntent.putExtra("mBundle", bundle);
                                }
                                sendNotification(notfiBody, notfiTitle, notificationType, notificationIntent, stackBuilder);
                            }
                            break;

                        // Code "g" maps here, and the message is dropped without a notification.
                        case 739:
                            break;

                        // Ids 741, 742 and 743, from codes "h", "I" and "J", all open
                        // NotificationsActivity above MainActivity.
                        case 741: // Notifications
                            if (prefManager.isLoggedIn()) {
                                notificationIntent = new Intent(this, NotificationsActivity.class);
                                stackBuilder.addNextIntentWithParentStack(new Intent(this, MainActivity.class));
                                sendNotification(notfiBody, notfiTitle, notificationType, notificationIntent, stackBuilder);
                            }
                            break;

                        case 742: // Notifications
                            if (prefManager.isLoggedIn()) {
                                notificationIntent = new Intent(this, NotificationsActivity.class);
                                stackBuilder.addNextIntentWithParentStack(new Intent(this, MainActivity.class));
                                sendNotification(notfiBody, notfiTitle, notificationType, notificationIntent, stackBuilder);
                            }
                            break;

                        case 743: // Notifications
                            if (prefManager.isLoggedIn()) {
                                notificationIntent = new Intent(this, NotificationsActivity.class);
                                stackBuilder.addNextIntentWithParentStack(new Intent(this, MainActivity.class));
                                sendNotification(notfiBody, notfiTitle, notificationType, notificationIntent, stackBuilder);
                            }

                            break;
                    }
                }

            } catch (JSONException e) {
                // A malformed nested JSON string or a missing required key ends here; the
                // exception is reported and nothing is shown.
                Milera.getInstance().reportException(FCMService.class, e);
                Log.e(TAG, "onReceive: " + e.getMessage(), e);
            }
        } else if (remoteMessage.getNotification() != null) {
            //Calling method to generate notification
            sendNotification(remoteMessage.getNotification().getBody(), remoteMessage.getNotification().getTitle(), 731, new Intent(this, MainActivity.class));

        }

    }

    /**
     * Runs whenever FCM issues a new registration token and forwards it at once;
     * sendRegistrationToServer reads the user id at that moment, so a token that arrives before
     * login is sent with whatever id PrefManager then holds.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Log.d(TAG, "onNewToken: " + token);
        //The token is sent to the server.
        sendRegistrationToServer(token);
    }

    /**
     * Copies every map entry into a flat JSONObject of strings. If put throws, the error is
     * reported and the partly filled object is still returned, so the caller never receives null.
     */
    public JSONObject getJSONFromData(Map<String, String> data) {
        JSONObject json = new JSONObject();
        try {
            // Create json object from map data
            for (Map.Entry<String, String> entry : data.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                json.put(key, value);
            }
        } catch (JSONException e) {
            Milera.getInstance().reportException(FCMService.class, e);
            Log.e(TAG, "getJSONFromData: " + e.getMessage(), e);
        }
        return json;
    }

    /**
     * Maps the one-letter notification_type code to the numeric id used by onMessageReceived.
     * Matching is case-sensitive: "I" gives 742, but "i" falls to the default 731, as does any
     * unknown code.
     */
    public final int notificationTypeToId(String value) {
        switch (value) {
            case "a":
                return 732; // Challenge
            case "z":
                return 736; // Force Logout
            case "c":
                return 734; // Post
            case "f":
                return 737; // Resources
            case "b":
                return 733; // Post
            case "d":
                return 735;
            case "e":
                return 738; // User Profile
            case "I":
                return 742;
            case "J":
                return 743;
            case "g":
                return 739;
            case "h":
                return 741;
            default:
                return 731; // Other
        }
    }

}
