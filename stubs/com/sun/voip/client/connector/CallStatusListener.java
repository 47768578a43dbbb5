/*
 * Stand-in for the voice bridge's client library (not served by any registry): the listener
 * that VoiceBridgeConnection tells of every status line the bridge sends.
 */
package com.sun.voip.client.connector;

public interface CallStatusListener {
    void callStatusChanged(CallStatus callStatus);
}
