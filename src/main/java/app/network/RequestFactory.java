package app.network;

import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import l.b.b.k_2;
import l.b.b.o.n_2;

public class RequestFactory {
    
    public static n_2 getRequest(final String url, final ResponseCallback callback) {
        
        final Milera app = Milera.getInstance();
        
        // method 0 = GET
        n_2 request = new n_2(0,
                url,
                new k_2.b<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response != null) {
                            Milera.getInstance().passThrough(response);
                        }
                        callback.deliver(response, null);
                    }
                },
                new k_2.a() {
                
                    @Override
                    public void b(VolleyError error) {
                        callback.deliver(null, error);
                    }
                }) {
            
            @Override
            public Map<String, String> y() {
                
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
        };
        
        request.q0(new l.b.b.c(60 * 1000, 1, 1.0f));
        return request;
    }
    
    public static n_2 postRequest(final String url,
                                  k_2.b<String> listener,
                                  k_2.a errorListener,
                                  final String body) {
        
        final Milera app = Milera.getInstance();
        
        // method 1 = POST
        n_2 request = new n_2(1,
                url,
                listener,
                errorListener) {
            
            @Override
            public Map<String, String> y() {
                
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
            public byte[] t() throws AuthFailureError {
                try {
                    return body == null ? super.t() : body.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    return super.t();
                }
            }
            
            @Override
            public String v() {
                return "application/json; charset=utf-8";
            }
        };
        
        request.q0(new l.b.b.c(60 * 1000, 1, 1.0f));
        return request;
    }
    
    public static n_2 postJsonRequest(final String url, final String body, final ResponseCallback callback) {
        
        final Milera app = Milera.getInstance();
        
        // method 1 = POST
        n_2 request = new n_2(1,
                url,
                new k_2.b<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response != null) {
                            Milera.getInstance().passThrough(response);
                        }
                        callback.deliver(response, null);
                    }
                },
                new k_2.a() {
                    
                    @Override
                    public void b(VolleyError error) {
                        callback.deliver(null, error);
                    }
                }) {
            
            @Override
            public Map<String, String> y() {
                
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
            public byte[] t() throws AuthFailureError {
                try {
                    return body == null ? super.t() : body.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    return super.t();
                }
            }
            
            @Override
            public String v() {
                return "application/json; charset=utf-8";
            }
        };
        
        request.q0(new l.b.b.c(60 * 1000, 1, 1.0f));
        return request;
    }
    
    public static n_2 putRequest(final String url, final String body, final ResponseCallback callback) {
        
        final Milera app = Milera.getInstance();
        
        // method 2 = PUT
        n_2 request = new n_2(2,
                url,
                new k_2.b<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response != null) {
                            Milera.getInstance().passThrough(response);
                        }
                        callback.deliver(response, null);
                    }
                },
                new k_2.a() {
                    
                    @Override
                    public void b(VolleyError error) {
                        callback.deliver(null, error);
                    }
                }) {
            
            @Override
            public Map<String, String> y() {
                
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
            public byte[] t() throws AuthFailureError {
                try {
                    return body == null ? super.t() : body.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    return super.t();
                }
            }
            
            @Override
            public String v() {
                return "application/json; charset=utf-8";
            }
        };
        
        request.q0(new l.b.b.c(60 * 1000, 1, 1.0f));
        return request;
    }
    
    public static n_2 deleteRequest(final String url, final ResponseCallback callback) {
        
        final Milera app = Milera.getInstance();
        
        // method 3 = DELETE
        n_2 request = new n_2(3,
                url,
                new k_2.b<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response != null) {
                            Milera.getInstance().passThrough(response);
                        }
                        callback.deliver(response, null);
                    }
                },
                new k_2.a() {
                    
                    @Override
                    public void b(VolleyError error) {
                        callback.deliver(null, error);
                    }
                }) {
            
            @Override
            public Map<String, String> y() {
                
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
            public String v() {
                return "application/json; charset=utf-8";
            }
        };
        
        request.q0(new l.b.b.c(60 * 1000, 1, 1.0f));
        return request;
    }
}
