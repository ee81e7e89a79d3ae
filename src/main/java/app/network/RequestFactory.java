/*
 * Builds Volley string requests for GET, POST, PUT and DELETE that all carry the same header set:
 * apiKey and language from PrefManager, plus token when a non-blank one is stored. The request is
 * returned without being queued, so the caller must add it to a queue. Apart from postRequest,
 * each builder wraps the caller's ResponseCallback. On success a non-null body goes first to the
 * application's passThrough and then to deliver(response, null). On failure the callback gets
 * deliver(null, error). The one-line methods at the end are alternate names that forward to these
 * five builders.
 */
package app.network;

import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

public class RequestFactory {
    
    /**
     * Both listeners call callback without a null check, so it must not be null.
     */
    public static StringRequest getRequest(final String url, final ResponseCallback callback) {
        
        // The application object is captured here and reused whenever Volley asks for headers,
        // which happens when the request is performed, so preferences are read at send time and
        // not at build time.
        final Milera app = Milera.getInstance();
        
        // method 0 = GET
        StringRequest request = new StringRequest(0,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // passThrough only sees non-null bodies, but the callback is invoked
                        // either way, so a null body still reaches the caller.
                        if (response != null) {
                            Milera.getInstance().passThrough(response);
                        }
                        callback.deliver(response, null);
                    }
                },
                new Response.ErrorListener() {
                
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the response argument is null, so callers can branch on which
                        // of the two arguments is set.
                        callback.deliver(null, error);
                    }
                }) {
            
            @Override
            public Map<String, String> getHeaders() {
                
                // A fresh map is built on each call, so a language or token changed in PrefManager
                // applies to the next send of this request.
                Map<String, String> params = new HashMap<>();
                
                // through apikey here
                app.identity("apiKey");
                // The apiKey header takes the getApiOverride value and is put even when that value
                // is null or empty, unlike token.
                String value = PrefManager.getInstance(app).getApiOverride();
                app.identity(value);
                params.put("apiKey", value);
                
                app.identity("language");
                value = PrefManager.getInstance(app).getLanguageName();
                app.identity(value);
                params.put("language", value);
                
                // through token here
                final String token = PrefManager.getInstance(app).getTokenKey();
                // the token is only added when one is stored
                if (token != null && !token.trim().isEmpty()) {
                    app.identity("token");
                    value = PrefManager.getInstance(app).getTokenKey();
                    app.identity(value);
                    params.put("token", value);
                }
                
                // The map holds three entries when a token is stored and two when none is.
                return params;
            }
        };
        
        // The retry policy sets a 60000 ms initial timeout, one retry and a backoff multiplier of
        // 1.0. Volley grows the timeout by timeout times multiplier before retrying, so the second
        // attempt waits up to 60000 + 60000 = 120000 ms.
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(60 * 1000, 1, 1.0f));
        return request;
    }
    
    /**
     * Unlike the other builders, this one takes raw Volley listeners. Responses therefore skip
     * passThrough, and the caller alone decides how success and failure are handled.
     */
    public static StringRequest postRequest(final String url,
                                  Response.Listener<String> listener,
                                  Response.ErrorListener errorListener,
                                  final String body) {
        
        final Milera app = Milera.getInstance();
        
        // method 1 = POST
        StringRequest request = new StringRequest(1,
                url,
                listener,
                errorListener) {
            
            @Override
            public Map<String, String> getHeaders() {
                
                // These are the same headers as in getRequest, rebuilt on every send under the
                // same token rule.
                Map<String, String> params = new HashMap<>();
                
                // through apikey here
                app.identity("apiKey");
                String value = PrefManager.getInstance(app).getApiOverride();
                app.identity(value);
                params.put("apiKey", value);
                
                app.identity("language");
                value = PrefManager.getInstance(app).getLanguageName();
                app.identity(value);
                params.put("language", value);
                
                // through token here
                final String token = PrefManager.getInstance(app).getTokenKey();
                // the token is only added when one is stored
                if (token != null && !token.trim().isEmpty()) {
                    app.identity("token");
                    value = PrefManager.getInstance(app).getTokenKey();
                    app.identity(value);
                    params.put("token", value);
                }
                
                return params;
            }
            
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // A null body falls back to the superclass default. Otherwise the string is
                    // encoded as UTF-8 to match the charset declared in getBodyContentType.
                    return body == null ? super.getBody() : body.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    return super.getBody();
                }
            }
            
            @Override
            public String getBodyContentType() {
                // Every body sent by this request is labeled as UTF-8 JSON, whatever text the
                // string holds.
                return "application/json; charset=utf-8";
            }
        };
        
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(60 * 1000, 1, 1.0f));
        return request;
    }
    
    /**
     * This POST matches postRequest on the wire but uses the ResponseCallback wrapping of
     * getRequest, including the passThrough step for non-null bodies.
     */
    public static StringRequest postJsonRequest(final String url, final String body, final ResponseCallback callback) {
        
        final Milera app = Milera.getInstance();
        
        // method 1 = POST
        StringRequest request = new StringRequest(1,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response != null) {
                            Milera.getInstance().passThrough(response);
                        }
                        callback.deliver(response, null);
                    }
                },
                new Response.ErrorListener() {
                    
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.deliver(null, error);
                    }
                }) {
            
            @Override
            public Map<String, String> getHeaders() {
                
                // The header rules repeat those of getRequest: apiKey and language are always
                // added, token only when it is non-blank.
                Map<String, String> params = new HashMap<>();
                
                // through apikey here
                app.identity("apiKey");
                String value = PrefManager.getInstance(app).getApiOverride();
                app.identity(value);
                params.put("apiKey", value);
                
                app.identity("language");
                value = PrefManager.getInstance(app).getLanguageName();
                app.identity(value);
                params.put("language", value);
                
                // through token here
                final String token = PrefManager.getInstance(app).getTokenKey();
                // the token is only added when one is stored
                if (token != null && !token.trim().isEmpty()) {
                    app.identity("token");
                    value = PrefManager.getInstance(app).getTokenKey();
                    app.identity(value);
                    params.put("token", value);
                }
                
                return params;
            }
            
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return body == null ? super.getBody() : body.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    return super.getBody();
                }
            }
            
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(60 * 1000, 1, 1.0f));
        return request;
    }
    
    /**
     * Builds a PUT whose body handling, headers, content type and retry policy match
     * postJsonRequest; only the method code differs.
     */
    public static StringRequest putRequest(final String url, final String body, final ResponseCallback callback) {
        
        final Milera app = Milera.getInstance();
        
        // method 2 = PUT
        StringRequest request = new StringRequest(2,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response != null) {
                            Milera.getInstance().passThrough(response);
                        }
                        callback.deliver(response, null);
                    }
                },
                new Response.ErrorListener() {
                    
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.deliver(null, error);
                    }
                }) {
            
            @Override
            public Map<String, String> getHeaders() {
                
                Map<String, String> params = new HashMap<>();
                
                // through apikey here
                app.identity("apiKey");
                String value = PrefManager.getInstance(app).getApiOverride();
                app.identity(value);
                params.put("apiKey", value);
                
                app.identity("language");
                value = PrefManager.getInstance(app).getLanguageName();
                app.identity(value);
                params.put("language", value);
                
                // through token here
                final String token = PrefManager.getInstance(app).getTokenKey();
                // the token is only added when one is stored
                if (token != null && !token.trim().isEmpty()) {
                    app.identity("token");
                    value = PrefManager.getInstance(app).getTokenKey();
                    app.identity(value);
                    params.put("token", value);
                }
                
                return params;
            }
            
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // As in the POST builders, a null body defers to the superclass default
                    // instead of encoding anything.
                    return body == null ? super.getBody() : body.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    return super.getBody();
                }
            }
            
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(60 * 1000, 1, 1.0f));
        return request;
    }
    
    /**
     * DELETE has no getBody override, so whatever the superclass produces is sent, while the JSON
     * content type is still declared.
     */
    public static StringRequest deleteRequest(final String url, final ResponseCallback callback) {
        
        final Milera app = Milera.getInstance();
        
        // method 3 = DELETE
        StringRequest request = new StringRequest(3,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response != null) {
                            Milera.getInstance().passThrough(response);
                        }
                        callback.deliver(response, null);
                    }
                },
                new Response.ErrorListener() {
                    
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.deliver(null, error);
                    }
                }) {
            
            @Override
            public Map<String, String> getHeaders() {
                
                // Headers for DELETE follow the same apiKey, language and token rules as the other
                // builders.
                Map<String, String> params = new HashMap<>();
                
                // through apikey here
                app.identity("apiKey");
                String value = PrefManager.getInstance(app).getApiOverride();
                app.identity(value);
                params.put("apiKey", value);
                
                app.identity("language");
                value = PrefManager.getInstance(app).getLanguageName();
                app.identity(value);
                params.put("language", value);
                
                // through token here
                final String token = PrefManager.getInstance(app).getTokenKey();
                // the token is only added when one is stored
                if (token != null && !token.trim().isEmpty()) {
                    app.identity("token");
                    value = PrefManager.getInstance(app).getTokenKey();
                    app.identity(value);
                    params.put("token", value);
                }
                
                return params;
            }
            
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        
        // Uses the same 60 second timeout, single retry and unchanged backoff as the other
        // builders.
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(60 * 1000, 1, 1.0f));
        return request;
    }

    /**
     * Each alias forwards its arguments unchanged. createGetRequest and get both reach getRequest.
     */
    public static StringRequest createGetRequest(String url, ResponseCallback callback) { return getRequest(url, callback); }
    public static StringRequest get(String url, ResponseCallback callback) { return getRequest(url, callback); }
    /**
     * These three forward to postRequest and keep the caller's raw listeners, so they also skip
     * passThrough.
     */
    public static StringRequest createPostRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener, String body) { return postRequest(url, listener, errorListener, body); }
    public static StringRequest createRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener, String body) { return postRequest(url, listener, errorListener, body); }
    public static StringRequest post(String url, Response.Listener<String> listener, Response.ErrorListener errorListener, String body) { return postRequest(url, listener, errorListener, body); }
    /**
     * These four forward to postJsonRequest. The three-argument postRequest is an overload
     * separate from the four-argument builder and is chosen by parameter types.
     */
    public static StringRequest createPostRequestWithCallback(String url, String body, ResponseCallback callback) { return postJsonRequest(url, body, callback); }
    public static StringRequest post(String url, String body, ResponseCallback callback) { return postJsonRequest(url, body, callback); }
    public static StringRequest postWithCallback(String url, String body, ResponseCallback callback) { return postJsonRequest(url, body, callback); }
    public static StringRequest postRequest(String url, String body, ResponseCallback callback) { return postJsonRequest(url, body, callback); }
    /**
     * put and updateRequest both build a PUT, and delete builds a DELETE.
     */
    public static StringRequest put(String url, String body, ResponseCallback callback) { return putRequest(url, body, callback); }
    public static StringRequest updateRequest(String url, String body, ResponseCallback callback) { return putRequest(url, body, callback); }
    public static StringRequest delete(String url, ResponseCallback callback) { return deleteRequest(url, callback); }
}
