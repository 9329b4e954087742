/*
 * Records a call into an mp4 file by sending WebRTC video frames and PCM audio callbacks to
 * encoders that feed one mixer. initEncoders must run first. It picks an audio encoder, and a
 * video encoder for the video types, builds the mixer on a computed path and sets state to
 * RECORDING. stop then releases both encoders on a background thread, waits on a latch, releases
 * the mixer and reports the file path through recordingListener. The sinks and callbacks filter by
 * recording type, and AudioSampleQueue pairs buffered local and remote audio and mixes it into one
 * stream before encoding.
 */
package com.sendbird.calls.internal.pc

import android.os.Build
import android.support.annotation.RequiresApi
import com.sendbird.calls.RecordingOptions
import com.sendbird.calls.RecordingOptions.RecordingType
import com.sendbird.calls.RecordingOptions.RecordingType.*
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.internal.pc.MediaEncoder.Type
import com.sendbird.calls.internal.util.Logger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Queue
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import org.webrtc.EglBase
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.audio.JavaAudioDeviceModule

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class Recorder constructor(val callId: String, val recordingOptions: RecordingOptions) {
    /**
     * UNINITIALIZED until initEncoders succeeds; STOPPED after stop or after mixer creation fails.
     */
    enum class State {
        UNINITIALIZED, RECORDING, STOPPED
    }

    val recordingId = UUID.randomUUID().toString()
    /**
     * Invoked from stop's background thread with recordingId, the options, the mixer's file path
     * and a null exception.
     */
    var recordingListener: ((String, RecordingOptions, String?, SendBirdException?) -> Unit)? = null

    /**
     * Only this class changes the state; callers can read it.
     */
    var state: State = State.UNINITIALIZED
        private set
    private var videoEncoder: MediaEncoder? = null
    private var audioEncoder: MediaEncoder? = null
    private var mediaMixer: MediaMixer? = null
    private val audioSampleQueue = AudioSampleQueue(recordingOptions.recordingType)

    @Throws(SendBirdException::class)
    internal fun initEncoders(sharedContext: EglBase.Context, width: Int, height: Int) {
        Logger.v("[Recorder] initEncoders() width: $width, height: $height")
        // The two audio-only types get one encoder, and the three video types get both. Any other
        // type creates no encoder, so the mixer receives an empty list.
        when (recordingOptions.recordingType) {
            LOCAL_REMOTE_AUDIOS,
            REMOTE_AUDIO_ONLY -> {
                audioEncoder = MediaEncoder.createAudioEncoder(Type.AUDIO)
            }
            REMOTE_AUDIO_AND_VIDEO,
            LOCAL_AUDIO_REMOTE_AUDIO_AND_VIDEO,
            LOCAL_AUDIO_AND_VIDEO_REMOTE_AUDIO -> {
                audioEncoder = MediaEncoder.createAudioEncoder(Type.AUDIO)
                videoEncoder = MediaEncoder.createVideoEncoder(Type.VIDEO, sharedContext, width, height)
            }
            else -> {}
        }
        // If the mixer cannot be built, any encoders already created are released with no-op
        // callbacks. State becomes STOPPED, so a later stop() returns early, and the exception is
        // rethrown.
        try {
            mediaMixer = MediaMixer(getFilePath(), listOfNotNull(audioEncoder, videoEncoder))
        } catch (e: SendBirdException) {
            state = State.STOPPED
            audioEncoder?.release { }
            videoEncoder?.release { }
            throw e
        }
        state = State.RECORDING
    }

    /**
     * Synchronized together with the RECORDING check, so a repeated call only logs and returns.
     */
    @Synchronized
    internal fun stop() {
        Logger.v("[Recorder] stop()")
        if (state != State.RECORDING) {
            Logger.v("[Recorder] Recorder($recordingId) is not recording.")
            return
        }
        state = State.STOPPED
        Thread {
            state = State.STOPPED
            // Both encoders must be released before the mixer is finalized.
            val latch = CountDownLatch(2)
            // When an encoder slot is null, the elvis branch counts down at once, so the latch
            // still reaches zero with one encoder or none.
            audioEncoder?.release { latch.countDown() } ?: latch.countDown()
            videoEncoder?.release { latch.countDown() } ?: latch.countDown()
            latch.await()
            mediaMixer?.release()
            // The path is null if no mixer was ever created.
            recordingListener?.invoke(recordingId, recordingOptions, mediaMixer?.filePath, null)
        }.start()
    }

    /**
     * Each read returns a new sink object. Frames reach the video encoder only for
     * LOCAL_AUDIO_AND_VIDEO_REMOTE_AUDIO.
     */
    val localVideoSink: VideoSink
        get() = object : VideoSink {
            override fun onFrame(frame: VideoFrame?) {
                if (isLocalVideoNeeded()) {
                    videoEncoder?.onFrame(frame)
                }
            }
        }

    /**
     * Frames pass only for the two types that record remote video, so at most one of the two sinks
     * feeds the encoder for any type.
     */
    val remoteVideoSink: VideoSink
        get() = object : VideoSink {
            override fun onFrame(frame: VideoFrame?) {
                if (isRemoteVideoNeeded()) {
                    videoEncoder?.onFrame(frame)
                }
            }
        }

    val localAudioSamplesReadyCallback: JavaAudioDeviceModule.SamplesReadyCallback
        get() = object : JavaAudioDeviceModule.SamplesReadyCallback {
            override fun onWebRtcAudioRecordSamplesReady(samples: JavaAudioDeviceModule.AudioSamples) {
                // The encoder is called only when the queue returns a merged packet; most calls
                // just buffer.
                audioSampleQueue.enqueueAudioPacket(true, samples)?.let {
                    audioEncoder?.onWebRtcAudioRecordSamplesReady(it)
                }
            }
        }

    val remoteAudioSamplesReadyCallback: JavaAudioDeviceModule.SamplesReadyCallback
        get() = object : JavaAudioDeviceModule.SamplesReadyCallback {
            override fun onWebRtcAudioRecordSamplesReady(samples: JavaAudioDeviceModule.AudioSamples) {
                audioSampleQueue.enqueueAudioPacket(false, samples)?.let {
                    audioEncoder?.onWebRtcAudioRecordSamplesReady(it)
                }
            }
        }

    private fun isLocalAudioNeeded(): Boolean {
        return recordingOptions.recordingType == LOCAL_REMOTE_AUDIOS ||
                recordingOptions.recordingType == LOCAL_AUDIO_REMOTE_AUDIO_AND_VIDEO ||
                recordingOptions.recordingType == LOCAL_AUDIO_AND_VIDEO_REMOTE_AUDIO
    }

    /**
     * Remote audio counts as needed for every type, so output always waits for remote packets.
     */
    private fun isRemoteAudioNeeded(): Boolean {
        return true
    }

    private fun isLocalVideoNeeded(): Boolean {
        return recordingOptions.recordingType == LOCAL_AUDIO_AND_VIDEO_REMOTE_AUDIO
    }

    private fun isRemoteVideoNeeded(): Boolean {
        return recordingOptions.recordingType == REMOTE_AUDIO_AND_VIDEO ||
                recordingOptions.recordingType == LOCAL_AUDIO_REMOTE_AUDIO_AND_VIDEO
    }

    /**
     * Example: directoryPath "rec" and fileName "call" give "rec/call.mp4". An empty fileName
     * gives "rec/<type>_<callId>_<yyyyMMdd'T'HHmmss>.mp4", and an empty directoryPath becomes "/".
     */
    private fun getFilePath(): String {
        var directoryPath = recordingOptions.directoryPath
        if (directoryPath.isEmpty() || directoryPath.last() != '/') {
            directoryPath += "/"
        }

        Logger.v("[Recorder] getFilePath() directoryPath: $directoryPath")
        if (recordingOptions.fileName.isEmpty()) {
            val dateAndTime = SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.getDefault()).format(Date())
            return "${directoryPath}${recordingOptions.recordingType}_${callId}_$dateAndTime.mp4"
        }

        var fileName = recordingOptions.fileName
        // The check looks for ".mp4" anywhere in the name, so "a.mp4.bak" is kept as it is.
        if (!fileName.contains(".mp4")) {
            fileName += ".mp4"
        }
        return directoryPath + fileName
    }

    /**
     * Keeps separate thread-safe queues per side and emits packets only when every needed side
     * holds at least two.
     */
    internal inner class AudioSampleQueue constructor(val type: RecordingType) {
        private val localAudioQueue: Queue<JavaAudioDeviceModule.AudioSamples> = ConcurrentLinkedQueue()
        private val remoteAudioQueue: Queue<JavaAudioDeviceModule.AudioSamples> = ConcurrentLinkedQueue()

        @Synchronized
        fun enqueueAudioPacket(isLocal: Boolean, packet: JavaAudioDeviceModule.AudioSamples): JavaAudioDeviceModule.AudioSamples? {
            if (isLocal) {
                localAudioQueue.add(packet)
            } else {
                remoteAudioQueue.add(packet)
            }

            // A side that is not needed counts as ready. For REMOTE_AUDIO_ONLY, the second remote
            // packet triggers output of the two remote packets joined together.
            val isLocalAudioReady = if (isLocalAudioNeeded()) localAudioQueue.size >= 2 else true
            val isRemoteAudioReady = if (isRemoteAudioNeeded()) remoteAudioQueue.size >= 2 else true
            if (isLocalAudioReady && isRemoteAudioReady) {
                // Both queues are drained even when local audio is not needed, so local packets
                // buffered for the audio-only remote type are discarded in pairs.
                val localSample = dequeueAudioSamples(true)
                val remoteSample = dequeueAudioSamples(false)
                return merge(localSample, remoteSample)
            }
            return null
        }

        private fun merge(localSample: JavaAudioDeviceModule.AudioSamples?, remoteSample: JavaAudioDeviceModule.AudioSamples?): JavaAudioDeviceModule.AudioSamples? {
            // When local audio is not recorded, the remote sample is the output. Otherwise output
            // exists only when both sides were dequeued, and the dequeued packets are dropped.
            if (!isLocalAudioNeeded()) {
                return remoteSample
            }
            if (localSample == null || remoteSample == null) {
                return null
            }

            // When the paired buffers differ in length or format, both dequeued pairs are lost.
            if (localSample.data.size != remoteSample.data.size ||
                localSample.sampleRate != remoteSample.sampleRate ||
                    localSample.audioFormat != remoteSample.audioFormat ||
                        localSample.channelCount != remoteSample.channelCount) {
                return null
            }

            // Treats the data as 16-bit little-endian PCM, two bytes per sample.
            val localShortData = ShortArray(localSample.data.size / 2)
            val remoteShortData = ShortArray(remoteSample.data.size / 2)
            ByteBuffer.wrap(localSample.data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(localShortData)
            ByteBuffer.wrap(remoteSample.data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(remoteShortData)

            // The 16-bit signed integer type is transformed from short to [-1.0f, 1.0f] float. Sum them and multiply over 0.7f.
            val mergedData = ByteBuffer.allocate(localSample.data.size).order(ByteOrder.LITTLE_ENDIAN)
            for (i in localShortData.indices) {
                // Example: local 16384 and remote 16384 give (0.5 + 0.5) * 0.7 = 0.7, and 0.7 *
                // 32768 truncates to 22937. Two samples of 32767 give about 1.4, which is clamped
                // to 1.0.
                var mergedFloat = ((localShortData[i] / 32768.0f) + (remoteShortData[i] / 32768.0f)) * 0.7f
                mergedFloat = when {
                    mergedFloat > 1.0f -> 1.0f
                    mergedFloat < -1.0f -> -1.0f
                    else -> mergedFloat
                }
                // A clamped 1.0 * 32768 is 32768, one above Short.MAX_VALUE, so the integer is
                // coerced before narrowing.
                mergedData.putShort((mergedFloat * 32768.0f).toInt()
                    .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort())
            }
            // Local format fields are reused; the check above makes them equal to the remote ones.
            return JavaAudioDeviceModule.AudioSamples(
                localSample.audioFormat,
                localSample.channelCount,
                localSample.sampleRate,
                mergedData.array()
            )
        }

        /**
         * Removes the two oldest packets and joins their bytes, taking the format from the first.
         * For example, two 960-byte packets become one of 1920 bytes. Returns null with fewer than
         * two packets.
         */
        private fun dequeueAudioSamples(isLocal: Boolean): JavaAudioDeviceModule.AudioSamples? {
            val target = if (isLocal) localAudioQueue else remoteAudioQueue
            if (target.isEmpty() || target.size == 1) {
                return null
            }

            val samplePacket1 = target.remove()
            val samplePacket2 = target.remove()
            return JavaAudioDeviceModule.AudioSamples(
                samplePacket1.audioFormat,
                samplePacket1.channelCount,
                samplePacket1.sampleRate,
                samplePacket1.data + samplePacket2.data
            )
        }
    }
}
