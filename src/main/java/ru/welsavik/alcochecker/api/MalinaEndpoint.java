package ru.welsavik.alcochecker.api;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Query;

public interface MalinaEndpoint {
    /**
     * The review goes in the request body as a PUT, while its signature goes in the query as banana.
     */
    @PUT("product/vote")
    Call<ResponseBody> sendUserReview(
            @Query("banana") String signature,
            @Body RequestBody data
    );

    /**
     * Short query keys: pt product name, pr producer, ac alco code, ab numeric id. Every call also
     * carries device, and the signature as banana.
     */
    @GET("product/marks")
    Call<ResponseBody> getProductMarks(
            @Query("device") String device,
            @Query("pt") String productName,
            @Query("pr") String producer,
            @Query("ac") String alcoCode,
            @Query("ab") int dataId,
            @Query("banana") String signature
    );

    /**
     * Reviews are fetched by numeric product id.
     */
    @GET("product/reviews")
    Call<ResponseBody> getProductReviews(
            @Query("device") String device,
            @Query("pi") int id,
            @Query("banana") String signature
    );
}
