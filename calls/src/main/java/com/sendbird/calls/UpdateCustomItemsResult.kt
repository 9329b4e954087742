package com.sendbird.calls

import com.sendbird.calls.handler.CustomItemsHandler

/**
 * Wraps a custom-items callback that, when invoked, forwards the stored items map, affected keys
 * and exception unchanged; any of these may be null, and with a null handler invoking does nothing
 * and returns null.
 */
internal class UpdateCustomItemsResult(
    private val handler: CustomItemsHandler?,
    private val result: Map<String, String>?,
    private val affectedKeys: List<String>?,
    private val e: SendBirdException?
) : () -> Unit? {
    override fun invoke() = handler?.onResult(result, affectedKeys, e)
}
