/*
 * Declares four calls to an account service: form-encoded token login, two registration variants,
 * and a GET that looks up a mark by DataMatrix and PDF417 codes under a token header. Retrofit
 * encodes the @Field values of the POST calls as a form body.
 */
package ru.welsavik.alcochecker.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface MonkeyEndpoint {
    /**
     * The caller supplies the Content-type header value on each call, the email and password go as
     * form fields, and the response body comes back unparsed.
     */
    @FormUrlEncoded
    @POST("user/mobauth")
    Call<ResponseBody> getToken(
            @Header("Content-type") String headerContentType,
            @Field("email") String email,
            @Field("password") String password
    );

    /**
     * Both codes are sent as query values, and the token travels in the X-Fsrar-Token header.
     */
    @GET("mobile/mark")
    Call<ResponseBody> getData(
            @Header("X-Fsrar-Token") String token,
            @Query("DataMatrix") String matrixCode,
            @Query("PDF417") String pdfCode
    );

    /**
     * This overload and the registration call below share the name getUser and differ by path and
     * parameter list.
     */
    @FormUrlEncoded
    @POST("user/mobreg")
    Call<ResponseBody> getUser(
            @Header("Content-type") String headerContentType,
            @Field("email") String email,
            @Field("nickname") String nickname,
            @Field("password") String pass,
            @Field("phone") String phone,
            @Field("name_i") String name_i,
            @Field("name_f") String name_f,
            @Field("name_o") String name_o
    );

    /**
     * The field keys, including "adress" and "otch", are sent as written.
     */
    @FormUrlEncoded
    @POST("registration")
    Call<ResponseBody> getUser(
            @Header("Referer") String referer,
            @Field("email") String email,
            @Field("username") String username,
            @Field("password") String password,
            @Field("password_r") String passwordRepeated,
            @Field("tel") String phone,
            @Field("name") String firstName,
            @Field("fam") String lastName,
            @Field("otch") String secondName,
            @Field("adress") String address
    );
}
