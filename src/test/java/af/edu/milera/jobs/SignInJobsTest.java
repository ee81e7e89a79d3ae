/*
 * Robolectric tests of the welcome screen's phone sign-in: an existing user signing in, a new user
 * registering through CompleteProfileActivity, a password reset, and the errors each step shows.
 * verifyPhone runs the shared steps: it enters a local number, enters the code PhoneAuthProvider
 * reports as sent to +93 and that number, and waits for the password step. The small helpers type
 * and click always act on the activity held in welcome, so that field must be set before they are
 * used.
 */
package af.edu.milera.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import af.edu.milera.R;
import af.edu.milera.ServerTest;
import af.edu.milera.activities.CompleteProfileActivity;
import af.edu.milera.activities.auth.WelcomePageActivity;
import android.content.Intent;
import app.util.AppUtils;
import android.widget.EditText;
import android.widget.TextView;
import com.google.firebase.auth.PhoneAuthProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J04–J06: sign in, register and reset a password from the welcome screen against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest extends ServerTest {

    /**
     * Set by verifyPhone or directly in a test, and read by every helper below.
     */
    private WelcomePageActivity welcome;

    private void type(int id, String text) {
        EditText input = welcome.findViewById(id);
        input.setText(text);
    }

    private void click(int id) {
        welcome.findViewById(id).performClick();
        // Each click is followed by one waitFor pass, so the next step starts after it.
        waitFor(() -> true);
    }

    /** Phone, then the code the phone sign-in stand-in sent; ends on the password screen the server's answer picks. */
    private void verifyPhone(String localNumber) {
        ActivityController<WelcomePageActivity> controller = Robolectric.buildActivity(WelcomePageActivity.class).setup();
        welcome = controller.get();
        type(R.id.etPhoneNumber, localNumber);
        click(R.id.btnContinue);
        waitFor(() -> welcome.findViewById(R.id.etVerificationCode) != null);
        // The code is looked up for the full number; for "700000001" that is "+93700000001".
        type(R.id.etVerificationCode, PhoneAuthProvider.getSentCode("+93" + localNumber));
        click(R.id.btnContinue);
        waitFor(() -> welcome.findViewById(R.id.etPassword) != null);
    }

    private Intent nextStarted() {
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    @Test
    public void existingUserSignsInWithPassword() {
        verifyPhone("700000001");
        type(R.id.etPassword, "wrong-one");
        click(R.id.btnSignIn);
        // A wrong password leaves the user signed out and puts an error on the password field.
        waitFor(() -> ((TextView) welcome.findViewById(R.id.etPassword)).getError() != null);

        type(R.id.etPassword, "ahmad123");
        click(R.id.btnSignIn);
        waitFor(() -> prefs.isLoggedIn());
        assertEquals("5e1000000000000000000001", prefs.getUserId());
        // The server's answer must have left a non-empty token in the session.
        assertTrue(!prefs.getTokenKey().isEmpty());
        // J39: the first sign-in shows the friend recommendations in the main screen's place.
        assertEquals("af.edu.milera.activities.RecommendedFriendsActivity", nextStarted().getComponent().getClassName());
    }

    @Test
    public void newUserRegistersThroughCompleteProfile() {
        verifyPhone("700000077");
        // An unknown number shows a retype field, which is the register form rather than the
        // sign-in form.
        assertNotNull(welcome.findViewById(R.id.etRetypePassword));
        type(R.id.etPassword, "secret77");
        type(R.id.etRetypePassword, "secret77");
        click(R.id.btnRegister);
        Intent complete = nextStarted();
        assertEquals(CompleteProfileActivity.class.getName(), complete.getComponent().getClassName());
        // The phone extra is the country code without "+" followed by the local number: "93" +
        // "700000077".
        assertEquals("93700000077", complete.getStringExtra("phone"));

        CompleteProfileActivity profile = Robolectric.buildActivity(CompleteProfileActivity.class, complete).setup().get();
        ((EditText) profile.findViewById(R.id.etFirstName)).setText("Karim");
        ((EditText) profile.findViewById(R.id.etLastName)).setText("Nazari");
        profile.findViewById(R.id.btnSave).performClick();
        waitFor(() -> prefs.isLoggedIn());
        assertEquals("Karim", prefs.getUserName());
        assertTrue(!prefs.getTokenKey().isEmpty());
        // J01: the launcher's check (a name and a grade) lets the new user through at the next start.
        assertTrue(AppUtils.isValidText(prefs.getUserGrade()));
    }

    @Test
    public void forgottenPasswordIsResetAndSignsIn() {
        verifyPhone("700000002");
        click(R.id.btnResetPassword);
        waitFor(() -> welcome.findViewById(R.id.etRetypePassword) != null);
        type(R.id.etPassword, "zahra-new-1");
        type(R.id.etRetypePassword, "zahra-new-1");
        click(R.id.btnRegister);
        waitFor(() -> prefs.isLoggedIn());
        assertEquals("5e1000000000000000000002", prefs.getUserId());
    }

    @Test
    public void eachStepRefusesBadInput() {
        welcome = Robolectric.buildActivity(WelcomePageActivity.class).setup().get();
        click(R.id.btnContinue);
        assertEquals(welcome.getString(R.string.enter_your_phone_number_text), error(R.id.etPhoneNumber));

        type(R.id.etPhoneNumber, "700000088");
        click(R.id.btnContinue);
        waitFor(() -> welcome.findViewById(R.id.etVerificationCode) != null);
        String sent = PhoneAuthProvider.getSentCode("+93700000088");
        // Picks a code that cannot be the sent one: "111111" if "000000" was sent, otherwise
        // "000000".
        type(R.id.etVerificationCode, sent.equals("000000") ? "111111" : "000000");
        click(R.id.btnContinue);
        waitFor(() -> error(R.id.etVerificationCode) != null);
        assertEquals(welcome.getString(R.string.invalid_verification_code), error(R.id.etVerificationCode));

        type(R.id.etVerificationCode, sent);
        click(R.id.btnContinue);
        waitFor(() -> welcome.findViewById(R.id.etRetypePassword) != null);
        // Five characters are refused for length before any match check is made.
        type(R.id.etPassword, "abc12");
        type(R.id.etRetypePassword, "abc12");
        click(R.id.btnRegister);
        assertEquals(welcome.getString(R.string.invalid_password_lendth), error(R.id.etPassword));
        type(R.id.etPassword, "secret88");
        type(R.id.etRetypePassword, "secret89");
        click(R.id.btnRegister);
        assertEquals(welcome.getString(R.string.password_deosnt_match), error(R.id.etRetypePassword));
        // None of the refused steps may launch another screen.
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    private String error(int id) {
        CharSequence error = ((TextView) welcome.findViewById(id)).getError();
        // Returns null when the field shows no error, so callers can wait for one to appear.
        return error == null ? null : error.toString();
    }
}
