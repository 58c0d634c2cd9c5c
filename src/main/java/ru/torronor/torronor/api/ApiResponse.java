package ru.torronor.torronor.api;

import com.google.gson.annotations.SerializedName;

/**
 * A server's answer that carries no data of its own; "error" is set when the server refused the
 * request.
 */
public class ApiResponse {

    @SerializedName("error")
    private ApiError mError;

    public ApiError getError() {
        return mError;
    }
}
