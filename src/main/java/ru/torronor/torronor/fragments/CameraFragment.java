package ru.torronor.torronor.fragments;

/* SCAFFOLD: compile-only placeholder, replaced by its issue before landing. */
import android.support.v4.app.Fragment;

import java.io.File;

public class CameraFragment extends Fragment {

    public static final String TAG = CameraFragment.class.getSimpleName();

    public interface OnPhotoCapturedListener {
        void onPhotoCaptured(File photo);
    }

    public static CameraFragment newInstance(boolean flag) {
        return new CameraFragment();
    }
}
