/*
 * Declares two GET calls that return raw response bodies: a barcode-only test scan, and a check
 * that also sends lat, long, imei and tz query values.
 */
package ru.welsavik.alcochecker.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface AlcoEndpoint {
    @GET("testscan.php")
    Call<ResponseBody> getData(
            @Query("barcode") String barcode
    );

    @GET("check_alco.php")
    Call<ResponseBody> getData(
            @Query("barcode") String barcode,
            @Query("lat") String latitude,
            @Query("long") String longitude,
            @Query("imei") String imei,
            @Query("tz") String timezone
    );
}
