/*
 * Plays the call sounds configured in SendBirdCall.Options.soundResIdMap, keyed by SoundType.
 * RECONNECTING and RECONNECTED each get their own MediaPlayer, while all other types share one
 * SoundPool whose samples load asynchronously. init and release are reference counted: the first
 * init builds the pool, later ones only count, and the release that brings the count back to zero
 * unloads everything. A play request for a pool sample that has not finished loading waits in
 * playQueue until the load-complete listener starts it. A separate flag map records requested play
 * state for the query helpers at the end.
 */
package com.sendbird.calls.internal

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.Build
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.SendBirdCall.SoundType
import com.sendbird.calls.internal.util.Logger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger

internal class SoundManager(private val context: Context) {
    /**
     * Created by the first init and set back to null by the final release. Every pool operation is
     * a null-safe call, so pool calls outside that window do nothing.
     */
    private var soundPool: SoundPool? = null
    private val audioManager: AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Number of init calls not yet matched by a release.
     */
    private val refCount = AtomicInteger(0)
    /**
     * One entry per SoundType that has been loaded; unloading keeps the entry but clears its
     * handles.
     */
    private val soundTypeAndMetaDataMap = ConcurrentHashMap<SoundType, SoundMetaData>()
    /**
     * Pool sound types whose play was requested before their sample finished loading.
     */
    private val playQueue = ConcurrentLinkedQueue<SoundType>()
    private val soundTypeAndIsPlayingMap = ConcurrentHashMap<SoundType, Boolean>() // tracks play state for the test helpers

    init {
        Logger.v("[SoundManager] SoundManager()")
    }

    /**
     * resId records which resource is loaded, so a changed option triggers a reload. soundId and
     * streamId belong to the pool path, and mediaPlayer to the MediaPlayer path.
     */
    private class SoundMetaData(var resId: Int, var soundId: Int?, var streamId: Int?, var mediaPlayer: MediaPlayer?) {
        /**
         * Set only by the load-complete listener; a soundId alone means loading was started, not
         * finished.
         */
        var isLoadedInSoundPool = false

        fun isLoaded(): Boolean {
            return soundId != null || mediaPlayer != null
        }

        /**
         * Matches only when something is loaded and it came from the same resource, which lets
         * loadSound skip reloading unchanged sounds.
         */
        fun isLoaded(resId: Int): Boolean {
            return isLoaded() && this.resId == resId
        }
    }

    internal fun init() {
        // getAndIncrement returns the old count, so only the call that moves it from 0 to 1 builds
        // the pool.
        if (refCount.getAndIncrement() == 0) {
            if (soundPool == null) {
                Logger.v("[SoundManager] init()")

                // Two streams allow two pool sounds at once. On API 21 and later the builder
                // replaces the deprecated constructor.
                soundPool = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    SoundPool.Builder().setMaxStreams(2).build()
                } else {
                    @Suppress("DEPRECATION")
                    SoundPool(2, AudioManager.STREAM_MUSIC, 0)  // for legacy API < 21
                }
                // Runs when a sample finishes loading; status is logged but not checked. It marks
                // the matching entry loaded, then starts the first queued type with that sample
                // and returns, so at most one queued type plays per load.
                soundPool?.setOnLoadCompleteListener{ _, sampleId, status ->
                    Logger.v("[SoundManager] setOnLoadCompleteListener() => sampleId: $sampleId, status: $status")

                    for (soundMetaData in soundTypeAndMetaDataMap.values) {
                        if (soundMetaData.soundId != null && soundMetaData.soundId == sampleId) {
                            soundMetaData.isLoadedInSoundPool = true

                            break
                        }
                    }
                    playQueue.forEach { soundType ->
                        val soundId = soundTypeAndMetaDataMap[soundType]?.soundId
                        if (soundId != null && soundId == sampleId) {
                            // Removed before playSound so the now-loaded sample is not queued
                            // again.
                            playQueue.remove(soundType)
                            playSound(soundType)

                            return@setOnLoadCompleteListener
                        }
                    }
                }
            }
        } else {
            Logger.v("[SoundManager] init() => mRefCount: $refCount")
        }
        // Runs on every init, not only the first, so options changed between calls take effect;
        // loadSound skips unchanged sounds.
        loadDefaultSounds()
    }

    private fun loadDefaultSounds() {
        if (soundPool == null) {
            return
        }
        Logger.v("[SoundManager] loadDefaultSounds()")

        // A type with no resource in the options map is unloaded, so removing an option entry
        // silences that sound on the next init.
        SoundType.values().forEach { soundType ->
            SendBirdCall.Options.soundResIdMap[soundType]?.let { resId ->
                loadSound(soundType = soundType, resId = resId)
            } ?: run {
                unloadSound(soundType = soundType)
            }
        }
    }

    private fun loadSound(soundType: SoundType, resId: Int) {
        val soundMetaData = soundTypeAndMetaDataMap[soundType]
        // If the same resource is already loaded, there is nothing to do. If a different resource
        // is loaded, it is unloaded first so its handle is released before being replaced.
        if (soundMetaData?.isLoaded(resId) == true) {
            return
        } else if (soundMetaData?.isLoaded() == true) {
            unloadSound(soundType = soundType)
        }

        // These two types use MediaPlayer, which is ready as soon as create returns; a null result
        // stores nothing new.
        if (soundType == SoundType.RECONNECTING || soundType == SoundType.RECONNECTED) {
            try {
                MediaPlayer.create(context, resId)?.let { mediaPlayer ->
                    mediaPlayer.isLooping = false
                    Logger.v("[SoundManager] loadSound(soundType: $soundType, resId: $resId)")
                    soundTypeAndMetaDataMap[soundType] = SoundMetaData(
                        resId = resId,
                        soundId = null,
                        streamId = null,
                        mediaPlayer = mediaPlayer
                    )
                }
            } catch (e: Exception) {
                Logger.w("[SoundManager] loadSound(soundType: $soundType, resId: $resId) => e: ${e.message}")
            }
        } else {
            try {
                // SoundPool.load only starts loading; the sample cannot play until the listener
                // sets isLoadedInSoundPool.
                val soundId = soundPool?.load(/* context = */ context,
                    /* resId = */ resId,
                    /* priority = */ 1)
                Logger.v("[SoundManager] loadSound(soundType: $soundType, soundId: $soundId, resId: $resId)")
                soundTypeAndMetaDataMap[soundType] = SoundMetaData(
                    resId = resId,
                    soundId = soundId,
                    streamId = null,
                    mediaPlayer = null
                )
            } catch (e: Exception) {
                Logger.w("[SoundManager] loadSound(soundType: $soundType, resId: $resId) => e: ${e.message}")
            }
        }
    }

    internal fun playSound(soundType: SoundType) {
        val soundMetaData = soundTypeAndMetaDataMap[soundType] ?: return

        // Dialing and ringing loop, so both are stopped before either starts, keeping at most one
        // of them looping.
        if (soundType == SoundType.DIALING || soundType == SoundType.RINGING) {
            stopSound(SoundType.DIALING)
            stopSound(SoundType.RINGING)
        }

        // Set before any check below, so it reads true even when the ringer mode or a missing
        // handle keeps the sound silent.
        soundTypeAndIsPlayingMap[soundType] = true

        if (soundType == SoundType.RECONNECTING || soundType == SoundType.RECONNECTED) {
            soundMetaData.mediaPlayer?.let {
                Logger.v("[SoundManager] playSound(soundType: $soundType)")
                it.start()
            }
        } else {
            soundMetaData.soundId?.let { soundId ->
                if (soundMetaData.isLoadedInSoundPool) {
                    val streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                    val streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    // Plays at the music stream's current level on both channels; for example, 5
                    // of 15 gives a volume of 0.333.
                    val volume: Float = streamVolume.toFloat() / streamMaxVolume.toFloat()
                    // -1 loops until stopSound is called; 0 plays once.
                    val loop: Int = if (soundType == SoundType.DIALING || soundType == SoundType.RINGING) - 1 else 0
                    // In silent or vibrate mode only DIALING may play, and only when
                    // dialingSoundOnWhenSilentOrVibrateMode is set; RINGING and every other pool
                    // type stay silent.
                    val playSound = if (audioManager.ringerMode == AudioManager.RINGER_MODE_SILENT) {
                        soundType == SoundType.DIALING && SendBirdCall.Options.dialingSoundOnWhenSilentOrVibrateMode
                    } else if (audioManager.ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                        soundType == SoundType.DIALING && SendBirdCall.Options.dialingSoundOnWhenSilentOrVibrateMode
                    } else {
                        true
                    }

                    if (playSound) {
                        val streamId = soundPool?.play(
                            /* sampleID = */ soundId,
                            /* leftVolume = */ volume,
                            /* rightVolume = */ volume,
                            /* priority = */ 1,
                            /* loop = */ loop,
                            /* rate = */ 1.0f
                        )
                        Logger.v("[SoundManager] playSound(soundType: $soundType) => soundId: $soundId, volume: $volume, streamVolume: $streamVolume, streamMaxVolume: $streamMaxVolume")
                        Logger.v("[SoundManager] playSound(soundType: $soundType) => streamId: $streamId")
                        // Kept so stopSound and isPlaying can find this stream.
                        soundMetaData.streamId = streamId
                    } else {
                        Logger.v("[SoundManager] playSound(soundType: $soundType) => mAudioManager.getRingerMode(): ${audioManager.ringerMode}")
                    }
                } else {
                    Logger.v("[SoundManager] mPlayQueue.add(soundType: $soundType, soundId: $soundId)")
                    // Not loaded yet, so the load-complete listener plays it once its sample is
                    // ready.
                    playQueue.add(soundType)
                }
            }
        }
    }

    internal fun stopSound(soundType: SoundType) {
        val soundMetaData = soundTypeAndMetaDataMap[soundType] ?: run {
            Logger.v("[SoundManager] soundMetaData is null")
            return
        }

        soundTypeAndIsPlayingMap[soundType] = false

        if (soundType == SoundType.RECONNECTING || soundType == SoundType.RECONNECTED) {
            soundMetaData.mediaPlayer?.let { mediaPlayer ->
                if (mediaPlayer.isPlaying) {
                    Logger.v("[SoundManager] stopSound(soundType: $soundType)")
                    // Paused and rewound rather than stopped, since a stopped MediaPlayer must be
                    // prepared again before start works; this way the next playSound replays from
                    // the beginning.
                    mediaPlayer.pause()
                    mediaPlayer.seekTo(0)
                }
            }
        } else {
            soundMetaData.streamId?.let { streamId ->
                Logger.v("[SoundManager] stopSound(soundType: $soundType, streamId: $streamId)")
                soundPool?.stop(streamId)
                // Cleared so a second stop does nothing and isPlaying reports false.
                soundMetaData.streamId = null
            }
            // Also drops a pending queued play, so a sound stopped before its sample loaded does
            // not start when loading completes.
            playQueue.remove(soundType)
        }
    }

    private fun unloadSound(soundType: SoundType) {
        val soundMetaData = soundTypeAndMetaDataMap[soundType] ?: return

        // Stopped first so no stream or player is still running when its handle is released.
        stopSound(soundType = soundType)

        if (soundType == SoundType.RECONNECTING || soundType == SoundType.RECONNECTED) {
            soundMetaData.mediaPlayer?.let { mediaPlayer ->
                Logger.v("[SoundManager] unloadSound(soundType: $soundType)")
                mediaPlayer.release()
                soundMetaData.mediaPlayer = null
            }
        } else {
            soundMetaData.soundId?.let { soundId ->
                Logger.v("[SoundManager] unloadSound(soundType: $soundType, soundId: $soundId)")
                soundPool?.unload(soundId)
                // Clearing soundId and the loaded flag makes isLoaded false, so a later loadSound
                // loads the sample again.
                soundMetaData.soundId = null
                soundMetaData.isLoadedInSoundPool = false
            }
        }
    }

    internal fun release() {
        // getAndDecrement returns the old count, so only the release that moves it from 1 to 0
        // tears down; earlier releases only log.
        if (refCount.getAndDecrement() == 1) {
            if (soundPool != null) {
                // Every type is unloaded before the map and queue are cleared and the pool is
                // released, so a later init starts from an empty state.
                SoundType.values().forEach { soundType -> unloadSound(soundType = soundType) }

                Logger.v("[SoundManager] release()")
                soundTypeAndMetaDataMap.clear()
                playQueue.clear()
                soundPool?.release()
                soundPool = null
            }
        } else {
            Logger.v("[SoundManager] release() => mRefCount: $refCount")
        }
    }

    private fun isPlaying(soundType: SoundType): Boolean {
        val soundMetaData = soundTypeAndMetaDataMap[soundType] ?: return false

        // MediaPlayer types ask the player directly. Pool types count as playing while a streamId
        // is held, which stopSound clears.
        return if (soundType == SoundType.RECONNECTING || soundType == SoundType.RECONNECTED) {
            soundMetaData.mediaPlayer?.isPlaying == true
        } else {
            soundMetaData.streamId != null
        }
    }

    private fun isPlayingForTest(soundType: SoundType): Boolean {
        return soundTypeAndIsPlayingMap[soundType] == true
    }

    /**
     * True only when soundType is flagged playing and every other type is not. For example, with
     * DIALING flagged alone this returns true for DIALING, but once RINGING is also flagged it
     * returns false.
     */
    internal fun isOnlySoundTypePlaying(soundType: SoundType): Boolean {
        for (value in SoundType.values()) {
            if (value == soundType) {
                if (!isPlayingForTest(value)) {
                    return false
                }
            } else if (isPlayingForTest(value)) {
                return false
            }
        }
        return true
    }

    internal fun isNotPlayingAnySoundType(): Boolean {
        // True when no type is flagged playing; a type that was never played has no entry and
        // counts as not playing.
        return SoundType.values().none { isPlayingForTest(it) }
    }
}
