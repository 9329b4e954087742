/*
 * Lists every event a call state can react to, covering local actions, server acknowledgements,
 * pushes from the peer, timers and ICE changes; the state manager is passed to each so the state
 * can reach the call and switch states.
 */
package com.sendbird.calls;

interface DirectCallStateAction {
    /**
     * Acknowledgement callbacks pass the response together with an exception; a null exception
     * marks success.
     */
    void onDialAckReceived(DirectCallStateManager stateManager, DialResponse response, SendBirdException e);
    void accept(DirectCallStateManager stateManager);
    void onAcceptAckReceived(DirectCallStateManager stateManager, AcceptResponse response, SendBirdException e);
    void onAcceptReceived(DirectCallStateManager stateManager, AcceptPushCommand command);
    void onOtherDeviceAccepted(DirectCallStateManager stateManager);
    /**
     * end sends the state's own kind of end request, such as cancel, decline or end; unknownEnd
     * sends an unknown-end request wherever it is overridden.
     */
    void end(DirectCallStateManager stateManager);
    void unknownEnd(DirectCallStateManager stateManager);
    void onEndAckReceived(DirectCallStateManager stateManager, BaseEndResponse response, SendBirdException e);
    void onEndReceived(DirectCallStateManager stateManager, BaseEndPushCommand command);
    void onOfferReceived(DirectCallStateManager stateManager, OfferPushCommand command);
    void onAnswerReceived(DirectCallStateManager stateManager, AnswerPushCommand command);
    void onStateTimeout(DirectCallStateManager stateManager);
    void onConnectionTimeout(DirectCallStateManager stateManager);
    void onIceConnected(DirectCallStateManager stateManager);
    void onIceDisconnected(DirectCallStateManager stateManager);
    void onIceFailed(DirectCallStateManager stateManager);
    void onClosed(DirectCallStateManager stateManager);
}
