package ru.torronor.torronor.views;

/**
 * What the camera previews (CameraTexturePreview) report about the camera they opened.
 */
public final class CameraPreview {

    public interface CameraInfoCallback {
        /**
         * Called once the camera is open; canSwitchFlashLight tells whether it has a torch.
         */
        void OnCameraInfo(boolean canSwitchFlashLight);
    }

    private CameraPreview() {
    }
}
