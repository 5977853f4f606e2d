/*
 * Sends a GET to whatever URL the caller passes, resolved against the base URL.
 */
package ru.welsavik.alcochecker.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface QrEndpoint {
    @GET()
    Call<ResponseBody> getData(
            @Url String url
    );
}
