package ru.torronor.torronor.fragments;

/* SCAFFOLD: compile-only placeholder, replaced by its issue before landing. */
import android.support.v4.app.Fragment;

import java.io.File;

public class AudioRecordFragment extends Fragment {

    public static final String TAG = AudioRecordFragment.class.getSimpleName();

    public interface AudioRecorderCallbacks {
        void onAudioRecordingDone(File file);

        void onAudioRecordingCanceled();
    }

    public void setAudioRecorderCallbacks(AudioRecorderCallbacks callbacks) {
    }
}
