/*
 * Runs the feed tab of MainActivity through Robolectric against a running server, checking each
 * action both in the ModuleListState view model and in the post as getPostById returns it. Each
 * test first calls openFeed, which signs in, builds MainActivity and fills the main, feed and vm
 * fields that the other helpers read. find pages through the feed by scrolling to its end until a
 * post id is loaded, and card lays the list out so a given position has a view holder to tap.
 * Screens started for a result are built from their recorded intent by follow, and their result is
 * passed back to main by deliver. Tests run in name order because later ones depend on posts that
 * earlier ones create, edit or delete on the same server.
 */
package af.edu.milera.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import af.edu.milera.R;
import af.edu.milera.ServerTest;
import af.edu.milera.activities.EditPostActivity1;
import af.edu.milera.activities.MainActivity;
import af.edu.milera.activities.NewPostActivity1;
import af.edu.milera.activities.PostActivity;
import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import app.fragments.NewsFeedFragment;
import app.fragments.SharePostDialog;
import app.model.ActionType;
import app.model.FileAttachment2;
import app.model.Post;
import app.viewmodel.ModuleListState;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J17–J32: the news feed and posts, from the main screen's feed tab against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // one server a class: j23 edits the post j24 then deletes
public class FeedJobsTest extends ServerTest {

    /**
     * Fixed user ids; NASIR's session is used for the poll vote and the follow so those act as a
     * user other than AHMAD.
     */
    static final String AHMAD = "5e1000000000000000000001", NASIR = "5e1000000000000000000003";
    /**
     * main, feed and vm stay null until openFeed runs, so every test calls it before using any
     * helper.
     */
    private MainActivity main;
    private NewsFeedFragment feed;
    private ModuleListState vm;

    @Before
    public void grant() {
        // Granted before each test so the composer's camera, gallery and file steps are not held
        // up by permission checks.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
    }

    /** MainActivity as the sign-in flow leaves it; its first tab is the feed, which loads page 1. */
    private void openFeed(String id, String token, String name) {
        signInAs(id, token, name, "12");
        // Set before the activity is built, so MainActivity reads the showcase as already shown.
        prefs.setShowcaseShown(true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        feed = (NewsFeedFragment) main.fragments.get(0);
        // ViewModelProvider keyed on main returns the ModuleListState already held for that
        // activity, so the test reads the same posts, page and loading flags the feed fills.
        vm = new ViewModelProvider(main).get(ModuleListState.class);
        // The first page must be loaded and no load still running before a test touches the list.
        waitFor(() -> vm.postsLoaded && !vm.postsLoading);
    }

    private RecyclerView.ViewHolder card(RecyclerView list, int position) {
        // Scroll first, then lay out, because findViewHolderForAdapterPosition only returns a
        // holder for a position that has been laid out; the assertion names the position when none
        // is found.
        list.scrollToPosition(position);
        layout(list);
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(position);
        assertNotNull("card " + position, h);
        return h;
    }

    private static void layout(View v) {
        // An exact 1080 by 1920 size, so the list measures and places its children without
        // depending on the screen's own layout pass.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }

    private RecyclerView feedList() {
        return main.findViewById(R.id.rvNewsFeeds);
    }

    private int indexOf(String postId) {
        // Index of the post in vm.posts by id, or -1 when it is not loaded.
        for (int i = 0; i < vm.posts.size(); i++) if (postId.equals(vm.posts.get(i).getId())) return i;
        return -1;
    }

    /** Scrolls to the end of the feed and lets it load the next page until the post is there. */
    private int find(String postId) throws Exception {
        // Example: with 20 posts loaded and the id missing, it lays out position 19, signals idle,
        // waits and expects more than 20 posts before checking again.
        while (indexOf(postId) < 0) {
            int n = vm.posts.size();
            // A full last page is required before asking for another: 10 or 20 posts pass, while
            // 17 or 0 fail at once instead of waiting for a page the server will not send.
            assertTrue("no further page for " + postId, n > 0 && n % 10 == 0);
            card(feedList(), n - 1);
            // dispatchOnScrollStateChanged is not public, so it is called through reflection to
            // tell the list's scroll listeners that scrolling has stopped at the end.
            java.lang.reflect.Method idle = RecyclerView.class.getDeclaredMethod("dispatchOnScrollStateChanged", int.class);
            idle.setAccessible(true);
            idle.invoke(feedList(), RecyclerView.SCROLL_STATE_IDLE);
            waitFor(() -> !vm.morePostsLoading);
            // The new page must have added posts; otherwise the loop would repeat forever.
            assertTrue("no more posts for " + postId, vm.posts.size() > n);
        }
        return indexOf(postId);
    }

    /** The post as the server holds it (getPostById, as the post screen asks for it). */
    private JSONObject serverPost(String postId, String token) throws Exception {
        // Reads the post straight from the server with the API key and the given user's token,
        // independent of the app's own copy.
        HttpURLConnection c = (HttpURLConnection) new URL(server.apiUrl() + "getPostById/" + postId).openConnection();
        c.setRequestProperty("apiKey", server.apiKey());
        c.setRequestProperty("token", token);
        try (InputStream in = c.getInputStream()) {
            JSONObject o = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // Returns null when the server answers success false, which the delete checks rely on
            // to prove a post is gone.
            return o.getBoolean("success") ? o.getJSONObject("data").getJSONObject("post") : null;
        }
    }

    /** Starts the activity the feed (or a screen) asked for with startActivityForResult, as the platform would. */
    private <T extends Activity> T follow(Activity from, Class<T> cls, Intent[] started) {
        // Takes the next intent started for a result from the given activity, checks its target
        // class and keeps it in started[0], since the result must later be matched to that same
        // intent.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        started[0] = intent;
        // Builds and sets up the target activity from that intent, the way the platform would
        // start it.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private void deliver(Intent started, Activity finished) {
        // Hands the finished screen's result code and data to main as the answer to the stored
        // intent; the trivial wait then lets main's result handling finish before the checks.
        shadowOf(main).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        waitFor(() -> true);
    }

    private PostActivity openPost(String postId, Intent[] started) throws Exception {
        int pos = find(postId);
        // Tapping the post's text on its card is what opens PostActivity for that post.
        card(feedList(), pos).itemView.findViewById(R.id.tvPostText).performClick();
        return follow(main, PostActivity.class, started);
    }

    private static void yes() {
        // The confirmation is taken as the latest dialog; the assertion fails with a message when
        // none was shown.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("the yes/no dialog", d);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void j17FeedPagesAndRefreshes() throws Exception {
        openFeed(AHMAD, "token-ahmad", "Ahmad");
        // The first page holds exactly 10 posts, the page size that find also relies on.
        assertEquals(10, vm.posts.size());
        RecyclerView list = feedList();
        card(list, vm.posts.size() - 1);
        java.lang.reflect.Method idle = RecyclerView.class.getDeclaredMethod("dispatchOnScrollStateChanged", int.class);
        idle.setAccessible(true);
        idle.invoke(list, RecyclerView.SCROLL_STATE_IDLE);
        // Scrolling to the last card and signalling idle loads page 2.
        waitFor(() -> vm.posts.size() > 10 && !vm.morePostsLoading);
        assertEquals(2, vm.page);
        // Refreshing drops back to a single page of 10 and to page 1.
        feed.onRefresh();
        waitFor(() -> vm.posts.size() == 10 && !vm.postsLoading);
        assertEquals(1, vm.page);
    }

    @Test
    public void j18WeeklyMessageAndChallengeStrip() {
        openFeed(AHMAD, "token-ahmad", "Ahmad");
        TextView message = main.findViewById(R.id.tvActiveMessage);
        // The weekly message must have text before its toggle is tapped.
        waitFor(() -> message.getText().length() > 0);
        main.findViewById(R.id.ivToggleActiveMessage).performClick();
        waitFor(() -> vm.followersLoaded && vm.modules.size() > 0);
        RecyclerView strip = main.findViewById(R.id.rvFriendsToChallenge);
        assertEquals(View.VISIBLE, strip.getVisibility());
        // the adapter reads users, the fragment fills modules: one list
        assertEquals(vm.modules.size(), strip.getAdapter().getItemCount());
        assertEquals(vm.users.size(), strip.getAdapter().getItemCount());
    }

    @Test
    public void j19j20TextAndPollPostsWithTheComposerChecks() throws Exception {
        openFeed(AHMAD, "token-ahmad", "Ahmad");
        Intent[] started = new Intent[1];
        main.findViewById(R.id.newPost).performClick();
        NewPostActivity1 composer = follow(main, NewPostActivity1.class, started);
        composer.findViewById(R.id.ivAddPost).performClick();
        // An empty text is refused with a toast and the composer stays open.
        assertEquals(app.getString(R.string.please_fill_the_fields), ShadowToast.getTextOfLatestToast());
        ((EditText) composer.findViewById(R.id.etPostText)).setText("My first post");
        composer.findViewById(R.id.ivAddPost).performClick();
        waitFor(composer::isFinishing);
        // The composer's result reaches main, after which the new post must be first both in
        // vm.posts and on the server.
        deliver(started[0], composer);
        assertEquals("My first post", vm.posts.get(0).getText());
        assertEquals("My first post", serverPost(vm.posts.get(0).getId(), "token-ahmad").getString("text"));

        main.findViewById(R.id.newPost).performClick();
        NewPostActivity1 poll = follow(main, NewPostActivity1.class, started);
        // ivPoll switches the composer to a poll, where the text and one choice are not enough: a
        // second choice is needed.
        poll.findViewById(R.id.ivPoll).performClick();
        ((EditText) poll.findViewById(R.id.etPostText)).setText("Best subject?");
        ((EditText) poll.findViewById(R.id.etChoice1)).setText("Maths");
        poll.findViewById(R.id.ivAddPost).performClick();
        assertEquals(app.getString(R.string.please_fill_the_fields), ShadowToast.getTextOfLatestToast());
        ((EditText) poll.findViewById(R.id.etChoice2)).setText("Physics");
        poll.findViewById(R.id.ivAddPost).performClick();
        waitFor(poll::isFinishing);
        deliver(started[0], poll);
        JSONObject p = serverPost(vm.posts.get(0).getId(), "token-ahmad");
        // Post type 1 with both choices stored.
        assertEquals(1, p.getInt("post_type"));
        assertEquals(2, p.getJSONArray("choices").length());
    }

    @Test
    public void j21j22ImageAndFilePostsUploadThenPost() throws Exception {
        openFeed(AHMAD, "token-ahmad", "Ahmad");
        Intent[] started = new Intent[1];
        // The image is written to the app's cache directory so its path can be handed to the
        // composer as a picked file.
        File image = new File(app.getCacheDir(), "photo.png");
        Files.write(image.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        main.findViewById(R.id.newPost).performClick();
        NewPostActivity1 composer = follow(main, NewPostActivity1.class, started);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        composer.findViewById(R.id.ivCamera).performClick(); // J21: the camera first turns a fresh composer to images
        // The camera tap leaves the composer in mode 3.
        assertEquals(3, composer.viewModel.composerMode);
        composer.findViewById(R.id.ivGallery).performClick();
        ArrayList<FileAttachment2> picked = new ArrayList<>();
        picked.add(new FileAttachment2(Uri.fromFile(image), image.getAbsolutePath(), "image/png"));
        composer.onImagesPicked(picked); // what the gallery sheet hands back
        composer.findViewById(R.id.ivAddPost).performClick();
        waitFor(composer::isFinishing);
        deliver(started[0], composer);
        // An image post is stored with post type 3.
        JSONObject p = serverPost(vm.posts.get(0).getId(), "token-ahmad");
        assertEquals(3, p.getInt("post_type"));
        // images_url holds a path relative to the server's base URL; a 200 response shows the
        // uploaded file is served.
        String served = p.getJSONArray("images_url").getString(0);
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + served).openConnection();
        assertEquals(200, c.getResponseCode());

        File doc = new File(app.getCacheDir(), "notes.pdf");
        Files.write(doc.toPath(), "%PDF-1.4 notes".getBytes(StandardCharsets.UTF_8));
        main.findViewById(R.id.newPost).performClick();
        NewPostActivity1 files = follow(main, NewPostActivity1.class, started);
        files.findViewById(R.id.ivAttachDocs).performClick();
        // The file picker is started for a result; the test answers it with RESULT_OK and the
        // document's file Uri, as the picker would.
        Intent pick = shadowOf(files).getNextStartedActivityForResult().intent;
        shadowOf(files).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
        files.findViewById(R.id.ivAddPost).performClick();
        waitFor(files::isFinishing);
        deliver(started[0], files);
        p = serverPost(vm.posts.get(0).getId(), "token-ahmad");
        // A file post is stored with post type 4 and one file.
        assertEquals(4, p.getInt("post_type"));
        assertEquals(1, p.getJSONArray("files_url").length());
    }

    @Test
    public void j23EditMyPost() throws Exception {
        openFeed(AHMAD, "token-ahmad", "Ahmad");
        int pos = find("5f2000000000000000000010");
        // The edit action is sent to the feed directly with the post's position and id, as its
        // action menu would.
        feed.onPostActionSelected(ActionType.EDIT, pos, "5f2000000000000000000010");
        Intent[] started = new Intent[1];
        EditPostActivity1 edit = follow(main, EditPostActivity1.class, started);
        ((EditText) edit.findViewById(R.id.etPostText)).setText("Biology notes updated");
        edit.findViewById(R.id.ivAddPost).performClick();
        waitFor(edit::isFinishing);
        deliver(started[0], edit);
        // After the result is delivered, the edited text must appear in the feed's copy and on the
        // server.
        assertEquals("Biology notes updated", vm.posts.get(indexOf("5f2000000000000000000010")).getText());
        assertEquals("Biology notes updated", serverPost("5f2000000000000000000010", "token-ahmad").getString("text"));
    }

    @Test
    public void j23EditMyFilePostWhoseFileNameHasNoExtension() throws Exception {
        JSONObject file = new JSONObject().put("path", "public/uploads/files/syllabus").put("originalname", "syllabus").put("mimetype", "*/*").put("size", 5);
        String id = http("POST", "token-ahmad", "post/" + AHMAD, new JSONObject().put("post_type", 4).put("text", "Syllabus").put("files_url", new org.json.JSONArray().put(file)))
                .getJSONObject("data").getString("_id");
        openFeed(AHMAD, "token-ahmad", "Ahmad");
        feed.onPostActionSelected(ActionType.EDIT, find(id), id);
        EditPostActivity1 edit = follow(main, EditPostActivity1.class, new Intent[1]);
        // The edit screen must still load that single file into its view model.
        assertEquals(1, edit.viewModel.files.size());
        http("DELETE", "token-ahmad", "deletePost/" + id, null); // later cases open the newest file post
    }

    @Test
    public void j24DeleteMyPostFromTheFeedAndFromThePostScreen() throws Exception {
        openFeed(AHMAD, "token-ahmad", "Ahmad");
        // The position and the list size are read before deleting, so exactly one post must
        // disappear.
        int at = find("5f2000000000000000000006"), before = vm.posts.size();
        feed.onPostActionSelected(ActionType.DELETE, at, "5f2000000000000000000006");
        // Deleting asks for confirmation first.
        yes();
        waitFor(() -> indexOf("5f2000000000000000000006") < 0);
        assertEquals(before - 1, vm.posts.size());
        // The server must no longer return the post, so serverPost gives null.
        assertEquals(null, serverPost("5f2000000000000000000006", "token-ahmad"));

        Intent[] started = new Intent[1];
        // Opens the post edited by j23EditMyPost, which sorts before this test.
        PostActivity screen = openPost("5f2000000000000000000010", started);
        int shown = vm.posts.size();
        // The post screen deletes using its own postPosition, and its result must remove the same
        // post from the feed after deliver.
        screen.onPostActionSelected(ActionType.DELETE, screen.postPosition, "5f2000000000000000000010");
        yes();
        waitFor(screen::isFinishing);
        deliver(started[0], screen);
        assertEquals(-1, indexOf("5f2000000000000000000010"));
        assertEquals(shown - 1, vm.posts.size());
        assertEquals(null, serverPost("5f2000000000000000000010", "token-ahmad"));
    }

    @Test
    public void j25LikeAndUnlike() throws Exception {
        openFeed(AHMAD, "token-ahmad", "Ahmad");
        String id = "5f2000000000000000000008";
        View likes = card(feedList(), find(id)).itemView.findViewById(R.id.tvNumLikes);
        likes.performClick();
        waitFor(() -> {
            // Server errors while polling count as not yet, so the wait keeps trying.
            try { return serverPost(id, "token-ahmad").getJSONArray("likes").length() == 1; } catch (Exception e) { return false; }
        });
        waitFor(() -> vm.posts.get(indexOf(id)).getLikes().size() == 1); // the app's own copy, which the next tap reads
        // The card is fetched again before the second tap, which must take the like count back to
        // 0.
        likes = card(feedList(), indexOf(id)).itemView.findViewById(R.id.tvNumLikes);
        likes.performClick();
        waitFor(() -> {
            try { return serverPost(id, "token-ahmad").getJSONArray("likes").length() == 0; } catch (Exception e) { return false; }
        });
    }

    @Test
    public void j26VoteInAPoll() throws Exception {
        openFeed(NASIR, "token-nasir", "Nasir");
        int pos = find("5f2000000000000000000003");
        RecyclerView options = card(feedList(), pos).itemView.findViewById(R.id.rvPollOptions);
        layout(options);
        // NASIR taps option 2 of the poll; layout is needed first so the option rows exist.
        options.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.layoutPollOption).performClick();
        waitFor(() -> {
            // The poll already holds one selection, so NASIR's vote makes 2, and the second entry
            // must be choice 2.
            try { return serverPost("5f2000000000000000000003", "token-nasir").getJSONArray("selected_choice").length() == 2; } catch (Exception e) { return false; }
        });
        JSONObject vote = serverPost("5f2000000000000000000003", "token-nasir").getJSONArray("selected_choice").getJSONObject(1);
        assertEquals(2, vote.getInt("choice_index"));
    }

    @Test
    public void j27ShareFromTheFeedAndFromThePostScreen() throws Exception {
        openFeed(AHMAD, "token-ahmad", "Ahmad");
        String id = "5f2000000000000000000007";
        card(feedList(), find(id)).itemView.findViewById(R.id.tvNumShares).performClick();
        waitFor(() -> true);
        // The feed shows the share dialog in its child fragment manager under the class's simple
        // name.
        SharePostDialog dialog = (SharePostDialog) feed.getChildFragmentManager().findFragmentByTag(SharePostDialog.class.getSimpleName());
        assertNotNull(dialog);
        dialog.getDialog().findViewById(R.id.btnShareNow).performClick();
        waitFor(() -> {
            try { return serverPost(id, "token-ahmad").getInt("number_of_shares") == 1; } catch (Exception e) { return false; }
        });

        PostActivity screen = openPost(id, new Intent[1]);
        screen.numSharesView.performClick();
        waitFor(() -> true);
        // From the post screen the dialog sits in the activity's fragment manager under
        // SharePostDialog.TAG, and a share with text raises the count to 2.
        SharePostDialog second = (SharePostDialog) screen.getSupportFragmentManager().findFragmentByTag(SharePostDialog.TAG);
        assertNotNull(second);
        ((EditText) second.getDialog().findViewById(R.id.etShareText)).setText("read this");
        second.getDialog().findViewById(R.id.btnShareNow).performClick();
        waitFor(() -> {
            try { return serverPost(id, "token-ahmad").getInt("number_of_shares") == 2; } catch (Exception e) { return false; }
        });
    }

    @Test
    public void j28j29j30ReadCommentAndSticker() throws Exception { // J29: a comment of spaces is not sent
        openFeed(AHMAD, "token-ahmad", "Ahmad");
        PostActivity screen = openPost("5f2000000000000000000002", new Intent[1]);
        // The post starts with one comment.
        waitFor(() -> screen.comments.size() == 1);
        assertEquals("I am!", screen.comments.get(0).getText());

        EditText box = screen.findViewById(R.id.etComment);
        box.setText("   ");
        // The comment of spaces is tapped before the real one, so only one comment must be added
        // by the two taps.
        screen.findViewById(R.id.ivComment).performClick();
        box.setText("Me too");
        screen.findViewById(R.id.ivComment).performClick();
        waitFor(() -> screen.comments.size() == 2);
        // The newest comment is at index 0.
        assertEquals("Me too", screen.comments.get(0).getText());

        screen.stickerIcon.performClick(); // the comment rows reuse the id ivSticker
        RecyclerView stickers = screen.findViewById(R.id.rvStickers);
        // The sticker list must have its 2 stickers before one is tapped; picking one adds a third
        // comment, counted by the server too.
        waitFor(() -> stickers.getAdapter() != null && stickers.getAdapter().getItemCount() == 2);
        layout(stickers);
        stickers.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageView).performClick();
        waitFor(() -> screen.comments.size() == 3);
        assertEquals(3, serverPost("5f2000000000000000000002", "token-ahmad").getInt("number_of_comments"));
    }

    private int firstOfType(int type) {
        // First position holding a post of the given type; fails the test when none is loaded.
        for (int i = 0; i < vm.posts.size(); i++) if (vm.posts.get(i).getPostType() == type) return i;
        throw new AssertionError("no post of type " + type);
    }

    /** After j21j22: the file chip of the file post downloads the file from the server and opens it. */
    @Test
    public void j31DownloadAndOpenAnAttachment() {
        openFeed(AHMAD, "token-ahmad", "Ahmad");
        // The file post from j21j22 is the first post of type 4 in the feed.
        RecyclerView files = card(feedList(), firstOfType(4)).itemView.findViewById(R.id.rvFiles);
        layout(files);
        files.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivFileRemoveDownload).performClick();
        File saved = new File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "notes.pdf");
        // The download is written to the app's external downloads directory under the file's
        // original name and is complete once its length equals the uploaded text's length.
        waitFor(() -> saved.length() == "%PDF-1.4 notes".length());
        // peek does not consume the recorded start, so the next line can still take it and check
        // it is an ACTION_VIEW.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
    }

    /** After j21j22: tapping an image of the image post opens the full-screen preview with the served image. */
    @Test
    public void j32ViewImagesFullScreen() {
        openFeed(AHMAD, "token-ahmad", "Ahmad");
        // The image post from j21j22 is the first post of type 3.
        RecyclerView images = card(feedList(), firstOfType(3)).itemView.findViewById(R.id.layoutImages);
        layout(images);
        images.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageView).performClick();
        Intent preview = shadowOf(main).getNextStartedActivity();
        assertEquals(com.himangi.imagepreview.ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The preview intent must carry a list with the post's single image.
        ArrayList<?> list = (ArrayList<?>) preview.getSerializableExtra(com.himangi.imagepreview.ImagePreviewActivity.IMAGE_LIST);
        assertEquals(1, list.size());
    }

    /** The follow button on a feed card sends followUnfollow (it only flipped local state before). */
    @Test
    public void followFromAFeedCard() throws Exception {
        openFeed(NASIR, "token-nasir", "Nasir");
        // NASIR taps the follow icon on the card of post 8; the server must then report NASIR as
        // following the given user.
        card(feedList(), find("5f2000000000000000000008")).itemView.findViewById(R.id.ivFollow).performClick();
        waitFor(() -> {
            try { return isFollowing(NASIR, "5e1000000000000000000002"); } catch (Exception e) { return false; }
        });
    }

    private boolean isFollowing(String me, String other) throws Exception {
        // Posts getUserProfile for other, with me as my_user_id, and reads
        // data.userProfile.isFollowing from the reply.
        HttpURLConnection c = (HttpURLConnection) new URL(server.apiUrl() + "getUserProfile").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("apiKey", server.apiKey());
        c.setRequestProperty("token", "token-nasir");
        c.getOutputStream().write(new JSONObject().put("user_id", other).put("my_user_id", me).toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data")
                    .getJSONObject("userProfile").getBoolean("isFollowing");
        }
    }
}
