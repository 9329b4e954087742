package com.sendbird.calls;

/**
 * Reply type with no fields; nothing is read from its body.
 */
class StatsLogResponse implements ApiResponse {
}
