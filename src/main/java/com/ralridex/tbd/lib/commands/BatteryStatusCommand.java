/*
 * Queries a card reader for its battery level and wraps the outcome in a result object. The static
 * get method sends one data command through an IDT_Device and maps the integer it returns to a
 * ResponseCodes2 value. It passes any response bytes, rendered as hex, to the private constructor,
 * which parses them into batteryLevel, and getBatteryStatus then sorts that level into a
 * BatteryStatus. Callers only obtain instances through get.
 */
package com.ralridex.tbd.lib.commands;

import androidx.annotation.NonNull;

import com.ralridex.tbd.lib.IDTechManager;
import com.ralridex.tbd.lib.common.enums.BatteryStatus;
import com.ralridex.tbd.lib.common.enums.ResponseCodes2;
import com.ralridex.tbd.lib.log.Logger;
import com.zallatia.device.Common;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.ResDataStruct;

public class BatteryStatusCommand {

    /**
     * In this class both fields are written only by the constructor; there are no setters.
     */
    ResponseCodes2 responseCode;
    int batteryLevel;

    public ResponseCodes2 getResponseCode()
    {
        return responseCode;
    }

    public int getBatteryLevel()
    {
        return batteryLevel;
    }

    public BatteryStatus getBatteryStatus()
    {
        // Thresholds apply to the parsed value: -1 means no data or a parse failure. For example
        // 213 (hex D5) is FULL, 192 to 210 inclusive is NORMAL, and 191 is LOW.
        if (batteryLevel == -1) { return BatteryStatus.UNKNOWN; }
        if (batteryLevel > 210) { return BatteryStatus.FULL; }
        if (batteryLevel < 192) { return BatteryStatus.LOW; }

        return BatteryStatus.NORMAL;
    }

    private BatteryStatusCommand(ResponseCodes2 responseCode, String batteryLevelHex)
    {
        this.responseCode = responseCode;

        // Failure paths pass null and get level -1. Hex that is unparsable or exceeds int range,
        // such as eight digits above 7FFFFFFF, throws NumberFormatException and also yields -1.
        if (batteryLevelHex == null) {

            this.batteryLevel = -1;
        }
        else {
            try {
                batteryLevel = Integer.parseInt(batteryLevelHex, 16);
            }
            catch (NumberFormatException nfe) {
                batteryLevel = -1;
            }
        }
    }


    @NonNull
    public static BatteryStatusCommand get(IDT_Device idt_device) {

        try {
            Logger.log("battery status: start");

            // The SDK check runs before the null-device check, so it decides the code when both
            // apply.
            if (IDTechManager.isIDTechSDKReady()) {
                Logger.log("battery status: sdk busy, aborting...");
                return new BatteryStatusCommand(ResponseCodes2.BATTERY_STATUS_SDK_BUSY, null);
            }

            if (idt_device == null) {
                Logger.log("battery status: no device; cannot call method");
                return new BatteryStatusCommand(ResponseCodes2.BATTERY_STATUS_NO_DEVICE_INSTANCE_CANNOT_CALL_METHOD, null);
            }

            String command = "F002";
            boolean calcRlcAndLrc = false;
            String applicationData = "";
            ResDataStruct outResponse = new ResDataStruct();
            int timeout = 20;

            Logger.log("battery status: sending command...");

            // A result of 0 returns success with the response bytes as hex, and 1 returns
            // not-connected. Any other value breaks out of the switch and, like a caught
            // exception, ends in the unknown-error result below.
            int result = idt_device.device_sendDataCommand(command, calcRlcAndLrc, applicationData, outResponse, timeout);

            Logger.log("battery status: command finished: response: " + result);

            switch (result) {

                case 0:

                    Logger.log("battery status: sending back 'success'");

                    return new BatteryStatusCommand(ResponseCodes2.BATTERY_STATUS_SUCCESS, Common.bytesToHex(outResponse.resData));

                case 1:

                    Logger.log("battery status: sending back 'not connected'");

                    return new BatteryStatusCommand(ResponseCodes2.BATTERY_STATUS_NOT_CONNECTED, null);

                default:
                    break;
            }

        }
        catch (Exception ex) {

            Logger.log("battery status: error: " + ex.getMessage());
            Logger.log("battery status: error: " + ex.getClass().getSimpleName());

        }
        finally {
            // Runs on every exit, including the early returns inside try, so 'end' is logged
            // before the final unknown-error message.
            Logger.log("battery status: end");
        }

        Logger.log("battery status: sending back 'unknown error'");

        return new BatteryStatusCommand(ResponseCodes2.BATTERY_STATUS_UNKNOWN_ERROR, null);
    }
}
