package ru.torronor.torronor.views;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

import ru.torronor.sip.utils.Log;

/**
 * The live picture of a camera, drawn on a TextureView. The camera is opened when the view is
 * made, so that it can be handed to a MediaRecorder; its preview starts once the view's surface
 * is ready. When the camera cannot be opened, unavailableView is shown instead.
 */
public class CameraTexturePreview extends TextureView implements TextureView.SurfaceTextureListener {

    public static final String TAG = CameraTexturePreview.class.getSimpleName();

    public enum LayoutMode {
        /**
         * The preview fills the whole view, cropped to keep its proportions.
         */
        MatchToParent
    }

    private final Activity mActivity;
    private final int mCameraId;
    private final LayoutMode mLayoutMode;
    private Camera mCamera;

    public CameraTexturePreview(Activity activity, int cameraId, LayoutMode layoutMode,
                                TextView unavailableView, CameraPreview.CameraInfoCallback cameraInfoCallback) {
        super(activity);
        mActivity = activity;
        mCameraId = cameraId;
        mLayoutMode = layoutMode;
        setSurfaceTextureListener(this);

        try {
            mCamera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Log.e(TAG, "Camera " + cameraId + " is not available", e);
        }
        if (mCamera == null) {
            unavailableView.setVisibility(View.VISIBLE);
            return;
        }
        unavailableView.setVisibility(View.GONE);
        mCamera.setDisplayOrientation(getDisplayOrientation());
        if (cameraInfoCallback != null) {
            List<String> flashModes = mCamera.getParameters().getSupportedFlashModes();
            cameraInfoCallback.OnCameraInfo(flashModes != null
                    && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH));
        }
    }

    public int getCurrentCameraId() {
        return mCameraId;
    }

    /**
     * The open camera, or null when it could not be opened or was stopped.
     */
    public Camera getCurrentCameraInstance() {
        return mCamera;
    }

    /**
     * How much a recorded picture must be turned to stand upright on the screen as it is held
     * now (MediaRecorder.setOrientationHint).
     */
    public int getCameraRotation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        int degrees = getScreenDegrees();
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (info.orientation + degrees) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Sets a Camera.Parameters flash mode, when the camera supports it.
     */
    public void setFlashMode(String flashMode) {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashModes != null && flashModes.contains(flashMode)) {
            parameters.setFlashMode(flashMode);
            mCamera.setParameters(parameters);
        }
    }

    /**
     * Stops the preview and releases the camera.
     */
    public void stop() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.setPreviewTexture(surface);
            mCamera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "Cannot start the preview", e);
        }
        fitPreview(width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        fitPreview(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        stop();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * MatchToParent: scales the preview up until it covers the view, keeping its proportions.
     */
    private void fitPreview(int width, int height) {
        if (mCamera == null || mLayoutMode != LayoutMode.MatchToParent || width == 0 || height == 0) {
            return;
        }
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        boolean upright = getDisplayOrientation() % 180 != 0;
        float previewWidth = upright ? size.height : size.width;
        float previewHeight = upright ? size.width : size.height;
        float scale = Math.max(width / previewWidth, height / previewHeight);
        Matrix matrix = new Matrix();
        matrix.setScale(previewWidth * scale / width, previewHeight * scale / height, width / 2f, height / 2f);
        setTransform(matrix);
    }

    /**
     * Camera.setDisplayOrientation for the camera and the screen's rotation.
     */
    private int getDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        int degrees = getScreenDegrees();
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    private int getScreenDegrees() {
        switch (mActivity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }
}
