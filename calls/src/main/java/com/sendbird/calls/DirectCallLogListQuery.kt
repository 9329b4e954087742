/*
 * Fetches the current user's direct call logs from the server one page at a time. Each next call
 * builds a request from the Params filters and a continuation token kept from the previous
 * response. It then sends the request through the command sender, and stores the new token and
 * has-next flag before passing results to the handler. The loading and has-next flags are atomic,
 * so an overlapping call is rejected instead of being sent twice.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.DirectCallLogListQueryResultHandler
import com.sendbird.calls.internal.UserContainer
import com.sendbird.calls.internal.client.CommandSender
import com.sendbird.calls.internal.command.directcall.DirectCallLogListRequest
import com.sendbird.calls.internal.command.directcall.DirectCallLogListResponse
import com.sendbird.calls.internal.util.Logger
import java.util.concurrent.atomic.AtomicBoolean

class DirectCallLogListQuery private constructor(
    private val commandSender: CommandSender,
    private val params: Params,
    private val userContainer: UserContainer
) {

    private val _isLoading = AtomicBoolean(false)
    val isLoading: Boolean
        get() = _isLoading.get()

    private val _hasNext = AtomicBoolean(true)
    fun hasNext(): Boolean = _hasNext.get()

    /**
     * This is null for the first page. After each successful response it holds that response's
     * nextToken, so the next request continues where the last page ended.
     */
    private var _token: String? = null

    fun next(handler: DirectCallLogListQueryResultHandler?) {
        Logger.i("[DirectCallLogListQuery] next(handler: $handler)")
        // Once the server reports no more pages, later calls get an empty list and no error, and
        // no request is sent.
        if (!_hasNext.get()) {
            SendBirdCall.runOnThreadOption {
                handler?.onResult(ArrayList(), null)
            }
            return
        }
        // Only one request may run at a time. A concurrent caller gets ERR_QUERY_IN_PROGRESS, and
        // the flag stays set until the running request clears it.
        if (!_isLoading.compareAndSet(false, true)) {
            SendBirdCall.runOnThreadOption {
                handler?.onResult(null, SendBirdException.getSendBirdException(SendBirdError.ERR_QUERY_IN_PROGRESS))
            }
            return
        }
        val currentUser = userContainer.currentUser
        if (currentUser != null) {
            val command = DirectCallLogListRequest(
                currentUser.userId,
                params.myRole,
                params.endResults,
                params.limit,
                _token
            )
            // The loading flag is cleared before the handler runs, so the handler can call next
            // again. On error the token is kept, so a retry asks for the same page.
            commandSender.send(command) { response, e ->
                _isLoading.set(false)
                if (e != null) {
                    SendBirdCall.runOnThreadOption {
                        handler?.onResult(null, e)
                    }
                } else if (response is DirectCallLogListResponse) {
                    _token = response.nextToken
                    _hasNext.set(response.hasNext())
                    SendBirdCall.runOnThreadOption {
                        handler?.onResult(response.callLogs, null)
                    }
                } else {
                    SendBirdCall.runOnThreadOption {
                        handler?.onResult(null, SendBirdException.getSendBirdException(SendBirdError.ERR_WRONG_RESPONSE))
                    }
                }
            }
        } else {
            // This releases the flag claimed above, because no request is sent without a signed-in
            // user.
            _isLoading.set(false)
            SendBirdCall.runOnThreadOption {
                handler?.onResult(null, SendBirdException.getSendBirdException(SendBirdError.USER_NOT_AUTHENTICATED))
            }
        }
    }

    class Params {
        internal var myRole: DirectCallUserRole? = null

        internal var endResults: List<DirectCallEndResult>? = null

        internal var limit: Int = DEFAULT_LIMIT

        fun setMyRole(myRole: DirectCallUserRole): Params {
            this.myRole = myRole
            return this
        }

        fun setEndResults(endResults: List<DirectCallEndResult>): Params {
            this.endResults = endResults
            return this
        }

        /**
         * The page size is clamped. For example, setLimit(0) sends 10 and setLimit(250) sends 100.
         */
        fun setLimit(limit: Int): Params {
            when {
                limit <= 0 -> this.limit = DEFAULT_LIMIT
                limit > MAX_LIMIT -> this.limit = MAX_LIMIT
                else -> this.limit = limit
            }
            return this
        }
    }

    companion object {

        private const val DEFAULT_LIMIT = 10
        private const val MAX_LIMIT = 100

        internal fun createDirectCallLogListQuery(
            commandSender: CommandSender,
            params: Params,
            userContainer: UserContainer
        ): DirectCallLogListQuery {
            return DirectCallLogListQuery(commandSender, params, userContainer)
        }
    }
}
