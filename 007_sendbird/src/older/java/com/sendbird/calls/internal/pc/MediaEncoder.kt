/*
 * Encodes WebRTC media with Android MediaCodec: each instance encodes either recorded audio
 * samples or rendered video frames, and hands every encoded buffer and output format change to a
 * listener. Video frames come in through onFrame and are posted to a private HandlerThread, where
 * they are drawn with GL onto the codec's input surface. Audio samples are copied into codec input
 * buffers on that same thread. Every codec step, including teardown, is posted to that one
 * handler, so it all runs in posting order. The isRunning flag gates new audio, the video drain
 * loop and teardown.
 */
package com.sendbird.calls.internal.pc

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.support.annotation.RequiresApi
import android.view.Surface
import com.sendbird.calls.internal.util.Logger
import java.io.IOException
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import org.webrtc.EglBase
import org.webrtc.EglBase.Context
import org.webrtc.GlRectDrawer
import org.webrtc.VideoFrame
import org.webrtc.VideoFrameDrawer
import org.webrtc.VideoSink
import org.webrtc.audio.JavaAudioDeviceModule.AudioSamples
import org.webrtc.audio.JavaAudioDeviceModule.SamplesReadyCallback

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class MediaEncoder : SamplesReadyCallback, VideoSink {
    /**
     * Only passed back to the listener and written to logs. Which factory the caller used, not
     * this value, decides what gets encoded.
     */
    enum class Type {
        AUDIO,
        VIDEO
    }

    private var encoder: MediaCodec? = null
    /**
     * Starts true. It is cleared by release or by an end-of-stream output buffer, and nothing ever
     * sets it back to true.
     */
    private val isRunning = AtomicBoolean(true)

    private var width = 0
    private var height = 0

    private lateinit var handlerThread: HandlerThread
    private lateinit var handler: Handler
    /**
     * One object is reused for every dequeueOutputBuffer call, and the listener receives that same
     * object. Its fields are therefore only meaningful during the callback.
     */
    private lateinit var bufferInfo: MediaCodec.BufferInfo

    private var eglBase: EglBase? = null
    private var sharedContext: Context? = null
    private var surface: Surface? = null
    private var drawer: GlRectDrawer? = null
    private var frameDrawer: VideoFrameDrawer? = null
    /**
     * Cached codec buffer arrays, indexed by the buffer index the codec returns. Video fills only
     * outputBuffers, because its input is a surface.
     */
    private var inputBuffers: Array<ByteBuffer>? = null
    private var outputBuffers: Array<ByteBuffer>? = null

    internal val type: Type
    private var listener: MediaEncoderListener? = null
    /**
     * The drain callbacks run on the handler thread and hold this lock while they run, so
     * setListener waits for any callback that is in progress.
     */
    private val listenerLock = Any()
    /**
     * Audio presentation time in microseconds. It is read and advanced only inside tasks posted to
     * the handler.
     */
    private var presTime: Long = 0

    companion object {
        private val TAG = MediaEncoder::class.java.simpleName

        private const val VIDEO_MIME_TYPE = "video/avc" // H.264 Advanced Video Coding
        private const val FRAME_RATE = 24
        private const val IFRAME_INTERVAL = 5 // 5 seconds between I-frames

        private const val AUDIO_MIME_TYPE = "audio/mp4a-latm"

        internal fun createAudioEncoder(type: Type): MediaEncoder {
            return MediaEncoder(type)
        }

        /**
         * Configures the codec on the caller's thread. EGL setup and the codec start are left
         * queued on the new handler thread.
         */
        internal fun createVideoEncoder(type: Type, sharedContext: Context, width: Int, height: Int): MediaEncoder {
            return MediaEncoder(type, sharedContext, width, height)
        }
    }

    interface MediaEncoderListener {
        fun onFormatChanged(type: Type, mediaFormat: MediaFormat)
        fun onEncoded(type: Type, encodedBuffer: ByteBuffer, bufferInfo: MediaCodec.BufferInfo)
    }

    internal fun setListener(listener: MediaEncoderListener) {
        synchronized(listenerLock) {
            this.listener = listener
        }
    }

    /**
     * Sets up surface-input H.264 at width x height, 3,000,000 bit/s, 24 fps, with a key frame
     * every 5 seconds.
     */
    private fun initVideoEncoder() {
        val videoFormat = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE, width, height)
        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, 3000000)
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE)
        videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL)

        try {
            encoder = MediaCodec.createEncoderByType(VIDEO_MIME_TYPE)
            encoder?.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)

            handler.post {
                // Should be called on the same 'handlerThread'
                eglBase = EglBase.create(sharedContext, EglBase.CONFIG_RECORDABLE)
                // The codec's input surface can be created only after configure and before start,
                // which is why start follows it below.
                surface = encoder?.createInputSurface()
                eglBase?.createSurface(surface)
                eglBase?.makeCurrent()

                drawer = GlRectDrawer()

                encoder?.start()

                // Cached after start, because drainVideo indexes this array with each output
                // status.
                outputBuffers = encoder?.outputBuffers
            }
        } catch (e: Exception) {
            // If creation or configure throws, encoder is released and left null, so drainVideo then
            // returns at once.
            e.printStackTrace()
            encoder?.release()
            encoder = null
        }
    }

    /**
     * Runs on the thread that delivers the first samples, not on the handler thread.
     */
    private fun initAudioEncoder(channelCount: Int, sampleRate: Int) {
        Logger.v("[$TAG] initAudioEncoder(channelCount: $channelCount, sampleRate: $sampleRate)")
        try {
            encoder = MediaCodec.createEncoderByType(AUDIO_MIME_TYPE)
            val audioFormat = MediaFormat().apply {
                setString(MediaFormat.KEY_MIME, AUDIO_MIME_TYPE)
                setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount)
                setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate)
                // 64 * 1024 = 65536 bit/s, using the AAC-LC profile set below.
                setInteger(MediaFormat.KEY_BIT_RATE, 64 * 1024)
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            }
            encoder?.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)

            encoder?.start()

            // Both arrays are cached after start. The samples task indexes inputBuffers, and
            // drainAudio indexes outputBuffers.
            inputBuffers = encoder?.inputBuffers
            outputBuffers = encoder?.outputBuffers
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Clears isRunning at once, so new samples are dropped and a video drain loop that is running
     * stops. Teardown is then queued behind any frame or sample tasks already posted. The
     * completion handler runs on the handler thread, after the codec, GL objects and surface are
     * released and the thread is told to quit.
     */
    internal fun release(completionHandler: () -> (Unit)) {
        Logger.v("[$TAG] type: ${type}, release()")
        isRunning.set(false)

        handler.post {
            encoder?.stop()
            encoder?.release()
            drawer?.release()
            frameDrawer?.release()
            eglBase?.release()
            surface?.release()

            handlerThread.quit()

            Logger.v("[$TAG] type: ${type}, release() finished.")
            completionHandler.invoke()
        }
    }

    /**
     * Runs on the handler thread. The frame is drawn at the encoder size, and then the retain
     * taken in onFrame is dropped. Output is drained before swapBuffers sends this frame to the
     * codec, so each drain collects output from earlier frames.
     */
    fun renderFrameOnRenderThread(frame: VideoFrame) {
        frameDrawer?.drawFrame(frame, drawer, null, 0, 0, width, height)
        frame.release()

        drainVideo()
        eglBase?.swapBuffers()
    }

    /**
     * The loop ends when no output arrives within the timeout, on end of stream, on a null buffer,
     * on an exception, or once isRunning is false.
     */
    private fun drainVideo() {
        val encoderOutputBuffers = encoder ?: return

        while (isRunning.get()) {
            // A timeout of 10000 µs, which is 10 ms.
            val encoderStatus = encoderOutputBuffers.dequeueOutputBuffer(bufferInfo, 10000) // microseconds

            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER)
                break
            else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
                outputBuffers = encoderOutputBuffers.outputBuffers
            else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                val newFormat: MediaFormat = encoderOutputBuffers.outputFormat
                Logger.v(String.format("[%s] encoder output format changed: %s", TAG, newFormat))
                synchronized(listenerLock) {
                    listener?.onFormatChanged(type, newFormat)
                }
            } else if (encoderStatus < 0)
                Logger.v(String.format("[%s] unexpected result from encoder.dequeueOutputBuffer: %s", TAG, encoderStatus))
            else {
                try {
                    // A non-negative status is an index into the cached output buffer array.
                    val encoderOutputBuffer = outputBuffers?.get(encoderStatus)

                    if (encoderOutputBuffer == null) {
                        Logger.v(String.format("[%s] encoderOutputBuffer %s was null", TAG, encoderStatus))
                        break
                    } else {
                        // Narrows the buffer to the encoded bytes. For example, offset 0 and size
                        // 1200 give position 0 and limit 1200.
                        encoderOutputBuffer.position(bufferInfo.offset)
                        encoderOutputBuffer.limit(bufferInfo.offset + bufferInfo.size)

                        synchronized(listenerLock) {
                            listener?.onEncoded(type, encoderOutputBuffer, bufferInfo)
                        }

                        // An end-of-stream buffer clears the flag. A flag that is already false
                        // stays false.
                        isRunning.set(isRunning.get() and ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0))
                        // The buffer goes back to the codec as soon as the listener returns, so
                        // the listener must copy any bytes it keeps.
                        encoderOutputBuffers.releaseOutputBuffer(encoderStatus, false)
                    }

                    if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break
                } catch (e: Exception) {
                    e.printStackTrace()
                    break
                }
            }
        }
    }

    /**
     * Works like drainVideo, except the loop does not check isRunning. It ends only on try-again,
     * end of stream, a null buffer or an exception.
     */
    private fun drainAudio() {
        val encoderOutputBuffers = encoder ?: return

        while (true) {
            val encoderStatus = encoderOutputBuffers.dequeueOutputBuffer(bufferInfo, 10000) // microseconds

            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER)
                break
            else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = encoderOutputBuffers.outputBuffers
                Logger.v(String.format("[%s] encoder output buffers changed", TAG))
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                val newFormat = encoderOutputBuffers.outputFormat
                Logger.v(String.format("[%s] encoder output format changed: %s", TAG, newFormat))
                synchronized(listenerLock) {
                    listener?.onFormatChanged(type, newFormat)
                }
            } else if (encoderStatus < 0)
                Logger.v(String.format("[%s] unexpected result from encoder.dequeueOutputBuffer: %s", TAG, encoderStatus))
            else {
                try {
                    val encoderOutputBuffer: ByteBuffer? = outputBuffers?.get(encoderStatus)
                    if (encoderOutputBuffer == null) {
                        Logger.v(String.format("[%s] encoderOutputBuffer %s was null", TAG, encoderStatus))
                        break
                    } else {
                        encoderOutputBuffer.position(bufferInfo.offset)
                        encoderOutputBuffer.limit(bufferInfo.offset + bufferInfo.size)

                        synchronized(listenerLock) {
                            listener?.onEncoded(type, encoderOutputBuffer, bufferInfo)
                        }

                        isRunning.set(isRunning.get() and ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0))
                        encoderOutputBuffers.releaseOutputBuffer(encoderStatus, false)
                    }

                    if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break
                } catch (e: Exception) {
                    e.printStackTrace()
                    break
                }
            }
        }
    }

    /**
     * The codec is built from the first samples' channel count and sample rate, and later changes
     * to either are not applied. If creation leaves the encoder null, these samples are dropped
     * and creation is tried again on the next call.
     */
    override fun onWebRtcAudioRecordSamplesReady(samples: AudioSamples?) {
        if (samples == null) return
        if (!isRunning.get()) return

        if (encoder == null) initAudioEncoder(samples.channelCount, samples.sampleRate)

        val encoderOutputBuffers = encoder ?: return

        handler.post {
            try {
                // A timeout of 0 means that when no input buffer is free, these samples are
                // dropped and presTime does not advance. The drain still runs.
                val encoderInputBufferIndex = encoderOutputBuffers.dequeueInputBuffer(0)
                if (encoderInputBufferIndex >= 0) {
                    val inputBuffer = inputBuffers?.get(encoderInputBufferIndex)

                    inputBuffer?.clear()
                    val data = samples.data
                    inputBuffer?.put(data)
                    encoderOutputBuffers.queueInputBuffer(encoderInputBufferIndex, 0, data.size, presTime, 0)
                    // Timestamp in microseconds, counting two bytes per sample per channel. Example: 960 bytes
                    // of mono audio at 48000 Hz advance it by 960 * 1000000 / 2 / 48000 = 10000
                    // µs.
                    presTime += data.size.toLong() * 1000 * 1000 / 2 / samples.channelCount / samples.sampleRate
                }

                // Output is drained after every queue attempt, so listener callbacks for audio
                // also run on the handler thread.
                drainAudio()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /*
     * The frame is retained so that it stays valid until it is drawn and released on the handler thread.
     */
    override fun onFrame(frame: VideoFrame?) {
        // Null frames are ignored.
        frame?.let {
            it.retain()
            handler.post {
                renderFrameOnRenderThread(it)
            }
        }
    }

    private constructor(type: Type, sharedContext: Context?, width: Int, height: Int) {
        // The thread is started before initVideoEncoder runs, because that method posts EGL setup
        // and the codec start to this handler.
        handlerThread = HandlerThread("$TAG ${UUID.randomUUID().toString()}")
        handlerThread.start()
        handler = Handler(handlerThread.looper)
        bufferInfo = MediaCodec.BufferInfo()

        this.type = type
        this.sharedContext = sharedContext
        this.width = width
        this.height = height
        frameDrawer = VideoFrameDrawer()
        initVideoEncoder()
    }

    /**
     * The codec and buffer arrays stay null here. The first onWebRtcAudioRecordSamplesReady call
     * creates them.
     */
    private constructor(type: Type) {
        handlerThread = HandlerThread("$TAG ${UUID.randomUUID().toString()}")
        handlerThread.start()
        handler = Handler(handlerThread.looper)
        bufferInfo = MediaCodec.BufferInfo()

        this.type = type
    }
}
