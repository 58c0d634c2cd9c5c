/*
 * Shows a camera preview and records one video clip of up to three minutes, then hands the
 * finished file to a listener. onResume and the camera toggle call setupCamera, which checks
 * permissions and places a CameraTexturePreview in the container. A first tap runs
 * MediaPrepareTask, which prepares and starts a MediaRecorder off the main thread; its
 * onPostExecute starts the duration polling on mHandler. A second tap, or the polling reaching
 * MAX_DURATION, stops the recorder, and a third tap delivers the file through
 * OnVideoRecordedListener. The recorder borrows the preview's Camera, so the camera is unlocked
 * while recording and locked again when the recorder is released.
 */
package ru.torronor.torronor.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import ru.torronor.torronor.R;
import ru.torronor.torronor.preferences.Preferences;
import ru.torronor.torronor.utils.FileUtils;
import ru.torronor.torronor.utils.PermissionUtils;
import ru.torronor.torronor.views.CameraPreview;
import ru.torronor.torronor.views.CameraTexturePreview;

public class VideoFragment extends Fragment
        implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        CameraPreview.CameraInfoCallback,
        OnAttachFragmentStateChangeListener {
    public static final String TAG = VideoFragment.class.getName();
    /**
     * Milliseconds between duration updates, so the shown time refreshes twice a second.
     */
    private static final int REC_TIME_POLLING_INTERVAL = 500;
    /**
     * 3 * 60 * 1000 = 180000 ms; RecTimePollingRunnable stops recording once the elapsed time
     * reaches this.
     */
    private static final long MAX_DURATION = 3 * 60 * 1000; //3m
    private MediaRecorder mMediaRecorder;
    private CameraTexturePreview mPreview;
    private ToggleButton mToggleCamera, mToggleFlashLight;
    /**
     * onClick reads isRecorded before isRecording: isRecorded is set by stopRecording and cleared
     * when the clip is delivered.
     */
    private boolean isRecording = false;
    private boolean isRecorded = false;
    private FrameLayout mPreviewContainer;
    private TextView mCameraUnavailable;
    private View mPermissionNeeded;
    private ImageView mRecBtn;
    private TextView mRecordDuration;
    private Handler mHandler;
    private Runnable mRecTimePolling;
    /**
     * Zero while idle; set in onPostExecute when recording starts, and the polling measures from
     * it.
     */
    private long mStartTime = 0;
    private OnVideoRecordedListener mOnVideoRecordedListener;
    /**
     * Output of the latest recorder; it is deleted when the fragment pauses mid-recording or when
     * stopping the recorder fails.
     */
    private File mVideoFile;
    private MediaPrepareTask mPrepareTask;
    /**
     * Matched in onRequestPermissionsResult to resume camera setup after the user answers.
     */
    public static final int REQUEST_STORAGE_CAMERA = 115;

    public VideoFragment() {
        // The no-argument Handler binds to the looper of the thread that builds the fragment; the
        // polling is posted and removed through it.
        mHandler = new Handler();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_video, container, false);
        mPreviewContainer = (FrameLayout) v.findViewById(R.id.camera_preview);
        mCameraUnavailable = (TextView) v.findViewById(R.id.camera_unavailable);
        mPermissionNeeded = v.findViewById(R.id.permission_needed);
        mRecordDuration = (TextView) v.findViewById(R.id.rec_duration);
        mToggleCamera = (ToggleButton) v.findViewById(R.id.toggle_camera);
        mToggleFlashLight = (ToggleButton) v.findViewById(R.id.toggle_flash_light);
        mRecBtn = (ImageView) v.findViewById(R.id.video_btn);

        // Without a camera only the message is shown; the rest of the setup still runs.
        if (!checkCameraHardware()) {
            mCameraUnavailable.setVisibility(View.VISIBLE);
        }

        // Kept dimmed and disabled until OnCameraInfo reports whether this camera can switch its
        // flash.
        mToggleFlashLight.setEnabled(false);
        mToggleFlashLight.setAlpha(0.5f);

        mToggleCamera.setOnCheckedChangeListener(this);
        mToggleFlashLight.setOnCheckedChangeListener(this);

        mRecBtn.setOnClickListener(this);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mRecTimePolling = new RecTimePollingRunnable();

        // The host activity is preferred over the parent fragment; if neither implements the
        // interface, finished clips are never delivered.
        if (getContext() instanceof OnVideoRecordedListener) {
            mOnVideoRecordedListener = (OnVideoRecordedListener) getContext();
        } else if (getParentFragment() instanceof OnVideoRecordedListener) {
            mOnVideoRecordedListener = (OnVideoRecordedListener) getParentFragment();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Defaults to true; a checked toggle maps to camera id 0 and an unchecked one to 1.
        boolean turnBackCamera = Preferences.getIfBackCameraChoosed(getContext(), true);
        mToggleCamera.setChecked(turnBackCamera);
        setupCamera(turnBackCamera ? 0 : 1);
    }

    @Override
    public void onPause() {
        // A recorder still being prepared is waited for, so that it is released here, and its
        // task is cancelled, so that it does not show the recording state afterwards.
        if (mPrepareTask != null) {
            try {
                // get() blocks the main thread until doInBackground has finished.
                mPrepareTask.get();
            } catch (InterruptedException | ExecutionException e) {
                Log.e(TAG, "Error when preparing the recorder.", e);
            }
            mPrepareTask.cancel(false);
        }
        releaseMediaRecorder();
        stopCamera();

        // A clip cut off mid-recording is discarded.
        if (isRecording && mVideoFile != null) {
            if (!mVideoFile.delete()) { Log.e(TAG, "Error when deleting video file."); }
        }

        toggleViewsToNoRecordingState();
        super.onPause();
    }

    /*
        Controls handling
     */
    @Override
    public void onClick(View v) {
        // One button, three states: a finished clip is delivered, a running recording is stopped,
        // otherwise recording is started.
        if (isRecorded) {
            toggleViewsToNoRecordingState();
            // Delivered once; the button records anew.
            isRecorded = false;
            mRecBtn.setImageResource(R.drawable.bg_video_rec);
            // The file can be gone if the recorder's stop failed and it was deleted.
            if (mVideoFile.exists() && mOnVideoRecordedListener != null){
                mOnVideoRecordedListener.onVideoRecorded(mVideoFile);
            }
        } else if (isRecording){
            stopRecording();
        } else if (mPrepareTask == null || mPrepareTask.getStatus() == AsyncTask.Status.FINISHED) {
            // Preparing and starting the recorder runs off the main thread. isRecording is set
            // there, not here. A tap while it is being prepared does nothing.
            mPrepareTask = new MediaPrepareTask();
            mPrepareTask.execute(null, null, null);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()){
            case R.id.toggle_flash_light:
                Preferences.setFlashModeOn(getContext(), isChecked);
                // Torch mode keeps the light on for the whole recording, not just a flash.
                mPreview.setFlashMode(isChecked ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                break;
            case R.id.toggle_camera:
                Preferences.setBackCameraChoosed(getContext(), isChecked);
                // setupCamera rebuilds the preview only if the camera id actually changed.
                setupCamera(isChecked ? 0 : 1);
                break;
        }
    }

    @Override
    public void OnCameraInfo(boolean canSwitchFlashLight) {
        // Called by the preview once its camera is known; the camera toggle is re-enabled, still
        // subject to the front-camera check.
        mToggleFlashLight.setEnabled(canSwitchFlashLight);
        mToggleFlashLight.setAlpha(canSwitchFlashLight ? 1f : 0.5f);
        setToggleCameraEnabled(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_STORAGE_CAMERA){
            // Granted only if there is at least one result and every result is granted; an empty
            // array counts as denied.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults){
                granted = granted && result == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                boolean turnBackCamera = Preferences.getIfBackCameraChoosed(getContext(), true);
                mToggleCamera.setChecked(turnBackCamera);
                setupCamera(turnBackCamera ? 0 : 1);
            }
        }
    }

    @Override
    public void onStateChanged(boolean collapsed) {
        // Forces the preview to be rebuilt on the current camera, or camera 0 if there is no
        // preview; not under a running recorder.
        if (!isRecording) {
            setupCamera(mPreview != null ? mPreview.getCurrentCameraId() : 0, true);
        }
    }

    /*
        Views state
     */
    private void setToggleCameraEnabled(boolean enable) {
        // Enabled only when asked and the device has a front camera; disabled also means half
        // transparency.
        boolean hasFrontCamera = enable && getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        mToggleCamera.setEnabled(hasFrontCamera);
        mToggleCamera.setAlpha(hasFrontCamera ? 1f : 0.5f);
    }

    private void toggleViewsToNoRecordingState(){
        // Resets the timer, duration text and isRecording; isRecorded and the button image are
        // left to the caller.
        mRecBtn.setActivated(false);
        setToggleCameraEnabled(true);
        mHandler.removeCallbacks(mRecTimePolling);
        mRecordDuration.setText(R.string.video_rec_initial_seconds);
        mStartTime = 0;
        isRecording = false;
    }

    /*
        Preview handling
     */
    private boolean checkCameraHardware() {
        return getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    private void setupCamera(int cameraId) {
        setupCamera(cameraId, false);
    }

    private void setupCamera(int cameraId, boolean forceSetup) {
        // When this returns false the controls are disabled and a notice is shown;
        // onRequestPermissionsResult later repeats the setup if access is granted.
        if (!PermissionUtils.mayRequestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                REQUEST_STORAGE_CAMERA,
                mPreviewContainer,
                R.string.camera_storage_permission
        )) {
            mRecBtn.setEnabled(false);
            mToggleCamera.setEnabled(false);
            mToggleFlashLight.setEnabled(false);
            mPermissionNeeded.setVisibility(View.VISIBLE);
        } else {
            mRecBtn.setEnabled(true);
            mToggleCamera.setEnabled(true);
            mToggleFlashLight.setEnabled(true);
            mPermissionNeeded.setVisibility(View.GONE);
            // A new preview is built only when there is none, the camera differs, or the caller
            // forces it.
            if (mPreview == null || mPreview.getCurrentCameraId() != cameraId || forceSetup) {
                stopCamera();
                mPreview = new CameraTexturePreview(getActivity(), cameraId, CameraTexturePreview.LayoutMode.MatchToParent, mCameraUnavailable, this);
                ViewGroup.LayoutParams previewLayoutParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
                // Index 0 places the preview beneath the container's other children.
                mPreviewContainer.addView(mPreview, 0, previewLayoutParams);
                boolean isFlashOn = Preferences.getIfFlashModeOn(getContext(), false);
                // setChecked fires onCheckedChanged only when the state changes, so the saved
                // flash mode is also applied directly below.
                mToggleFlashLight.setChecked(isFlashOn);
                mPreview.setFlashMode(isFlashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            }
        }
    }

    private void stopRecording() {
        if (isRecording) {
            try {
                // MediaRecorder.stop() throws a RuntimeException when no valid data was recorded,
                // such as on a very short take; that file is then deleted.
                mMediaRecorder.stop();
            } catch (RuntimeException mediaRecorderException){
                if (mVideoFile != null && !mVideoFile.delete()) {
                    Log.e(TAG, "Error when deleting video file.");
                }
            }
            releaseMediaRecorder();
            // The button now shows the send image; the next tap delivers the clip through onClick.
            mRecBtn.setImageResource(R.drawable.ic_send_video);
            mHandler.removeCallbacks(mRecTimePolling);
            isRecorded = true;
        }
    }

    private void stopCamera(){
        if (mPreview != null) {
            mPreview.stop();
            // Removed so the next preview can take index 0 in the container.
            mPreviewContainer.removeView(mPreview);
            mPreview = null;
        }
    }

    private void releaseMediaRecorder(){
        if (mMediaRecorder != null) {
            // reset clears the recorder's configuration before release frees it.
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
            // The recorder had the camera unlocked; the preview and the flash need it back.
            if (mPreview != null && mPreview.getCurrentCameraInstance() != null) {
                mPreview.getCurrentCameraInstance().lock();
            }
        }
    }

    private boolean prepareMediaRecorder(){
        mMediaRecorder = new MediaRecorder();
        Camera camera = mPreview.getCurrentCameraInstance();
        // The Camera API requires unlocking before a MediaRecorder can use the camera;
        // releaseMediaRecorder locks it again.
        camera.unlock();
        mMediaRecorder.setCamera(camera);

        // Sources must be set before setProfile, which applies the output format and encoders from
        // the profile.
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mMediaRecorder.setOrientationHint(mPreview.getCameraRotation());

        // The 480p profile is looked up for the preview's current camera id.
        CamcorderProfile profile = CamcorderProfile.get(mPreview.getCurrentCameraId(), CamcorderProfile.QUALITY_480P);
        mMediaRecorder.setProfile(profile);

        try {
            mVideoFile = FileUtils.createVideoFile();
            // Without an output file nothing can be recorded, so the recorder is released and
            // false returned.
            if (mVideoFile == null){
                releaseMediaRecorder();
                return false;
            }
            mMediaRecorder.setOutputFile(mVideoFile.getAbsolutePath());
        } catch (IOException e) {
            Log.d(TAG, "IOException creating Video file: " + e.getMessage());
            releaseMediaRecorder();
            return false;
        }

        try {
            // Every failure path releases the recorder, which also relocks the camera for the
            // preview.
            mMediaRecorder.prepare();
        } catch (IllegalStateException e) {
            Log.d(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            return false;
        } catch (IOException e) {
            Log.d(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            return false;
        }
        return true;
    }

    private class RecTimePollingRunnable implements Runnable{
        @Override
        public void run() {
            // Example: 125000 ms gives minutes 2 and seconds 125 - 120 = 5, shown as "02:05".
            long millis = (System.currentTimeMillis() - mStartTime);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
            long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(minutes);
            String sminutes = minutes < 10 ? "0" + minutes : Long.toString(minutes);
            String sseconds = seconds < 10 ? "0" + seconds : Long.toString(seconds);
            String recording = String.format("%s:%s", sminutes, sseconds);

            mRecordDuration.setText(recording);
            // At 180000 ms or more, recording stops and the runnable is not posted again, so the
            // display stays at "03:00".
            if (millis >= MAX_DURATION){
                stopRecording();
            } else {
                mHandler.postDelayed(this, REC_TIME_POLLING_INTERVAL);
            }
        }
    }

    class MediaPrepareTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Runs on a background thread; views are touched only in onPostExecute on the main
            // thread.
            if(prepareMediaRecorder()) {
                mMediaRecorder.start();
                isRecording = true;
            } else {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On false nothing changes; prepareMediaRecorder has already released the recorder.
            if (result) {
                // camera is available and unlocked, MediaRecorder is prepared,
                // now you can start recording
                mRecBtn.setActivated(true);
                setToggleCameraEnabled(false);
                mStartTime = System.currentTimeMillis();
                mHandler.post(mRecTimePolling);
            }
        }
    }

    public interface OnVideoRecordedListener {
        /**
         * Called from onClick on the main thread with the finished clip's file.
         */
        void onVideoRecorded(File file);
    }
}
