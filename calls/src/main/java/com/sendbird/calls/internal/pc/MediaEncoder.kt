/*
 * Encodes call media with MediaCodec: audio PCM from WebRTC's audio device module becomes AAC, and
 * video frames become AVC by drawing them onto the encoder's input surface through EGL. All codec
 * and GL work runs on one private HandlerThread. WebRTC callbacks post work to it, the video
 * encoder is set up there when the object is built, and the audio encoder is set up lazily on the
 * first samples. Each input step drains output, passing format changes and encoded buffers to a
 * listener under a lock. isRunning gates all work and is cleared on failure, end of stream or
 * release, and onError fires at most once.
 */
package com.sendbird.calls.internal.pc

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import androidx.annotation.RequiresApi
import com.sendbird.calls.internal.util.Logger
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import org.webrtc.EglBase
import org.webrtc.GlRectDrawer
import org.webrtc.VideoFrame
import org.webrtc.VideoFrameDrawer
import org.webrtc.VideoSink
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * One class serves both media; the constructor picked by the factory decides whether the video
 * path is set up, and the caller decides which callback it is attached to.
 */
@RequiresApi(api = 18)
internal class MediaEncoder : JavaAudioDeviceModule.SamplesReadyCallback, VideoSink {
    internal enum class Type {
        AUDIO,
        VIDEO,
    }

    /**
     * Both callbacks run on the handler thread while listenerLock is held.
     */
    internal interface MediaEncoderListener {
        fun onFormatChanged(
            type: Type,
            mediaFormat: MediaFormat,
        )

        fun onEncoded(
            type: Type,
            encodedBuffer: ByteBuffer,
            bufferInfo: MediaCodec.BufferInfo,
        )
    }

    /**
     * Stays null until set-up fully succeeds and is nulled again by release(), so a null value
     * means frames and samples are dropped.
     */
    private var encoder: MediaCodec? = null
    /**
     * Starts true and is only ever set to false, so once stopped this instance never encodes
     * again.
     */
    private val isRunning = AtomicBoolean(true)
    private val errorReported = AtomicBoolean(false)
    internal val type: Type
    /**
     * Width and height stay 0 for audio and are used as the video format size and as the draw
     * viewport.
     */
    private var width = 0
    private var height = 0
    private val handlerThread: HandlerThread
    private val handler: Handler
    /**
     * The same object is overwritten by every dequeue, so a listener that keeps it after onEncoded
     * returns will see later values.
     */
    private val bufferInfo: MediaCodec.BufferInfo

    // Only for video
    private var eglBase: EglBase? = null
    /**
     * The EGL context of the frame source; the encoder's EglBase is created sharing it so that the
     * frames' textures can be drawn here.
     */
    private var sharedContext: EglBase.Context? = null
    private var surface: Surface? = null
    private var drawer: GlRectDrawer? = null
    private var frameDrawer: VideoFrameDrawer? = null

    // Only for audio
    private var inputBuffers: Array<ByteBuffer>? = null

    /**
     * Indexed by the buffer index that dequeueOutputBuffer returns, and refetched when the codec
     * reports INFO_OUTPUT_BUFFERS_CHANGED.
     */
    private var outputBuffers: Array<ByteBuffer>? = null

    private var listener: MediaEncoderListener? = null
    /**
     * Guards listener between setListener on any thread and the drain loops on the handler thread.
     */
    private val listenerLock = Any()

    private val onError: (Type, Exception) -> Unit
    /**
     * Takes a MIME type and returns an unconfigured codec, so another codec source can be supplied
     * in place of createEncoderByType.
     */
    private val codecFactory: (String) -> MediaCodec

    companion object {
        private val TAG = MediaEncoder::class.java.simpleName
        private const val VIDEO_MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC
        /**
         * KEY_I_FRAME_INTERVAL is in seconds, so at 24 fps a key frame is requested about every
         * 120 frames.
         */
        private const val FRAME_RATE = 24
        private const val IFRAME_INTERVAL = 5
        private const val AUDIO_MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC

        /**
         * No codec is made here, because the channel count and sample rate are only known once the
         * first samples arrive.
         */
        internal fun createAudioEncoder(
            type: Type,
            onError: (Type, Exception) -> Unit,
            codecFactory: (String) -> MediaCodec = { codecName -> MediaCodec.createEncoderByType(codecName) },
        ): MediaEncoder = MediaEncoder(type, onError, codecFactory)

        internal fun createVideoEncoder(
            type: Type,
            sharedContext: EglBase.Context,
            width: Int,
            height: Int,
            onError: (Type, Exception) -> Unit,
            codecFactory: (String) -> MediaCodec = { codecName -> MediaCodec.createEncoderByType(codecName) },
        ): MediaEncoder = MediaEncoder(type, sharedContext, width, height, onError, codecFactory)
    }

    private constructor(
        type: Type,
        onError: (Type, Exception) -> Unit,
        codecFactory: (String) -> MediaCodec,
    ) {
        // A random suffix gives each encoder's thread a distinct name.
        handlerThread = HandlerThread(TAG + " " + UUID.randomUUID().toString())
        handlerThread.start()
        handler = Handler(handlerThread.looper)
        bufferInfo = MediaCodec.BufferInfo()

        this.type = type
        this.onError = onError
        this.codecFactory = codecFactory
    }

    private constructor(
        type: Type,
        sharedContext: EglBase.Context?,
        width: Int,
        height: Int,
        onError: (Type, Exception) -> Unit,
        codecFactory: (String) -> MediaCodec,
    ) {
        handlerThread = HandlerThread(TAG + " " + UUID.randomUUID().toString())
        handlerThread.start()
        handler = Handler(handlerThread.looper)
        bufferInfo = MediaCodec.BufferInfo()

        this.type = type
        this.sharedContext = sharedContext
        this.width = width
        this.height = height
        this.onError = onError
        this.codecFactory = codecFactory

        // Set-up is posted rather than run inline because makeCurrent binds the EGL context to the
        // calling thread, and all later drawing happens on the handler thread.
        frameDrawer = VideoFrameDrawer()
        handler.post {
            initVideoEncoder()
        }
    }

    internal fun setListener(listener: MediaEncoderListener) {
        synchronized(listenerLock) {
            this.listener = listener
        }
    }

    private fun initVideoEncoder() {
        val format = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE, width, height)
        format.setInteger(
            MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
        )
        // 3 * 1000 * 1000 is 3,000,000 bits per second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, 3 * 1000 * 1000)
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE)
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL)
        var encoder: MediaCodec? = null
        try {
            encoder = codecFactory(VIDEO_MIME_TYPE)
            // configure must come before createInputSurface, and both must come before start, as
            // MediaCodec requires for surface input.
            encoder.configure(
                format,
                null, /* surface */
                null, /* crypto */
                MediaCodec.CONFIGURE_FLAG_ENCODE,
            )

            // Create a surface for the encoder input.
            eglBase = EglBase.create(sharedContext, EglBase.CONFIG_RECORDABLE)
            surface = encoder.createInputSurface()

            // Set the surface to be used here.
            eglBase?.createSurface(surface)
            // Make the EGL context and surface current.
            eglBase?.makeCurrent()
            drawer = GlRectDrawer()

            encoder.start()
            outputBuffers = encoder.outputBuffers
            // Assigned only after every step succeeds, so a failure part way leaves the field null
            // and renderFrameOnRenderThread drops frames.
            this.encoder = encoder
        } catch (e: Exception) {
            failInit(encoder, e)
        }
    }

    private fun initAudioEncoder(
        channelCount: Int,
        sampleRate: Int,
    ): Boolean {
        Logger.v("[$TAG] initAudioEncoder(channelCount: $channelCount, sampleRate: $sampleRate)")
        var encoder: MediaCodec? = null
        return try {
            encoder = codecFactory(AUDIO_MIME_TYPE)
            val format = MediaFormat()
            format.setString(MediaFormat.KEY_MIME, AUDIO_MIME_TYPE)
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount)
            format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate)
            // 64 * 1024 is 65,536 bits per second.
            format.setInteger(MediaFormat.KEY_BIT_RATE, 64 * 1024)
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)

            encoder.configure(
                format,
                null, /* surface */
                null, /* crypto */
                MediaCodec.CONFIGURE_FLAG_ENCODE,
            )
            encoder.start()
            inputBuffers = encoder.inputBuffers
            outputBuffers = encoder.outputBuffers
            // Set last for the same reason as in initVideoEncoder: a throw leaves the field null.
            this.encoder = encoder
            true
        } catch (e: Exception) {
            failInit(encoder, e)
            false
        }
    }

    /**
     * Each release is wrapped on its own so that one failure does not skip the rest, and each
     * field is nulled so a second call does nothing.
     */
    private fun releaseVideoResources() {
        try {
            frameDrawer?.release()
        } catch (e: Exception) {
            Logger.v("[$TAG] type: $type, frameDrawer.release() failed: $e")
        }
        frameDrawer = null

        try {
            drawer?.release()
        } catch (e: Exception) {
            Logger.v("[$TAG] type: $type, drawer.release() failed: $e")
        }
        drawer = null

        try {
            eglBase?.release()
        } catch (e: Exception) {
            Logger.v("[$TAG] type: $type, eglBase.release() failed: $e")
        }
        eglBase = null

        try {
            surface?.release()
        } catch (e: Exception) {
            Logger.v("[$TAG] type: $type, surface.release() failed: $e")
        }
        surface = null
    }

    /**
     * Clearing isRunning makes all later frames and samples be dropped; the partly set-up codec is
     * released here, while the thread is left for release() to quit.
     */
    private fun failInit(
        encoder: MediaCodec?,
        e: Exception,
    ) {
        Logger.w("[$TAG] type: $type, failed to initialize encoder: $e")
        isRunning.set(false)
        try {
            encoder?.release()
        } catch (e: Exception) {
            // Ignore.
        }
        releaseVideoResources()
        reportError(e)
    }

    private fun reportError(e: Exception) {
        // compareAndSet lets only the first failure, from set-up or from encoding, reach onError.
        if (errorReported.compareAndSet(false, true)) {
            onError(type, e)
        }
    }

    /**
     * Stops and releases the encoder and its resources on the handler thread, then calls [completionHandler].
     */
    internal fun release(completionHandler: () -> Unit) {
        Logger.v("[$TAG] type: $type, release()")
        // Cleared before posting so that work already queued, and callbacks that arrive meanwhile,
        // bail out instead of touching the codec being torn down.
        isRunning.set(false)
        // Handler.post returns false once the looper is quitting, as after an earlier release(),
        // and the completion handler is then called directly.
        val posted = handler.post {
            try {
                val savedEncoder = encoder
                encoder = null
                inputBuffers = null
                outputBuffers = null
                try {
                    savedEncoder?.stop()
                } catch (e: Exception) {
                    Logger.v("[$TAG] type: $type, stop() failed: $e")
                }
                try {
                    savedEncoder?.release()
                } catch (e: Exception) {
                    Logger.v("[$TAG] type: $type, release() failed: $e")
                }

                releaseVideoResources()

                // quitSafely still runs messages already queued; they find isRunning false and do
                // nothing.
                handlerThread.quitSafely()
                Logger.v("[$TAG] type: $type, release() finished.")
            } finally {
                // Runs even if cleanup throws, so the caller is always told release ended.
                completionHandler()
            }
        }
        if (!posted) {
            Logger.v("[$TAG] type: $type, already released.")
            completionHandler()
        }
    }

    /**
     * Runs on the handler thread where the EGL context is current; the frame was retained in
     * onFrame and is released on every path here.
     */
    private fun renderFrameOnRenderThread(frame: VideoFrame) {
        if (!isRunning.get() || encoder == null || eglBase == null) {
            frame.release()
            return
        }
        try {
            // frameDrawer.drawFrame() renders the VideoFrame to the encoder Surface.
            frameDrawer?.drawFrame(
                frame,
                drawer,
                null, /* additionalRenderMatrix */
                0, /* viewportX */
                0, /* viewportY */
                width,
                height,
            )
        } catch (e: Exception) {
            Logger.w("[$TAG] type: $type, drawing a frame failed: $e")
            failEncoding(e)
            return
        } finally {
            frame.release()
        }
        // Draining comes before swapBuffers, which is what hands the drawn frame to the encoder,
        // so this call collects output from earlier frames.
        try {
            drainVideo()
            eglBase?.swapBuffers()
        } catch (e: Exception) {
            Logger.w("[$TAG] type: $type, encoding a frame failed: $e")
            failEncoding(e)
            return
        }
    }

    /**
     * Unlike failInit this releases nothing; the codec and EGL objects are freed only by
     * release().
     */
    private fun failEncoding(e: Exception) {
        isRunning.set(false)
        reportError(e)
    }

    /**
     * Loops until the codec has no output within the timeout, end of stream is seen, a buffer
     * lookup fails, or isRunning is cleared.
     */
    private fun drainVideo() {
        val savedEncoder = encoder ?: return
        while (true) {
            if (!isRunning.get()) {
                return
            }
            // The timeout is in microseconds, so each empty poll blocks the handler thread for up
            // to 10 ms.
            val status = savedEncoder.dequeueOutputBuffer(bufferInfo, 10000)
            if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return
            } else if (status == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = savedEncoder.outputBuffers
            } else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                val newFormat = savedEncoder.outputFormat
                Logger.v(java.lang.String.format("[%s] encoder output format changed: %s", TAG, newFormat))
                synchronized(listenerLock) {
                    listener?.onFormatChanged(type, newFormat)
                }
            } else if (status < 0) {
                Logger.v(java.lang.String.format("[%s] unexpected result from encoder.dequeueOutputBuffer: %s", TAG, status))
            } else {
                try {
                    val encoderOutputBuffer = outputBuffers?.get(status)
                    if (encoderOutputBuffer == null) {
                        Logger.v(java.lang.String.format("[%s] encoderOutputBuffer %s was null", TAG, status))
                        return
                    } else {
                        // Limits the buffer to the valid bytes; for example offset 0 and size 1200
                        // expose bytes 0 to 1199 to the listener.
                        encoderOutputBuffer.position(bufferInfo.offset)
                        encoderOutputBuffer.limit(bufferInfo.offset + bufferInfo.size)
                        synchronized(listenerLock) {
                            listener?.onEncoded(type, encoderOutputBuffer, bufferInfo)
                        }
                        // Infix and binds tighter than !=, so this tests whether the end-of-stream
                        // bit is set.
                        val eos = bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                        if (eos) {
                            isRunning.set(false)
                        }
                        // The buffer goes back to the codec as soon as onEncoded returns, so the
                        // listener must copy or write out its contents before then.
                        savedEncoder.releaseOutputBuffer(status, false)
                        if (eos) {
                            return
                        }
                    }
                } catch (e: Exception) {
                    Logger.w("[$TAG] type: $type, handing an encoded frame to the muxer failed: $e")
                    failEncoding(e)
                    return
                }
            }
        }
    }

    /**
     * Same steps as drainVideo, except that isRunning is not checked between iterations.
     */
    private fun drainAudio() {
        val savedEncoder = encoder ?: return
        while (true) {
            val status = savedEncoder.dequeueOutputBuffer(bufferInfo, 10000)
            if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return
            } else if (status == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = savedEncoder.outputBuffers
                Logger.v(java.lang.String.format("[%s] encoder output buffers changed", TAG))
            } else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                val newFormat = savedEncoder.outputFormat
                Logger.v(java.lang.String.format("[%s] encoder output format changed: %s", TAG, newFormat))
                synchronized(listenerLock) {
                    listener?.onFormatChanged(type, newFormat)
                }
            } else if (status < 0) {
                Logger.v(java.lang.String.format("[%s] unexpected result from encoder.dequeueOutputBuffer: %s", TAG, status))
            } else {
                try {
                    val encoderOutputBuffer = outputBuffers?.get(status)
                    if (encoderOutputBuffer == null) {
                        Logger.v(java.lang.String.format("[%s] encoderOutputBuffer %s was null", TAG, status))
                        return
                    } else {
                        encoderOutputBuffer.position(bufferInfo.offset)
                        encoderOutputBuffer.limit(bufferInfo.offset + bufferInfo.size)
                        synchronized(listenerLock) {
                            listener?.onEncoded(type, encoderOutputBuffer, bufferInfo)
                        }
                        val eos = bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                        if (eos) {
                            isRunning.set(false)
                        }
                        savedEncoder.releaseOutputBuffer(status, false)
                        if (eos) {
                            return
                        }
                    }
                } catch (e: Exception) {
                    Logger.w("[$TAG] type: $type, handing an encoded sample to the muxer failed: $e")
                    failEncoding(e)
                    return
                }
            }
        }
    }

    /**
     * Presentation time of the next audio input in microseconds; it starts at 0 and advances by
     * the length of each queued buffer, not by wall-clock time.
     */
    private var presTime: Long = 0

    override fun onWebRtcAudioRecordSamplesReady(samples: JavaAudioDeviceModule.AudioSamples?) {
        val audioSamples = samples ?: return
        // This check avoids posting work after a stop; the posted block checks again because a
        // stop may happen before it runs.
        if (!isRunning.get()) {
            return
        }
        handler.post {
            if (!isRunning.get()) {
                return@post
            }
            // Set-up uses the first samples' channel count and sample rate, and later changes to
            // them are not applied to the codec.
            if (encoder == null) {
                if (!initAudioEncoder(audioSamples.channelCount, audioSamples.sampleRate)) {
                    return@post
                }
            }
            val savedEncoder = encoder ?: return@post
            try {
                // A timeout of 0 means that when no input buffer is free these samples are not
                // queued, though output is still drained.
                val index = savedEncoder.dequeueInputBuffer(0)
                if (index >= 0) {
                    val buffer = inputBuffers?.get(index)
                    buffer?.clear()
                    val sample = audioSamples.data
                    // If the samples are larger than the buffer, put throws, and the catch below
                    // stops encoding.
                    buffer?.put(sample)
                    savedEncoder.queueInputBuffer(index, 0, sample.size, presTime, 0)
                    // Treats each sample as 2 bytes per channel. Example: 960 bytes of mono at
                    // 48000 Hz gives 960 * 1000 * 1000 / (2 * 1) / 48000 = 10000 microseconds.
                    presTime += sample.size.toLong() * 1000 * 1000 / (2 * audioSamples.channelCount) / audioSamples.sampleRate
                }
                drainAudio()
            } catch (e: Exception) {
                Logger.w("[$TAG] type: $type, encoding a sample failed: $e")
                failEncoding(e)
            }
        }
    }

    /**
     * The frame is retained before posting because the caller may release it once onFrame returns;
     * if the post fails because the thread has quit, that extra reference is dropped here.
     */
    override fun onFrame(frame: VideoFrame?) {
        val videoFrame = frame
        if (videoFrame != null) {
            videoFrame.retain()
            val posted = handler.post {
                renderFrameOnRenderThread(videoFrame)
            }
            if (!posted) {
                videoFrame.release()
            }
        }
    }
}
