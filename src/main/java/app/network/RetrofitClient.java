package app.network;

import af.edu.milera.application.Milera;
import af.edu.milera.network.RetrofitServiceApp;
import af.edu.milera.utils.PrefManager;

import java.util.concurrent.TimeUnit;

import v.d0;
import v.g0;

import y.t_2;
import y.y.b.k_2;

public class RetrofitClient {
    
    public static t_2 buildRetrofit() {
        
        final Milera app = Milera.getInstance();
        
        d0.b httpClient = new d0.b();
        httpClient.i(60L, TimeUnit.SECONDS);
        httpClient.f(60L, TimeUnit.SECONDS);
        
        httpClient.a(chain -> {
            final String token = PrefManager.getInstance(app).getTokenKey();
            g0.a requestBuiler = chain.j().g();
            // through apiKey here
            app.identity("apiKey");
            String value = PrefManager.getInstance(app).getApiOverride();
            app.identity(value);
            requestBuiler.a("apiKey", value);
            
            app.identity("language");
            value = PrefManager.getInstance(app).getLanguageName();
            app.identity(value);
            requestBuiler.a("language", value);
            
            if (token != null && !token.trim().isEmpty()) {
                app.identity(token);
                app.identity("token");
                requestBuiler.a("token", token);
            }
            
            return chain.c(requestBuiler.b());
        });
        d0 client = httpClient.d();
        
        t_2.b builder = new t_2.b();
        
        // through SERVER_URL here
        builder.b(PrefManager.getInstance(Milera.getInstance()).getServerUrl());
        
        builder.a(k_2.f());
        
        builder.f(client);
        
        return builder.d();
    }
    
    public static RetrofitServiceApp getService() {
        return buildRetrofit().b(RetrofitServiceApp.class);
    }
}
