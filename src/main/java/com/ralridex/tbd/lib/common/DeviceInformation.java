/*
 * Mutable holder for a device's firmware version and serial number, together with an error code,
 * message and command result. Every field starts null and is filled only through its setter, so
 * callers should check for null before use.
 */
package com.ralridex.tbd.lib.common;

import com.ralridex.tbd.lib.common.enums.CommandResult;
import com.ralridex.tbd.lib.common.enums.ResponseCodes;

public class DeviceInformation {

    private String firmwareVersion;
    private String serialNumber;
    private String errorMessage;
    /**
     * Uses ResponseCodes, not the ResponseCodes2 type that BatteryStatusCommand and
     * IDTDeviceCallback2 use.
     */
    private ResponseCodes errorCode;
    private CommandResult commandResult;

    public ResponseCodes getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ResponseCodes errorCode) {
        this.errorCode = errorCode;
    }

    public CommandResult getCommandResult() {
        return commandResult;
    }

    public void setCommandResult(CommandResult commandResult) {
        this.commandResult = commandResult;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }
}
