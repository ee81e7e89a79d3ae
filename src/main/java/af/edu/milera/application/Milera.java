/*
 * Serves as the app's Application object, which Android creates before any screen, service or
 * receiver. onCreate wires up the image loader, social, ads and crash SDKs, three notification
 * channels, a size-bounded video cache and Firebase Remote Config, then starts MileraService for a
 * logged-in user. Static helpers reach the running object through getInstance, so they work only
 * after onCreate has stored it. The activity lifecycle callbacks keep the static isResumed and
 * isAppActive flags current, and forceLogout reads isAppActive. The remaining methods are shared
 * helpers for bitmaps, file logging, network details, decryption and service control.
 */
package af.edu.milera.application;

import af.edu.milera.R;
import af.edu.milera.activities.auth.WelcomePageActivity;
import af.edu.milera.services.MileraService;
import af.edu.milera.utils.PrefManager;

import app.util.AesCipher;
import app.util.AppUtils;
import app.util.ProgressFileBody;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.AudioAttributes;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.firebase.perf.metrics.Trace;

import androidx.appcompat.app.AppCompatDelegate;

import androidx.multidex.MultiDexApplication;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * Registers itself for activity lifecycle callbacks in onCreate and receives upload progress
 * through FileProgressListener, so one object holds both the global state and these callbacks.
 */
public class Milera extends MultiDexApplication implements Application.ActivityLifecycleCallbacks, ProgressFileBody.FileProgressListener {

    public static final ArrayList<String> tempList = new ArrayList<>();
    public static final ArrayList<String> cacheList = new ArrayList<>();
    /**
     * Refers to the same list object as cacheList, so adding through either name shows up in both.
     */
    public static final ArrayList<String> cachedVideos = cacheList;
    public static final String tag = Milera.class.getSimpleName();
    public static boolean isDebug = false;
    public static boolean isResumed = false;
    public static boolean isAppActive = false;
    public static boolean updateDialogShown = false;
    /**
     * 1024 * 1024 * 90 = 94,371,840 bytes, or 90 MiB, which still fits in int arithmetic before
     * widening to long; onCreate passes it to the cache evictor as the byte limit.
     */
    public static long maxCacheSize = (1024 * 1024) * 90;
    /**
     * Set in onCreate rather than the constructor, so getInstance returns null until the framework
     * has called onCreate.
     */
    public static Milera instance;
    public FirebaseRemoteConfig remoteConfig;
    public PrefManager prefManager;
    public com.google.android.exoplayer2.database.ExoDatabaseProvider dataSource;
    public LeastRecentlyUsedCacheEvictor cacheStorage;
    public SimpleCache cache;
    public String value;
    public String followersWithStatus;
    public AesCipher cipher;

    /**
     * Left empty because Android instantiates the application class itself; setup happens in
     * onCreate.
     */
    public Milera() {
    }

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);}

    public static Bitmap rotateBitmap(Bitmap original, float degrees) {
        Matrix matrix = new Matrix();
        // The rotation is about the origin, and createBitmap shifts the result into view, so 90
        // and 270 degrees swap the width and height.
        matrix.postRotate(degrees);

        // The final true turns on filtering, which smooths the pixels resampled by the rotation.
        return Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
    }

    public static Bitmap cropToSquare(Bitmap scaled) {
        Bitmap cropBmp;
        // Keeps the centered square whose side is the shorter edge; a square input takes this
        // branch with an offset of zero.
        if (scaled.getWidth() >= scaled.getHeight()) {

            // For a 1000x600 bitmap the left offset is 500 - 300 = 200, giving the 600x600 square
            // from x=200 to x=800.
            cropBmp = Bitmap.createBitmap(scaled, scaled.getWidth() / 2 - scaled.getHeight() / 2, 0, scaled.getHeight(), scaled.getHeight());

        } else {

            // For a 600x1000 bitmap the top offset is 500 - 300 = 200, so rows 200 to 800 are
            // kept.
            cropBmp = Bitmap.createBitmap(scaled, 0, scaled.getHeight() / 2 - scaled.getWidth() / 2, scaled.getWidth(), scaled.getWidth());
        }
        return cropBmp;
    }

    /**
     * Writes under the app's private files folder, using getInstance, so it needs onCreate to have
     * run.
     */
    public static File saveImageToFiles(Bitmap image) throws IOException {
        File mediaStorageDir = new File(getInstance().getFilesDir().getPath(), "images");
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }
        // The name is the current time in milliseconds, so two saves within the same millisecond
        // use the same path and the second overwrites the first.
        File output = new File(mediaStorageDir, Calendar.getInstance().getTimeInMillis() + ".jpg");
        OutputStream outStream = new BufferedOutputStream(new FileOutputStream(output));
        // Quality 100 keeps the most JPEG detail at the cost of file size.
        image.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
        outStream.close();
        return output;
    }

    public static Milera getInstance() {
        return instance;
    }

    /**
     * Decodes through loadLocalImage, then reads the EXIF orientation tag from the same path so
     * the pixels can be turned upright.
     */
    public static Bitmap loadBitmapWithExif(String photoPath) throws IOException {

        Bitmap bitmap = getInstance().loadLocalImage(photoPath);

        ExifInterface ei = new ExifInterface(photoPath);
        // A file with no orientation tag reads as ORIENTATION_UNDEFINED and falls to the default
        // branch.
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

        switch (orientation) {

            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateBitmap(bitmap, 90);

            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateBitmap(bitmap, 180);

            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateBitmap(bitmap, 270);

            // Only the three pure rotations are corrected; mirrored orientations, NORMAL and
            // UNDEFINED return the bitmap as decoded.
            default:
                return bitmap;
        }
    }

    public static Bitmap scaleBitmapTo728(Bitmap bitmap1) {
        int width1 = 728;
        // Keeps the aspect ratio with a fixed width of 728. For a 1456x1000 bitmap the factor is
        // 728 / 1456 = 0.5 and the height becomes 500; the int cast truncates any fraction.
        // Narrower inputs are scaled up.
        int height1 = (int) (bitmap1.getHeight() * ((double) width1 / (double) (bitmap1.getWidth())));
        return Bitmap.createScaledBitmap(bitmap1, width1, height1, true);
    }

    public Bitmap viewToBitmap(View view) {
        // Uses the view's current measured size, and Bitmap.createBitmap throws if the view has
        // not been laid out and is 0 wide or high.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Re-applies the view's current bounds before drawing, so the canvas receives the view at
        // its present position and size.
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Appends a plain-text error entry to log_file.txt in the private files folder, where
     * readIssueLog reads it back.
     */
    public void logError(Class c, String issue) {
        PrintWriter out = null;
        try {
            File logFile = new File(getFilesDir(), "log_file.txt");
            if (!logFile.exists()) {
                // Creates the file first so the append-mode stream below has an existing file to
                // add to.
                logFile.createNewFile();
            }
            if (logFile.exists() && !logFile.isDirectory()) {
                // The true flag opens the file in append mode, so earlier entries are kept.
                out = new PrintWriter(new FileOutputStream(new File(getFilesDir(), "log_file.txt"), true));
            } else {
                out = new PrintWriter(getFilesDir(), "log_file.txt");
            }
            // Each entry starts with a blank line and a header, followed by one labelled line per
            // field, which keeps entries apart in readIssueLog's output.
            StringBuilder sb = new StringBuilder();
            sb.append("\n");
            sb.append("New Error: ").append("\n");
            sb.append("Date: ").append(Calendar.getInstance().getTime().toString()).append("\n");
            // Reads prefManager, so this method needs onCreate to have set it. Only the two IO
            // exceptions below are caught, so a failure here or in getDeviceInfo reaches the
            // caller.
            sb.append("UserId: ").append(prefManager.getUserId()).append("\n");
            sb.append("AppVersion: ").append("1.1.8.4").append("\n");
            sb.append("DeviceInfo: ").append(getDeviceInfo()).append("\n");
            sb.append("Class: ").append(c.getSimpleName()).append("\n");
            sb.append("Error: ").append(issue).append("\n");
            out.append(sb.toString());
            // The finally block closes the writer again; a second close on a PrintWriter has no
            // effect.
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e(tag, "logIssue: " + e.getMessage(), e);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(tag, "logIssue: " + e.getMessage(), e);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Writes the same entry layout as logError under a "New Issue" header, with the message and
     * full stack trace in place of the free-text issue.
     */
    public void logException(Class c, Exception exception) {
        PrintWriter out = null;
        try {
            File logFile = new File(getFilesDir(), "log_file.txt");
            if (!logFile.exists()) {
                logFile.createNewFile();
            }
            if (logFile.exists() && !logFile.isDirectory()) {
                out = new PrintWriter(new FileOutputStream(new File(getFilesDir(), "log_file.txt"), true));
            } else {
                out = new PrintWriter(getFilesDir(), "log_file.txt");
            }
            StringBuilder sb = new StringBuilder();
            sb.append("\n");
            sb.append("New Issue: ").append("\n");
            sb.append("Date: ").append(Calendar.getInstance().getTime().toString()).append("\n");
            sb.append("UserId: ").append(prefManager.getUserId()).append("\n");
            sb.append("AppVersion: ").append("1.1.8.4").append("\n");
            sb.append("DeviceInfo: ").append(getDeviceInfo()).append("\n");
            sb.append("Class: ").append(c.getSimpleName()).append("\n");
            sb.append("Message: ").append(exception.getMessage()).append("\n");
            // getStackTraceString renders the trace, including causes, into one multi-line string.
            sb.append("StackTrace: ").append(getStackTraceString(exception)).append("\n");
            out.append(sb.toString());
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e(tag, "logIssue: " + e.getMessage(), e);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(tag, "logIssue: " + e.getMessage(), e);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    public final void logKeyHashes() {

        try {
            // Reads the signing certificates of this app's own package.
            PackageInfo info = getPackageManager().getPackageInfo(getApplicationInfo().packageName, PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // "SHA" is the Java name for SHA-1, and a new digest is created per signature, so
                // each hash covers one certificate only.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Base64.DEFAULT ends the text with a newline; each hash is logged under the
                // "KeyHash" tag.
                Log.d("KeyHash", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException | NullPointerException e) {
            // Routes the failure to the file log, which reads prefManager, so onCreate calls this
            // only after prefManager is set.
            logException(Milera.class, e);
            Log.e(tag, "logPackageName: " + e.getMessage(), e);
        }
    }

    public final void setCrashlyticsUser() {
        try {
            // Tags crash reports only for a logged-in user with an id; otherwise the Crashlytics
            // identity is left as it was.
            if (prefManager.isLoggedIn() && prefManager.getUserId() != null) {
                // Formatting with "%s" turns a null value into the text "null" instead of failing.
                Crashlytics.setUserIdentifier(String.format("%s", prefManager.getUserId()));
                Crashlytics.setUserName(String.format("%s", prefManager.getUserDisplayName()));
                Crashlytics.setUserEmail(String.format("%s", prefManager.getUserEmail()));
            }
        } catch (Exception e) {
            Log.e(tag, "logUser: " + e.getMessage(), e);
        }
    }

    public void broadcastStartMusic(int soundId) {
        // Sends the sound id as the "resId" extra of a broadcast with this action; whatever
        // registers for the action decides what plays.
        Intent intent = new Intent("af.edu.milera.ReceiverStartMusic");
        intent.putExtra("resId", soundId);
        getInstance().sendBroadcast(intent);
    }

    /**
     * Runs from the fetchAndActivate listener in onCreate whether the fetch succeeded or not, so
     * on failure it applies the previously activated values or the defaults from
     * remote_config_defaults.
     */
    public void applyRemoteConfig() {

        // Each key updates its setting only when its value is non-empty; otherwise the stored
        // preference is left unchanged.
        if (!remoteConfig.getString("api_key_temp").isEmpty()) {
            prefManager.setApiOverride(remoteConfig.getString("api_key_temp"));
        }

        // base_url is handled before api_version because the API path below is built from
        // prefManager.getServerUrl().
        if (!remoteConfig.getString("base_url").isEmpty()) {
            prefManager.setServer(getInstance().remoteConfig.getString("base_url"));
        }

        if (!remoteConfig.getString("api_version").isEmpty()) {
            // The API path is the server URL followed by the version and a slash: a server value S
            // and version "v2" give "S" + "v2/".
            prefManager.setApi(String.format("%s%s/", prefManager.getServerUrl(), getInstance().remoteConfig.getString("api_version")));
        }
    }

    public String getStackTraceString(Exception e) {
        StringWriter stringWriter = new StringWriter();
        // Writing into a StringWriter captures the same text printStackTrace would print to the
        // console, including causes.
        e.printStackTrace(new PrintWriter(stringWriter));
        return stringWriter.toString();
    }

    public void startMileraService() {
        // Updates the crash-report identity on every call, even when the service is not started.
        setCrashlyticsUser();

        if (prefManager.isLoggedIn() && prefManager.getUserId() != null) {

            try {
                // When the service is already listed as running, a second start is skipped.
                if (isServiceRunning(MileraService.class)) {
                    // MileraService is already running.
                    return;
                }
            } catch (Exception e) {
                logException(Milera.class, e);
                Log.e(tag, "onCreate: " + e.getMessage(), e);
                // If the running check itself throws, the method gives up instead of risking a
                // second start.
                return;
            }

            try {
                // Start MileraService.
                startService(new Intent(this, MileraService.class));
            } catch (Exception ignored) {
            }
        }
    }

    public void stopMileraService() {

        try {
            // Stops the service only when it is listed as running; a failed check is written to
            // the file log.
            if (isServiceRunning(MileraService.class)) {
                stopService(new Intent(this, MileraService.class));
            }
        } catch (Exception e) {
            logException(Milera.class, e);
            Log.e(tag, "onCreate: " + e.getMessage(), e);
        }
    }

    public final void createDownloaderChannel() {

        // Notification channels exist only from API 26, so older devices skip all channel setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // IMPORTANCE_LOW shows download notifications without making a sound.
            NotificationChannel notificationChannel = new NotificationChannel(
                    "af.edu.milera.NotificationChannelDownloader",
                    getString(R.string.app_name) + "File Downloader Channel",
                    NotificationManager.IMPORTANCE_LOW
            );

            // All attributes are optional
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();

            notificationChannel.setDescription(getString(R.string.downloader));
            // A null sound makes the channel silent; the audio attributes only describe the usage.
            notificationChannel.setSound(null, audioAttributes);

            notificationChannel.enableLights(false);
            notificationChannel.setLightColor(Color.BLUE);

            notificationChannel.enableVibration(false);

            NotificationManager manager = getSystemService(NotificationManager.class);

            if (manager != null) {
                // Creating a channel whose id already exists does not reset its importance or
                // sound; Android updates only the name and description, so a change to those
                // settings needs a new id.
                manager.createNotificationChannel(notificationChannel);
            }
        }
    }

    public final void createNotificationsChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Define Notification Channel attributes.
            NotificationChannel notificationChannel = new NotificationChannel(
                    "af.edu.milera.NotificationChannelNotifications",
                    "Milera Notification Channel",
                    NotificationManager.IMPORTANCE_HIGH
            );

            notificationChannel.enableVibration(true);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);

            // Builds an android.resource URI that points at the bundled raw sound, so the channel
            // plays it instead of the default tone.
            Uri path = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification_sound);

            if (path != null) {
                // Null audio attributes leave Android to choose the default notification
                // attributes.
                notificationChannel.setSound(path, null);
            }

            // Create Notification Channel.
            NotificationManager manager = getSystemService(NotificationManager.class);

            if (manager != null) {
                manager.createNotificationChannel(notificationChannel);
            }
        }
    }

    @Override
    public void onProgress(int percentage) {
        // Progress is only logged here; nothing else reacts to it.
        Log.d(tag, "onProgressUpdate() called with: percentage = " + percentage);
    }

    /**
     * Runs in onCreate before startMileraService, so all three channels exist before the service
     * is started.
     */
    public final void createChannels() {
        createServiceChannel();
        createNotificationsChannel();
        createDownloaderChannel();
    }

    public final void createServiceChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "af.edu.milera.NotificationChannelService",
                    getString(R.string.app_name) + " Service Channel",
                    NotificationManager.IMPORTANCE_MIN
            );

            // All attributes are optional
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();

            notificationChannel.setSound(null, audioAttributes);
            // No badge on the launcher icon, so the service notification never shows up as an
            // unread count.
            notificationChannel.setShowBadge(false);
            notificationChannel.enableVibration(false);
            notificationChannel.enableLights(false);

            NotificationManager manager = getSystemService(NotificationManager.class);

            if (manager != null) {
                manager.createNotificationChannel(notificationChannel);
            }
        }
    }

    /**
     * Returns the plaintext, or an empty string on any failure, including a null input; callers
     * cannot tell failure from an empty plaintext.
     */
    public String decrypt(String securedString) {
        String decodedString = "";

        try {
            // Trim the encrypted string and decrypt it.
            decodedString = StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(cipher.decrypt(securedString.trim()))).toString();
        } catch (InvalidAlgorithmParameterException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
            Log.d(tag, e.getMessage());

        } catch (Exception e) {
            e.printStackTrace();
            Log.d(tag, "General Exception: " + e.getMessage());
        }
        return decodedString;
    }

    /**
     * Walks the tree depth-first; only plain files are deleted, and directories themselves are
     * kept.
     */
    public void deleteFiles(File directory) {

        if (directory.isDirectory()) {

            for (File child : directory.listFiles()) {
                deleteFiles(child);
            }

        } else {

            String expectedExt = "FIR";

            // The match is on the end of the path and is case-sensitive: "a.FIR" and "notesFIR"
            // are deleted, "a.fir" and "a.jpg" are not.
            if (directory.getAbsolutePath().endsWith(expectedExt)) {
                if (!directory.delete()) {
                    Log.d(tag, "Failed to delete file: " + directory);
                }
            }
        }
    }

    public String getLocalIpAddress() {
        try {

            // Walks every interface and address in the order the system lists them, returning the
            // first match.
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {

                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {

                    if (!addr.isLoopbackAddress()) {

                        String sAddr = addr.getHostAddress();
                        // IPv6 text forms always contain a colon, so an address without one is
                        // taken as IPv4.
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (isIPv4) {
                            return sAddr;
                        }
                    }
                }
            }

        } catch (SocketException e) {
            logException(Milera.class, e);
            e.printStackTrace();
            Log.d(tag, e.getMessage());
        }

        // An empty string means no non-loopback IPv4 address was found or the listing failed.
        return "";
    }

    public String getDeviceInfo() {
        // The code name is the public field of Build.VERSION_CODES at index SDK_INT in
        // getFields(). An index past the last field throws, and the exception reaches callers such
        // as logError.
        return Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE + " " + Build.VERSION_CODES.class.getFields()[android.os.Build.VERSION.SDK_INT].getName();
    }

    public String getMacAddress() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface nif : all) {
                // Only the interface named wlan0, compared ignoring case, is examined; all others
                // are skipped.
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                // A wlan0 interface without a readable hardware address gives an empty string,
                // unlike the fallback below.
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // toHexString does not zero-pad, so a byte 0x0A prints as "a": the bytes 0A 1B
                    // become "a:1b", not "0a:1b".
                    res1.append(Integer.toHexString(b & 0xFF) + ":");
                }

                if (res1.length() > 0) {
                    // Removes the trailing colon left by the loop.
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception e) {
            logException(Milera.class, e);
        }

        // Returned when no wlan0 interface exists or the lookup throws.
        return "02:00:00:00:00:00";
    }

    public File saveSharedPicture(Bitmap image) throws IOException {

        // Uses shared external storage rather than the app's private folder, so the file can be
        // handed to other apps.
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "Milera/Shared Pictures");

        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();

        } else {
            // An existing folder is first passed to deleteFiles, which removes only names ending
            // in "FIR"; a newly created folder skips this.
            deleteFiles(mediaStorageDir);
        }

        File output = new File(mediaStorageDir, Calendar.getInstance().getTimeInMillis() + ".jpg");

        OutputStream outStream = new BufferedOutputStream(new FileOutputStream(output));
        image.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
        outStream.close();

        return output;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        Log.d(tag, "onActivityCreated: ");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d(tag, "onActivityDestroyed: ");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.d(tag, "onActivityPaused: ");
        // Both static flags drop on every pause, so they read false for the short gap between one
        // activity pausing and the next resuming.
        isResumed = isAppActive = false;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d(tag, "onActivityResumed: ");
        // A resume sets both flags; forceLogout checks isAppActive to decide whether to show the
        // welcome screen.
        isResumed = isAppActive = true;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        Log.d(tag, "onActivitySaveInstanceState: ");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.d(tag, "onActivityStarted: ");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.d(tag, "onActivityStopped: ");
    }

    @Override
    public void onCreate() {
        // Started before super.onCreate and stopped as the last step, so the trace times the whole
        // startup.
        Trace trace = FirebasePerformance.startTrace("appOnCreateTrace");
        super.onCreate();
        Log.d(tag, "onCreate: ");

        // instance and prefManager are set first because later steps (logKeyHashes via
        // logException, startMileraService, applyRemoteConfig) read them.
        instance = this;
        prefManager = PrefManager.getInstance(this);
        cipher = new AesCipher();

        // Fresco must be initialized before any of its image views are inflated.
        Fresco.initialize(this);

        FacebookSdk.sdkInitialize(this, () -> Log.d(tag, "FacebookSdk onInitialized"));

        try {
            AppEventsLogger.activateApp(this);
        } catch (Exception e) {
            Log.e(tag, "onCreate: " + e.getMessage(), e);
        }

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // The listener only logs each ad adapter's status; startup does not wait for it.
        MobileAds.initialize(this, initializationStatus -> Log.d(tag, "onInitializationComplete: " + initializationStatus.getAdapterStatusMap()));
        Fabric.with(this, new Crashlytics());

        // Set up Twitter.
        TwitterConfig.Builder config = new TwitterConfig.Builder(this);
        config.logger(new DefaultLogger(2));
        config.twitterAuthConfig(new TwitterAuthConfig(getString(R.string.com_twitter_sdk_android_CONSUMER_KEY), getString(R.string.com_twitter_sdk_android_CONSUMER_SECRET)));
        Twitter.initialize(config.build());

        // Performance Monitoring
        try {
            FirebasePerformance.getInstance().setPerformanceCollectionEnabled(true);
            // Trace Launch time.
            FirebasePerformance.getInstance().newTrace("MileraAppTrace").start();
        } catch (Exception ignored) {
        }

        createChannels();
        // Runs after prefManager is set, because its failure path writes to the file log.
        logKeyHashes();

        AppUtils.loadLanguageResource(this);

        // Lifecycle callbacks, and with them the isResumed and isAppActive flags, update only from
        // this point.
        registerActivityLifecycleCallbacks(this);

        // The evictor and database provider are built before the cache because SimpleCache takes
        // both. The null guards keep them from being rebuilt, and a second SimpleCache on the same
        // folder would be refused.
        if (cacheStorage == null) {
            cacheStorage = new LeastRecentlyUsedCacheEvictor(maxCacheSize);
        }

        if (dataSource == null) {
            dataSource = new com.google.android.exoplayer2.database.ExoDatabaseProvider(this);
        }

        if (cache == null) {
            cache = new SimpleCache(this.getCacheDir(), cacheStorage, dataSource);
        }

        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings.Builder builder = new FirebaseRemoteConfigSettings.Builder();
        // A one-second minimum interval lets almost every launch fetch fresh values instead of
        // using cached ones.
        builder.setMinimumFetchIntervalInSeconds(1L);
        FirebaseRemoteConfigSettings settings = builder.build();
        remoteConfig.setConfigSettingsAsync(settings);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // The listener runs asynchronously, so startMileraService below may run before the fetched
        // values are applied.
        remoteConfig.fetchAndActivate().addOnCompleteListener(task -> {

            if (task.isSuccessful()) {
                Log.d(tag, "onComplete: Fetch Successful");
            } else {
                Log.d(tag, "onComplete: Fetch Failed");
            }

            applyRemoteConfig();
        });

        // Runs after createChannels, so the service channel exists before the service can post to
        // it.
        startMileraService();
        trace.stop();
    }

    public File saveSharedImageToCache(Bitmap image) {

        File imagePath = null;

        try {

            // Returns this directory, not the image file, so callers must add "shared_image.png"
            // themselves. The directory object is returned even when the write failed.
            imagePath = new File(this.getCacheDir(), "images");
            if (!imagePath.exists()) {
                imagePath.mkdirs();
            }

            // Uses a fixed file name, so each call replaces the previous shared image.
            FileOutputStream stream = new FileOutputStream(imagePath + "/shared_image" + ".png");
            // PNG is lossless, so Android ignores the quality value of 100.
            image.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();

        } catch (IOException e) {
            logException(Milera.class, e);
            e.printStackTrace();
        }

        return imagePath;
    }

    /**
     * Returns null when the file is missing, when BitmapFactory cannot decode it, or when reading
     * throws; try-with-resources closes the stream in every case.
     */
    public Bitmap loadLocalImage(String photoPath) {

        File imgFile = new File(photoPath);

        try {

            if (imgFile.exists()) {
                try (FileInputStream in = new FileInputStream(imgFile)) {
                    return BitmapFactory.decodeStream(in);
                }
            } else {
                Log.d(tag, "User Local Image not found!");
            }

        } catch (IOException e) {
            logException(Milera.class, e);
            e.printStackTrace();
            Log.d(tag, e.getMessage());
        }

        return null;
    }

    /**
     * Returns the whole file log with a newline after each line, or an empty string when no log
     * exists yet.
     */
    public String readIssueLog() {

        String path = "log_file.txt";
        File logFile = new File(getFilesDir(), path);
        BufferedReader br;
        StringBuilder text = new StringBuilder();

        try {
            if (logFile.exists()) {
                br = new BufferedReader(new FileReader(logFile));
                String line;
                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                }
                br.close();
                // Shows the size in whole kilobytes by integer division: 1500 bytes shows "1 KB",
                // and anything under 1024 bytes shows "0 KB". Toast.makeText needs a thread with a
                // Looper, normally the main thread.
                Toast.makeText(this, logFile.length() / 1024 + " KB", Toast.LENGTH_SHORT).show();
            }

        } catch (IOException e) {
            logException(Milera.class, e);
            Log.e(tag, "getIssues: " + e.getMessage(), e);
        }

        return text.toString();
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cManager != null) {
            NetworkInfo[] info = cManager.getAllNetworkInfo();

            if (info != null) {
                // True as soon as any listed network reports CONNECTED, without checking whether
                // it can reach the internet.
                for (NetworkInfo anInfo : info)
                    if (anInfo.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
            }
        }
        return false;
    }

    public boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        if (manager != null) {
            // Matches on the fully qualified class name of each running service. On Android 8 and
            // later the list holds only this app's own services, which is enough for
            // MileraService.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }

        return false;
    }

    public String passThrough(String input) {
        // Returns the input unchanged, including null.
        return input;
    }

    public String echo(String input) {
        return input;
    }

    /**
     * Returns the input unchanged by delegating to echo.
     */
    public String identity(String input) { return echo(input); }
    public void reportException(Class c, Exception exception) { logException(c, exception); }
    public void reportError(Class c, String issue) { logError(c, issue); }
    public void playSound(int soundId) { broadcastStartMusic(soundId); }
    /**
     * Context.getDeviceId exists only from API 34, so older devices get 0.
     */
    public int getDeviceId() { return Build.VERSION.SDK_INT >= 34 ? super.getDeviceId() : 0; }
    public String getIpAddress() { return getLocalIpAddress(); }
    public boolean isNetworkAvailable() { return isNetworkConnected(); }
    /** Stops the service and clears the session; a user on screen is taken to the welcome screen at once. */
    public void forceLogout() {
        stopMileraService();
        prefManager.clearUserSession();
        // The flags are needed because an application context starts the screen outside any task.
        // CLEAR_TASK removes the existing back stack, so Back cannot return to a logged-in screen.
        if (isAppActive)
            startActivity(new Intent(this, WelcomePageActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
    /**
     * startMileraService checks the login again, so after a logout this leaves the service
     * stopped.
     */
    public void restartMileraService() { stopMileraService(); startMileraService(); }
}
