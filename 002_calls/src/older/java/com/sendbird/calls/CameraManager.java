/*
 * Lists the device's cameras through a WebRTC camera enumerator, builds a WebRTC capturer for a
 * front or back camera, and switches the running capturer between cameras. The constructor fills
 * the device list once. createVideoCapturer then picks a device from that list and stores the
 * device and the capturer, which switchCamera needs later. Camera events from the capturer update
 * a shared state and notify an optional disconnect listener. A flag lets only one switch run at a
 * time and is cleared when the switch reports success or error.
 */
package com.sendbird.calls;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AndroidException;
import android.util.Size;

import com.sendbird.calls.handler.CompletionHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;

class CameraManager {

    /**
     * When set, createVideoCapturer returns a capturer whose methods do nothing and skips the
     * permission and device checks. The flag is static, so it affects every instance.
     */
    static boolean TEST_MODE = false;

    /**
     * Starts at IDLE and is changed only by the events handler built in createVideoCapturer. It
     * becomes OPENED when the camera starts opening and DISCONNECTED on disconnect. It becomes
     * CLOSED on close unless it is already DISCONNECTED.
     */
    enum CameraState {
        IDLE,
        OPENED,
        DISCONNECTED,
        CLOSED
    }

    interface CameraDisconnectedListener {
        void onCameraDisconnected();
    }

    /**
     * Used only in TEST_MODE; it never reports camera events, so the camera state stays IDLE.
     */
    private static class MockVideoCapturer implements VideoCapturer {
        @Override
        public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {

        }

        @Override
        public void startCapture(int width, int height, int framerate) {

        }

        @Override
        public void stopCapture() throws InterruptedException {

        }

        public void changeCaptureFormat(int width, int height, int framerate) {

        }

        @Override
        public void dispose() {

        }

        @Override
        public boolean isScreencast() {
            return false;
        }
    }

    private Context mContext;
    /**
     * Stays null before Lollipop, so getCameraCharacteristics returns null and canCauseCrash then
     * keeps every camera.
     */
    private android.hardware.camera2.CameraManager mCamera2Manager;
    private CameraEnumerator mCameraEnumerator;
    /**
     * Filled only by updateVideoDevices and holds only cameras for which canCauseCrash was false.
     * The copy-on-write list lets the loops below iterate without a concurrent-modification error.
     */
    private List<VideoDevice> mVideoDevices = new CopyOnWriteArrayList<>();
    private VideoDevice mCurrentDevice;
    private CameraVideoCapturer mCameraVideoCapturer;
    /**
     * True from the moment a switch is handed to the capturer until one of the switch callbacks
     * runs. Any switch requested in between is rejected.
     */
    private AtomicBoolean mIsSwitchingCamera = new AtomicBoolean(false);
    private CameraDisconnectedListener mCameraDisconnectedListener;
    private CameraState mCameraState = CameraManager.CameraState.IDLE;

    /**
     * The camera2 service is fetched before enumeration because enumeration reads camera
     * characteristics through it. The device list and enumerator are then fixed for the life of
     * this object.
     */
    CameraManager(@NonNull Context context) {
        mContext = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mCamera2Manager = (android.hardware.camera2.CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        }
        updateVideoDevices();
    }

    List<VideoDevice> getVideoDevices() {
        return new ArrayList<>(mVideoDevices);
    }

    VideoDevice getCurrentVideoDevice() {
        return mCurrentDevice;
    }

    /**
     * Boxed on purpose: returns null until a capturer has been created.
     */
    Boolean isFrontCamera() {
        if (mCurrentDevice == null) return null;

        return mCurrentDevice.getPosition() == VideoDevice.Position.FRONT;
    }

    CameraState getCameraState() {
        return mCameraState;
    }

    /**
     * Returns null when the CAMERA permission is missing on Marshmallow and later, or when no
     * usable camera was found. Otherwise it takes the first listed camera whose position matches,
     * or the first camera overall if none matches. It records that camera as the current device
     * and its capturer as the current capturer. An UNSPECIFIED camera can only be picked through
     * that fallback.
     */
    VideoCapturer createVideoCapturer(@NonNull Context context, boolean isFrontCamera) {
        Logger.d("[CameraManager] createVideoCapturer");

        if (CameraManager.TEST_MODE) {
            return new MockVideoCapturer();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkCallingOrSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Logger.d("[CameraManager] CAMERA permission not granted.");
            return null;
        }

        if (mVideoDevices.size() == 0) {
            return null;
        }

        CameraVideoCapturer.CameraEventsHandler cameraEventsHandler = new CameraVideoCapturer.CameraEventsHandler() {
            @Override
            public void onCameraError(String s) {
                Logger.d("[CameraManager] onCameraError(s: " + s + ")");
            }

            @Override
            public void onCameraDisconnected() {
                Logger.d("[CameraManager] onCameraDisconnected()");
                mCameraState = CameraManager.CameraState.DISCONNECTED;
                if (mCameraDisconnectedListener != null) {
                    mCameraDisconnectedListener.onCameraDisconnected();
                }
            }

            @Override
            public void onCameraFreezed(String s) {
                Logger.d("[CameraManager] onCameraFreeze(s: " + s + ")");
            }

            @Override
            public void onCameraOpening(String s) {
                Logger.d("[CameraManager] onCameraOpening(s: " + s + ")");
                mCameraState = CameraState.OPENED;
            }

            @Override
            public void onFirstFrameAvailable() {
                Logger.d("[CameraManager] onFirstFrameAvailable()");
            }

            @Override
            public void onCameraClosed() {
                Logger.d("[CameraManager] onCameraClosed()");
                // Keeps DISCONNECTED when a close follows a disconnect, so the later close does
                // not hide the disconnect.
                if (mCameraState != CameraState.DISCONNECTED) {
                    mCameraState = CameraState.CLOSED;
                }
            }
        };

        for (VideoDevice videoDevice : mVideoDevices) {
            if (isFrontCamera && videoDevice.getPosition() == VideoDevice.Position.FRONT) {
                mCurrentDevice = videoDevice;
                mCameraVideoCapturer = mCameraEnumerator.createCapturer(videoDevice.getDeviceName(), cameraEventsHandler);
                return mCameraVideoCapturer;
            } else if (!isFrontCamera && videoDevice.getPosition() == VideoDevice.Position.BACK) {
                mCurrentDevice = videoDevice;
                mCameraVideoCapturer = mCameraEnumerator.createCapturer(videoDevice.getDeviceName(), cameraEventsHandler);
                return mCameraVideoCapturer;
            }
        }

        // No camera with the requested position; fall back to the first one.
        VideoDevice videoDevice = mVideoDevices.get(0);
        mCurrentDevice = videoDevice;
        mCameraVideoCapturer = mCameraEnumerator.createCapturer(videoDevice.getDeviceName(), cameraEventsHandler);

        return mCameraVideoCapturer;
    }

    /**
     * Picks the next camera after the current one, wrapping around and skipping any camera for
     * which canCauseCrash is true. With three cameras and the current one at index 2, the
     * candidates are indexes 0, 1, then 2. If the current device is not in the list, indexOf gives
     * -1 and the search starts at index 0. If no candidate passes, or the list is empty, null is
     * passed on and the other overload reports an error.
     */
    void switchCamera(@Nullable CompletionHandler completionHandler) {
        VideoDevice nextDevice = null;
        if (mVideoDevices.size() > 0) {
            int currentDeviceIndex = mVideoDevices.indexOf(mCurrentDevice);
            boolean success = false;
            for (int i = 1; i <= mVideoDevices.size(); i++) {
                int nextDeviceIndex = (currentDeviceIndex + i) % mVideoDevices.size();
                nextDevice = mVideoDevices.get(nextDeviceIndex);
                if (!canCauseCrash(nextDevice)) {
                    success = true;
                    break;
                }
            }
            if (!success) {
                nextDevice = null;
            }
        }
        switchCamera(nextDevice, completionHandler);
    }

    /**
     * Reports one error when there is no capturer yet, the device is null or no cameras are
     * listed, and another error while a switch is still running. The current device changes only
     * in onCameraSwitchDone, so a failed switch leaves it as it was.
     */
    void switchCamera(@Nullable VideoDevice device, @Nullable CompletionHandler completionHandler) {
        Logger.d("[CameraManager] switchCamera. device => " + device);
        if (mCameraVideoCapturer == null || device == null || mVideoDevices.size() == 0) {
            if (completionHandler != null) {
                completionHandler.onResult(SendBirdException.getSendBirdException(1800401));
            }
            return;
        }

        if (mIsSwitchingCamera.get()) {
            if (completionHandler != null) {
                completionHandler.onResult(SendBirdException.getSendBirdException(1800400));
            }
            return;
        }

        CameraVideoCapturer.CameraSwitchHandler cameraSwitchHandler = new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean isFrontCamera) {
                mCurrentDevice = device;
                Logger.d("[CameraManager] onCameraSwitchDone. currentDevice => " + mCurrentDevice);
                mIsSwitchingCamera.set(false);
                if (completionHandler != null) {
                    completionHandler.onResult(null);
                }
            }

            @Override
            public void onCameraSwitchError(String errorDescription) {
                Logger.e("[CameraManager] onCameraSwitchError() => " + errorDescription);
                mIsSwitchingCamera.set(false);
                if (completionHandler != null) {
                    completionHandler.onResult(SendBirdException.getSendBirdException(1800401));
                }
            }
        };

        // The flag is raised before the capturer is called, so a callback that fires early clears
        // it instead of being overwritten afterwards.
        mIsSwitchingCamera.set(true);
        mCameraVideoCapturer.switchCamera(cameraSwitchHandler, device.getDeviceName());
    }

    void setCameraDisconnectedListener(@Nullable CameraDisconnectedListener cameraDisconnectedListener) {
        mCameraDisconnectedListener = cameraDisconnectedListener;
    }

    /**
     * Uses camera2 when the platform supports it and the older camera API otherwise. A camera is
     * tested for back-facing before front-facing, and one that is neither is stored as
     * UNSPECIFIED. Cameras for which canCauseCrash is true are left out entirely.
     */
    private void updateVideoDevices() {
        if (Camera2Enumerator.isSupported(mContext)) {
            mCameraEnumerator = new Camera2Enumerator(mContext);
        } else {
            mCameraEnumerator = new Camera1Enumerator(true);
        }
        for (String deviceName : mCameraEnumerator.getDeviceNames()) {
            VideoDevice.Position position;
            if (mCameraEnumerator.isBackFacing(deviceName)) {
                position = VideoDevice.Position.BACK;
            }
            else if (mCameraEnumerator.isFrontFacing(deviceName)) {
                position = VideoDevice.Position.FRONT;
            }
            else {
                position = VideoDevice.Position.UNSPECIFIED;
            }
            VideoDevice videoDevice = new VideoDevice(deviceName, position, getCameraCharacteristics(deviceName));
            if (!canCauseCrash(videoDevice)) {
                mVideoDevices.add(videoDevice);
            }
        }
    }

    /**
     * Returns null before Lollipop and whenever the lookup throws. Camera access failures are
     * AndroidException subclasses, and a name the camera2 service does not know throws
     * IllegalArgumentException.
     */
    private CameraCharacteristics getCameraCharacteristics(@NonNull String deviceName) {
        if (mCamera2Manager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return null;
        try {
            return mCamera2Manager.getCameraCharacteristics(deviceName);
        } catch (AndroidException ignored) {
            return null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private VideoDevice getVideoDevice(@Nullable String deviceName) {
        for (VideoDevice videoDevice : mVideoDevices) {
            if (TextUtils.equals(videoDevice.getDeviceName(), deviceName)) {
                return videoDevice;
            }
        }
        return null;
    }

    /**
     * Returns true only when camera2 characteristics exist but give no stream configuration map,
     * or when that map lists no output sizes for SurfaceTexture. A null device or missing
     * characteristics gives false, so such cameras are kept.
     */
    private boolean canCauseCrash(@Nullable VideoDevice videoDevice) {
        if (videoDevice == null || videoDevice.getCameraCharacteristics() == null) {
            return false;
        }
        CameraCharacteristics cameraCharacteristics = videoDevice.getCameraCharacteristics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StreamConfigurationMap streamConfigMap = cameraCharacteristics.get(android.hardware.camera2.CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (streamConfigMap == null) {
                return true;
            }
            Size[] nativeSizes = streamConfigMap.getOutputSizes(SurfaceTexture.class);
            return nativeSizes == null;
        }
        return false;
    }
}
