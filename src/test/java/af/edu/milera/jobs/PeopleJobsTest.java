/*
 * Robolectric tests that drive the people screens (user search, another user's profile, my own
 * profile and its editing, friend recommendations, the ranking and a direct-message chat) and
 * check what reaches the server. Each test signs in through ServerTest's signInAs, opens an
 * activity with open(), and reads the activity's public fields and views. Helpers tie the steps
 * together: profileIntent builds the extras a profile expects, started() pops and checks the next
 * launched activity, and server() or follows() ask the server directly so that a follow can be
 * confirmed outside the app.
 */
package af.edu.milera.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import af.edu.milera.R;
import af.edu.milera.ServerTest;
import af.edu.milera.activities.EditProfileActivity;
import af.edu.milera.activities.MainActivity;
import af.edu.milera.activities.MessageActivity;
import af.edu.milera.activities.PostActivity;
import af.edu.milera.activities.ProfileActivity;
import af.edu.milera.activities.RankingActivity;
import af.edu.milera.activities.RecommendedFriendsActivity;
import af.edu.milera.activities.SearchUsersActivity;
import af.edu.milera.activities.UserProfileActivity;
import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.model.UserProfile2;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import javax.imageio.ImageIO;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** J33–J40: search, profiles, follows, recommendations and the ranking against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest extends ServerTest {

    /**
     * Fixed ids that the tests expect the server to know: three users, one post written by Nasir,
     * and the account that J35 opens as the official profile.
     */
    private static final String OFFICIAL = "5c285507c6145f0550e9f226", AHMAD = "5e1000000000000000000001",
            ZAHRA = "5e1000000000000000000002", NASIR = "5e1000000000000000000003", NASIR_POST = "5f2000000000000000000007";

    /**
     * setup() takes the activity through create, start and resume, so its views exist and its
     * first loads have begun before the test touches it.
     */
    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** How the feed card, search and the ranking start a profile: mBundle {user}. */
    private Intent profileIntent(Class<?> cls, String id, String name) {
        // The name goes into a UserProfile2 with an empty third argument, which is enough for the
        // profile screens to start from an id.
        Bundle bundle = new Bundle();
        bundle.putParcelable("user", new UserProfile2(id, name, ""));
        return new Intent(app, cls).putExtra("mBundle", bundle);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each launch can be checked only
     * once and a second call sees the launch after it.
     */
    private static Intent started(Activity from, Class<?> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(expected.getSimpleName() + " started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** What the server holds: one call as the given session (no app code involved). */
    private JSONObject server(String token, String call, String body) throws Exception {
        // Sends the same apiKey and token headers the app sends, so the answer matches what that
        // signed-in user would see.
        HttpURLConnection c = (HttpURLConnection) new URL(server.apiUrl() + call).openConnection();
        c.setRequestProperty("apiKey", server.apiKey());
        c.setRequestProperty("token", token);
        c.setRequestProperty("Content-Type", "application/json");
        // With no body this stays a GET; setDoOutput switches the connection to POST so the JSON
        // body can be written.
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws on an error status, so a refused call fails the test here instead
        // of returning an empty object.
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private boolean follows(String token, String me, String other) throws Exception {
        // The isFollowing flag is read from other's profile as seen by me. For example,
        // follows(token, ZAHRA, NASIR) is true only while Zahra follows Nasir.
        return server(token, "getUserProfile", "{\"user_id\":\"" + other + "\",\"my_user_id\":\"" + me + "\"}")
                .getJSONObject("data").getJSONObject("userProfile").getBoolean("isFollowing");
    }

    /** J33: the feed's search box opens the search (rc 569); a name of 3+ letters finds the user, who is followed from the row. */
    @Test
    public void searchFromTheFeedAndFollow() throws Exception {
        signInAs(NASIR, "token-nasir", "Nasir", "");
        prefs.setLanguageChosen(true);
        MainActivity main = open(MainActivity.class, new Intent(app, MainActivity.class));
        main.findViewById(R.id.svSearch).performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(main).getNextStartedActivityForResult();
        // A fragment's request code reaches the activity with the fragment's index packed above
        // the low 16 bits. Masking recovers its own code: (1 << 16) + 569 = 66105, and 66105 &
        // 0xffff = 569.
        assertEquals(569, forResult.requestCode & 0xffff); // the feed fragment starts it
        SearchUsersActivity search = open(SearchUsersActivity.class, forResult.intent);

        // "Za" has only two letters, so no search is sent and the list stays empty.
        search.searchView.setQuery("Za", false);
        waitFor(() -> true);
        assertEquals(0, search.adapter.getItemCount());
        // A lower-case query still finds the user named Zahra.
        search.searchView.setQuery("zahra", false);
        waitFor(() -> search.adapter.getItemCount() == 1);
        assertEquals(ZAHRA, search.adapter.getItem(0).getId());
        assertFalse(search.adapter.getItem(0).isFollowing());

        row(search.usersList, 0).findViewById(R.id.btnFriendRequest).performClick();
        waitFor(() -> search.adapter.getItem(0).isFollowing());
        assertTrue(follows("token-nasir", NASIR, ZAHRA));
        // Finishing the search screen is expected to return RESULT_OK to the feed fragment that
        // started it.
        search.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());

        // a name in the results opens that user's profile
        search.searchView.setQuery("zahra", false);
        waitFor(() -> search.adapter.getItemCount() == 1);
        // Tapping the name, not the follow button, hands the row's user to UserProfileActivity in
        // the same mBundle/user form that profileIntent builds.
        row(search.usersList, 0).findViewById(R.id.tvFriendName).performClick();
        assertEquals(ZAHRA, ((UserProfile2) started(search, UserProfileActivity.class).getBundleExtra("mBundle")
                .getParcelable("user")).getId());
    }

    /** J34: another user's profile, opened as a post author (mBundle/user) and as a FOLLOW notification (mBundle/ref_id), with their posts. */
    @Test
    public void anotherUsersProfileWithTheirPosts() throws Exception {
        signInAs(AHMAD, "token-ahmad", "Ahmad", "12");
        UserProfileActivity profile = open(UserProfileActivity.class, profileIntent(UserProfileActivity.class, ZAHRA, "Zahra"));
        // Zahra has 4 posts; the followers-only one shows since Ahmad follows her
        waitFor(() -> profile.feedAdapter.getItemCount() == 4);
        assertEquals("Zahra", profile.nameView.getText().toString());
        assertTrue(profile.viewModel.filter.isFollowing());
        // The count comes from the server, so the header must match whatever the server holds
        // rather than a number fixed in the test.
        int followers = server("token-ahmad", "getUserProfile", "{\"user_id\":\"" + ZAHRA + "\"}")
                .getJSONObject("data").getJSONObject("userProfile").getInt("total_folowers");
        // The followers view shows a label, a newline and then the count; for example it must end
        // in "\n5" when the server says 5.
        assertTrue(profile.followersCountView.getText().toString().endsWith("\n" + followers));
        // Refresh must reset the page to 1 and clear loading. A refresh that kept page 3 would go
        // on to load page 4 next.
        profile.viewModel.currentPage = 3; // as after paging through two more pages
        profile.onRefresh(); // pull to refresh: the first page again, and paging from there
        waitFor(() -> !profile.viewModel.loading && profile.viewModel.currentPage == 1);

        // A notification passes only the user's id as ref_id, so the screen has to load the name
        // and follow state itself; the wait covers the filter arriving.
        Bundle fromNotification = new Bundle();
        fromNotification.putString("ref_id", NASIR);
        UserProfileActivity byRef = open(UserProfileActivity.class,
                new Intent(app, UserProfileActivity.class).putExtra("mBundle", fromNotification));
        waitFor(() -> byRef.viewModel.filter != null && byRef.feedAdapter.getItemCount() == 2);
        assertTrue(byRef.nameView.getText().toString().startsWith("Nasir"));
        assertFalse(byRef.viewModel.filter.isFollowing());
    }

    /** J35: follow and unfollow on a profile, on the post screen and on a post card; the official account's button is hidden once followed. */
    @Test
    public void followAndUnfollowOnAProfile() throws Exception {
        signInAs(ZAHRA, "token-zahra", "Zahra", "11");
        UserProfileActivity profile = open(UserProfileActivity.class, profileIntent(UserProfileActivity.class, NASIR, "Nasir"));
        // Nasir's two posts are listed before the button is used, so the profile has fully loaded
        // first.
        waitFor(() -> profile.feedAdapter.getItemCount() == 2);
        assertFalse(profile.viewModel.filter.isFollowing());

        // Each click toggles the follow. The local flag and the server are checked after each
        // click, so the pair ends with Zahra not following Nasir.
        profile.followButton.performClick();
        waitFor(() -> profile.viewModel.filter.isFollowing());
        assertTrue(follows("token-zahra", ZAHRA, NASIR));
        profile.followButton.performClick();
        waitFor(() -> !profile.viewModel.filter.isFollowing());
        assertFalse(follows("token-zahra", ZAHRA, NASIR));

        // the post screen's follow button, on Nasir's post opened by reference (as a notification opens it)
        Bundle byRef = new Bundle();
        byRef.putString("ref_id", NASIR_POST);
        PostActivity post = open(PostActivity.class, new Intent(app, PostActivity.class).putExtra("mBundle", byRef));
        // The post is loaded by its id, and the follow view becomes visible only after that load.
        waitFor(() -> post.post != null && post.followView.getVisibility() == View.VISIBLE);
        post.followView.performClick();
        // A failed server call counts as not yet, so waitFor keeps polling instead of the test
        // aborting.
        waitFor(() -> { try { return follows("token-zahra", ZAHRA, NASIR); } catch (Exception e) { return false; } });
        post.followView.performClick();
        waitFor(() -> { try { return !follows("token-zahra", ZAHRA, NASIR); } catch (Exception e) { return false; } });
        // After the unfollow, the post's own copy of its author must show not following too.
        assertFalse(post.post.getUser().isFollowing());

        // the follow button on a post card (here in Nasir's post list)
        View card = row(profile.newsFeedRecycler, 0).findViewById(R.id.ivFollow);
        assertEquals(View.VISIBLE, card.getVisibility());
        card.performClick();
        waitFor(() -> { try { return follows("token-zahra", ZAHRA, NASIR); } catch (Exception e) { return false; } });
        card.performClick();
        waitFor(() -> { try { return !follows("token-zahra", ZAHRA, NASIR); } catch (Exception e) { return false; } });

        // Switching the session mid-test lets the official profile be checked as a user who
        // already follows it.
        signInAs(AHMAD, "token-ahmad", "Ahmad", "12");
        UserProfileActivity official = open(UserProfileActivity.class, profileIntent(UserProfileActivity.class, OFFICIAL, "Milera"));
        waitFor(() -> official.viewModel.filter.isFollowing());
        // Once followed, the follow and challenge buttons on the official profile are both hidden.
        assertEquals(View.GONE, official.followButton.getVisibility());
        assertEquals(View.GONE, official.challengeButton.getVisibility());
    }

    /** J36: my profile (as Settings and my post's name start it) with my stats and my posts. */
    @Test
    public void myProfileAndMyPosts() {
        signInAs(AHMAD, "token-ahmad", "Ahmad", "12");
        ProfileActivity profile = open(ProfileActivity.class, profileIntent(ProfileActivity.class, AHMAD, "Ahmad"));
        waitFor(() -> profile.postAdapter.getItemCount() == 3);
        // The header shows the full name "Ahmad Karimi", not the first name passed to signInAs.
        assertEquals("Ahmad Karimi", profile.nameText.getText().toString());
        assertTrue(profile.postsText.getText().toString().endsWith("\n3"));
        assertTrue(profile.followersText.getText().toString().endsWith("\n1"));

        // This is the same refresh reset as J34, but ProfileActivity's view model uses its own
        // field names, page and isBusy.
        profile.viewModel.page = 3; // as after paging through two more pages
        profile.onRefresh(); // pull to refresh: the first page again, and paging from there
        waitFor(() -> !profile.viewModel.isBusy && profile.viewModel.page == 1);
    }

    /** J37: avatar → camera; the camera writes the photo to the file it was given; upload, then userUpdate with its path. */
    @Test
    public void changeMyProfilePicture() throws Exception {
        signInAs(AHMAD, "token-ahmad", "Ahmad", "12");
        // Both permissions are granted up front, so the camera choice goes straight to the camera
        // intent with no permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ProfileActivity profile = open(ProfileActivity.class, profileIntent(ProfileActivity.class, AHMAD, "Ahmad"));
        waitFor(() -> profile.postAdapter.getItemCount() == 3);

        profile.profilePicture.performClick();
        // The avatar click opens a popup of picture sources; the camera item is picked from it.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertNotNull(popup);
        popup.getContentView().findViewById(R.id.iPickCamera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(321, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera intent names the file to write through EXTRA_OUTPUT. An 800×600 JPEG is
        // written there, as a camera app would, before the result comes back.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(output.getPath());
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", photo);

        // Sending RESULT_OK for request 321 makes the app read that file and upload it.
        shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        // the app keeps one picture setting: the thumb_ copy the server made next to the upload
        waitFor(() -> prefs.getUserThumbUrl() != null && prefs.getUserThumbUrl().contains("public/uploads/images/thumb_"));
        String path = server("token-ahmad", "getUserProfile", "{\"user_id\":\"" + AHMAD + "\"}")
                .getJSONObject("data").getJSONObject("userProfile").getJSONObject("user").getString("thumb_url");
        // The thumb URL is the server's base URL plus the stored path, with its first "images/"
        // turned into "images/thumb_". For example, public/uploads/images/p.jpg becomes
        // public/uploads/images/thumb_p.jpg.
        assertEquals(server.baseUrl() + path.replaceFirst("images/", "images/thumb_"), prefs.getUserThumbUrl());
    }

    /** J38: my profile's edit button → EditProfileActivity; the new names are saved on the server and in the session. */
    @Test
    public void editMyProfileDetails() throws Exception {
        signInAs(NASIR, "token-nasir", "Nasir", "");
        // The last name is set directly in prefs, so the edit form should prefill it next to the
        // signed-in first name.
        prefs.setUserLastName("Rahimi");
        ProfileActivity profile = open(ProfileActivity.class, profileIntent(ProfileActivity.class, NASIR, "Nasir"));
        profile.findViewById(R.id.btnEditProfile).performClick();
        EditProfileActivity edit = open(EditProfileActivity.class, started(profile, EditProfileActivity.class));
        assertEquals("Nasir", edit.firstNameEdit.getText().toString());
        assertEquals("Rahimi", edit.lastNameEdit.getText().toString());

        // An empty last name is refused: the screen stays open and nothing is saved.
        edit.lastNameEdit.setText("");
        edit.saveButton.performClick();
        assertFalse(edit.isFinishing());

        edit.firstNameEdit.setText("Nasir Ahmad");
        edit.lastNameEdit.setText("Rahimi");
        edit.saveButton.performClick();
        waitFor(edit::isFinishing);
        assertEquals("Nasir Ahmad", prefs.getUserName());
        // The display name is the first name, a space and the last name, both in the session and
        // on the server.
        assertEquals("Nasir Ahmad Rahimi", prefs.getUserDisplayName());
        assertEquals("Nasir Ahmad Rahimi", server("token-nasir", "getUserProfile", "{\"user_id\":\"" + NASIR + "\"}")
                .getJSONObject("data").getJSONObject("userProfile").getJSONObject("user").getString("display_name"));
    }

    /** J39: recommendations (started by its manifest entry) list whom I don't follow; following one, then skip to the main screen. */
    @Test
    public void friendRecommendationsAndFollowing() throws Exception {
        signInAs(AHMAD, "token-ahmad", "Ahmad", "12");
        RecommendedFriendsActivity friends = open(RecommendedFriendsActivity.class, new Intent(app, RecommendedFriendsActivity.class));
        waitFor(() -> friends.viewModel.loaded && friends.adapter.getItemCount() > 0);
        int nasir = -1;
        // The list must leave out Zahra, whom Ahmad follows (J34 relies on that), and must contain
        // Nasir. His row index is kept for the click.
        for (int i = 0; i < friends.adapter.getItemCount(); i++) {
            assertFalse(friends.adapter.getItem(i).getId().equals(ZAHRA));
            if (friends.adapter.getItem(i).getId().equals(NASIR)) nasir = i;
        }
        assertTrue(nasir >= 0);
        // The lambda below needs a final copy of the index.
        final int row = nasir;
        row(friends.recyclerView, row).findViewById(R.id.btnFriendRequest).performClick();
        waitFor(() -> friends.adapter.getItem(row).isFollowing());
        assertTrue(follows("token-ahmad", AHMAD, NASIR));
        // The follow is undone directly on the server, so the test leaves Ahmad's follows as it
        // found them.
        server("token-ahmad", "followUnfollow", "{\"option\":\"0\",\"user_id\":\"" + AHMAD + "\",\"follower_id\":\"" + NASIR + "\"}");

        // Skip opens the main screen and records that the recommendations were shown, so they are
        // not offered again.
        shadowOf(friends).clickMenuItem(R.id.action_skip);
        started(friends, MainActivity.class);
        assertTrue(prefs.isRecommendedFriendsShowed());
    }

    /** J40: the ranking (main menu tile, no extras): my rank in the header, the list by score, a 3+ letter search, a row opens that profile. */
    @Test
    public void rankingAndItsSearch() {
        signInAs(AHMAD, "token-ahmad", "Ahmad", "12");
        RankingActivity ranking = open(RankingActivity.class, new Intent(app, RankingActivity.class));
        // Three conditions are needed at once: the header's data, at least three rows, and no load
        // in progress.
        waitFor(() -> ranking.myRanking != null && ranking.rankings.size() >= 3 && !ranking.loadingRankings);
        assertEquals("Ahmad Karimi", ranking.profileName.getText().toString());
        assertEquals("120", ranking.pointsText.getText().toString());
        // The list is ordered by score, so Zahra is first.
        assertEquals(ZAHRA, ranking.rankings.get(0).getId());

        // "Na" is under three letters. The wait only lets any load finish; "nasir" then filters
        // the list down to one row.
        ranking.onQueryTextChange("Na");
        waitFor(() -> !ranking.loadingRankings);
        ranking.onQueryTextChange("nasir");
        waitFor(() -> !ranking.loadingRankings && ranking.rankings.size() == 1);
        assertEquals(NASIR, ranking.rankings.get(0).getId());

        View first = row(ranking.rankingsList, 0);
        long t = SystemClock.uptimeMillis();
        float x = first.getLeft() + 10, y = first.getTop() + 10;
        // The row is clicked by a touch down and a touch up dispatched to the list, 50 ms apart,
        // at a point 10 px inside the first row's top-left corner.
        ranking.rankingsList.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        ranking.rankingsList.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(NASIR, ((UserProfile2) started(ranking, UserProfileActivity.class).getBundleExtra("mBundle")
                .getParcelable("user")).getId());

        // Tapping my own name in the header opens my profile, not UserProfileActivity.
        ranking.profileName.performClick();
        started(ranking, ProfileActivity.class);
    }

    /** J41: a friend row of MessagesFragment opens the conversation: mBundle {message: the friend's name} titles it. */
    @Test
    public void directMessagesOpenWithTheFriendsName() {
        signInAs(AHMAD, "token-ahmad", "Ahmad", "12");
        Bundle bundle = new Bundle();
        bundle.putString("message", "Dawood");
        MessageActivity chat = open(MessageActivity.class, new Intent(app, MessageActivity.class).putExtra("mBundle", bundle));
        // A bundle holding only a message string is enough for the chat to start; that string
        // becomes the title.
        assertFalse(chat.isFinishing());
        assertEquals("Dawood", ((TextView) chat.findViewById(R.id.title)).getText().toString());

        // the picture button lists the device's pictures with their paths
        Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        chat.pickImageButton.performClick();
        waitFor(() -> chat.images.size() == 1);
        assertEquals("/sdcard/DCIM/exam.jpg", chat.images.get(0).getPath());
    }

    /** The device's picture store: the columns asked for, and without a projection its own order. */
    public static class Pictures extends android.content.ContentProvider {
        /**
         * Returning true makes the provider usable as soon as it is created.
         */
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query gets this one row, whatever its uri, selection or order.
            java.util.Map<String, Object> row = java.util.Map.of("_id", 1, "_display_name", "exam.jpg", "_size", 2048,
                    "_data", "/sdcard/DCIM/exam.jpg", "date_modified", 1700000000);
            // With no projection, all five columns come back in this order. Otherwise only the
            // requested columns come back, in the caller's order.
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection != null ? projection
                    : new String[]{"_id", "_display_name", "_size", "_data", "date_modified"});
            android.database.MatrixCursor.RowBuilder values = cursor.newRow();
            // Each column takes its value from the map, and a column the map lacks gets null. For
            // example, projection {"_data"} gives one row with "/sdcard/DCIM/exam.jpg".
            for (String column : cursor.getColumnNames()) values.add(row.get(column));
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * Insert, delete and update change nothing and report no rows; the store is read-only.
         */
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }
}
