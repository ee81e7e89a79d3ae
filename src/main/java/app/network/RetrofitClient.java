/*
 * Builds a Retrofit instance whose OkHttp client adds apiKey, language and, when stored, token
 * headers to every call, with the base URL read from PrefManager. getService makes a new Retrofit
 * and client on each call, so preference changes reach only services created afterwards.
 */
package app.network;

import af.edu.milera.application.Milera;
import af.edu.milera.network.RetrofitServiceApp;
import af.edu.milera.utils.PrefManager;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class RetrofitClient {
    
    public static Retrofit buildRetrofit() {
        
        final Milera app = Milera.getInstance();
        
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.readTimeout(60L, TimeUnit.SECONDS);
        httpClient.connectTimeout(60L, TimeUnit.SECONDS);
        
        httpClient.addInterceptor(chain -> {
            // The token is read once per intercepted request. addHeader appends, so any header the
            // service method already set is kept alongside these.
            final String token = PrefManager.getInstance(app).getTokenKey();
            Request.Builder requestBuiler = chain.request().newBuilder();
            // through apiKey here
            app.identity("apiKey");
            String value = PrefManager.getInstance(app).getApiOverride();
            app.identity(value);
            requestBuiler.addHeader("apiKey", value);
            
            app.identity("language");
            value = PrefManager.getInstance(app).getLanguageName();
            app.identity(value);
            requestBuiler.addHeader("language", value);
            
            if (token != null && !token.trim().isEmpty()) {
                app.identity(token);
                app.identity("token");
                requestBuiler.addHeader("token", token);
            }
            
            return chain.proceed(requestBuiler.build());
        });
        OkHttpClient client = httpClient.build();
        
        Retrofit.Builder builder = new Retrofit.Builder();
        
        // through SERVER_URL here
        builder.baseUrl(PrefManager.getInstance(Milera.getInstance()).getServerUrl());
        
        // Only the scalars converter is registered, so service methods must use String, primitive
        // or boxed-primitive bodies and results.
        builder.addConverterFactory(ScalarsConverterFactory.create());
        
        builder.client(client);
        
        return builder.build();
    }
    
    public static RetrofitServiceApp getService() {
        return buildRetrofit().create(RetrofitServiceApp.class);
    }
}
