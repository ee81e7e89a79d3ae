/*
 * Checks the headers and body that RequestFactory puts on Volley requests, and parses a live feed
 * reply into Post objects. ServerTest's setup runs before each test: it starts the in-process
 * server and points PrefManager's server, API, key and socket settings at it. The header and body
 * tests only build requests and read them back, so nothing goes over the network. The feed test
 * queues a real request, then idles the main looper through waitFor until Volley delivers the
 * reply.
 */
package af.edu.milera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.model.Post;
import app.network.ImageCache;
import app.network.RequestFactory;
import com.android.volley.toolbox.StringRequest;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RequestFactory's headers and body, and model parsing of what the server sends. */
@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest extends ServerTest {

    @Test
    public void headersCarryKeyAndLanguageAndTheTokenOnlyWhenStored() throws Exception {
        // The request is built but never queued, so port 1 is never contacted; getHeaders is read
        // straight from the request object.
        Map<String, String> headers = RequestFactory.getRequest("http://127.0.0.1:1/x", (r, e) -> { }).getHeaders();
        // The apiKey header comes from the API override that ServerTest set to the server's key.
        assertEquals(server.apiKey(), headers.get("apiKey"));
        // The app language is mapped to a header word, so this expects "dari" here, while "ps"
        // further down becomes "pashto".
        assertEquals("dari", headers.get("language"));
        // No token key has been stored yet, so the token header must be absent rather than sent
        // empty.
        assertFalse(headers.containsKey("token"));

        prefs.setTokenKey("t-9");
        prefs.setAppLanguage("ps");
        headers = RequestFactory.postJsonRequest("http://127.0.0.1:1/x", "{}", (r, e) -> { }).getHeaders();
        assertEquals("t-9", headers.get("token"));
        assertEquals("pashto", headers.get("language"));
        // Puts the language back to "fa", the value the first assertion reads as "dari".
        prefs.setAppLanguage("fa");
    }

    @Test
    public void jsonBodyIsSentAsUtf8() throws Exception {
        // Non-ASCII text in the body shows whether the bytes are encoded as UTF-8; any other
        // charset would not round-trip to the same string.
        StringRequest request = RequestFactory.postJsonRequest("http://127.0.0.1:1/x", "{\"text\":\"سلام\"}", (r, e) -> { });
        assertEquals("{\"text\":\"سلام\"}", new String(request.getBody(), StandardCharsets.UTF_8));
        // startsWith is used because the content type may carry a charset suffix after the media
        // type.
        assertTrue(request.getBodyContentType().startsWith("application/json"));
    }

    @Test
    public void feedFromTheServerParsesIntoPosts() throws Exception {
        // Signs in as the first seeded user, so the request carries that user's token.
        signInAs("5e1000000000000000000001", "token-ahmad", "Ahmad", "12");
        AtomicReference<String> reply = new AtomicReference<>();
        // The shared ImageCache queue runs the request against the stub server, and the listener
        // stores the raw reply string.
        ImageCache.getInstance().getRequestQueue().add(RequestFactory.getRequest(
                prefs.getApi() + "getPosts/5e1000000000000000000001/1", (r, e) -> reply.set(r)));
        waitFor(() -> reply.get() != null);
        // The posts sit under the reply's "data" object, which parseNewsFeed reads.
        ArrayList<Post> posts = Post.parseNewsFeed(new JSONObject(reply.get()).getJSONObject("data"));
        // Expects ten posts on the first page, with the newest one at index 0.
        assertEquals(10, posts.size());
        Post newest = posts.get(0);
        assertEquals("5f2000000000000000000012", newest.getPostId());
        assertEquals("Good luck with the exams!", newest.getText());
        assertEquals("5e1000000000000000000003", newest.getUser().getId());
    }
}
