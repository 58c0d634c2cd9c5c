package ru.torronor.torronor.api;

import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.mime.TypedOutput;

import ru.torronor.torronor.api.buddies.BuddyResult;

/**
 * The contact server: it keeps the app's users with their names and photos.
 */
public interface ContactServerInterface {

    @GET("/buddy/{number}")
    BuddyResult getBuddyInfo(@Path("number") String number);

    /**
     * Registers this user; the photo may be null.
     */
    @Multipart
    @POST("/register")
    ApiResponse registerMe(@Part("phone_number") String phoneNumber,
                           @Part("nickname") String nickname,
                           @Part("photo") TypedOutput photo);
}
