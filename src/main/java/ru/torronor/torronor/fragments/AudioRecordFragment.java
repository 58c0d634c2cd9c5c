/*
 * Records a voice message from the microphone into an AAC file in an MPEG-4 container while the
 * fragment is started. It reports the outcome to the callbacks given by setAudioRecorderCallbacks.
 * Recording begins in onStart; onClick or onStop ends it through stopRecording, which releases the
 * recorder and tells whether the file holds sound. Only the done control with a usable recording
 * hands the file over, while cancel, leaving the screen and a failed stop delete it.
 */
package ru.torronor.torronor.fragments;

import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;

import ru.torronor.sip.utils.Log;
import ru.torronor.torronor.R;
import ru.torronor.torronor.utils.FileUtils;

/**
 * The voice recorder in place of the chat's edit panel: it records from the microphone while it
 * is shown; the send control hands the file over, cancel drops it.
 */
public class AudioRecordFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = AudioRecordFragment.class.getSimpleName();

    public interface AudioRecorderCallbacks {
        void onAudioRecordingDone(File file);

        void onAudioRecordingCanceled();
    }

    /**
     * Must be set before any click, because onClick calls it without a null check.
     */
    private AudioRecorderCallbacks mCallbacks;
    private MediaRecorder mRecorder;
    private File mFile;

    public void setAudioRecorderCallbacks(AudioRecorderCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_audio_record, container, false);
        v.findViewById(R.id.audio_record_done).setOnClickListener(this);
        v.findViewById(R.id.audio_record_cancel).setOnClickListener(this);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // With no file, no recorder is made, so a later stopRecording returns false at once.
            mFile = FileUtils.createAudioFile();
            if (mFile == null) {
                return;
            }
            mRecorder = new MediaRecorder();
            // MediaRecorder needs the source, then the format, then the encoder and output file,
            // before prepare and start. Another order throws IllegalStateException, which the
            // catch below handles.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setOutputFile(mFile.getAbsolutePath());
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot record", e);
            // Releases a recorder that failed part way; its stop throws, so stopRecording deletes
            // the file.
            stopRecording();
        }
    }

    @Override
    public void onStop() {
        // Leaving the screen drops a recording that was not sent.
        if (stopRecording()) {
            mFile.delete();
        }
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        // Stopping first ends the recording before either callback runs. A cancel click and an
        // empty recording both lead to onAudioRecordingCanceled.
        boolean recorded = stopRecording();
        if (v.getId() == R.id.audio_record_done && recorded) {
            mCallbacks.onAudioRecordingDone(mFile);
        } else {
            if (recorded) {
                mFile.delete();
            }
            mCallbacks.onAudioRecordingCanceled();
        }
    }

    /**
     * Ends the recording; true when it holds sound. MediaRecorder.stop throws when nothing was
     * recorded yet, and that file is dropped.
     */
    private boolean stopRecording() {
        if (mRecorder == null) {
            return false;
        }
        boolean recorded = true;
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            recorded = false;
            mFile.delete();
        }
        // Release and clearing the field run after a failed stop too, so a second call returns
        // false instead of touching a released recorder.
        mRecorder.release();
        mRecorder = null;
        return recorded;
    }
}
