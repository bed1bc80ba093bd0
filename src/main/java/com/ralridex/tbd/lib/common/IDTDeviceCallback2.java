/*
 * Listener for device events: connection state, card insertion, device errors, connect and attach
 * results, transaction start and stop with their errors, and MSR or EMV read data.
 */
package com.ralridex.tbd.lib.common;

import com.ralridex.tbd.lib.ErrorCode2;
import com.ralridex.tbd.lib.common.enums.ConnectionState2;
import com.ralridex.tbd.lib.common.enums.ResponseCodes2;

public interface IDTDeviceCallback2
{
    void Device_OnConnectionResponse2(ConnectionState2 connState);
    void Device_CardInserted2();
    void Device_OnErrorCode2(ErrorCode2 errorCode);

    /**
     * Failures arrive as ResponseCodes2, the same enum BatteryStatusCommand reports, while
     * device-level errors use ErrorCode2.
     */
    void Connect_OnConnectError(ResponseCodes2 errorCode);
    void Connect_OnAttachDeviceName(String deviceName);
    void Connect_OnDetachDeviceName();

    void Transaction_OnTransactionStarting();
    void Transaction_OnTransactionStopping();
    void Transaction_OnTransactionStart2();
    void Transaction_OnTransactionStartError(ResponseCodes2 errorCode);
    void Transaction_OnTransactionStop();
    void Transaction_OnTransactionStopError(ResponseCodes2 errorCode);
    void Transaction_OnMsrCardRead2(MsrData msrData);
    void Transaction_OnEmvCardRead2(EmvData emvData);

    void CardReading_Error(ResponseCodes2 errorCode);
}
