/*
 * Shows a live camera picture and takes photos, which are written as JPEG files to the cache
 * directory and passed to the context when it implements OnPhotoCapturedListener. The preview view
 * is built in onResume once the camera permission is held and torn down in onPause, so the camera
 * is held only while the fragment is resumed. The shutter is disabled on each click and enabled
 * again only after a photo is written and the preview restarted. After a photo, the fragment
 * either removes itself or restarts the preview, as chosen at creation.
 */
package ru.torronor.torronor.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.torronor.torronor.R;
import ru.torronor.torronor.utils.PermissionUtils;
import ru.torronor.torronor.views.CameraTexturePreview;
import ru.torronor.sip.utils.Log;

/**
 * The camera's picture and a shutter. A photo taken is written to a JPEG file and handed to the
 * host activity (OnPhotoCapturedListener).
 */
public class CameraFragment extends Fragment implements View.OnClickListener, Camera.PictureCallback {

    public static final String TAG = CameraFragment.class.getSimpleName();

    /**
     * Request code of the camera permission. onRequestPermissionsResult retries setupCamera only
     * for this code and a grant.
     */
    public static final int REQUEST_CAMERA = 116;

    private static final String ARG_REMOVE_ON_CAPTURE = "CameraFragment.remove_on_capture";

    private FrameLayout mPreviewContainer;
    private TextView mCameraUnavailable;
    private View mTakePhoto;
    private CameraTexturePreview mPreview;
    private OnPhotoCapturedListener mListener;

    public interface OnPhotoCapturedListener {
        void onPhotoCaptured(File photo);
    }

    /**
     * removeOnCapture: the fragment removes itself once it has handed a photo over.
     */
    public static CameraFragment newInstance(boolean removeOnCapture) {
        CameraFragment fragment = new CameraFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_REMOVE_ON_CAPTURE, removeOnCapture);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_camera, container, false);
        mPreviewContainer = (FrameLayout) v.findViewById(R.id.camera_preview);
        mCameraUnavailable = (TextView) v.findViewById(R.id.camera_unavailable);
        mTakePhoto = v.findViewById(R.id.take_photo_btn);
        mTakePhoto.setOnClickListener(this);
        // Without such a context, photos are still written but handed to no one.
        if (getContext() instanceof OnPhotoCapturedListener) {
            mListener = (OnPhotoCapturedListener) getContext();
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        setupCamera();
    }

    @Override
    public void onPause() {
        if (mPreview != null) {
            // Stops the camera and drops the view, so the next onResume builds a fresh preview.
            mPreview.stop();
            mPreviewContainer.removeView(mPreview);
            mPreview = null;
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setupCamera();
        }
    }

    private void setupCamera() {
        // Disabled first, so the shutter stays off while the permission is missing or no camera
        // opened.
        mTakePhoto.setEnabled(false);
        if (!PermissionUtils.mayRequestPermissions(this, Manifest.permission.CAMERA, REQUEST_CAMERA,
                mPreviewContainer, R.string.camera_permission)) {
            return;
        }
        if (mPreview == null) {
            // Uses camera id 0 with the MatchToParent layout. Index 0 places the preview below any
            // views already in the container.
            mPreview = new CameraTexturePreview(getActivity(), 0, CameraTexturePreview.LayoutMode.MatchToParent,
                    mCameraUnavailable, null);
            mPreviewContainer.addView(mPreview, 0, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // The shutter works only when the preview holds an open camera instance.
        mTakePhoto.setEnabled(mPreview.getCurrentCameraInstance() != null);
    }

    @Override
    public void onClick(View v) {
        // Disabled at once, so a second tap cannot call takePicture before this picture arrives.
        mTakePhoto.setEnabled(false);
        mPreview.getCurrentCameraInstance().takePicture(null, null, this);
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        File photo;
        try {
            // createTempFile adds a unique part between IMG_ and .jpg, so earlier photos are not
            // overwritten.
            photo = File.createTempFile("IMG_", ".jpg", getContext().getCacheDir());
            FileOutputStream out = new FileOutputStream(photo);
            out.write(data);
            out.close();
        } catch (IOException e) {
            Log.e(TAG, "Cannot write the photo", e);
            // A failed write leaves the shutter disabled and the preview stopped.
            return;
        }
        if (mListener != null) {
            mListener.onPhotoCaptured(photo);
        }
        if (getArguments().getBoolean(ARG_REMOVE_ON_CAPTURE)) {
            getFragmentManager().beginTransaction().remove(this).commit();
        } else {
            // takePicture stops the camera preview, so it is restarted here before the shutter is
            // enabled again.
            mPreview.getCurrentCameraInstance().startPreview();
            mTakePhoto.setEnabled(true);
        }
    }
}
