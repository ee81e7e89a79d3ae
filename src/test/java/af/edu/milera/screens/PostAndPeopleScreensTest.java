package af.edu.milera.screens;

import static af.edu.milera.screens.ComposerAndProfileFormScreensTest.myPost;
import static af.edu.milera.screens.ComposerAndProfileFormScreensTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import af.edu.milera.R;
import af.edu.milera.activities.PostActivity;
import af.edu.milera.activities.ProfileActivity;
import af.edu.milera.activities.RankingActivity;
import af.edu.milera.activities.RecommendedFriendsActivity;
import af.edu.milera.activities.SearchUsersActivity;
import af.edu.milera.activities.UserProfileActivity;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import app.model.Post;
import app.model.UserProfile2;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The post and people screens: each opens as its caller starts it and, with no server
 * reachable, shows its own network-error state. They name the main screen (NewsFeedFragment,
 * MainActivity) and ChallengeSourcesActivity, so they run once those are in the build.
 */
@RunWith(RobolectricTestRunner.class)
public class PostAndPeopleScreensTest extends OfflineScreenTest {

    private String networkProblem;

    @Before
    public void setUp() {
        networkProblem = app.getString(R.string.network_problem_try_again);
    }

    private void assertShows(Activity activity, int textId) {
        TextView message = activity.findViewById(textId);
        assertTrue(activity.getClass().getSimpleName() + " shows the network error",
                waitFor(() -> networkProblem.equals(message.getText().toString())));
    }

    private static Bundle userBundle(String id, String name) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("user", new UserProfile2(id, name, ""));
        return bundle;
    }

    /** The feed card passes mBundle/post and postPosition; the comments fail to load offline. */
    @Test
    public void postShowsThePostAndTheCommentsError() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putParcelable("post", myPost());
        bundle.putInt("postPosition", 3);
        PostActivity activity = open(PostActivity.class, bundle);
        assertEquals("Hello class", ((TextView) activity.findViewById(R.id.tvPostText)).getText().toString());
        assertShows(activity, R.id.tvError);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutError).getVisibility());
    }

    /** J24: a confirmed delete returns what the feed reads: RESULT_OK, "postPosition" and "post". */
    @Test
    public void deletedPostReturnsTheFeedsKeys() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putParcelable("post", myPost());
        bundle.putInt("postPosition", 3);
        PostActivity activity = open(PostActivity.class, bundle);
        Intent reply = new Intent("af.edu.milera.ResponseReceiverPostDetails");
        reply.putExtra("type", 7);
        reply.putExtra("response", "{\"success\":true,\"message\":\"deleted\"}");
        activity.responseReceiver.onReceive(activity, reply);
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(3, shadow.getResultIntent().getIntExtra("postPosition", -1));
        Post returned = shadow.getResultIntent().getParcelableExtra("post");
        assertNotNull(returned);
        assertEquals("p1", returned.getPostId());
    }

    /** Settings and the feed pass my own profile under mBundle/user. */
    @Test
    public void myProfileShowsNameAndNetworkError() {
        ProfileActivity activity = open(ProfileActivity.class, userBundle("u1", "Ahmad"));
        assertFalse(activity.isFinishing());
        assertShows(activity, R.id.tvRspText);
    }

    /** J24 on my profile: the post screen's delete result drops the post from my list. */
    @Test
    public void myProfileDropsADeletedPost() throws Exception {
        ProfileActivity activity = open(ProfileActivity.class, userBundle("u1", "Ahmad"));
        activity.viewModel.addAllFlashcards(java.util.Arrays.asList(myPost(), myPost()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, activity.postAdapter.getItemCount());
        Intent result = new Intent().putExtra("post_id", "p1").putExtra("postPosition", 0).putExtra("post", myPost());
        activity.onActivityResult(163, Activity.RESULT_OK, result);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, activity.postAdapter.getItemCount());
    }

    /** The feed and search pass another user's profile under mBundle/user. */
    @Test
    public void userProfileShowsNetworkError() {
        UserProfileActivity activity = open(UserProfileActivity.class, userBundle("u2", "Hamid"));
        assertFalse(activity.isFinishing());
        assertShows(activity, R.id.tvRspText);
    }

    /** MainActivity's ranking tile: no extras. */
    @Test
    public void rankingShowsNetworkError() {
        assertShows(open(RankingActivity.class, null), R.id.tvRspText);
    }

    /** The feed's search button: no extras; a search fails offline. */
    @Test
    public void searchUsersShowsNetworkError() {
        SearchUsersActivity activity = open(SearchUsersActivity.class, null);
        activity.onQueryTextSubmit("Hamid");
        assertShows(activity, R.id.tvRspText);
    }

    /** Started with no extras; the list stays empty and the screen stays open offline. */
    @Test
    public void recommendedFriendsOpens() {
        RecommendedFriendsActivity activity = open(RecommendedFriendsActivity.class, null);
        waitFor(() -> false);
        assertFalse(activity.isFinishing());
    }
}
