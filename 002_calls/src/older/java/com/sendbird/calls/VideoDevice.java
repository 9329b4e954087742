/*
 * Carries a camera's name, its facing position and its camera2 characteristics as values with no
 * setters, and the getters return the stored references.
 */
package com.sendbird.calls;

import android.hardware.camera2.CameraCharacteristics;

public class VideoDevice {
    public static enum Position{
        FRONT,
        BACK,
        UNSPECIFIED
    }

    private String mDeviceName;
    private Position mPosition;
    private CameraCharacteristics mCameraCharacteristics;

     /**
      * Package-private, so instances come only from this package. The arguments are stored without
      * checks, so any of them may be null.
      */
     VideoDevice(String deviceName, Position position, CameraCharacteristics cameraCharacteristics) {
        mDeviceName = deviceName;
        mPosition = position;
        mCameraCharacteristics = cameraCharacteristics;
    }

    public CameraCharacteristics getCameraCharacteristics() {
        return mCameraCharacteristics;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public Position getPosition() {
        return mPosition;
    }

    @Override
    public String toString() {
        return "VideoDevice{" +
              "mDeviceName='" + mDeviceName + '\'' +
              ", mPosition=" + mPosition +
              ", mCameraCharacteristics=" + mCameraCharacteristics +
              '}';
    }
}
