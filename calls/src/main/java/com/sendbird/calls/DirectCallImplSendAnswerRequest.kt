/*
 * Callback for an answer request: on failure it resends the same request through the call's
 * executor after 2500 ms with the counter raised by one; success needs nothing.
 */
package com.sendbird.calls

import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.directcall.AnswerRequest
import java.util.concurrent.TimeUnit

internal class DirectCallImplSendAnswerRequest(
    private val retryCounter: Int,
    private val directCall: DirectCallImpl,
    private val request: AnswerRequest,
) : (Command?, SendBirdException?) -> Unit {
    override fun invoke(command: Command?, e: SendBirdException?) {
        if (e != null) {
            // A failure at counter 11 schedules attempt 12, and one at 12 is dropped; a shut-down
            // executor would reject the task.
            if (retryCounter < 12 && !directCall.scheduledExecutorService.isShutdown) {
                directCall.scheduledExecutorService.schedule(
                    { directCall.sendAnswerRequest(request, retryCounter + 1) },
                    2500L,
                    TimeUnit.MILLISECONDS
                )
            }
        }
    }
}
