/*
 * Lists which media a call carries: audio, video or both.
 */
package com.sendbird.calls.internal.model

enum class MediaType {
    AUDIO_ONLY, VIDEO_ONLY, BOTH
}
