/*
 * Listener that a BaseConnection reports to, passing itself and its new state, plus scan start and
 * stop.
 */
package com.ralridex.tbd.lib.common;

import com.ralridex.tbd.lib.common.enums.ConnectionState;

public interface ConnectionCallback {
    void Connection_OnConnectionResponse(BaseConnection baseConnection, ConnectionState connState);
    void Scanning_OnScanStarted();
    void Scanning_OnScanStopped();
}
