/*
 * Checks that the Robolectric application starts as the Milera singleton and how PrefManager
 * handles settings. Each test resets the PrefManager singleton and takes a fresh instance bound to
 * the running application. One test covers the defaults and how stored values override them. The
 * other covers what clearing a user session removes and what it keeps.
 */
package af.edu.milera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;
import android.os.Build;
import org.robolectric.RuntimeEnvironment;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The application class starts, and the settings rules the whole app rests on. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * The application Robolectric created for this test, cast to the app's own class so decrypt
     * and getInstance can be reached.
     */
    private Milera app;
    /**
     * Built in setUp after the singleton is cleared, so it never carries values a previous test
     * stored.
     */
    private PrefManager prefs;

    @Before
    public void setUp() {
        // Dropping the static instance makes the next getInstance call build a new PrefManager for
        // this test's application, instead of reusing one tied to an earlier test's application.
        PrefManager.instance = null;
        app = (Milera) RuntimeEnvironment.getApplication();
        prefs = PrefManager.getInstance(app);
    }

    @Test
    public void applicationStartsUnderRobolectric() {
        // Fails if Robolectric runs the tests at an API level other than 35.
        assertEquals(35, Build.VERSION.SDK_INT);
        assertSame(app, Milera.getInstance());
    }

    @Test
    public void hiddenDefaultsDecryptToNothingAndStoredSettingsWin() {
        // The hidden keys are not the real ones: every encrypted default decrypts to "".
        assertEquals("", app.decrypt("70f79ecea38526d60dbb0df287238e45"));
        // Input that is not hex yields "" rather than an exception.
        assertEquals("", app.decrypt("not hex at all"));
        // With nothing stored, the server URL is "" and the API path falls back to "/".
        assertEquals("", prefs.getServerUrl());
        assertEquals("/", prefs.getApi());

        prefs.setServer("http://127.0.0.1:9/");
        prefs.setApi("http://127.0.0.1:9/api/");
        prefs.setApiOverride("key-1");
        prefs.setApi("");          // an empty value is ignored
        assertEquals("http://127.0.0.1:9/", prefs.getServerUrl());
        // No socket URL was stored, so the socket URL falls back to the server URL.
        assertEquals("http://127.0.0.1:9/", prefs.getSocketUrl());
        // The base URL is still the API value set before the ignored empty one.
        assertEquals("http://127.0.0.1:9/api/", prefs.getBaseUrl());
        assertEquals("key-1", prefs.getApiOverride());
    }

    @Test
    public void clearingTheSessionKeepsSettingsAndToken() {
        prefs.setServer("http://127.0.0.1:9/");
        prefs.setTokenKey("t1");
        prefs.setLoggedIn(true);
        prefs.setUserId("u1");
        prefs.setUserGrade("12");
        // Clearing the session resets login state, user id and grade, but leaves the server URL
        // and the token key in place.
        prefs.clearUserSession();
        assertFalse(prefs.isLoggedIn());
        assertEquals(null, prefs.getUserId());
        assertEquals("http://127.0.0.1:9/", prefs.getServerUrl());
        assertEquals("t1", prefs.getTokenKey());
        // The grade may come back as null or as "", so either one passes.
        assertTrue(prefs.getUserGrade() == null || prefs.getUserGrade().isEmpty());
    }
}
