/*
 * Maps between room types and their string forms: each constant keeps its text in asString, and
 * from() turns a string back into a constant.
 */
package com.sendbird.calls

/**
 * Describes the type of room.
 */
enum class RoomType(val asString: String) {
    LARGE_ROOM_FOR_AUDIO_ONLY("large_room_for_audio_only"),

    SMALL_ROOM_FOR_VIDEO("small_room_for_video");

    companion object {

        /**
         * Unknown values fall back to [SMALL_ROOM_FOR_VIDEO].
         */
        @JvmStatic
        fun from(value: String): RoomType {
            // Matching is exact and case-sensitive, so "LARGE_ROOM_FOR_AUDIO_ONLY" in upper case
            // also lands in the else branch.
            return when (value) {
                LARGE_ROOM_FOR_AUDIO_ONLY.asString -> LARGE_ROOM_FOR_AUDIO_ONLY
                SMALL_ROOM_FOR_VIDEO.asString -> SMALL_ROOM_FOR_VIDEO
                else -> SMALL_ROOM_FOR_VIDEO
            }
        }
    }
}
