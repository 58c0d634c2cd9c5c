package ru.torronor.torronor.fragments;

/* SCAFFOLD: compile-only placeholder, replaced by its issue before landing. */
import android.graphics.Point;
import android.support.v4.app.DialogFragment;

import com.google.android.gms.maps.model.LatLng;

import java.util.Map;

public class AttachmentFragment extends DialogFragment {

    public static final String TAG = AttachmentFragment.class.getSimpleName();

    public interface OnContentLoaderListener {
        void onMediaLoaded(Map<String, Integer> medias);

        void onMediaLoaded(String mediaPath, int type);

        void onLocationLoaded(LatLng latLng);

        void onFileLoaded(String filename, String filePath);

        void onContactLoaded(String displayName, String phoneNumber);
    }

    public static AttachmentFragment getInstance(Point p, int top) {
        return new AttachmentFragment();
    }
}
