/*
 * Robolectric tests that walk the institutions, majors and Kankor result screens against the test
 * server inherited from ServerTest, with the same user signed in before every test. Screens are
 * reached as a user reaches them: a click queues an intent, started() pops it and checks its
 * target, and the inherited start() builds the next activity from that intent so extras travel as
 * in the app. List taps go through touch(), which sends real down and up events to the list at an
 * item's centre once the item is laid out. Several tests reopen a list afterwards to confirm that
 * likes, comments, ratings and new institutions were kept by the server, not only shown on screen.
 */
package af.edu.milera.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import af.edu.milera.R;
import af.edu.milera.ServerTest;
import af.edu.milera.activities.CommentOnInstitutionActivity;
import af.edu.milera.activities.InstitutionDetailsActivity;
import af.edu.milera.activities.InstitutionsActivity;
import af.edu.milera.activities.KankorActivity;
import af.edu.milera.activities.KankorResultActivity;
import af.edu.milera.activities.KankorResultsActivity;
import af.edu.milera.activities.MainActivity;
import af.edu.milera.activities.MajorDetailsActivity;
import af.edu.milera.activities.MajorsActivity;
import af.edu.milera.activities.NewInstitutionActivity;
import af.edu.milera.activities.RateInstitutionActivity;
import af.edu.milera.activities.RegisterInstInfoActivity;
import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import com.google.android.material.textfield.TextInputLayout;
import app.model.Institute;
import java.io.FileOutputStream;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import app.fragments.LearningFragment;
import app.fragments.MajorCommentsFragment;
import app.model.StudentRecord;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** J68–J77: institutions, majors and Kankor results against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class InstitutionJobsTest extends ServerTest {

    private static final String AHMAD = "5e1000000000000000000001";

    /**
     * Runs before every test, so each screen under test finds a signed-in user in storage.
     */
    @Before
    public void signIn() {
        signInAs(AHMAD, "token-ahmad", "Ahmad", "12");
    }

    /**
     * Unlike a bare pop, this also fails when the next intent targets another screen, and its
     * message names the activity that should have started something.
     */
    private static Intent started(Activity from, Class<?> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** A tap on a list item. */
    private static void touch(RecyclerView list, int position) {
        // Item views exist only after layout; findViewByPosition returns null until then, so the
        // tap waits for the view.
        waitFor(() -> list.getLayoutManager().findViewByPosition(position) != null);
        View item = list.getLayoutManager().findViewByPosition(position);
        // The tap point is the item's centre in list coordinates: an item at left 0, width 300,
        // top 120, height 80 gives x 150 and y 160.
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The events go to the list rather than to the item view, so they pass through the list's
        // own touch handling as a finger tap would.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event keeps the down time as its gesture start, so both events form one gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // A short idle lets the work the tap posts run before the caller looks for a started
        // intent.
        idleFor(10);
    }

    @Test
    public void j68_learningBannerOpensRegisterInfoWithItsWhatsAppLink() {
        // A bare FragmentActivity hosts the fragment, so only the fragment's own handling of the
        // register banner is exercised.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so its views exist for the click that
        // follows.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new LearningFragment()).commitNow();
        host.findViewById(R.id.layoutRegisterInstitution).performClick();
        RegisterInstInfoActivity info = start(RegisterInstInfoActivity.class, started(host, RegisterInstInfoActivity.class));

        info.findViewById(R.id.callWhatsApp).performClick();
        Intent whatsApp = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, whatsApp.getAction());
        // Only the link's host is checked, not the rest of the link.
        assertEquals("wa.me", whatsApp.getData().getHost());
        info.findViewById(R.id.mtvConfirm).performClick();
        // Confirm closes the info screen.
        assertTrue(info.isFinishing());
    }

    @Test
    public void j74_j75_majorsListDetailsLikeAndComments() {
        MajorsActivity majors = start(MajorsActivity.class, new Intent(app, MajorsActivity.class));
        // The server holds three majors; position 0 is Medicine.
        waitFor(() -> majors.majors.size() == 3);
        touch(majors.majorsList, 0);
        MajorDetailsActivity details = start(MajorDetailsActivity.class, started(majors, MajorDetailsActivity.class));
        assertEquals("Medicine", text(details, R.id.tvTitle));
        // the list carries no description: the details screen asks for it
        waitFor(() -> text(details, R.id.tvDescription).contains("Seven years"));
        // The server's starting data has one like on this major; a like by this user should raise
        // the shown count to 2.
        assertEquals("1", text(details, R.id.tvNumLikes));

        details.findViewById(R.id.tvNumLikes).performClick();
        // likeInProgress is true while the like request is out; waiting for it to clear means the
        // server has answered.
        waitFor(() -> !details.likeInProgress);
        assertTrue(details.major.isCurrentUserLiked());
        assertEquals("2", text(details, R.id.tvNumLikes));

        details.findViewById(R.id.tvNumComments).performClick();
        // The comments sheet is added asynchronously under MajorDetailsActivity.TAG, so the lookup
        // is repeated until it appears.
        waitFor(() -> details.getSupportFragmentManager().findFragmentByTag(MajorDetailsActivity.TAG) != null);
        MajorCommentsFragment sheet = (MajorCommentsFragment) details.getSupportFragmentManager().findFragmentByTag(MajorDetailsActivity.TAG);
        // Waiting for loading to end and for exactly one comment pins down the single comment the
        // server starts with.
        waitFor(() -> !sheet.isLoadingComments && sheet.comments.size() == 1);
        assertEquals("I want to study medicine.", sheet.comments.get(0).getComment());
        sheet.commentInput.setText("Which university is best?");
        sheet.sendButton.performClick();
        // The posted comment is appended once the post completes, taking the list from 1 to 2.
        waitFor(() -> !sheet.isPostingComment && sheet.comments.size() == 2);

        // both the like and the comment are kept by the server
        MajorsActivity again = start(MajorsActivity.class, new Intent(app, MajorsActivity.class));
        waitFor(() -> again.majors.size() == 3);
        assertTrue(again.majors.get(0).isCurrentUserLiked());
        assertEquals(2, again.majors.get(0).getLikesCount());
        assertEquals(2, again.majors.get(0).getCommentsCount());
    }

    @Test
    public void j75_firstCommentOnAMajorReplacesNothingFound() {
        MajorsActivity majors = start(MajorsActivity.class, new Intent(app, MajorsActivity.class));
        waitFor(() -> majors.majors.size() == 3);
        touch(majors.majorsList, 2); // Civil Engineering: no comments yet
        MajorDetailsActivity details = start(MajorDetailsActivity.class, started(majors, MajorDetailsActivity.class));
        details.findViewById(R.id.tvNumComments).performClick();
        waitFor(() -> details.getSupportFragmentManager().findFragmentByTag(MajorDetailsActivity.TAG) != null);
        MajorCommentsFragment sheet = (MajorCommentsFragment) details.getSupportFragmentManager().findFragmentByTag(MajorDetailsActivity.TAG);
        // With no comments the sheet shows emptyText; after the first post the list must take its
        // place.
        waitFor(() -> !sheet.isLoadingComments && sheet.emptyText.getVisibility() == View.VISIBLE);
        sheet.commentInput.setText("Is it hard?");
        sheet.sendButton.performClick();
        waitFor(() -> !sheet.isPostingComment && sheet.comments.size() == 1);
        assertEquals(View.VISIBLE, sheet.commentsList.getVisibility());
        assertEquals(View.GONE, sheet.emptyText.getVisibility());
    }

    @Test
    public void j76_j77_kankorSearchResultsAndShares() {
        // the feed's banner, shown when Remote Config's show_kankor_result says "yes" (the in-app default)
        prefs.setShowcaseShown(true);
        // The tour is marked shown beforehand so it does not cover the banner; the controller is
        // kept to pause and resume the activity below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        TextView banner = main.findViewById(R.id.tvKankorResult);
        waitFor(() -> main.kankorResultEnabled);
        // the stand-in's fetch answers at once, before the feed page listens; the next resume's answer reaches it
        controller.pause().resume();
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        banner.performClick();
        Intent next;
        // Other screens may have been started first, so intents are popped until one for
        // KankorActivity turns up; a null means none was started.
        do next = shadowOf(main).getNextStartedActivity(); while (next != null && !next.getComponent().getClassName().equals(KankorActivity.class.getName()));
        assertNotNull(next);
        KankorActivity kankor = start(KankorActivity.class, next);
        // A short idle lets posted work run before the ad view's visibility is checked.
        idleFor(10);
        assertEquals(View.VISIBLE, kankor.adView.getVisibility());
        ((EditText) kankor.findViewById(R.id.etSearch)).setText("zzzz");
        // A name with no match keeps the screen open and shows the no-result text in errorText
        // once searching is false.
        kankor.findViewById(R.id.btnSearch).performClick();
        waitFor(() -> !kankor.searching && kankor.errorText.getVisibility() == View.VISIBLE);
        assertEquals(kankor.getString(R.string.no_result_found), kankor.errorText.getText().toString());

        ((EditText) kankor.findViewById(R.id.etSearch)).setText("ahmad");
        kankor.findViewById(R.id.btnSearch).performClick();
        waitFor(() -> !kankor.searching);
        // A match opens the results screen only after the search finishes, so the started intent
        // is waited for before it is popped.
        waitFor(() -> shadowOf(kankor).peekNextStartedActivity() != null);
        KankorResultsActivity results = start(KankorResultsActivity.class, started(kankor, KankorResultsActivity.class));
        // The server returns three records for this search.
        assertEquals(3, results.adapter.getItemCount());
        idleFor(10);
        assertEquals(View.VISIBLE, results.adView.getVisibility());

        // The record at position 1 travels to the single-result screen as "kankorResult" inside
        // the "mBundle" extra, and its id number is checked before the screen is built.
        touch(results.resultsList, 1);
        Intent one = started(results, KankorResultActivity.class);
        StudentRecord record = one.getBundleExtra("mBundle").getParcelable("kankorResult");
        assertEquals("1399002", record.getIdNo());
        KankorResultActivity result = start(KankorResultActivity.class, one);
        assertEquals("Ahmad Zia", text(result, R.id.tvName));
        assertEquals("298.25", text(result, R.id.tvScore));

        // Sharing writes an image, so write permission is granted before the share button is
        // pressed.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        result.findViewById(R.id.ivShare).performClick();
        // 600 ms lets the delayed share work finish before the chooser intent is popped.
        idleFor(600);
        Intent chooser = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The send intent must carry a stream, the image being shared.
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        // This second share button reports success with a toast instead of starting a chooser, so
        // the test waits for the toast text.
        result.findViewById(R.id.ivShareMilera).performClick();
        idleFor(600);
        String shared = result.getString(R.string.result_shared);
        waitFor(() -> shared.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    /** The institutions list as the main menu opens it, loaded for the level chosen. */
    private static InstitutionsActivity institutions(int level) {
        // RuntimeEnvironment.getApplication() is used because this helper is static and cannot
        // reach the inherited app field.
        InstitutionsActivity list = start(InstitutionsActivity.class, new Intent(RuntimeEnvironment.getApplication(), InstitutionsActivity.class));
        // The list first loads the level of R.id.opt_h; the wait needs loading finished and at
        // least one item.
        waitFor(() -> !list.viewModel.loading && list.adapter.getItemCount() > 0);
        // For another level the option is clicked and the wait lasts until the first title differs
        // from the one before, which marks the new level's data as arrived; this relies on levels
        // having different first titles.
        if (level != R.id.opt_h) {
            String first = list.adapter.getItem(0).getTitle();
            list.findViewById(level).performClick();
            waitFor(() -> !list.viewModel.loading && list.adapter.getItemCount() > 0 && !list.adapter.getItem(0).getTitle().equals(first));
        }
        return list;
    }

    /**
     * Titles in adapter order, used both for whole-list comparisons and to find an item by name.
     */
    private static List<String> titles(InstitutionsActivity list) {
        List<String> t = new ArrayList<>();
        for (int i = 0; i < list.adapter.getItemCount(); i++) t.add(list.adapter.getItem(i).getTitle());
        return t;
    }

    /**
     * Loads a fresh higher-level list each time, so the returned institution carries the server's
     * current average and counts.
     */
    private static Institute kabulUniversity() {
        InstitutionsActivity list = institutions(R.id.opt_h);
        return list.adapter.getItem(titles(list).indexOf("Kabul University"));
    }

    /**
     * The list passed in must already show the higher level, where this title is found.
     */
    private static Institute herat(InstitutionsActivity list) {
        return list.adapter.getItem(titles(list).indexOf("Herat University"));
    }

    @Test
    public void j69_j70_institutionsByLevelAndTheirDetails() {
        InstitutionsActivity list = institutions(R.id.opt_h);
        // The higher level holds exactly these three institutions in this order.
        assertEquals(List.of("Balkh University", "Herat University", "Kabul University"), titles(list));
        list.findViewById(R.id.opt_s).performClick();
        waitFor(() -> !list.viewModel.loading && titles(list).contains("Habibia High School"));
        // On the schools level the floating button's label becomes the add-school text.
        assertEquals(list.getString(R.string.add_school), ((TextView) list.findViewById(R.id.extendedFab)).getText().toString());
        list.findViewById(R.id.opt_c).performClick();
        waitFor(() -> !list.viewModel.loading && titles(list).equals(List.of("Kabul English Course")));
        // a level already loaded comes from the cache
        list.findViewById(R.id.opt_h).performClick();
        // No wait here: the count must be right at once, which holds only if the list is filled
        // from the cache.
        assertEquals(3, list.adapter.getItemCount());

        // Position 2 is Kabul University by the order checked above.
        touch((RecyclerView) list.findViewById(R.id.rvInstitutions), 2);
        InstitutionDetailsActivity details = start(InstitutionDetailsActivity.class, started(list, InstitutionDetailsActivity.class));
        assertEquals("Kabul University", text(details, R.id.tvInstitutionTitle));
        assertEquals("Jamal Mina, Kabul", text(details, R.id.tvInstitutionAddress));
        assertTrue(text(details, R.id.tvInstitutionDescription).startsWith("The oldest university"));
        // The rating bar shows the average of 4.5; the float comparison allows a 0.01 margin.
        assertEquals(4.5f, ((RatingBar) details.findViewById(R.id.rbInstitutionRating)).getRating(), 0.01f);
        // The institution passed in the intent carries one comment.
        assertEquals(1, details.institution.getCommentsCount());
    }

    @Test
    public void j71_j72_rateAndCommentOnAnInstitution() {
        InstitutionDetailsActivity details = start(InstitutionDetailsActivity.class,
                new Intent(app, InstitutionDetailsActivity.class).putExtra("institution", herat(institutions(R.id.opt_h))));
        details.findViewById(R.id.ratingClick).performClick();
        RateInstitutionActivity rate = start(RateInstitutionActivity.class, started(details, RateInstitutionActivity.class));
        assertEquals("Herat University", text(rate, R.id.tvInstitutionTitle));
        // Three stars; after saving, the list read back must show an average of 3.0 and the user
        // marked as having reviewed.
        rate.ratingBar.setRating(3);
        rate.findViewById(R.id.btnSaveCommentOnInstitution).performClick();
        waitFor(rate::isFinishing);
        assertEquals(rate.getString(R.string.thanks_for_rating), ShadowToast.getTextOfLatestToast());

        details.findViewById(R.id.fab).performClick();
        CommentOnInstitutionActivity comment = start(CommentOnInstitutionActivity.class, started(details, CommentOnInstitutionActivity.class));
        ((EditText) comment.findViewById(R.id.etCommentOnInstitution)).setText("  Big library and good labs.  ");
        // The text has spaces around it, and the save must still succeed and close the screen with
        // the thanks toast.
        comment.findViewById(R.id.btnSaveCommentOnInstitution).performClick();
        waitFor(comment::isFinishing);
        assertEquals(comment.getString(R.string.thanks_for_your_feedback), ShadowToast.getTextOfLatestToast());

        // A fresh list fetch shows the rating and the comment as the server stored them.
        Institute after = herat(institutions(R.id.opt_h));
        assertEquals(3.0, after.getReviewsAverage(), 0.01);
        assertTrue(after.currentUserReviewed);
        assertEquals(1, after.getCommentsCount());
    }

    @Test
    public void j73_addAnInstitutionWithACameraPhoto() throws Exception {
        InstitutionsActivity list = institutions(R.id.opt_s);
        list.findViewById(R.id.extendedFab).performClick();
        Intent addIntent = started(list, NewInstitutionActivity.class);
        // Started from the schools level, the add screen receives type 2, and the saved
        // institution must keep that type.
        assertEquals(2, addIntent.getIntExtra("type", 0));
        NewInstitutionActivity add = start(NewInstitutionActivity.class, addIntent);
        ((TextInputLayout) add.findViewById(R.id.tilTitleInstitution)).getEditText().setText("Ghazi High School");
        ((TextInputLayout) add.findViewById(R.id.tilAddressInstitution)).getEditText().setText("Kabul");
        ((TextInputLayout) add.findViewById(R.id.tilDescriptionInstitution)).getEditText().setText("Founded in 1927.");

        // the photo: camera from the image menu; the camera writes the picture where it was asked to
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        add.findViewById(R.id.btnAddPhoto).performClick();
        // The image menu is a popup window; its camera item starts the capture intent.
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.iPickCamera).performClick();
        Intent camera = shadowOf(add).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // EXTRA_OUTPUT names the file the camera is asked to write; the test writes an 800 by 600
        // JPEG at quality 90 to that path itself.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries RESULT_OK and no data, as from a camera that wrote to EXTRA_OUTPUT,
        // so the screen must read the picture from the path it chose.
        shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);

        add.findViewById(R.id.btnSaveInstitution).performClick();
        waitFor(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        Intent result = shadowOf(add).getResultIntent();
        // The saved institution comes back as the "institution" extra of the result, with an icon
        // URL under the server's upload path.
        Institute added = result.getParcelableExtra("institution");
        assertEquals("Ghazi High School", added.getTitle());
        assertEquals(2, added.type);
        assertTrue(added.getIconUrl(), added.getIconUrl().startsWith(server.baseUrl() + "public/uploads/images/"));

        // The result is handed to the list as the system would hand it over, and the new school
        // must appear first.
        shadowOf(list).receiveResult(addIntent, Activity.RESULT_OK, result);
        assertEquals("Ghazi High School", list.adapter.getItem(0).getTitle());
        // switching levels and back keeps the schools already loaded
        list.findViewById(R.id.opt_h).performClick();
        waitFor(() -> !list.viewModel.loading && titles(list).contains("Kabul University"));
        list.findViewById(R.id.opt_s).performClick();
        // No wait after the click: the schools come from the cache and must already include the
        // one added.
        assertEquals(List.of("Ghazi High School", "Habibia High School"), titles(list));
        // the server lists it first among the schools
        assertEquals(List.of("Ghazi High School", "Habibia High School"), titles(institutions(R.id.opt_s)));
    }

    @Test
    public void formsRefuseAnEmptyCommentNoRatingAndAnEmptyName() {
        // Read once here so that the rating check further down can compare against these values.
        Institute kabul = kabulUniversity();
        CommentOnInstitutionActivity comment = start(CommentOnInstitutionActivity.class,
                new Intent(app, CommentOnInstitutionActivity.class).putExtra("institution", kabul));
        ((EditText) comment.findViewById(R.id.etCommentOnInstitution)).setText("   ");
        // Whitespace-only text counts as empty: the field gets an error and the screen stays open.
        comment.findViewById(R.id.btnSaveCommentOnInstitution).performClick();
        assertEquals(comment.getString(R.string.please_fill_this_field),
                String.valueOf(((EditText) comment.findViewById(R.id.etCommentOnInstitution)).getError()));
        assertTrue(!comment.isFinishing());

        // the form sends a rating of no stars; the server refuses it and the screen stays open
        RateInstitutionActivity rate = start(RateInstitutionActivity.class,
                new Intent(app, RateInstitutionActivity.class).putExtra("institution", kabul));
        rate.findViewById(R.id.btnSaveCommentOnInstitution).performClick();
        // saving is true right after the click, which shows the request was sent instead of
        // blocked on the form; it turns false when the refusal comes back.
        assertTrue(rate.saving);
        waitFor(() -> !rate.saving);
        assertTrue(!rate.isFinishing());
        // After the refused rating the average and the comment count read back from the server
        // must be unchanged.
        Institute after = kabulUniversity();
        assertEquals(kabul.getReviewsAverage(), after.getReviewsAverage(), 0.01);
        assertEquals(kabul.getCommentsCount(), after.getCommentsCount());

        NewInstitutionActivity add = start(NewInstitutionActivity.class, new Intent(app, NewInstitutionActivity.class).putExtra("type", 1));
        TextInputLayout title = add.findViewById(R.id.tilTitleInstitution);
        // A single space also fails the title check and sets the error on the title layout.
        title.getEditText().setText(" ");
        add.findViewById(R.id.btnSaveInstitution).performClick();
        assertEquals(add.getString(R.string.please_fill_this_field), String.valueOf(title.getError()));
        title.getEditText().setText("Kandahar University");
        ((TextInputLayout) add.findViewById(R.id.tilAddressInstitution)).getEditText().setText("Kandahar");
        ((TextInputLayout) add.findViewById(R.id.tilDescriptionInstitution)).getEditText().setText("Public university.");
        // With all text filled in but no photo picked, saving is refused with a toast and the
        // screen stays open.
        add.findViewById(R.id.btnSaveInstitution).performClick();
        assertEquals(add.getString(R.string.please_select_an_image), ShadowToast.getTextOfLatestToast());
        assertTrue(!add.isFinishing());

        MajorsActivity majors = start(MajorsActivity.class, new Intent(app, MajorsActivity.class));
        waitFor(() -> majors.majors.size() == 3);
        // The sheet for majors.get(1) is shown over a details screen for the same major; the
        // visible emptyText checked below shows it has no comments.
        MajorCommentsFragment sheet = MajorCommentsFragment.newInstance(majors.majors.get(1));
        MajorDetailsActivity details = start(MajorDetailsActivity.class, new Intent(app, MajorDetailsActivity.class)
                .putExtra("mBundle", bundleOf("major", majors.majors.get(1))));
        sheet.show(details.getSupportFragmentManager(), "sheet");
        waitFor(() -> sheet.commentInput != null && !sheet.isLoadingComments);
        assertEquals(View.VISIBLE, sheet.emptyText.getVisibility());
        // Sending with an empty input sets an error on the field and starts no post.
        sheet.sendButton.performClick();
        assertEquals(details.getString(R.string.type_comment_here), String.valueOf(sheet.commentInput.getError()));
        assertTrue(!sheet.isPostingComment);
    }

    /**
     * Wraps one parcelable under a key, the form the details screen reads from its "mBundle"
     * extra.
     */
    private static android.os.Bundle bundleOf(String key, android.os.Parcelable value) {
        android.os.Bundle b = new android.os.Bundle();
        b.putParcelable(key, value);
        return b;
    }
}
