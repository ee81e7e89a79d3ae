package af.edu.milera;

import static org.robolectric.Shadows.shadowOf;

import af.edu.milera.application.Milera;
import af.edu.milera.stubserver.StubServer;
import af.edu.milera.utils.PrefManager;
import com.google.firebase.FirebaseApp;
import android.os.Looper;
import androidx.core.content.FileProvider;
import app.network.ImageCache;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

/** Base of the job tests: the replacement server runs in-process and the app's own settings point at it. */
public abstract class ServerTest {

    protected static StubServer server;
    protected Milera app;
    protected PrefManager prefs;

    @BeforeClass
    public static void startServer() {
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAppAtServer() throws Exception {
        // FileProvider keeps its roots in a static cache, which would hold an earlier test's directories.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        PrefManager.instance = null;
        ImageCache.instance = null;
        app = (Milera) RuntimeEnvironment.getApplication();
        prefs = PrefManager.getInstance(app);
        app.prefManager = prefs; // the application took the previous test's settings at its start
        prefs.setServer(server.baseUrl());
        prefs.setApi(server.apiUrl());
        prefs.setApiOverride(server.apiKey());
        prefs.setSocketUrl(server.socketUrl());
        // what Firebase's init provider does at a real start (MainActivity asks FirebaseInstanceId for the token)
        FirebaseApp.initializeApp(app);
    }

    /** Signs in as a seeded user the way the sign-in flow stores the session. */
    protected void signInAs(String userId, String token, String name, String grade) {
        prefs.setUserId(userId);
        prefs.setTokenKey(token);
        prefs.setUserName(name);
        prefs.setUserGrade(grade);
        prefs.setLoggedIn(true);
    }

    /** Runs the main looper until the condition holds (Volley answers there), for at most 10 s. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        throw new AssertionError("timed out waiting for the app");
    }
}
