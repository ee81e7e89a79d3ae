package af.edu.milera;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import af.edu.milera.application.Milera;
import af.edu.milera.stubserver.StubServer;
import af.edu.milera.utils.PrefManager;
import com.google.firebase.FirebaseApp;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import app.network.ImageCache;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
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

    /** One call straight to the replacement server as the given session (no app code involved). */
    protected static JSONObject http(String method, String token, String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.apiUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("apiKey", server.apiKey());
        c.setRequestProperty("token", token);
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.toString().getBytes(UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), UTF_8));
    }

    protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Scrolls to the row at position, lays the list out and returns the row's view. */
    protected static View row(RecyclerView list, int at) {
        list.scrollToPosition(at);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(at);
        assertNotNull("row " + at, holder);
        return holder.itemView;
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
