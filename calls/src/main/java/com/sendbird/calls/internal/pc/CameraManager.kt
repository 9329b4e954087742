/*
 * Finds the device's cameras and builds WebRTC camera capturers for them, then switches the live
 * capturer between cameras. The constructor lists the cameras once, using Camera2 when it is
 * supported and Camera1 otherwise, and drops any camera judged unsafe. createVideoCapturer picks a
 * camera by facing and stores both the capturer and the chosen device. switchCamera works only
 * after that, because it drives the stored capturer; invalidateCapturer clears it. The capturer's
 * event callbacks update cameraState and report disconnects to the listener.
 */
package com.sendbird.calls.internal.pc

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.os.Build
import android.text.TextUtils
import android.util.AndroidException
import com.sendbird.calls.SendBirdError
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.VideoDevice
import com.sendbird.calls.internal.util.Logger
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.VideoCapturer

class CameraManager(private val context: Context) {
    /**
     * Starts as IDLE and changes only in the event handler of a capturer made by
     * createVideoCapturer.
     */
    var cameraState: CameraState = CameraState.IDLE
        private set
    /**
     * Stays null below Lollipop, so getCameraCharacteristics returns null for every camera there.
     */
    private var camera2Manager: android.hardware.camera2.CameraManager? = null
    /**
     * Assigned by updateVideoDevices, which the init block runs, so it is set before any public
     * method can use it.
     */
    private lateinit var cameraEnumerator: CameraEnumerator
    /**
     * A synchronized list, because capturer callbacks may touch this object from other threads.
     * Outside code sees only the copy made by videoDevices.
     */
    private val _videoDevices: MutableList<VideoDevice> = Collections.synchronizedList(mutableListOf())
    private var cameraVideoCapturer: CameraVideoCapturer? = null
    /**
     * Set just before a switch starts and cleared in both switch callbacks, so only one switch
     * runs at a time.
     */
    private val isSwitchingCamera: AtomicBoolean = AtomicBoolean(false)
    private var cameraDisconnectedListener: (() -> Unit)? = null

    val videoDevices: List<VideoDevice>
        get() = _videoDevices.toList()

    var currentVideoDevice: VideoDevice? = null
        private set
    /**
     * Gives false, not null, when there is no current device, because null == FRONT is false.
     */
    val isFrontCamera: Boolean?
        get() = currentVideoDevice?.position == VideoDevice.Position.FRONT

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            camera2Manager =
                context.getSystemService(Context.CAMERA_SERVICE) as android.hardware.camera2.CameraManager
        }
        // Fills the camera list and the enumerator so they are ready before any capturer is made.
        updateVideoDevices()
    }

    fun createVideoCapturer(context: Context, useFrontCamera: Boolean): VideoCapturer? {
        Logger.v("[CameraManager] createVideoCapturer")
        // Below Android M, the camera permission is granted at install time, so only M and later
        // check it at runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permission = Manifest.permission.CAMERA
            val permissionState = context.checkCallingOrSelfPermission(permission)
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                Logger.v("[CameraManager] CAMERA permission not granted.")
                return null
            }
        }
        // With no usable camera there is nothing to open, so this returns null rather than reading
        // index 0.
        if (_videoDevices.size == 0) {
            Logger.v("[CameraManager] createVideoCapturer() videoDevices is empty.")
            return null
        }
        val cameraEventsHandler: CameraVideoCapturer.CameraEventsHandler =
            object : CameraVideoCapturer.CameraEventsHandler {
                override fun onCameraError(errorDescription: String) {
                    Logger.v("[CameraManager] onCameraError(errorDescription: $errorDescription)")
                }

                override fun onCameraDisconnected() {
                    Logger.v("[CameraManager] onCameraDisconnected()")
                    // The listener runs after the state is set, so it sees DISCONNECTED.
                    cameraState = CameraState.DISCONNECTED
                    cameraDisconnectedListener?.invoke()
                }

                override fun onCameraFreezed(errorDescription: String) {
                    Logger.v("[CameraManager] onCameraFreeze(errorDescription: $errorDescription)")
                }

                override fun onCameraOpening(cameraName: String) {
                    Logger.v("[CameraManager] onCameraOpening(cameraName: $cameraName)")
                    cameraState = CameraState.OPENED
                }

                override fun onFirstFrameAvailable() {
                    Logger.v("[CameraManager] onFirstFrameAvailable()")
                }

                override fun onCameraClosed() {
                    Logger.v("[CameraManager] onCameraClosed()")
                    // A close that follows a disconnect keeps DISCONNECTED, so the reason stays
                    // visible.
                    if (cameraState != CameraState.DISCONNECTED) {
                        cameraState = CameraState.CLOSED
                    }
                }
            }
        // Takes the first camera in list order whose facing matches. UNSPECIFIED cameras never
        // match here and can only be chosen by the fallback below. Example: the list is
        // [UNSPECIFIED, FRONT] and useFrontCamera is false. No BACK camera exists, so index 0, the
        // UNSPECIFIED camera, is used.
        for (device in _videoDevices) {
            if (useFrontCamera && device.position == VideoDevice.Position.FRONT) {
                currentVideoDevice = device
                cameraVideoCapturer = cameraEnumerator.createCapturer(device.deviceName, cameraEventsHandler)
                return cameraVideoCapturer
            } else if (!useFrontCamera && device.position == VideoDevice.Position.BACK) {
                currentVideoDevice = device
                cameraVideoCapturer = cameraEnumerator.createCapturer(device.deviceName, cameraEventsHandler)
                return cameraVideoCapturer
            }
        }
        val defaultDevice: VideoDevice = _videoDevices.get(0)
        currentVideoDevice = defaultDevice
        cameraVideoCapturer = cameraEnumerator.createCapturer(defaultDevice.deviceName, cameraEventsHandler)
        return cameraVideoCapturer
    }
    /**
     * A capturer facing the same way as the current device, or null when there is no current
     * device.
     */
    fun createVideoCapturerWithCurrentDevice(context: Context): VideoCapturer? {
        // createVideoCapturer replaces the stored capturer and the current device with its new
        // pick.
        val device = currentVideoDevice ?: return null
        return createVideoCapturer(context, device.position == VideoDevice.Position.FRONT)
    }

    /**
     * Forgets the camera capturer after another capturer replaced it, so switching no longer
     * drives it.
     */
    fun invalidateCapturer() {
        cameraVideoCapturer = null
    }

    fun switchCamera(handler: ((SendBirdException?) -> Unit)?) {
        // Tries the other cameras in cyclic order after the current one, and tries the current one
        // last. Example: three cameras with the current one at index 1 gives the order 2, 0, 1. If
        // the current device is null or not in the list, indexOf gives -1 and the order starts at
        // 0. If no camera passes canCauseCrash, the target is null and the switch reports an
        // error.
        val targetDevice = if (_videoDevices.size > 0) {
            val currentIndex = _videoDevices.indexOf(currentVideoDevice)
            _videoDevices.indices.map { index ->
                _videoDevices[(currentIndex + index + 1) % _videoDevices.size]
            }.firstOrNull { !canCauseCrash(it) }
        } else null
        switchCamera(targetDevice, handler)
    }

    fun switchCamera(device: VideoDevice?, handler: ((SendBirdException?) -> Unit)?) {
        Logger.v("[CameraManager] switchCamera. device => $device")
        // Switching needs a live capturer from createVideoCapturer, so this fails after
        // invalidateCapturer or before any capturer exists.
        if (cameraVideoCapturer == null || device == null || _videoDevices.size == 0) {
            handler?.invoke(SendBirdException.getSendBirdException(SendBirdError.ERR_CAMERA_SWITCH))
            return
        }
        // Rejects the call while an earlier switch is still in flight.
        if (isSwitchingCamera.get()) {
            handler?.invoke(SendBirdException.getSendBirdException(SendBirdError.CAMERA_ALREADY_SWITCHING))
            return
        }
        val cameraSwitchHandler: CameraVideoCapturer.CameraSwitchHandler =
            object : CameraVideoCapturer.CameraSwitchHandler {
                override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                    // The device changes only when the switch succeeds. The isFrontCamera argument
                    // is ignored because the target device already carries its position.
                    currentVideoDevice = device
                    Logger.v("[CameraManager] onCameraSwitchDone. currentDevice => $currentVideoDevice")
                    isSwitchingCamera.set(false)
                    handler?.invoke(null)
                }

                override fun onCameraSwitchError(errorDescription: String) {
                    Logger.e("[CameraManager] onCameraSwitchError() => $errorDescription")
                    isSwitchingCamera.set(false)
                    handler?.invoke(SendBirdException.getSendBirdException(SendBirdError.ERR_CAMERA_SWITCH))
                }
            }
        // Set before the capturer is asked to switch, so either callback can clear it.
        isSwitchingCamera.set(true)
        cameraVideoCapturer?.switchCamera(cameraSwitchHandler, device.deviceName)
    }

    fun setCameraDisconnectedListener(listener: (() -> Unit)) {
        cameraDisconnectedListener = listener
    }

    private fun updateVideoDevices() {
        Logger.v("[CameraManager] updateVideoDevices()")
        // Empties the list and picks the enumerator again, so names in the list always belong to
        // the current enumerator.
        _videoDevices.clear()
        cameraEnumerator = if (Camera2Enumerator.isSupported(context)) {
            Camera2Enumerator(context)
        } else {
            Camera1Enumerator(true)
        }
        val deviceNames = cameraEnumerator.deviceNames
        for (deviceName in deviceNames) {
            // Back-facing is tested first. A camera that is neither back- nor front-facing becomes
            // UNSPECIFIED.
            val position: VideoDevice.Position = if (cameraEnumerator.isBackFacing(deviceName)) {
                VideoDevice.Position.BACK
            } else if (cameraEnumerator.isFrontFacing(deviceName)) {
                VideoDevice.Position.FRONT
            } else {
                VideoDevice.Position.UNSPECIFIED
            }
            val device = VideoDevice.createVideoDevice(deviceName, position, getCameraCharacteristics(deviceName))
            // A camera judged unsafe is never listed, so it can be neither chosen nor switched to.
            if (!canCauseCrash(device)) {
                _videoDevices.add(device)
            }
        }
    }

    private fun getCameraCharacteristics(deviceName: String): CameraCharacteristics? {
        var characteristics: CameraCharacteristics? = null
        // Without a Camera2 manager there is no source of characteristics, so the result stays
        // null.
        if (camera2Manager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return characteristics
        }
        // Unavailable or unknown cameras yield no characteristics.
        try {
            characteristics = camera2Manager?.getCameraCharacteristics(deviceName)
        } catch (e: AndroidException) {
        } catch (e: IllegalArgumentException) {
        }
        return characteristics
    }

    /**
     * Scans the list in order with the null-safe TextUtils.equals and returns the first camera
     * with that name, or null.
     */
    private fun getVideoDevice(deviceName: String): VideoDevice? {
        for (device in _videoDevices) {
            if (TextUtils.equals(device.deviceName, deviceName)) {
                return device
            }
        }
        return null
    }

    // A camera without a stream configuration map or SurfaceTexture output sizes is treated as unsafe.
    private fun canCauseCrash(videoDevice: VideoDevice): Boolean {
        // A camera with no characteristics, as on Camera1 or before Lollipop, counts as safe and
        // is kept.
        val characteristics = videoDevice.cameraCharacteristics ?: return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val configMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            return configMap?.getOutputSizes(SurfaceTexture::class.java) == null
        }
        return false
    }

    /**
     * IDLE holds until a camera opens. DISCONNECTED takes precedence over CLOSED.
     */
    enum class CameraState {
        IDLE, OPENED, DISCONNECTED, CLOSED
    }
}
