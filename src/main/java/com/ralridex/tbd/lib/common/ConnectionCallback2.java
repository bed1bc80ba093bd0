/*
 * Single-method listener that receives only a ConnectionState2, without the connection instance.
 */
package com.ralridex.tbd.lib.common;

import com.ralridex.tbd.lib.common.enums.ConnectionState2;

public interface ConnectionCallback2 {

    void Connection_OnConnectionResponse(ConnectionState2 connState);
}
