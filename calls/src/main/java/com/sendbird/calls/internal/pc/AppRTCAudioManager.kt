/*
 * Takes over the system audio state for a call and restores it afterwards. start saves the current
 * audio mode, speakerphone and microphone-mute values, requests transient focus, switches to
 * communication mode and registers the headset and Bluetooth receivers. Each receiver event,
 * startBluetoothManager and selectAudioDevice lead to updateAudioDeviceState. That method rebuilds
 * the set of available devices, picks one, applies it through setAudioDeviceInternal and reports
 * it to AudioManagerEvents. stop unregisters the receivers, turns SCO off and writes the saved
 * values back; calls made outside start and stop change nothing.
 */
package com.sendbird.calls.internal.pc

import android.bluetooth.BluetoothHeadset
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import com.sendbird.calls.AudioDevice
import com.sendbird.calls.internal.util.Logger

/**
 * Routes call audio over android.media.AudioManager: speakerphone, earpiece, wired headset or
 * Bluetooth headset. A Bluetooth or wired headset is taken as soon as it appears; otherwise the
 * device the user selected, else the default device (speakerphone for video calls, earpiece for
 * voice calls). Runs on the UI thread, from start until stop.
 */
internal class AppRTCAudioManager private constructor(
    private val context: Context,
    isVideoCall: Boolean
) {
    private val audioManager: AudioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Telephony support is taken to mean the device has an earpiece, which decides whether
     * EARPIECE ever becomes available.
     */
    private val hasEarpiece: Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
    private var audioManagerEvents: AudioManagerEvents? = null
    private var isStarted = false
    /**
     * Filled by start and written back by stop; until start runs they hold placeholders that are
     * never applied.
     */
    private var savedAudioMode = AudioManager.MODE_INVALID
    private var savedIsSpeakerPhoneOn = false
    private var savedIsMicrophoneMute = false
    private var hasWiredHeadset = false
    /**
     * Mirrors what setBluetoothScoOn last applied, so a repeated request does not start or stop
     * SCO a second time.
     */
    private var isBluetoothScoStarted = false
    /**
     * startBluetoothManager may be called more than once, so this flag keeps the receiver from
     * being registered twice or unregistered when it never was.
     */
    private var isBluetoothReceiverRegistered = false

    /**
     * Used when no headset is there and the user selected nothing. EARPIECE falls back to
     * SPEAKERPHONE on devices without one.
     */
    private var defaultAudioDevice: AudioDevice = if (isVideoCall) AudioDevice.SPEAKERPHONE else AudioDevice.EARPIECE
    /**
     * Set by selectAudioDevice or by a headset that just appeared, and cleared once that device
     * leaves the available set; stop does not clear it.
     */
    private var userSelectedAudioDevice: AudioDevice? = null
    private var selectedAudioDevice: AudioDevice? = null
    private var audioDevices: Set<AudioDevice> = setOf()

    private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        Logger.d("[AppRTCAudioManager] onAudioFocusChange(focusChange: $focusChange)")
    }

    private val wiredHeadsetReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // "state" is 1 while a headset is plugged in and 0 once it is unplugged.
            hasWiredHeadset = intent.getIntExtra("state", 0) == 1
            Logger.d("[AppRTCAudioManager] wired headset plugged: $hasWiredHeadset")
            updateAudioDeviceState()
        }
    }

    private val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Logger.d("[AppRTCAudioManager] bluetooth headset changed: ${intent.action}")
            updateAudioDeviceState()
        }
    }

    fun start(audioManagerEvents: AudioManagerEvents) {
        Logger.d("[AppRTCAudioManager] start()")
        // A second start is ignored, including its events listener, until stop runs.
        if (isStarted) return
        isStarted = true
        this.audioManagerEvents = audioManagerEvents
        // The values are captured before any of them is changed below, so stop can restore what
        // the app found.
        savedAudioMode = audioManager.mode
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn
        savedIsMicrophoneMute = audioManager.isMicrophoneMute
        @Suppress("DEPRECATION")
        audioManager.requestAudioFocus(
            audioFocusChangeListener,
            AudioManager.STREAM_VOICE_CALL,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
        )
        // Communication mode gives the echo cancelling voice path.
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.isMicrophoneMute = false
        // Read once here; after this, wiredHeadsetReceiver keeps the flag current.
        hasWiredHeadset = isWiredHeadsetConnected()
        context.registerReceiver(wiredHeadsetReceiver, IntentFilter(Intent.ACTION_HEADSET_PLUG))
        // Its updateAudioDeviceState call makes the first routing decision and the first
        // onAudioDeviceChanged report.
        startBluetoothManager()
    }

    fun stop() {
        Logger.d("[AppRTCAudioManager] stop()")
        if (!isStarted) return
        isStarted = false
        // Receivers are removed first, so no update can reroute audio while the saved values are
        // being restored.
        context.unregisterReceiver(wiredHeadsetReceiver)
        if (isBluetoothReceiverRegistered) {
            context.unregisterReceiver(bluetoothReceiver)
            isBluetoothReceiverRegistered = false
        }
        setBluetoothScoOn(false)
        audioManager.isSpeakerphoneOn = savedIsSpeakerPhoneOn
        audioManager.isMicrophoneMute = savedIsMicrophoneMute
        audioManager.mode = savedAudioMode
        @Suppress("DEPRECATION")
        audioManager.abandonAudioFocus(audioFocusChangeListener)
        audioManagerEvents = null
        // With the set emptied, the getters report nothing after stop, and the first update after
        // the next start always counts as a change.
        selectedAudioDevice = null
        audioDevices = setOf()
    }

    /**
     * Starts following Bluetooth headsets (again, e.g. once the Bluetooth permission was granted)
     * and looks for one now.
     */
    fun startBluetoothManager() {
        Logger.d("[AppRTCAudioManager] startBluetoothManager()")
        // Does nothing before start, so a call made too early does not register the Bluetooth
        // receiver.
        if (!isStarted) return
        if (!isBluetoothReceiverRegistered) {
            context.registerReceiver(
                bluetoothReceiver,
                IntentFilter().apply {
                    addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                    addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                }
            )
            isBluetoothReceiverRegistered = true
        }
        updateAudioDeviceState()
    }

    fun getSelectedAudioDevice(): AudioDevice? = selectedAudioDevice

    fun getAudioDevices(): Set<AudioDevice> = audioDevices

    /**
     * Changes the default device without routing audio again; the next update uses it.
     */
    fun setDefaultAudioDeviceWithoutUpdate(defaultDevice: AudioDevice) {
        // Example: asking for EARPIECE on a device without telephony stores SPEAKERPHONE.
        defaultAudioDevice = if (defaultDevice == AudioDevice.EARPIECE && !hasEarpiece) {
            AudioDevice.SPEAKERPHONE
        } else {
            defaultDevice
        }
    }

    /**
     * Returns false when the device is not available now.
     */
    fun selectAudioDevice(device: AudioDevice): Boolean {
        Logger.d("[AppRTCAudioManager] selectAudioDevice($device) available: $audioDevices")
        // Before start and after stop the set is empty, so every request returns false.
        if (device !in audioDevices) return false
        userSelectedAudioDevice = device
        updateAudioDeviceState()
        return true
    }

    /**
     * Example for a voice call on a phone: with no headset the set is {EARPIECE, SPEAKERPHONE} and
     * the default EARPIECE is chosen. Plugging in a wired headset gives {WIRED_HEADSET,
     * SPEAKERPHONE}, which is a changed set, so WIRED_HEADSET becomes the selection. Unplugging
     * drops that selection, and routing goes back to EARPIECE.
     */
    private fun updateAudioDeviceState() {
        if (!isStarted) return
        val hasBluetoothHeadset = isBluetoothHeadsetConnected()
        val newAudioDevices = mutableSetOf<AudioDevice>()
        if (hasBluetoothHeadset) newAudioDevices.add(AudioDevice.BLUETOOTH)
        if (hasWiredHeadset) {
            // A wired headset replaces the earpiece.
            newAudioDevices.add(AudioDevice.WIRED_HEADSET)
        } else if (hasEarpiece) {
            newAudioDevices.add(AudioDevice.EARPIECE)
        }
        newAudioDevices.add(AudioDevice.SPEAKERPHONE)
        // The comparison is by contents, so an event that leaves the same devices available does
        // not count as a change.
        val audioDeviceSetUpdated = newAudioDevices != audioDevices
        audioDevices = newAudioDevices
        // A headset that just appeared wins over an earlier selection; a selected device that is
        // gone is forgotten.
        if (audioDeviceSetUpdated && hasBluetoothHeadset) userSelectedAudioDevice = AudioDevice.BLUETOOTH
        // When a Bluetooth and a wired headset are both present, Bluetooth takes precedence.
        if (audioDeviceSetUpdated && hasWiredHeadset && !hasBluetoothHeadset) userSelectedAudioDevice = AudioDevice.WIRED_HEADSET
        if (userSelectedAudioDevice != null && userSelectedAudioDevice !in newAudioDevices) userSelectedAudioDevice = null
        val newAudioDevice = userSelectedAudioDevice
            ?: if (defaultAudioDevice in newAudioDevices) defaultAudioDevice else AudioDevice.SPEAKERPHONE
        // A changed set also reapplies an unchanged device and notifies the listener.
        if (newAudioDevice != selectedAudioDevice || audioDeviceSetUpdated) {
            setAudioDeviceInternal(newAudioDevice)
            Logger.d("[AppRTCAudioManager] selected: $selectedAudioDevice, available: $audioDevices")
            audioManagerEvents?.onAudioDeviceChanged(selectedAudioDevice, audioDevices)
        }
    }

    private fun setAudioDeviceInternal(device: AudioDevice) {
        // EARPIECE and WIRED_HEADSET both end with SCO and speakerphone off, so this call sets the
        // same AudioManager state for the two and only records which one was chosen.
        setBluetoothScoOn(device == AudioDevice.BLUETOOTH)
        audioManager.isSpeakerphoneOn = device == AudioDevice.SPEAKERPHONE
        selectedAudioDevice = device
    }

    @Suppress("DEPRECATION")
    private fun setBluetoothScoOn(on: Boolean) {
        if (on == isBluetoothScoStarted) return
        isBluetoothScoStarted = on
        if (on) {
            // SCO is started before the SCO route is turned on, and when turning off the route is
            // cleared before SCO is stopped.
            audioManager.startBluetoothSco()
            audioManager.isBluetoothScoOn = true
        } else {
            audioManager.isBluetoothScoOn = false
            audioManager.stopBluetoothSco()
        }
    }

    private fun isWiredHeadsetConnected(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            @Suppress("DEPRECATION")
            return audioManager.isWiredHeadsetOn
        }
        // A USB headset counts as wired, along with wired headphones and wired headsets.
        return audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
            it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                it.type == AudioDeviceInfo.TYPE_USB_HEADSET
        }
    }

    /**
     * Before API 23 the outputs cannot be listed, so no Bluetooth headset is seen.
     */
    private fun isBluetoothHeadsetConnected(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false
        return audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
            it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
        }
    }

    companion object {
        /**
         * The instance routes nothing until start is called with a listener.
         */
        fun create(context: Context, isVideoCall: Boolean): AppRTCAudioManager {
            return AppRTCAudioManager(context, isVideoCall)
        }
    }
}
