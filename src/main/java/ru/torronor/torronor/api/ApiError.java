/*
 * Holds a server error's code and message. Gson fills the fields through SerializedName, and
 * Parcelable lets the object travel inside a Bundle.
 */
package ru.torronor.torronor.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * An error that a server states in its answer; the services hand it on in their result Bundle.
 */
public class ApiError implements Parcelable {

    @SerializedName("code")
    private int mCode;

    @SerializedName("message")
    private String mMessage;

    protected ApiError(Parcel in) {
        // The fields are read in the same order writeToParcel writes them, int then string. Any
        // other order would mix up the values.
        mCode = in.readInt();
        mMessage = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mCode);
        dest.writeString(mMessage);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Android finds this field by the name CREATOR when it rebuilds the object from a parcel.
     */
    public static final Creator<ApiError> CREATOR = new Creator<ApiError>() {
        @Override
        public ApiError createFromParcel(Parcel in) {
            return new ApiError(in);
        }

        @Override
        public ApiError[] newArray(int size) {
            return new ApiError[size];
        }
    };
}
