package ru.torronor.torronor.api;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

/**
 * The registration server (its URL comes with the SIP server's redirect). Errors come back as
 * HTTP statuses: 461 the number is already being registered, 462 no free numbers, 463 no
 * registration for the number, 464 not processed yet, 465 - 467 refused.
 */
public interface RegisterNewUserInterface {

    /**
     * The new user's form; photoPropiska (the registration-address page) may be null.
     */
    @Multipart
    @POST("/registerNewUser")
    void registerNewUser(@Part("email") String email,
                         @Part("phone") String phone,
                         @Part("passport_type") String passportType,
                         @Part("fio") String fio,
                         @Part("birth_date") String birthDate,
                         @Part("passport_id") String passportId,
                         @Part("photo") TypedFile photo,
                         @Part("photo_propiska") TypedFile photoPropiska,
                         Callback<ApiResponse> callback);

    /**
     * The number assigned to the registration made with the contact phone.
     */
    @GET("/getNewNumber")
    void getNewNumber(@Query("phone") String phone, Callback<GetNumberResponse> callback);
}
