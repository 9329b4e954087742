/*
 * Records a call into one MP4 file: the video sinks pass frames to a video encoder, and the audio
 * callbacks pass PCM samples through AudioSampleQueue to an audio encoder, and both encoders feed
 * a MediaMixer that writes to the path from getFilePath. State moves from UNINITIALIZED to
 * RECORDING or STOPPED, and from RECORDING to STOPPED, with changes made under the Recorder's lock
 * and reads made unlocked through a volatile field. Encoder and mixer failures are stored in
 * recordingError and routed through reportFailure. Sinks and callbacks forward media only while
 * the state is RECORDING, so initEncoders must succeed first. Stopping releases the encoders
 * before the mixer, then reports through recordingListener.
 */
package com.sendbird.calls.internal.pc

import android.media.MediaCodec
import android.os.Build

import androidx.annotation.RequiresApi
import androidx.annotation.VisibleForTesting

import com.sendbird.calls.RecordingOptions
import com.sendbird.calls.RecordingOptions.RecordingType
import com.sendbird.calls.SendBirdError
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.internal.util.Logger

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.webrtc.EglBase
import org.webrtc.VideoSink
import org.webrtc.audio.JavaAudioDeviceModule
import org.webrtc.audio.JavaAudioDeviceModule.AudioSamples

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class Recorder(val callId: String, val recordingOptions: RecordingOptions) {
    /**
     * No code here sets UNINITIALIZED again, so one instance records at most one file.
     */
    enum class State {
        UNINITIALIZED,
        RECORDING,
        STOPPED,
    }

    companion object {
        private const val ENCODER_RELEASE_TIMEOUT_SECONDS = 5L
    }

    /**
     * Random per instance and passed to every recordingListener call, so callers can match a
     * result to this recording.
     */
    val recordingId = UUID.randomUUID().toString()

    /**
     * Volatile so the sink and callback lambdas can read the state without taking the lock; every
     * write happens inside a synchronized block.
     */
    @Volatile
    var state: State = State.UNINITIALIZED
        private set
    /**
     * Gets a file path and a null exception on success, or a null path and an exception on
     * failure; finishStop and reportFailure call it on a thread they start themselves.
     */
    var recordingListener: ((recordingId: String, recordingOptions: RecordingOptions, filePath: String?, e: SendBirdException?) -> Unit)? = null

    // Creates encoders; tests substitute the factory so no real MediaCodec is instantiated.
    @VisibleForTesting
    internal var codecFactory: (mimeType: String) -> MediaCodec = MediaCodec::createEncoderByType

    /**
     * Set by initEncoders and cleared by releaseEncoders, so a second release finds null and only
     * counts down the latch.
     */
    private var videoEncoder: MediaEncoder? = null
    private var audioEncoder: MediaEncoder? = null
    private var mediaMixer: MediaMixer? = null

    /**
     * Only the most recent failure is kept; initEncoders and finishStop read it to decide between
     * success and failure.
     */
    @Volatile
    private var recordingError: Exception? = null
    private val audioSampleQueue = AudioSampleQueue(recordingOptions.recordingType)

    /**
     * Holds packets until each needed side has at least two, then joins each side's two packets
     * into one sample of twice the length before mixing.
     */
    inner class AudioSampleQueue(val type: RecordingType) {
        private val localAudioQueue = ConcurrentLinkedQueue<AudioSamples>()
        private val remoteAudioQueue = ConcurrentLinkedQueue<AudioSamples>()

        // Synchronized so the local and remote callbacks cannot interleave between the size checks
        // and the dequeues.
        @Synchronized
        fun enqueueAudioPacket(isLocal: Boolean, packet: AudioSamples): AudioSamples? {
            if (isLocal) {
                // For types without local audio, local packets are dropped, so the local queue
                // stays empty and never gates output.
                if (isLocalAudioNeeded()) localAudioQueue.add(packet)
            } else {
                remoteAudioQueue.add(packet)
            }
            // Example: with REMOTE_AUDIO_ONLY, local readiness is always true, so every second
            // remote packet releases one joined remote sample.
            val isLocalAudioReady = if (isLocalAudioNeeded()) localAudioQueue.size >= 2 else true
            val isRemoteAudioReady = if (isRemoteAudioNeeded()) remoteAudioQueue.size >= 2 else true
            val isReadyToMerge = isLocalAudioReady && isRemoteAudioReady

            // When local audio is needed, a merged packet comes out only when both queues yielded
            // two packets; if either side gives null, merge returns null. Otherwise the remote
            // packet is emitted alone.
            return if (isReadyToMerge) {
                val localSample = if (isLocalAudioNeeded()) dequeueAudioSamples(isLocal = true) else null
                val remoteSample = dequeueAudioSamples(isLocal = false)
                if (isLocalAudioNeeded()) merge(localSample, remoteSample) else remoteSample
            } else {
                null
            }
        }

        // Both inputs have already been removed from their queues, so a null result discards them
        // for good.
        private fun merge(localSample: AudioSamples?, remoteSample: AudioSamples?): AudioSamples? {
            return when {
                localSample == null || remoteSample == null -> {
                    null
                }

                // Mixing works on index-aligned shorts, so any difference in length, rate, format
                // or channel count drops the pair.
                localSample.data.size != remoteSample.data.size ||
                    localSample.sampleRate != remoteSample.sampleRate ||
                    localSample.audioFormat != remoteSample.audioFormat ||
                    localSample.channelCount != remoteSample.channelCount -> {
                    null
                }

                else -> {
                    // The samples is per channel short value (2 byte).
                    // The size is half of the actual byte array size.
                    val localShortData = ShortArray(localSample.data.size / 2)
                    val remoteShortData = ShortArray(remoteSample.data.size / 2)

                    ByteBuffer.wrap(localSample.data)
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .asShortBuffer()
                        .get(localShortData)
                    ByteBuffer.wrap(remoteSample.data)
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .asShortBuffer()
                        .get(remoteShortData)

                    // Sized from the local data, which equals the remote size because of the check
                    // above.
                    val mergedData = ByteBuffer
                        .allocate(localSample.data.size)
                        .order(ByteOrder.LITTLE_ENDIAN)
                    // Example: local 16384 and remote 16384 give (0.5 + 0.5) * 0.7 = 0.7, which
                    // becomes 22937; two samples of -32768 give -1.4, clamped to -1 and written as
                    // -32768.
                    for (i in localShortData.indices) {
                        // It assumes the audio byte array is 16bit pcm.
                        // To make sample value to the float, divide it with Shot MAX (32768)
                        var mixedSample = (localShortData[i] / 32768.0f + remoteShortData[i] / 32768.0f) * 0.7f
                        // Limit the sample value to -1f ~ 1f for preventing contrary sound of original sound
                        mixedSample = if (mixedSample > 1f) 1f else if (mixedSample < -1f) -1f else mixedSample
                        // Covert sample data float to the short value again, multiple short max (32768)
                        mergedData.putShort((mixedSample * 32768f).toInt().coerceAtMost(32767).toShort())
                    }
                    AudioSamples(
                        localSample.audioFormat,
                        localSample.channelCount,
                        localSample.sampleRate,
                        mergedData.array()
                    )
                }
            }
        }

        // Returns null unless the queue holds at least two packets; the format fields come from
        // the first packet, and the data is both packets joined in queue order.
        private fun dequeueAudioSamples(isLocal: Boolean): AudioSamples? {
            val queue = if (isLocal) localAudioQueue else remoteAudioQueue
            var audioSamples: AudioSamples? = null

            when {
                queue.isEmpty() -> Unit
                queue.size == 1 -> Unit
                else -> {
                    val sample1 = queue.remove()
                    val sample2 = queue.remove()

                    audioSamples = AudioSamples(
                        sample1.audioFormat,
                        sample1.channelCount,
                        sample1.sampleRate,
                        sample1.data + sample2.data
                    )
                }
            }

            return audioSamples
        }
    }

    /**
     * Must run before any media is forwarded, because the sinks and callbacks stay idle until this
     * method sets RECORDING.
     */
    @Throws(SendBirdException::class)
    internal fun initEncoders(sharedContext: EglBase.Context, width: Int, height: Int) {
        Logger.v("[Recorder] initEncoders() width: $width, height: $height")
        // Audio-only types create one encoder; the three types with video also create a video
        // encoder sized width by height on the shared EGL context.
        when (recordingOptions.recordingType) {
            RecordingType.REMOTE_AUDIO_ONLY,
            RecordingType.LOCAL_REMOTE_AUDIOS -> {
                audioEncoder = MediaEncoder.createAudioEncoder(
                    MediaEncoder.Type.AUDIO,
                    onError = { type, e -> onEncoderError(type, e) },
                    codecFactory = codecFactory,
                )
            }

            RecordingType.REMOTE_AUDIO_AND_VIDEO,
            RecordingType.LOCAL_AUDIO_AND_VIDEO_REMOTE_AUDIO,
            RecordingType.LOCAL_AUDIO_REMOTE_AUDIO_AND_VIDEO -> {
                audioEncoder = MediaEncoder.createAudioEncoder(
                    MediaEncoder.Type.AUDIO,
                    onError = { type, e -> onEncoderError(type, e) },
                    codecFactory = codecFactory,
                )
                videoEncoder = MediaEncoder.createVideoEncoder(
                    MediaEncoder.Type.VIDEO,
                    sharedContext,
                    width,
                    height,
                    onError = { type, e -> onEncoderError(type, e) },
                    codecFactory = codecFactory,
                )
            }
        }
        // The mixer receives only the encoders that exist; if it cannot be built, the state goes
        // to STOPPED, the encoders are released without waiting, and the exception is rethrown.
        this.mediaMixer = try {
            MediaMixer(
                filePath = getFilePath(),
                listOfNotNull(audioEncoder, videoEncoder),
                onError = { e -> onMixerError(e) },
            )
        } catch (e: SendBirdException) {
            synchronized(this) { state = State.STOPPED }
            releaseEncoders(awaitCompletion = false)
            throw e
        }

        // The caller sees an exception only when this recording never started capturing.
        // Failures after state has reached RECORDING are delivered to recordingListener.
        val startFailure = synchronized(this) {
            // Encoder callbacks may have called reportFailure while the state was still
            // UNINITIALIZED; that call only records the error, so it is checked here.
            val recordingError = this.recordingError
            state = if (recordingError != null) State.STOPPED else State.RECORDING
            recordingError
        }
        if (startFailure != null) {
            // Cleanup runs in the same order as finishStop: encoders, then the mixer, then removal
            // of an empty file.
            releaseEncoders(awaitCompletion = true)
            mediaMixer?.release()
            deleteEmptyOutputFile()
            throw startFailure.toStartFailure()
        }
    }

    /**
     * Only the call that moves RECORDING to STOPPED starts cleanup; a repeated call, or one after
     * a failure, only logs.
     */
    internal fun stop() {
        Logger.v("[Recorder] stop()")
        if (!markStopped()) {
            Logger.v("[Recorder] Recorder($recordingId) is not recording.")
            return
        }
        // Releasing and reporting happen off the caller's thread.
        Thread { finishStop() }.start()
    }

    @VisibleForTesting
    internal fun finishStop() {
        releaseEncoders(awaitCompletion = true)
        mediaMixer?.release()
        val mediaMixer = mediaMixer

        // A recorded error takes priority, so a file the mixer started is still reported as a
        // failure with a null path when any error occurred.
        val recordingError = recordingError
        if (recordingError != null) {
            deleteEmptyOutputFile()
            recordingListener?.invoke(recordingId, recordingOptions, null, recordingError.toStartFailure())
        } else if (mediaMixer?.isStarted == true) {
            val filePath = mediaMixer.filePath
            recordingListener?.invoke(recordingId, recordingOptions, filePath, null)
        } else {
            // Without an explicit error, a recording whose muxer never started is still
            // reported as a failure rather than as a successful filePath.
            deleteEmptyOutputFile()
            recordingListener?.invoke(recordingId, recordingOptions, null, muxerNeverStartedFailure())
        }
    }

    @Synchronized
    private fun markStopped(): Boolean {
        // Checking and setting under one lock lets stop and reportFailure race without both
        // starting cleanup.
        if (state != State.RECORDING) return false
        state = State.STOPPED
        return true
    }

    private fun onEncoderError(type: MediaEncoder.Type, e: Exception) {
        Logger.w("[Recorder] Recorder($recordingId) $type encoder failed: $e")
        reportFailure(e)
    }

    private fun onMixerError(e: Exception) {
        Logger.w("[Recorder] Recorder($recordingId) mixer failed: $e")
        reportFailure(e)
    }

    /**
     * Always stores the error; cleanup starts only when this call is the one that moves RECORDING
     * to STOPPED. In UNINITIALIZED, initEncoders handles the error, and in STOPPED, an earlier
     * stop or failure already owns cleanup.
     */
    private fun reportFailure(e: Exception) {
        val shouldFinishStop = synchronized(this) {
            recordingError = e
            when (state) {
                State.UNINITIALIZED,
                State.STOPPED -> false

                State.RECORDING -> {
                    state = State.STOPPED
                    true
                }
            }
        }
        if (!shouldFinishStop) return

        // The latch wait of up to five seconds runs on a new thread, not on the thread that
        // reported the error.
        Thread {
            releaseEncoders(awaitCompletion = true)
            mediaMixer?.release()
            deleteEmptyOutputFile()
            recordingListener?.invoke(recordingId, recordingOptions, null, e.toStartFailure())
        }.start()
    }

    /**
     * The latch always starts at two; a missing encoder counts down at once, so a recording
     * without video only waits for the audio release.
     */
    private fun releaseEncoders(awaitCompletion: Boolean) {
        val audioEncoder = this.audioEncoder
        val videoEncoder = this.videoEncoder
        this.audioEncoder = null
        this.videoEncoder = null
        val completionLatch = CountDownLatch(2)
        audioEncoder?.release { completionLatch.countDown() } ?: run { completionLatch.countDown() }
        videoEncoder?.release { completionLatch.countDown() } ?: run { completionLatch.countDown() }
        if (!awaitCompletion) return

        // On timeout the method only logs, and callers go on to release the mixer and report
        // anyway.
        if (!completionLatch.await(ENCODER_RELEASE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            Logger.w(
                "[Recorder] Recorder($recordingId) encoders did not finish releasing " +
                    "within ${ENCODER_RELEASE_TIMEOUT_SECONDS}s; reporting the result anyway."
            )
        }
    }

    /**
     * Deletes the file only if it exists and has zero length, so a file with any written bytes
     * stays on disk even when a failure is reported.
     */
    private fun deleteEmptyOutputFile() {
        val filePath = mediaMixer?.filePath ?: return
        try {
            val outputFile = File(filePath)
            if (!outputFile.exists() || outputFile.length() > 0L) return

            if (!outputFile.delete()) {
                Logger.w("[Recorder] Recorder($recordingId) could not delete the empty output file: $filePath")
            }
        } catch (e: SecurityException) {
            Logger.w("[Recorder] Recorder($recordingId) could not delete the empty output file: $e")
        }
    }

    private fun muxerNeverStartedFailure(): SendBirdException {
        return SendBirdException.getSendBirdExceptionWithMessage(
            SendBirdError.ERR_FAILED_TO_START_RECORDING,
            "The recording ended before the muxer started, so no media was written.",
        )
    }

    private fun Exception.toStartFailure(): SendBirdException {
        return SendBirdException.getSendBirdExceptionWithMessage(
            SendBirdError.ERR_FAILED_TO_START_RECORDING,
            toString(),
        )
    }

    /**
     * Each read of the property returns a new VideoSink, and both sinks feed the same video
     * encoder; local frames pass only for LOCAL_AUDIO_AND_VIDEO_REMOTE_AUDIO.
     */
    val localVideoSink: VideoSink
        get() = VideoSink { videoFrame ->
            if (state == State.RECORDING && isLocalVideoNeeded()) {
                videoEncoder?.onFrame(videoFrame)
            }
        }

    /**
     * Remote frames pass for REMOTE_AUDIO_AND_VIDEO and LOCAL_AUDIO_REMOTE_AUDIO_AND_VIDEO, so one
     * video source goes into the file.
     */
    val remoteVideoSink: VideoSink
        get() = VideoSink { videoFrame ->
            if (state == State.RECORDING && isRemoteVideoNeeded()) {
                videoEncoder?.onFrame(videoFrame)
            }
        }

    val localAudioSamplesReadyCallback: JavaAudioDeviceModule.SamplesReadyCallback
        get() = JavaAudioDeviceModule.SamplesReadyCallback { samples ->
            if (state != State.RECORDING) return@SamplesReadyCallback

            // A null result means the queue is still waiting for packets or dropped a mismatched
            // pair, so nothing reaches the encoder.
            val merged = audioSampleQueue.enqueueAudioPacket(true, samples)
            merged?.let { audioEncoder?.onWebRtcAudioRecordSamplesReady(it) }
        }

    val remoteAudioSamplesReadyCallback: JavaAudioDeviceModule.SamplesReadyCallback
        get() = JavaAudioDeviceModule.SamplesReadyCallback { samples ->
            if (state != State.RECORDING) return@SamplesReadyCallback

            val merged = audioSampleQueue.enqueueAudioPacket(false, samples)
            merged?.let { audioEncoder?.onWebRtcAudioRecordSamplesReady(it) }
        }

    private fun isLocalAudioNeeded(): Boolean {
        return recordingOptions.recordingType == RecordingType.LOCAL_REMOTE_AUDIOS ||
            recordingOptions.recordingType == RecordingType.LOCAL_AUDIO_REMOTE_AUDIO_AND_VIDEO ||
            recordingOptions.recordingType == RecordingType.LOCAL_AUDIO_AND_VIDEO_REMOTE_AUDIO
    }

    /**
     * Every recording type includes remote audio, so the remote queue always gates output.
     */
    private fun isRemoteAudioNeeded(): Boolean {
        return true
    }

    private fun isLocalVideoNeeded(): Boolean {
        return recordingOptions.recordingType == RecordingType.LOCAL_AUDIO_AND_VIDEO_REMOTE_AUDIO
    }

    private fun isRemoteVideoNeeded(): Boolean {
        return recordingOptions.recordingType == RecordingType.REMOTE_AUDIO_AND_VIDEO ||
            recordingOptions.recordingType == RecordingType.LOCAL_AUDIO_REMOTE_AUDIO_AND_VIDEO
    }

    /**
     * Example: directoryPath "/rec" and fileName "clip" give "/rec/clip.mp4"; a name that already
     * contains ".mp4" anywhere is kept unchanged, and an empty directoryPath becomes "/".
     */
    private fun getFilePath(): String {
        var directoryPath = recordingOptions.directoryPath
        if (directoryPath.isEmpty() || directoryPath.last() != '/') {
            directoryPath = "$directoryPath/"
        }

        Logger.v("[Recorder] getFilePath() directoryPath: $directoryPath")
        return if (recordingOptions.fileName.isEmpty()) {
            // When fileName is empty, the name joins the recording type, the callId and the
            // current time formatted in the device's default locale.
            val df = SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.getDefault()).format(Date())
            "$directoryPath${recordingOptions.recordingType}_${callId}_$df.mp4"
        } else {
            var fileName = recordingOptions.fileName
            if (!fileName.contains(".mp4")) {
                fileName = "$fileName.mp4"
            }
            "$directoryPath$fileName"
        }
    }
}
