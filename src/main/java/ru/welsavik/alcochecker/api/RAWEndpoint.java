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
     * Both codes go as separate multipart parts, and the device id goes as the User-Agent header.
     */
    @Multipart
    @POST("api/getByExciseCode/")
    Call<ResponseBody> getData(
            @Header("User-Agent") String deviceId,
            @Part("dataMatrix") RequestBody matrix,
            @Part("pdf417") RequestBody pdf417
    );
}
