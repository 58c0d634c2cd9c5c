package ru.torronor.torronor.api.buddies;

import com.google.gson.annotations.SerializedName;

/**
 * The contact server's answer about a number: the buddy, or none when the number is no user.
 */
public class BuddyResult {

    @SerializedName("buddy")
    private Buddy mBuddy;

    public Buddy getBuddy() {
        return mBuddy;
    }
}
