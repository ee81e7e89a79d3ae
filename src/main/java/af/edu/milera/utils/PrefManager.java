/*
 * Persists session, user profile, onboarding flags, language and endpoint settings in one
 * SharedPreferences file, each value under its own string key. Each write goes through the shared
 * editor and is followed by commit, so the value is on disk when the setter returns. The endpoint
 * getters work in layers: a stored server, api or override value wins when it is not blank.
 * Otherwise the value comes from a built-in default passed through Milera's decrypt. getInstance
 * hands out one process-wide object, and many short methods are aliases that delegate to the main
 * getters and setters.
 */
package af.edu.milera.utils;

import af.edu.milera.application.Milera;
import app.model.UserProfile2;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class PrefManager {

    private static final String IS_SHOW_CASE_TUTORIAL_SHOWN = "IS_SHOW_CASE_TUTORIAL_SHOWN";
    private static final String IS_RESOURCES_SHOW_CASE_TUTORIAL_SHOWN = "IS_RESOURCES_SHOW_CASE_TUTORIAL_SHOWN";
    private static final String IS_NEW_RESOURCES_SHOW_CASE_TUTORIAL_SHOWN = "IS_NEW_RESOURCES_SHOW_CASE_TUTORIAL_SHOWN";
    /**
     * Unlike the other flags, this one is read with a default of true.
     */
    public static final String IS_RECOMMENDED_FRIENDS_SHOWED = "IS_RECOMMENDED_FRIENDS_SHOWED";
    private static final String IS_LOGGED_IN = "IS_LOGGED_IN";
    private static final String ACTIVE_MESSAGE = "ACTIVE_MESSAGE";
    private static final String USER_ID = "USER_ID";
    private static final String USER_IMAGE = "USER_IMAGE";
    private static final String USER_FULL_IMAGE = "USER_FULL_IMAGE";
    private static final String USER_EMAIL = "USER_EMAIL";
    private static final String USER_NAME = "USER_NAME";
    private static final String USER_LAST_NAME = "USER_LAST_NAME";
    private static final String USER_PHONE = "USER_PHONE";
    private static final String USER_DISPLAY_NAME = "USER_DISPLAY_NAME";
    private static final String USER_BALANCE = "USER_BALANCE";
    private static final String INTERNET_CONNECTION = "INTERNET_CONNECTION";
    private static final String APP_LANGUAGE = "APP_LANGUAGE";
    private static final String LANGUAGE_SCREEN_SHOW = "LANGUAGE_SCREEN_SHOW";
    private static final String UNIQUE_KEY = "UNIQUE_KEY";
    private static final String TOKEN_KEY = "TokenKey";
    private static final String USER_GRADE = "USER_GRADE";

    /**
     * Values under these three keys are read through Milera.decrypt, and all spaces are stripped
     * from the result.
     */
    private static final String SE_KEY = "SE_KEY";
    private static final String AE_KEY = "AE_KEY";
    private static final String FE_KEY = "FE_KEY";
    /**
     * These keys hold values set at run time. When a stored value is blank, getServerUrl, getApi
     * and getApiOverride fall back to the SE_KEY, AE_KEY and FE_KEY defaults.
     */
    private static final String SERVER = "server";
    private static final String API = "api";
    private static final String API_OVERRIDE = "FUCK_YOU_THREE_TIMES_WHO_SEE_THIS";

    private static final String CHALLENGE_TOTAL_QUESTION = "CHALLENGE_TOTAL_QUESTION";

    /**
     * Holds a long; getLastNewsFeedPageTime returns 0 until a value is stored.
     */
    private static final String LAST_NEWS_FEED_PAGE_TIME = "LAST_NEWS_FEED_PAGE_TIME";

    // Shared Preferences reference
    public SharedPreferences preferences;

    // Shared Preferences writer
    public SharedPreferences.Editor editor;

    /**
     * getInstance sets this on its first call. The public constructor can still make other objects
     * over the same preferences file.
     */
    public static PrefManager instance;

    // Shared preferences file name
    private static final String PREF_NAME = "MILERA_SESSION_PREF";

    // Constructor
    public PrefManager(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        preferences = context.getSharedPreferences(PREF_NAME, 0);
        // This one editor is kept for the object's whole life and reused by every setter. Each put
        // is followed by commit, which writes synchronously rather than in the background.
        editor = preferences.edit();
    }

    /**
     * Only the first call's context is used to open the preferences; later calls ignore their
     * argument and return the same object.
     */
    public static PrefManager getInstance(Context context) {
        if (instance == null) {
            instance = new PrefManager(context);
        }
        return instance;
    }

    public boolean isNewResourcesShowCaseTutorialShown() {
        return preferences.getBoolean(IS_NEW_RESOURCES_SHOW_CASE_TUTORIAL_SHOWN, false);
    }

    /**
     * Defaults to true, so a fresh install reads as already shown. After clearUserSession removes
     * the key, it reads as shown again.
     */
    public boolean isRecommendedFriendsShowed() {
        return preferences.getBoolean(IS_RECOMMENDED_FRIENDS_SHOWED, true);
    }

    public boolean isResourcesShowCaseTutorialShown() {
        return preferences.getBoolean(IS_RESOURCES_SHOW_CASE_TUTORIAL_SHOWN, false);
    }

    public boolean isShowCaseTutorialShown() {
        return preferences.getBoolean(IS_SHOW_CASE_TUTORIAL_SHOWN, false);
    }

    public void setActiveMessage(String activeMessage) {
        editor.putString(ACTIVE_MESSAGE, activeMessage);
        editor.commit();
    }

    /**
     * An empty string is ignored, so it never replaces a stored address. A null argument throws
     * NullPointerException from isEmpty.
     */
    public void setApi(String apiUrl) {
        if (apiUrl.isEmpty())
            return;

        editor.putString(API, apiUrl);
        editor.commit();
    }

    /**
     * Uses the same empty-string guard as setApi. Its value is read back by getApiOverride.
     */
    public void setApiOverride(String apiUrl) {
        if (apiUrl.isEmpty())
            return;

        editor.putString(API_OVERRIDE, apiUrl);
        editor.commit();
    }

    public void setInternetConnection(boolean bool) {
        editor.putBoolean(INTERNET_CONNECTION, bool);
        editor.commit();
    }

    public void setAppLanguage(String language) {
        editor.putString(APP_LANGUAGE, language);
        editor.commit();
    }

    public void setLanguageScreenShow(boolean bool) {
        editor.putBoolean(LANGUAGE_SCREEN_SHOW, bool);
        editor.commit();
    }

    public void setLastNewsFeedPageTime(long time) {
        editor.putLong(LAST_NEWS_FEED_PAGE_TIME, time);
        editor.commit();
    }

    public void setLoggedIn(boolean isLoggedIn) {
        editor.putBoolean(IS_LOGGED_IN, isLoggedIn);
        editor.commit();
    }

    public void setNewResourcesShowCaseTutorialShown(boolean bool) {
        editor.putBoolean(IS_NEW_RESOURCES_SHOW_CASE_TUTORIAL_SHOWN, bool);
        editor.commit();
    }

    public void setRecommendedFriendsShowed(boolean bool) {
        editor.putBoolean(IS_RECOMMENDED_FRIENDS_SHOWED, bool);
        editor.commit();
    }

    public void setResourcesShowCaseTutorialShown(boolean bool) {
        editor.putBoolean(IS_RESOURCES_SHOW_CASE_TUTORIAL_SHOWN, bool);
        editor.commit();
    }

    /**
     * Uses the same empty-string guard. Without a stored value, getServerUrl falls back to
     * getSeKey.
     */
    public void setServer(String serverUrl) {
        if (serverUrl.isEmpty())
            return;

        editor.putString(SERVER, serverUrl);
        editor.commit();
    }

    public void setShowCaseTutorialShown(boolean bool) {
        editor.putBoolean(IS_SHOW_CASE_TUTORIAL_SHOWN, bool);
        editor.commit();
    }

    public void setTokenKey(String tokenKey) {
        editor.putString(TOKEN_KEY, tokenKey);
        editor.commit();
    }

    public void setUniqueKey(String uniqueKey) {
        editor.putString(UNIQUE_KEY, uniqueKey);
        editor.commit();
    }

    public void setUserBalance(double userBalance) {
        // SharedPreferences has no double type, so the value is narrowed to float. For example,
        // 0.1 comes back from getUserBalance as 0.10000000149011612.
        editor.putFloat(USER_BALANCE, (float) userBalance);
        editor.commit();
    }

    public void setUserDisplayName(String displayName) {
        editor.putString(USER_DISPLAY_NAME, displayName);
        editor.commit();
    }

    public void setUserEmail(String email) {
        editor.putString(USER_EMAIL, email);
        editor.commit();
    }

    public void setUserFullImage(String userImage) {
        // Values starting with "http" in any letter case are stored unchanged. Anything else is
        // prefixed with getServerUrl(): "/img/a.png" becomes the server URL followed by
        // "/img/a.png", and null becomes the server URL followed by "null".
        if (userImage != null && userImage.toLowerCase().startsWith("http"))
            editor.putString(USER_FULL_IMAGE, userImage);
        else
            editor.putString(USER_FULL_IMAGE, getServerUrl() + userImage);

        editor.commit();
    }

    public void setUserId(String id) {
        editor.putString(USER_ID, id);
        editor.commit();
    }

    public void setUserImage(String userImage) {
        // Uses the same "http" test and server prefix as setUserFullImage. Its value is the one
        // read by getUserImage and its profile-image aliases.
        if (userImage != null && userImage.toLowerCase().startsWith("http"))
            editor.putString(USER_IMAGE, userImage);
        else
            editor.putString(USER_IMAGE, getServerUrl() + userImage);

        editor.commit();
    }

    public void setUserLastName(String lastName) {
        editor.putString(USER_LAST_NAME, lastName);
        editor.commit();
    }

    public String getAeKey() {
        // Reads the stored value, or the built-in default when none is stored. Its result is the
        // second part of the default address that getApi builds.
        return Milera.getInstance().decrypt(preferences.getString(AE_KEY, "7c063dae86aaaa55321118e27032614575f2206857d58a704daf5ac8ef45b648")).replaceAll(" ", "");
    }

    public void setUserName(String name) {
        editor.putString(USER_NAME, name);
        editor.commit();
    }

    public String getActiveMessage() {
        // Null when nothing is stored, or after updateMessageStatus has cleared it.
        String message = preferences.getString(ACTIVE_MESSAGE, null);
        return message;
    }

    public void setUserPhone(String phone) {
        editor.putString(USER_PHONE, phone);
        editor.commit();
    }

    /**
     * A stored value that is blank after trimming counts as unset, but a non-blank value is
     * returned untrimmed. The default is getSeKey(), then getAeKey(), then a slash: a server part
     * "S" and an api part "A" give "SA/".
     */
    public String getApi() {
        String api = preferences.getString(API, "");
        if (api.trim().isEmpty()) {
            api = String.format("%s%s/", getSeKey(), getAeKey());
        }
        return api;
    }

    /**
     * Sets IS_LOGGED_IN to false and removes the profile fields, the recommended-friends flag and
     * the challenge count, all in one commit. The token, unique key, endpoints, language, tutorial
     * flags, active message and USER_FULL_IMAGE are kept.
     */
    public void clearUserSession() {
        editor.putBoolean(IS_LOGGED_IN, false);

        editor.remove(USER_ID);
        editor.remove(IS_RECOMMENDED_FRIENDS_SHOWED);
        editor.remove(CHALLENGE_TOTAL_QUESTION);
        editor.remove(USER_IMAGE);
        editor.remove(USER_EMAIL);
        editor.remove(USER_PHONE);
        editor.remove(USER_NAME);
        editor.remove(USER_LAST_NAME);
        editor.remove(USER_DISPLAY_NAME);
        editor.remove(USER_BALANCE);
        editor.remove(USER_GRADE);
        editor.commit();
    }

    public String getFeKey() {
        // Uses the same decrypt and space-stripping as the other two keys, over its own default.
        // getApiOverride falls back to it.
        return Milera.getInstance().decrypt(preferences.getString(FE_KEY, "5004433662016396b6b0009caa98e25ab53b97f4bb5c6f618701c062a73aa4ae3255b06ccd8d72ab5eab7c3f2ad8db7d6d581e742c4e7ef75f891b63b8d06b9b60921ac4181c008ac22158c56315063bcb340c694b8e6309ad2588cc4afa6a7c3fbe656be70e48f51b0c7d14ca6a779c8d9c9a0b99a088510e848bceea707890435704bba31592475984979975ff4869")).replaceAll(" ", "");
    }

    public String getApiOverride() {
        // A stored override that is blank after trimming counts as unset.
        String api = preferences.getString(API_OVERRIDE, "");
        if (api.trim().isEmpty()) {
            api = getFeKey();
        }
        return api;
    }

    public boolean isInternetConnected() {
        return preferences.getBoolean(INTERNET_CONNECTION, true);
    }

    public String getAppLanguage() {
        // Defaults to "fa" when no language has been stored.
        return preferences.getString(APP_LANGUAGE, "fa");
    }

    public String getLanguageName() {
        // "ps" and "fa" map to their own names. Any other code, known or not, gives "english".
        switch (getAppLanguage()) {
            case "ps":
                return "pashto";
            case "fa":
                return "dari";
            default:
                return "english";
        }
    }

    public long getLastNewsFeedPageTime() {
        return preferences.getLong(LAST_NEWS_FEED_PAGE_TIME, 0);
    }

    public String getSeKey() {
        // This is the fallback for getServerUrl and the first part of the default address in
        // getApi.
        return Milera.getInstance().decrypt(preferences.getString(SE_KEY, "70f79ecea38526d60dbb0df287238e454cae4f59d5fd4c64d034935655e44efbb730b4266ec22a91c5d262003ed82702")).replaceAll(" ", "");
    }

    public String getServerUrl() {
        // As in getApi, trimming is used only for the blank check; a stored value is returned as
        // it was saved.
        String serverUrl = preferences.getString(SERVER, "");
        if (serverUrl.trim().isEmpty()) {
            serverUrl = getSeKey();
        }
        return serverUrl;
    }

    public String getTokenKey() {
        return preferences.getString(TOKEN_KEY, "");
    }

    public String getUniqueKey() {
        return preferences.getString(UNIQUE_KEY, "");
    }

    public UserProfile2 getUser() {
        // Built from five stored fields. Any field never set, or removed by clearUserSession,
        // arrives as null.
        return new UserProfile2(getUserId(),
                getUserName(),
                getUserLastName(),
                getUserDisplayName(),
                getUserImage());
    }

    public double getUserBalance() {
        // Returns the stored float widened to double, or 0 when nothing is stored.
        return preferences.getFloat(USER_BALANCE, 0);
    }

    public String getUserDisplayName() {
        return preferences.getString(USER_DISPLAY_NAME, null);
    }

    public String getUserEmail() {
        String value = preferences.getString(USER_EMAIL, null);
        return value;
    }

    public String getUserFullImage() {
        return preferences.getString(USER_FULL_IMAGE, null);
    }

    public String getUserId() {
        return preferences.getString(USER_ID, null);
    }

    public String getUserImage() {
        return preferences.getString(USER_IMAGE, null);
    }

    public String getUserLastName() {
        return preferences.getString(USER_LAST_NAME, null);
    }

    public String getUserName() {
        return preferences.getString(USER_NAME, null);
    }

    public String getUserPhone() {
        return preferences.getString(USER_PHONE, null);
    }

    public boolean isLanguageScreenShow() {
        return preferences.getBoolean(LANGUAGE_SCREEN_SHOW, false);
    }

    public boolean isLoggedIn() {
        // Defaults to false, so a fresh install reads as logged out.
        return preferences.getBoolean(IS_LOGGED_IN, false);
    }

    /**
     * The one-line methods from here on are aliases that delegate to the main accessors. Each pair
     * reads and writes the same key, so changing a main method also changes its aliases.
     */
    public String getBaseUrl() { return getApi(); }
    public String getFileBaseUrl() { return getServerUrl(); }
    public String getFilesBaseUrl() { return getServerUrl(); }
    /**
     * Stored under the literal key "SOCKET_URL". A blank value falls back to getServerUrl().
     * setSocketUrl has no empty guard, so storing "" brings the fallback back.
     */
    public String getSocketUrl() { String url = preferences.getString("SOCKET_URL", ""); return url.trim().isEmpty() ? getServerUrl() : url; }
    public void setSocketUrl(String socketUrl) { editor.putString("SOCKET_URL", socketUrl); editor.commit(); }
    public String getLanguage() { return getAppLanguage(); }
    public String getLanguageCode() { return getAppLanguage(); }
    public void setLanguage(String language) { setAppLanguage(language); }
    public boolean isLanguageChosen() { return isLanguageScreenShow(); }
    public void setLanguageChosen(boolean bool) { setLanguageScreenShow(bool); }
    public double getBalance() { return getUserBalance(); }
    public void setBalance(double balance) { setUserBalance(balance); }
    public String getFullName() { return getUserDisplayName(); }
    public String getProfileName() { return getUserDisplayName(); }
    public String getProfileImage() { return getUserImage(); }
    public String getProfilePictureUrl() { return getUserImage(); }
    public String getUserThumbUrl() { return getUserImage(); }
    public void setUserThumbUrl(String userImage) { setUserImage(userImage); }
    public UserProfile2 getUserProfile() { return getUser(); }
    public boolean isShowcaseShown() { return isShowCaseTutorialShown(); }
    public void setShowcaseShown(boolean bool) { setShowCaseTutorialShown(bool); }

    public String getUserGrade() {
        return preferences.getString(USER_GRADE, null);
    }

    public void setUserGrade(String grade) {
        // clearUserSession removes this key, so getUserGrade returns null after logout.
        editor.putString(USER_GRADE, grade);
        editor.commit();
    }

    /**
     * Stores the active message pushed by the socket: the "data" object when the payload carries
     * one, the payload itself otherwise; a payload that is not JSON clears it.
     */
    public void updateMessageStatus(String status) {
        // A payload that is a JSON array or plain text, such as "ok", throws here. A payload whose
        // "data" value is not an object throws from getJSONObject. In both cases the catch clears
        // the message.
        try {
            JSONObject json = new JSONObject(status);
            setActiveMessage(json.has("data") ? json.getJSONObject("data").toString() : status);
        } catch (Exception e) {
            setActiveMessage(null);
        }
    }
}
