package af.edu.milera.screens;

import static org.robolectric.Shadows.shadowOf;

import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;
import android.os.Looper;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Base of the screen tests: the app's settings point at a server nobody answers on, and a user is signed in. */
public abstract class OfflineScreenTest {

    protected Milera app;
    protected PrefManager prefs;

    /** Whether each test starts signed in; the launcher tests start signed out. */
    protected boolean startsSignedIn() {
        return true;
    }

    @Before
    public void pointAppAtNoServer() {
        app = (Milera) RuntimeEnvironment.getApplication();
        PrefManager.instance = null;
        prefs = PrefManager.getInstance(app);
        prefs.setServer("http://127.0.0.1:1/");
        prefs.setApi("http://127.0.0.1:1/api/");
        prefs.setApiOverride("k");
        if (startsSignedIn()) signInAs("u1", "token-1", "Ahmad", "12");
    }

    /** Stores a session the way the sign-in flow does. */
    protected void signInAs(String userId, String token, String name, String grade) {
        prefs.setTokenKey(token);
        prefs.setLoggedIn(true);
        prefs.setUserId(userId);
        prefs.setUserName(name);
        prefs.setUserGrade(grade);
    }

    /**
     * Asks the condition, then runs the main looper until it holds, for at most 15 s, and runs the
     * looper once more. Returns whether it held; a timeout is no error here, so a caller may also
     * use it just to let the screen run. A condition may lay views out before the looper runs.
     */
    protected static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        boolean held;
        while (!(held = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return held;
    }
}
