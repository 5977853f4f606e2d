package ru.welsavik.alcochecker.api;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface RAWEndpoint {
    /**
     * Both codes go as separate multipart parts, and the User-Agent header takes the parameter
     * named token.
     */
    @Multipart
    @POST("api/getByExciseCode/")
    Call<ResponseBody> getData(
            @Header("User-Agent") String token,
            @Part("dataMatrix") RequestBody matrix,
            @Part("pdf417") RequestBody pdf417
    );
}
