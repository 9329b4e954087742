/*
 * Lists the device's cameras through WebRTC's enumerators, keeps those that pass a capability
 * check, and creates and switches a single WebRTC camera capturer. The constructor fills the
 * device list once. createVideoCapturer must run before switchCamera, since switching uses the
 * capturer and current device it stores. A switch is asynchronous: an atomic flag marks it as in
 * progress and refuses overlapping switches until the capturer reports done or error. In TEST_MODE
 * a capturer that does nothing is returned instead of a real camera.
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
    private Context mContext;
    private CameraEnumerator mCameraEnumerator;
    /**
     * Set only from API 21 up. It stays null below that, and getCameraCharacteristics then returns
     * null.
     */
    private android.hardware.camera2.CameraManager mCamera2Manager;
    /**
     * Copy-on-write, so readers can iterate while the list is filled; getVideoDevices hands out a
     * copy.
     */
    private List<VideoDevice> mVideoDevices = new CopyOnWriteArrayList<>();
    private VideoDevice mCurrentDevice;
    private CameraVideoCapturer mCameraVideoCapturer;
    /**
     * True from the start of a switch until its done or error callback.
     */
    private AtomicBoolean mIsSwitchingCamera =  new AtomicBoolean(false);

    static boolean TEST_MODE = false;

    CameraManager(Context context) {
        mContext = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mCamera2Manager = (android.hardware.camera2.CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        }
        updateVideoDevices();
    }

    @NonNull
    List<VideoDevice> getVideoDevices() {
        return new ArrayList<>(mVideoDevices);
    }

    @Nullable
    VideoDevice getCurrentVideoDevice() {
        return mCurrentDevice;
    }

    /**
     * Returns null, not false, until a capturer has set a current device.
     */
    @Nullable
    Boolean isFrontCamera() {
        if (mCurrentDevice == null) {
            return null;
        }

        return mCurrentDevice.getPosition() == VideoDevice.Position.FRONT;
    }

    /**
     * Needs the CAMERA permission from API 23 up and at least one device, or it returns null. The
     * first device facing the requested way wins; if none does, the first listed device is used.
     * Example: asking for front with only [BACK, UNSPECIFIED] gives the BACK camera. Each call
     * replaces the stored capturer and current device.
     */
    @Nullable
    VideoCapturer createVideoCapturer(Context context, boolean isFrontCamera) {
        if (TEST_MODE) {
            return new MockVideoCapturer();
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkCallingOrSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Logger.d("[CameraManager] CAMERA permission not granted.");
            return null;
        }

        if (mVideoDevices.size() == 0) {
            return null;
        }

        // These callbacks only log; camera errors and disconnects change no state here.
        CameraVideoCapturer.CameraEventsHandler eventsHandler = new CameraVideoCapturer.CameraEventsHandler() {
            @Override
            public void onCameraError(String s) {
                Logger.d("[CameraManager] onCameraError(s: " + s + ")");
            }

            @Override
            public void onCameraDisconnected() {
                Logger.d("[CameraManager] onCameraDisconnected()");
            }

            @Override
            public void onCameraFreezed(String s) {
                Logger.d("[CameraManager] onCameraFreeze(s: " + s + ")");
            }

            @Override
            public void onCameraOpening(String s) {
                Logger.d("[CameraManager] onCameraOpening(s: " + s + ")");
            }

            @Override
            public void onFirstFrameAvailable() {
                Logger.d("[CameraManager] onFirstFrameAvailable()");
            }

            @Override
            public void onCameraClosed() {
                Logger.d("[CameraManager] onCameraClosed()");
            }
        };

        for (VideoDevice videoDevice : mVideoDevices) {
            if (isFrontCamera && videoDevice.getPosition() == VideoDevice.Position.FRONT) {
                mCurrentDevice = videoDevice;
                mCameraVideoCapturer = mCameraEnumerator.createCapturer(videoDevice.getDeviceName(), eventsHandler);
                return mCameraVideoCapturer;
            } else if (!isFrontCamera && videoDevice.getPosition() == VideoDevice.Position.BACK) {
                mCurrentDevice = videoDevice;
                mCameraVideoCapturer = mCameraEnumerator.createCapturer(videoDevice.getDeviceName(), eventsHandler);
                return mCameraVideoCapturer;
            }
        }

        VideoDevice videoDevice = mVideoDevices.get(0);
        mCurrentDevice = videoDevice;
        mCameraVideoCapturer = mCameraEnumerator.createCapturer(videoDevice.getDeviceName(), eventsHandler);
        return mCameraVideoCapturer;
    }

    /**
     * Picks the next usable device after the current one, wrapping around. Example: three devices
     * with the current one at index 2 try 0, then 1, then 2. An unknown current device gives
     * indexOf -1, so the search starts at index 0. If every candidate fails canCauseCrash, null is
     * passed on and the switch fails with code 1800401.
     */
    void switchCamera(@Nullable CompletionHandler handler) {
        VideoDevice device = null;
        if (mVideoDevices.size() > 0) {
            int nextCameraId = mVideoDevices.indexOf(mCurrentDevice);
            boolean nextCameraFound = false;
            for (int i = 1; i <= mVideoDevices.size(); i++) {
                int next = (nextCameraId + i) % mVideoDevices.size();
                device = mVideoDevices.get(next);
                if (!canCauseCrash(device)) {
                    nextCameraFound = true;
                    break;
                }
            }
            if (!nextCameraFound) {
                device = null;
            }
        }

        switchCamera(device, handler);
    }

    void switchCamera(@Nullable VideoDevice device, @Nullable CompletionHandler handler) {
        Logger.d("[CameraManager] switchCamera. device => " + device);

        // A missing capturer, device or device list fails with code 1800401, and a switch already
        // in progress fails with code 1800400.
        if (mCameraVideoCapturer == null || device == null || mVideoDevices.size() == 0) {
            if (handler != null) {
                handler.onResult(SendBirdException.getSendBirdException(1800401));
            }
            return;
        }

        // An overlapping request is refused, not queued.
        if (mIsSwitchingCamera.get()) {
            if (handler != null) {
                handler.onResult(SendBirdException.getSendBirdException(1800400));
            }
            return;
        }

        CameraVideoCapturer.CameraSwitchHandler eventsHandler = new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean isFrontCamera) {
                // The current device changes only on success, so after an error it still names the
                // old camera.
                mCurrentDevice = device;

                Logger.d("[CameraManager] onCameraSwitchDone. currentDevice => " + mCurrentDevice);
                mIsSwitchingCamera.set(false);
                if (handler != null) {
                    handler.onResult(null);
                }
            }

            @Override
            public void onCameraSwitchError(String s) {
                Logger.e("[CameraManager] onCameraSwitchError() => " + s);
                mIsSwitchingCamera.set(false);
                if (handler != null) {
                    handler.onResult(SendBirdException.getSendBirdException(1800401));
                }
            }
        };

        // The flag is set before handing off to the capturer, so a second request made while this
        // one is pending is refused.
        mIsSwitchingCamera.set(true);
        mCameraVideoCapturer.switchCamera(eventsHandler, device.getDeviceName());
    }

    private void updateVideoDevices() {
        // Camera2 is used where WebRTC reports it is supported; otherwise Camera1 is used.
        if (Camera2Enumerator.isSupported(mContext)) {
            mCameraEnumerator = new Camera2Enumerator(mContext);
        } else {
            mCameraEnumerator = new Camera1Enumerator(true);
        }

        for (String deviceName : mCameraEnumerator.getDeviceNames()) {
            VideoDevice.Position position;
            // Back-facing is tested first. A camera reporting neither facing becomes UNSPECIFIED,
            // and createVideoCapturer picks it only through its first-device fallback.
            if (mCameraEnumerator.isBackFacing(deviceName)) {
                position = VideoDevice.Position.BACK;
            } else if (mCameraEnumerator.isFrontFacing(deviceName)) {
                position = VideoDevice.Position.FRONT;
            } else {
                position = VideoDevice.Position.UNSPECIFIED;
            }

            VideoDevice videoDevice = new VideoDevice(deviceName, position, getCameraCharacteristics(deviceName));
            // Cameras that fail the capability check never enter the list.
            if (!canCauseCrash(videoDevice)) {
                mVideoDevices.add(videoDevice);
            }
        }
    }

    @Nullable
    private CameraCharacteristics getCameraCharacteristics(@Nullable String cameraId) {
        if (mCamera2Manager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }

        try {
            return mCamera2Manager.getCameraCharacteristics(cameraId);
        } catch (AndroidException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private VideoDevice getVideoDevice(String deviceName) {
        for (VideoDevice videoDevice : mVideoDevices) {
            if (TextUtils.equals(videoDevice.getDeviceName(), deviceName)) {
                return videoDevice;
            }
        }
        return null;
    }

    /**
     * Marks a device unusable only when its characteristics exist but give no stream configuration
     * map or no SurfaceTexture output sizes. Devices without characteristics, such as those on
     * pre-Lollipop systems, count as usable.
     */
    private boolean canCauseCrash(@Nullable VideoDevice videoDevice) {
        if (videoDevice == null || videoDevice.getCameraCharacteristics() == null) {
            return false;
        }

        CameraCharacteristics characteristics = videoDevice.getCameraCharacteristics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StreamConfigurationMap streamMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (streamMap == null) {
                return true;
            }
            Size[] nativeSizes = streamMap.getOutputSizes(SurfaceTexture.class);

            return nativeSizes == null;
        }

        return false;
    }

    /**
     * A capturer whose methods do nothing and which never delivers frames; TEST_MODE returns it so
     * no camera is opened.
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
}
