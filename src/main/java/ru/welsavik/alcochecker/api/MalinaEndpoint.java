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
     * The review goes in the request body as a PUT, while banana goes in the query.
     */
    @PUT("product/vote")
    Call<ResponseBody> sendUserReview(
            @Query("banana") String banana,
            @Body RequestBody data
    );

    /**
     * Short query keys: pt type, pr text, ac alco code, ab numeric id. Every call also carries
     * device and banana.
     */
    @GET("product/marks")
    Call<ResponseBody> getProductMarks(
            @Query("device") String device,
            @Query("pt") String dataType,
            @Query("pr") String dataStr,
            @Query("ac") String dataAlcoCode,
            @Query("ab") int dataId,
            @Query("banana") String banana
    );

    /**
     * Reviews are fetched by numeric product id.
     */
    @GET("product/reviews")
    Call<ResponseBody> getProductReviews(
            @Query("device") String device,
            @Query("pi") int id,
            @Query("banana") String banana
    );
}
