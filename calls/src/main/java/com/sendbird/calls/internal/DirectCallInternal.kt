/*
 * Declares the internal contract of a direct call on top of the public DirectCall API. It starts a
 * dial and takes server snapshots, audio device changes, incoming commands and dial or cancel push
 * commands.
 */
package com.sendbird.calls.internal

import com.sendbird.calls.AudioDevice
import com.sendbird.calls.DialParams
import com.sendbird.calls.DirectCall
import com.sendbird.calls.User
import com.sendbird.calls.handler.DialHandler
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.directcall.CancelPushCommand
import com.sendbird.calls.internal.command.directcall.DialPushCommand
import com.sendbird.calls.internal.model.DirectCallSnapshot

internal interface DirectCallInternal : DirectCall {
    fun dial(currentUser: User, params: DialParams, dialHandler: DialHandler?)
    fun onSnapshotReceived(snapshot: DirectCallSnapshot?)
    fun onAudioDeviceChanged(currentAudioDevice: AudioDevice?, availableAudioDevices: Set<AudioDevice>)
    fun onEvent(command: Command)
    fun onDialReceived(command: DialPushCommand)
    fun onCancelReceivedWithoutCall(command: CancelPushCommand)
    /**
     * Optional callback that is handed the call itself as its argument.
     */
    var endListener: ((DirectCallInternal) -> Unit)?
}
