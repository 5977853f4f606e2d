/*
 * Declares one GET that sends a PDF417 code as a query value, with the Host header set by each
 * caller.
 */
package ru.welsavik.alcochecker.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

public interface ArrowEndpoint {
    @GET("data/alcocheck")
    Call<ResponseBody> getData(
            @Header("Host") String host,
            @Query("PDF417") String data
    );
}
