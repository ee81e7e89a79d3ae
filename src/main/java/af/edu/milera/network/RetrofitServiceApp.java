/*
 * Declares Retrofit multipart POST calls whose full target URL is passed on each call through
 * @Url, sending one part or a list of parts and typed to return a String body.
 */
package af.edu.milera.network;

import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Url;

public interface RetrofitServiceApp {

    @Multipart
    @POST
    Call<String> uploadImages(@Url String url, @Part List<MultipartBody.Part> files);

    @Multipart
    @POST
    Call<String> uploadImages(@Url String url, @Part MultipartBody.Part file);

    @Multipart
    @POST
    Call<String> uploadFiles(@Url String url, @Part List<MultipartBody.Part> files);

    @Multipart
    @POST
    Call<String> uploadFile(@Url String url, @Part MultipartBody.Part file);

}
