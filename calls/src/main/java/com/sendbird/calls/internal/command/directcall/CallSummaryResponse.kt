/*
 * Reply to sending a call summary; it adds no fields to ApiResponse.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.ApiResponse

internal class CallSummaryResponse : ApiResponse
