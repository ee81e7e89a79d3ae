/*
 * Keeps a Socket.IO connection in a background service and relays its server events to the rest of
 * the app as package-local broadcasts. onCreate builds the socket from the stored socket URL,
 * registers the sound receiver and publishes the static instance; onStartCommand then attaches the
 * listeners and connects. On connect and on reconnect the service emits a welcome message with the
 * user id and language, and repeats it every five seconds until the server answers with success.
 * onDestroy disconnects, removes the listeners, releases audio and clears the instance.
 */
package af.edu.milera.services;

import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import io.socket.client.SocketIOException;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

public class MileraService extends Service {

    public static final String TAG = MileraService.class.getSimpleName();
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null while no service is
     * alive.
     */
    public static MileraService instance;
    /**
     * Most recently created player; the completion listener sets it back to null once that same
     * player finishes.
     */
    public MediaPlayer mediaPlayer;
    public PrefManager prefManager;
    /**
     * Stays null if the socket URL failed to parse in onCreate; in that case no listeners are
     * attached and nothing connects.
     */
    public Socket socket;
    public IBinder binder;
    /**
     * Returned from onUnbind; while it keeps its default of false, the system does not call
     * onRebind for later binds.
     */
    public boolean allowRebind;

    public MileraService() {
        new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    }

    /**
     * Static accessors that let the anonymous completion listener in playSound read and replace
     * the field of the given service.
     */
    public static MediaPlayer getMediaPlayer(MileraService service) {
        return service.mediaPlayer;
    }

    public static MediaPlayer setMediaPlayer(MileraService service, MediaPlayer mediaPlayer) {
        service.mediaPlayer = mediaPlayer;
        return mediaPlayer;
    }

    /*******************************************
     *   Class Methods
     *******************************************/

    public static MileraService getInstance() {
        return instance;
    }

    /**
     * Listeners are attached before socket.connect() so the connect event cannot fire unheard.
     * Lifecycle events are only logged, except connect and reconnect, which send welcome; app
     * events are forwarded through broadcastResponse under fixed actions, with the payload as the
     * rsp extra.
     */
    public final void registerSocketListeners() {
        Emitter emitter = socket;
        if (emitter != null) {
            emitter.on("connect", args -> {
                Log.d(TAG, String.format("%s: call() called with: args = %s", "connect", Arrays.toString(args)));
                emitWelcome();
            });

            emitter.on("disconnect", args -> Log.d(TAG, String.format("%s: call() called with: args = %s", "disconnect", Arrays.toString(args))));

            emitter.on("connect_error", args -> Log.d(TAG, String.format("%s: call() called with: args = %s", "connect_error", Arrays.toString(args))));

            emitter.on("connect_timeout", args -> Log.d(TAG, String.format("%s: call() called with: args = %s", "connect_timeout", Arrays.toString(args))));

            emitter.on("message", args -> Log.d(TAG, String.format("%s: call() called with: args = %s", "message", Arrays.toString(args))));

            emitter.on("error", args -> {
                Log.d(TAG, String.format("%s: call() called with: args = %s", "error", Arrays.toString(args)));
                try {
                    // Assumes the first argument is a SocketIOException; any other type, or an
                    // empty args array, throws and is reported by the catch instead.
                    SocketIOException ex = (SocketIOException) args[0];
                    Log.e(TAG, String.format("%s: call: %s, %s", "error", ex.getMessage(), ex.getLocalizedMessage()), ex);
                } catch (Exception ex) {
                    Milera.getInstance().reportException(MileraService.class, ex);
                    Log.e(TAG, "startBackgroundWork: " + ex.getMessage(), ex);
                }
            });

            emitter.on("reconnect", args -> {
                Log.d(TAG, String.format("%s: call() called with: args = %s", "reconnect", Arrays.toString(args)));
                emitWelcome();
            });

            emitter.on("reconnect_error", args -> Log.d(TAG, String.format("%s: call() called with: args = %s", "reconnect_error", Arrays.toString(args))));

            emitter.on("reconnect_failed", args -> Log.d(TAG, String.format("%s: call() called with: args = %s", "reconnect_failed", Arrays.toString(args))));

            emitter.on("reconnect_attempt", args -> Log.d(TAG, String.format("%s: call() called with: args = %s", "reconnect_attempt", Arrays.toString(args))));

            emitter.on("reconnecting", args -> Log.d(TAG, String.format("%s: call() called with: args = %s", "reconnecting", Arrays.toString(args))));

            emitter.on("welcome", args -> {
                // String.valueOf turns the first argument into text; if that text is not a JSON
                // object, the JSONException is reported and no retry is scheduled.
                String rsp = String.valueOf(args[0]);
                Log.d(TAG, String.format("%s: rsp = %s", "welcome", rsp));
                try {
                    JSONObject jsonObject = new JSONObject(rsp);

                    // A reply without success=true sends welcome again five seconds later, and this
                    // repeats for as long as the server answers unsuccessfully.
                    if ((!jsonObject.has("success") || !jsonObject.getBoolean("success"))) {
                        // Posted on the main looper, so the retry runs on the main thread rather
                        // than on the thread that delivered this event.
                        new Handler(Looper.getMainLooper()).postDelayed(this::emitWelcome, 5000);
                    }
                } catch (JSONException ex) {
                    Milera.getInstance().reportException(MileraService.class, ex);
                    Log.e(TAG, "call: " + ex.getMessage(), ex);
                }
            });

            emitter.on("challenge-request", args -> {
                String rsp = String.valueOf(args[0]);
                if (rsp != null) {
                    Log.d(TAG, String.format("%s: call() called with: rsp = %s", "challenge-request", rsp));
                    // Receivers registered for this action get the raw server payload as the rsp
                    // string extra.
                    broadcastResponse("af.edu.milera.ReceiverChallengeRequest", rsp);
                }
            });

            emitter.on("challenge-question-check", args -> {
                String rsp = String.valueOf(args[0]);
                if (rsp != null) {
                    Log.d(TAG, String.format("%s: call() called with: rsp = %s", "challenge-question-check", rsp));
                    broadcastResponse("af.edu.milera.ReceiverChallengeQuestionCheck", rsp);
                }
            });

            emitter.on("check-user-status", args -> {
                String rsp = String.valueOf(args[0]);
                if (rsp != null) {
                    Log.d(TAG, String.format("%s: call() called with: rsp = %s", "check-user-status", rsp));
                    broadcastResponse("af.edu.milera.ReceiverCheckUserStatus", rsp);
                }
            });

            emitter.on("check-app-version", args -> {
                String rsp = String.valueOf(args[0]);
                if (rsp != null) {
                    Log.d(TAG, String.format("%s: call() called with: rsp = %s", "check-app-version", rsp));
                    broadcastResponse("af.edu.milera.ReceiverCheckAppVersion", rsp);
                }
            });

            emitter.on("finish-challenge", args -> {
                String rsp = String.valueOf(args[0]);
                if (rsp != null) {
                    Log.d(TAG, String.format("%s: call() called with: rsp = %s", "finish-challenge", rsp));
                    broadcastResponse("af.edu.milera.ReceiverFinishChallenge", rsp);
                }
            });

            emitter.on("start-challenge", args -> {
                String rsp = String.valueOf(args[0]);
                if (rsp != null) {
                    Log.d(TAG, String.format("%s: call() called with: rsp = %s", "start-challenge", rsp));
                    broadcastResponse("af.edu.milera.ReceiverStartChallenge", rsp);
                }
            });

            emitter.on("get-followers-with-status", args -> {
                String rsp = String.valueOf(args[0]);
                if (rsp != null) {
                    Log.d(TAG, String.format("%s: call() called with: rsp = %s", "get-followers-with-status", rsp));
                    // The followers list is stored on the application object and the broadcast
                    // carries an empty rsp, so receivers must read Milera.followersWithStatus
                    // instead of the intent extra.
                    Milera.getInstance().followersWithStatus = rsp;
                    broadcastResponse("af.edu.milera.ReceiverFriendsWithStatus", "");
                }
            });

            emitter.on("user-status-changed", args -> {
                String rsp = String.valueOf(args[0]);
                if (rsp != null) {
                    Log.d(TAG, String.format("%s: call() called with: rsp = %s", "user-status-changed", rsp));
                    broadcastResponse("af.edu.milera.ReceiverUserStatusChanged", rsp);
                }
            });

            emitter.on("change-message-status", args -> {
                String rsp = String.valueOf(args[0]);
                if (rsp != null) {
                    Log.d(TAG, String.format("%s: call() called with: rsp = %s", "change-message-status", rsp));
                    try {
                        // Statuses are written through PrefManager first, and the broadcast
                        // carries a null rsp, so receivers reload them from preferences; if
                        // updateMessageStatus throws, the error is reported and the broadcast is
                        // skipped.
                        prefManager.updateMessageStatus(rsp);
                        broadcastResponse("af.edu.milera.ReceiverMessageChangedStatus", null);
                    } catch (Exception ex) {
                        Milera.getInstance().reportException(MileraService.class, ex);
                        Log.e(TAG, "onReceive: " + ex.getMessage(), ex);
                    }
                }
            });

            socket.connect();
        }
    }

    /**
     * Plays the raw resource whose id arrives as the int extra resId with the ReceiverStartMusic
     * action; the default of -1 marks a missing extra, and that broadcast is ignored.
     */
    public BroadcastReceiver musicReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //extract our message from intent
            int resId = intent.getIntExtra("resId", -1);
            if (resId != -1) {
                playSound(resId);
            }
        }
    };

    /**
     * Each call creates a new player; on completion that player is released and the field is
     * cleared if it still holds it.
     */
    public void playSound(int resId) {
        mediaPlayer = MediaPlayer.create(this, resId);  // from Raw resources
        mediaPlayer.start();

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
                // A newer playSound call may have replaced the field in the meantime. For example,
                // sound A starts, sound B starts, then A finishes: A is released but the field
                // keeps B.
                if (getMediaPlayer(MileraService.this) == mp) {
                    setMediaPlayer(MileraService.this, null);
                }
            }
        });
    }

    /**
     * Needs prefManager and socket from onCreate. It sends a JSON object with user_id and language
     * on the welcome event, whose reply handler may call this method again five seconds later.
     */
    public final void emitWelcome() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("user_id", prefManager.getUserId());
            jsonObject.put("language", prefManager.getLanguage());

            Log.d(TAG, "welcome: call: " + jsonObject.toString()); // Just to see what's being sent
            socket.emit("welcome", jsonObject);
        } catch (JSONException ex) {
            Milera.getInstance().reportException(MileraService.class, ex);
            Log.e(TAG, "emitWelcome: " + ex.getMessage(), ex);
        }
    }

    public Socket getSocket() {
        return socket;
    }

    /*******************************************
     *   Class API
     *******************************************/

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        prefManager = PrefManager.getInstance(this);
        try {
            // If the URL cannot be parsed, the exception is reported and socket stays null, which
            // makes registerSocketListeners do nothing and makes onDestroy skip the disconnect.
            socket = IO.socket(PrefManager.getInstance(Milera.getInstance()).getSocketUrl());
        } catch (URISyntaxException ex) {
            Milera.getInstance().reportException(MileraService.class, ex);
            ex.printStackTrace();
        }

        // register receiver (services and activities communicate through broadcasts)
        Milera.getInstance().registerReceiver(musicReceiver, new IntentFilter("af.edu.milera.ReceiverStartMusic"));

        // Published last, so getInstance returns this service only after its socket and receiver
        // have been set up.
        instance = this;

    }

    @Override
    public void onDestroy() {
        // unregister receiver
        Milera.getInstance().unregisterReceiver(musicReceiver);
        // off with no arguments removes every registered listener, so no handler runs against this
        // destroyed service afterwards.
        if (socket != null) {
            socket.disconnect();
            socket.off();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Cleared only if the field still holds this object, so a newer service that already
        // replaced it stays published.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    // Called every time a client starts the service by calling startService
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start request, including the restart that START_STICKY asks the system to
        // perform after the process is killed, when intent is null; the intent is not read here.
        registerSocketListeners();

        return START_STICKY;
    }

    @Override
    public void onRebind(Intent intent) {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return allowRebind;
    }

    // Send a response of socket to associated activity if available
    public final void broadcastResponse(String action, String response) {
        // setPackage limits delivery to this app's receivers; the response goes out as the string
        // extra rsp and may be null or empty.
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        Bundle data = new Bundle();
        data.putString("rsp", response);
        intent.putExtra("rsp", response);
        Milera.getInstance().sendBroadcast(intent);
    }
}
