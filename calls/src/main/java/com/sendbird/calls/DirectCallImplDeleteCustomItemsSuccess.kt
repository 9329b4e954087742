/*
 * Delivers a successful custom-item deletion: the resulting item map and the affected keys, with a
 * null error; nothing happens without a handler.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.CustomItemsHandler

internal class DirectCallImplDeleteCustomItemsSuccess(
    private val handler: CustomItemsHandler?,
    private val result: Map<String, String>,
    private val affectedKeys: List<String>,
) : () -> Unit? {
    override fun invoke() = handler?.onResult(result, affectedKeys, null)
}
