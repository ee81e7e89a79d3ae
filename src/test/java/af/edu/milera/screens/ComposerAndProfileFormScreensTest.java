/*
 * Robolectric tests that start the new-post composer, both edit-post screens and the profile form
 * with the extras their callers pass, then click and check toasts, fields and busy flags. The base
 * class has already pointed the app at a server address nobody answers and signed in user "u1"
 * named "Ahmad"; setUp adds the remaining names. Each save or post click sets a busy flag at once,
 * and waitFor then runs the main looper until the failed request clears it. The static open and
 * myPost helpers are reused by PostAndPeopleScreensTest.
 */
package af.edu.milera.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import af.edu.milera.R;
import af.edu.milera.activities.EditPostActivity;
import af.edu.milera.activities.EditPostActivity1;
import af.edu.milera.activities.EditProfileActivity;
import af.edu.milera.activities.NewPostActivity1;
import af.edu.milera.utils.PrefManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import app.model.Post;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The post composers and the profile form: each opens as its caller starts it and, with
 * no server reachable, reports the failure on its own screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposerAndProfileFormScreensTest extends OfflineScreenTest {

    @Before
    public void setUp() {
        prefs.setUserLastName("Karimi");
        prefs.setUserDisplayName("Ahmad Karimi");
    }

    /**
     * Builds an explicit intent and drives the screen through create, start and resume with
     * setup(); a null bundle starts it with no extras at all.
     */
    static <T extends Activity> T open(Class<T> cls, Bundle bundle) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        // The screens read their arguments from one nested Bundle under "mBundle", not from
        // top-level extras.
        if (bundle != null) intent.putExtra("mBundle", bundle);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Builds the post through Post.parsePost from JSON shaped like a server reply, owned by user
     * "u1", the same id the base class signs in with; the edit tests expect its text "Hello class"
     * back in etPostText.
     */
    static Post myPost() throws Exception {
        JSONObject user = new JSONObject().put("_id", "u1").put("name", "Ahmad").put("last_name", "Karimi")
                .put("display_name", "Ahmad Karimi");
        return Post.parsePost(new JSONObject().put("_id", "p1").put("text", "Hello class").put("post_type", 2)
                .put("date", 1700000000000L).put("created", 1700000000000L).put("user_id", user)
                .put("number_of_likes", 2).put("number_of_comments", 0).put("number_of_shares", 0)
                .put("choices", new JSONArray()).put("selected_choice", new JSONArray()).put("likes", new JSONArray())
                .put("images_url", new JSONArray()).put("files_url", new JSONArray()).put("video_url", new JSONArray()));
    }

    /** NewsFeedFragment starts the composer with no extras; an empty post is refused. */
    @Test
    public void newPostComposerRefusesAnEmptyPost() {
        NewPostActivity1 activity = open(NewPostActivity1.class, null);
        // Fails if the composer finishes itself in onCreate because it found no extras.
        assertFalse(activity.isFinishing());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutPoll).getVisibility()); // a text post, no poll form
        // With etPostText still empty, the click is refused with a toast and no request is sent.
        activity.findViewById(R.id.ivAddPost).performClick();
        assertEquals(app.getString(R.string.please_fill_the_fields), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.etPostText)).setText("Hello class");
        activity.findViewById(R.id.ivAddPost).performClick();
        // The flag must already be set when the click returns; waitFor then polls for up to 15 s
        // until the offline request fails and clears it.
        assertTrue(activity.viewModel.isBusy);
        assertTrue(waitFor(() -> !activity.viewModel.isBusy));
        // A failed post must leave the composer open.
        assertFalse(activity.isFinishing());
    }

    /** The feed, ProfileActivity and PostActivity pass the post under mBundle/post. */
    @Test
    public void editPostOpensWithThePostText() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putParcelable("post", myPost());
        EditPostActivity1 activity = open(EditPostActivity1.class, bundle);
        assertFalse(activity.isFinishing());
        assertEquals("Hello class", ((EditText) activity.findViewById(R.id.etPostText)).getText().toString());

        // The older edit screen reads the same "post" key from the same bundle.
        EditPostActivity older = open(EditPostActivity.class, bundle);
        assertEquals("Hello class", ((EditText) older.findViewById(R.id.etPostText)).getText().toString());
    }

    /** ProfileActivity's edit button: the form is filled from the session; saving fails offline. */
    @Test
    public void editProfileSavesThroughUserUpdate() {
        EditProfileActivity activity = open(EditProfileActivity.class, null);
        // The first name comes from the session stored by the base class's signInAs, the last name
        // from setUp.
        assertEquals("Ahmad", ((TextView) activity.findViewById(R.id.etFirstName)).getText().toString());
        assertEquals("Karimi", ((TextView) activity.findViewById(R.id.etLastName)).getText().toString());

        ((EditText) activity.findViewById(R.id.etFirstName)).setText("");
        // An empty first name makes the save refuse with the same toast the composer uses.
        activity.findViewById(R.id.btnSaveProfile).performClick();
        assertEquals(app.getString(R.string.please_fill_the_fields), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.etFirstName)).setText("Hamid");
        activity.findViewById(R.id.btnSaveProfile).performClick();
        // The request has started before performClick returns, so isUpdating is already true.
        assertTrue(activity.isUpdating);
        assertTrue(waitFor(() -> !activity.isUpdating));
        assertEquals(app.getString(R.string.network_problem_try_again), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The stored name must still be "Ahmad" after the failed save, so the session is changed
        // only when the update succeeds.
        assertEquals("Ahmad", PrefManager.getInstance(app).getUserName());
    }
}
