package ru.torronor.torronor.fragments;

/* SCAFFOLD: compile-only placeholder, replaced by its issue before landing. */
import android.support.v4.app.Fragment;

import java.io.File;

public class PhotosFragment extends Fragment {

    public static final String TAG = PhotosFragment.class.getSimpleName();

    public interface OnChooseFileListener {
        void onChoosePhoto(File photo);

        void onChooseAssetPhoto(String photo);
    }

    public static PhotosFragment newInstance(boolean flag) {
        return new PhotosFragment();
    }
}
