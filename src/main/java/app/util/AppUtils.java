package app.util;

import af.edu.milera.activities.CompleteProfileActivity;
import af.edu.milera.activities.MainActivity;
import af.edu.milera.activities.RecommendedFriendsActivity;
import af.edu.milera.activities.auth.WelcomePageActivity;

import af.edu.milera.R;
import af.edu.milera.utils.PrefManager;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;
import com.himangi.imagepreview.ImagePreviewActivity;
import com.himangi.imagepreview.PreviewFile;

import app.date.CalendarDate;
import app.download.utils.NetworkUtils;
import app.main.core.ui.showcase.ShowcaseItem;
import app.model.ImageThumb;
import app.model.Option;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the screens. Several names stand for one helper; each extra name hands
 * on to the helper in one line.
 */
public final class AppUtils {

    public static final String TAG = "AppUtils";

    /** IV and key read by AesCipher. Placeholders, not real keys: every decrypt fails and gives "". */
    public static final String primaryHexKey = "0000000000000000";
    public static final String secondaryHexKey = "not-a-key";

    public static final long twoDaysMillis = 2L * 24 * 60 * 60 * 1000;

    public static final String DOWNLOAD_CHANNEL_ID = "af.edu.milera.NotificationChannelDownloader";
    public static final int DOWNLOAD_NOTIFICATION_ID = 741;

    private AppUtils() {
    }

    // ---------------------------------------------------------------- network state

    public static boolean isNetworkAvailable(Context context) {
        return context != null && NetworkUtils.isNetworkAvailable(context);
    }

    /** Stores the state and, when offline, tells the user with a snackbar. */
    public static void showInternetStatus(Activity activity, boolean connected) {
        if (activity == null) return;
        PrefManager.getInstance(activity).setInternetConnection(connected);
        View root = activity.findViewById(android.R.id.content);
        if (!connected && root != null && !activity.isFinishing()) {
            Snackbar.make(root, R.string.no_internet_connection, Snackbar.LENGTH_LONG).show();
        }
    }

    public static void checkInternetConnection(Activity activity) {
        showInternetStatus(activity, isNetworkAvailable(activity));
    }

    public static void checkConnection(Activity activity) { checkInternetConnection(activity); }

    public static void checkNetworkConnection(Activity activity) { checkInternetConnection(activity); }

    public static void checkNetworkState(Activity activity) { checkInternetConnection(activity); }

    public static void handleNetworkChange(Activity activity) { checkInternetConnection(activity); }

    public static void updateConnectionState(Activity activity) { checkInternetConnection(activity); }

    // ---------------------------------------------------------------- errors and logs

    /** The error's kind, HTTP status and body and message as one line, also logged under tag. */
    public static String volleyErrorToString(String tag, VolleyError error) {
        if (error == null) return "";
        StringBuilder text = new StringBuilder(error.getClass().getSimpleName());
        NetworkResponse response = error.networkResponse;
        if (response != null) {
            text.append(" status: ").append(response.statusCode);
            if (response.data != null) {
                text.append(" body: ").append(new String(response.data, StandardCharsets.UTF_8));
            }
        }
        if (error.getMessage() != null) {
            text.append(" message: ").append(error.getMessage());
        }
        logDebug(tag, text.toString());
        return text.toString();
    }

    public static String getErrorMessage(String tag, VolleyError error) { return volleyErrorToString(tag, error); }

    public static String getVolleyErrorMessage(String tag, VolleyError error) { return volleyErrorToString(tag, error); }

    public static void logDebug(String tag, String message) {
        Log.d(tag == null ? TAG : tag, String.valueOf(message));
    }

    public static void printLog(String tag, String message) { logDebug(tag, message); }

    // ---------------------------------------------------------------- units and numbers

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    public static float dpToPx(float dp, Context context) { return dpToPx(context, dp); }

    public static int intToPx(int dp, Context context) {
        return Math.round(dpToPx(context, dp));
    }

    /** At most two decimals, ASCII digits: 12.5 gives "12.5", 3.0 gives "3". */
    public static String formatDecimal(double value) {
        return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(value);
    }

    /** 1234 gives "1.2K", 2500000 gives "2.5M", 999 gives "999". */
    public static String formatCount(long count) {
        if (count >= 1000000) return formatOneDecimal(count / 1000000.0) + "M";
        if (count >= 1000) return formatOneDecimal(count / 1000.0) + "K";
        return String.valueOf(count);
    }

    private static String formatOneDecimal(double value) {
        return new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(Math.floor(value * 10) / 10);
    }

    public static void setCount(int count, TextView view) {
        if (view != null) view.setText(String.valueOf(count));
    }

    public static void setFormattedCount(int count, TextView view) {
        if (view != null) view.setText(formatCount(count));
    }

    /** One level per 100 points, starting at level 1. */
    public static int getLevelFromScore(double score) {
        return score <= 0 ? 1 : (int) (score / 100) + 1;
    }

    public static int getSampleSize(double score) { return getLevelFromScore(score); }

    // ---------------------------------------------------------------- dates and times

    /** Seconds as "mm:ss": 75 gives "01:15". */
    public static String formatMinutesSeconds(long seconds) {
        return String.format(Locale.ENGLISH, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatTime(long seconds) { return formatMinutesSeconds(seconds); }

    public static long getStartOfDay(long millis) {
        return new CalendarDate(millis).getTimeInMillis();
    }

    public static long getStartOfDay(Date date) { return getStartOfDay(date.getTime()); }

    public static CalendarDate createDate(long millis) {
        return new CalendarDate(millis);
    }

    public static String formatDate(CalendarDate date) {
        return new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH).format(new Date(date.getTimeInMillis()));
    }

    public static String formatDate(Context context, long millis) {
        return DateUtils.formatDateTime(context, millis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
    }

    /** Whole calendar days from the day of start to the day of end. */
    public static int daysBetween(Date start, Date end) {
        return (int) Math.round((getStartOfDay(end) - getStartOfDay(start)) / (double) DateUtils.DAY_IN_MILLIS);
    }

    public static String getRelativeTime(Context context, long millis) {
        return DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }

    // ---------------------------------------------------------------- text

    /** Trims the text and drops one enclosing paragraph tag; null gives "". */
    public static String normalizeText(String text) {
        if (text == null) return "";
        String result = text.trim();
        if (result.startsWith("<p>") && result.endsWith("</p>") && result.indexOf("<p>", 3) == -1) {
            result = result.substring(3, result.length() - 4).trim();
        }
        return result;
    }

    public static String cleanText(String text) { return normalizeText(text); }

    /** A whole UTF-8 html page around the given body, right to left; null gives "". */
    public static String getHtmlData(String body) {
        if (body == null) return "";
        return "<html><head><meta charset=\"utf-8\"><style>body{direction:rtl;}</style></head><body>"
                + body + "</body></html>";
    }

    /** The label of the answer at index: 0 gives the first label of R.array.answer_labels. */
    public static String getAnswerText(Context context, int index) {
        String[] labels = context.getResources().getStringArray(R.array.answer_labels);
        return index >= 0 && index < labels.length ? labels[index] : String.valueOf(index + 1);
    }

    public static boolean isValidText(String text) {
        return text != null && !text.trim().isEmpty() && !text.trim().equalsIgnoreCase("null");
    }

    /** Shows an error on the field when the name is blank. */
    public static boolean validateName(String name, TextView field) {
        return validateText(name, field, R.string.error_first_name_required);
    }

    public static boolean validateLastName(String name, TextView field) {
        return validateText(name, field, R.string.error_last_name_required);
    }

    private static boolean validateText(String text, TextView field, int errorRes) {
        boolean valid = isValidText(text);
        if (field != null) field.setError(valid ? null : field.getContext().getString(errorRes));
        return valid;
    }

    /** Keeps the digits only (Persian and Arabic digits become ASCII) and drops leading zeros. */
    public static String normalizePhoneNumber(String phone) {
        if (phone == null) return "";
        StringBuilder digits = new StringBuilder();
        for (char c : phone.toCharArray()) {
            if (c >= '0' && c <= '9') digits.append(c);
            else if (c >= '\u06F0' && c <= '\u06F9') digits.append((char) ('0' + c - '\u06F0'));
            else if (c >= '\u0660' && c <= '\u0669') digits.append((char) ('0' + c - '\u0660'));
        }
        int start = 0;
        while (start < digits.length() && digits.charAt(start) == '0') start++;
        return digits.substring(start);
    }

    /** Countries for the phone entry: label name, value dial code without "+", hint ISO code. */
    public static ArrayList<Option> getCountryList() {
        ArrayList<Option> countries = new ArrayList<>();
        countries.add(new Option("Afghanistan", "93", "AF"));
        countries.add(new Option("Iran", "98", "IR"));
        countries.add(new Option("Pakistan", "92", "PK"));
        countries.add(new Option("Tajikistan", "992", "TJ"));
        countries.add(new Option("Uzbekistan", "998", "UZ"));
        countries.add(new Option("Turkmenistan", "993", "TM"));
        countries.add(new Option("India", "91", "IN"));
        countries.add(new Option("Turkey", "90", "TR"));
        countries.add(new Option("United Arab Emirates", "971", "AE"));
        countries.add(new Option("Germany", "49", "DE"));
        countries.add(new Option("United Kingdom", "44", "GB"));
        countries.add(new Option("United States", "1", "US"));
        return countries;
    }

    // ---------------------------------------------------------------- file names

    /** The extension with its dot: "a.b.pdf" gives ".pdf", "a" gives "". */
    public static String getFileExtension(String name) {
        if (name == null) return "";
        int dot = name.lastIndexOf('.');
        return dot > name.lastIndexOf('/') && dot >= 0 ? name.substring(dot) : "";
    }

    public static String getFileExtensionWithDot(String name) { return getFileExtension(name); }

    public static String getExtension(String name) { return getFileExtension(name); }

    public static String getFileSuffix(String name) { return getFileExtension(name); }

    /** The name without its extension: "a.b.pdf" gives "a.b". */
    public static String getFileNameWithoutExtension(String name) {
        if (name == null) return "";
        return name.substring(0, name.length() - getFileExtension(name).length());
    }

    public static String getNameWithoutExtension(String name) { return getFileNameWithoutExtension(name); }

    public static String getBaseName(String name) { return getFileNameWithoutExtension(name); }

    public static String getFileTitle(String name) { return getFileNameWithoutExtension(name); }

    // ---------------------------------------------------------------- download notifications

    /** Posts an ongoing download notification with a progress bar; a tap runs openIntent. */
    public static NotificationCompat.Builder createDownloadNotification(Context context,
            NotificationManager manager, Intent openIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && manager.getNotificationChannel(DOWNLOAD_CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(DOWNLOAD_CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, DOWNLOAD_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.download_in_progress))
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setProgress(100, 0, false);
        if (openIntent != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, openIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(DOWNLOAD_NOTIFICATION_ID, builder.build());
        return builder;
    }

    public static void updateDownloadProgress(int percent, NotificationCompat.Builder builder,
            NotificationManager manager) {
        builder.setProgress(100, percent, false).setContentText(percent + "%");
        manager.notify(DOWNLOAD_NOTIFICATION_ID, builder.build());
    }

    public static void updateDownloadNotification(int percent, NotificationCompat.Builder builder, NotificationManager manager) { updateDownloadProgress(percent, builder, manager); }

    public static void showDownloadComplete(Context context, NotificationCompat.Builder builder,
            NotificationManager manager) {
        builder.setContentTitle(context.getString(R.string.download_complete))
                .setContentText(null)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setProgress(0, 0, false)
                .setOngoing(false)
                .setAutoCancel(true);
        manager.notify(DOWNLOAD_NOTIFICATION_ID, builder.build());
    }

    public static void completeDownloadNotification(Context context, NotificationCompat.Builder builder, NotificationManager manager) { showDownloadComplete(context, builder, manager); }

    // ---------------------------------------------------------------- views and screens

    public static void hideKeyboard(Context context, View view) {
        if (context == null) return;
        if (view == null && context instanceof Activity) view = ((Activity) context).getCurrentFocus();
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null && view != null) manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The drawable id of that name, 0 when there is none. */
    public static int getResourceByName(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /** Opens the image viewer on the images, starting at position, each with the text. */
    public static void openImagePreview(Context context, List<ImageThumb> images, int position,
            String text, String tag) {
        if (context == null || images == null || images.isEmpty()) return;
        ArrayList<PreviewFile> files = new ArrayList<>();
        for (ImageThumb image : images) {
            files.add(new PreviewFile(image.getUrl(), text == null ? "" : text));
        }
        logDebug(tag, "openImagePreview: " + files.size() + " images at " + position);
        Intent intent = new Intent(context, ImagePreviewActivity.class);
        intent.putExtra(ImagePreviewActivity.IMAGE_LIST, files);
        intent.putExtra(ImagePreviewActivity.CURRENT_ITEM, position);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openAppStore(Context context) {
        String packageName = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            context.startActivity(intent);
        }
    }

    public static ShowcaseItem createShowcase(View target, String title, String description) {
        return new ShowcaseItem(target, title, description);
    }

    public static ShowcaseItem createShowcaseItem(View target, String title, String description) { return createShowcase(target, title, description); }

    // ---------------------------------------------------------------- session and language

    /**
     * Logs the user out locally. The notifications stay: FCMService posts the force-logout one
     * (which opens the welcome screen) just before it calls this.
     */
    public static void clearSession(Context context, PrefManager prefManager) {
        prefManager.clearUserSession();
    }

    /** Clears the session and opens the welcome screen as a new task. */
    public static void signOutToWelcome(Activity activity, PrefManager prefManager) {
        if (activity == null) return;
        clearSession(activity, prefManager);
        Intent intent = new Intent(activity, WelcomePageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Stores the signed-in user from a sign-in or register reply ({"success", "message", "data":
     * user with "token"}) and marks the session logged in. Then opens, as a new task, the profile
     * form when completeProfile is true, else the main screen.
     */
    public static void saveSignInData(Context context, PrefManager prefManager, JSONObject response,
            boolean completeProfile) {
        JSONObject data = response.optJSONObject("data");
        if (data == null) data = response;
        prefManager.setUserId(data.optString("_id", data.optString("id")));
        prefManager.setUserName(data.optString("name"));
        prefManager.setUserLastName(data.optString("last_name"));
        prefManager.setUserDisplayName(data.optString("display_name"));
        prefManager.setUserEmail(data.optString("email"));
        prefManager.setUserPhone(data.optString("phone"));
        if (data.has("thumb_url")) prefManager.setUserImage(data.optString("thumb_url"));
        if (data.has("image_url")) prefManager.setUserFullImage(data.optString("image_url"));
        if (data.has("unique_key")) prefManager.setUniqueKey(data.optString("unique_key"));
        String token = data.optString("token", response.optString("token"));
        if (isValidText(token)) prefManager.setTokenKey(token);
        if (data.has("balance")) prefManager.setUserBalance(data.optDouble("balance", 0));
        prefManager.setUserGrade(data.optString("education_level", data.optString("level")));
        prefManager.setLoggedIn(true);

        if (context == null) return;
        // The friend recommendations open once, in the main screen's place, while their flag is
        // unset (it reads true when unset, and logout removes it).
        boolean friendsShown = prefManager.preferences.contains(PrefManager.IS_RECOMMENDED_FRIENDS_SHOWED)
                && prefManager.isRecommendedFriendsShowed();
        Intent intent = new Intent(context, completeProfile ? CompleteProfileActivity.class
                : friendsShown ? MainActivity.class : RecommendedFriendsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        if (context instanceof Activity) ((Activity) context).finish();
    }

    /** The locale of a language code; Farsi and Pashto get the country "AF". */
    public static Locale getLocale(String languageCode) {
        if ("fa".equalsIgnoreCase(languageCode) || "ps".equalsIgnoreCase(languageCode)) {
            return new Locale(languageCode, "af");
        }
        return new Locale(languageCode);
    }

    /**
     * Applies the stored app language to the application's resources. An activity's own resources
     * are shared with every later screen wrapped in its old locale, so they are left alone.
     */
    public static void loadLanguageResource(Context context) {
        Locale locale = getLocale(PrefManager.getInstance(context).getAppLanguage());
        Locale.setDefault(locale);
        Resources resources = context.getApplicationContext().getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        config.setLayoutDirection(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public static Context wrapContextWithLocale(Context context, Locale locale) {
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        config.setLayoutDirection(locale);
        return context.createConfigurationContext(config);
    }
}
