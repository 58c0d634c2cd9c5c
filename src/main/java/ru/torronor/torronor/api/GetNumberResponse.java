package ru.torronor.torronor.api;

import com.google.gson.annotations.SerializedName;

/**
 * The registration server's answer with the number it assigned to a new user.
 */
public class GetNumberResponse {

    @SerializedName("new_number")
    private String mNewNumber;

    public String getNewNumber() {
        return mNewNumber;
    }
}
