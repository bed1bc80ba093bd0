/*
 * Holds the callback, the IDT_Device and the firmware for one update. setIDT_Device and setFmFile
 * must both be called before updateFirmware, which otherwise returns false. updateFirmware picks
 * the transport from Common.getDeviceType, reads it out of the IDT_Device by reflection, and hands
 * it the callback and FMStruct; that transport then reports progress and results. FMStruct is the
 * firmware in the form the transports take: a script, or a raw image split into blocks.
 */
package com.zallatia.device.audiojack.tools;

import com.zallatia.device.Common;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.ReaderInfo;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.usb.IDTechUsbHid;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * Updates a reader's firmware: the application gives the tool to IDT_Device
 * (setIDT_Device(FirmwareUpdateTool)); device_updateFirmware hands it the firmware (setFmFile)
 * and starts it (updateFirmware), which passes the firmware to the transport of the connected
 * reader. Progress and result arrive through the FirmwareUpdateToolMsg given here.
 */
public class FirmwareUpdateTool {
    private static final String TAG = "SDK::FirmwareUpdateTool";

    /**
     * A firmware as the transports send it: a script (commands: TIMEOUT:, SLEEP:, SEND:, WAIT:
     * lines), or an image (blockS). An image of the block layout (block 0 of 256 bytes, N blocks
     * of 2304 bytes, a 256-byte checksum block) is also split into its blocks.
     */
    public static class FMStruct {
        public static final int BLOCK0_SIZE = 256;
        public static final int BLOCK_SIZE = 2304;
        public static final int CHECKSUM_SIZE = 256;

        /**
         * Only one of commands and blockS is set, depending on which constructor built the struct.
         */
        public String[] commands;
        public byte[] blockS;
        // number of normal blocks (1 to N) and the checksum block; 0 and null when not of the layout
        public int N;
        public byte[] blockN;

        public FMStruct(String[] commands) {
            this.commands = commands;
        }

        public FMStruct(byte[] image) {
            this.blockS = image;
            // The 5120-byte image 256 + 2×2304 + 256 gives body 4608, so N = 2 and blockN holds
            // the last 256 bytes. A 4000-byte image gives body 3488, which is not a multiple of
            // 2304, so N stays 0 and blockN stays null.
            int body = image.length - BLOCK0_SIZE - CHECKSUM_SIZE;
            if (body >= 0 && body % BLOCK_SIZE == 0) {
                N = body / BLOCK_SIZE;
                blockN = Arrays.copyOfRange(image, image.length - CHECKSUM_SIZE, image.length);
            }
        }

        // block 0 (256 bytes) or normal block i (2304 bytes) of a block-layout image
        public byte[] getBlock(int i) {
            if (i == 0) {
                return Arrays.copyOfRange(blockS, 0, BLOCK0_SIZE);
            }
            // Block i starts after block 0 and i-1 full blocks, so block 2 spans bytes 2560 to
            // 4864. i must be 0 to N on an image.
            int from = BLOCK0_SIZE + (i - 1) * BLOCK_SIZE;
            return Arrays.copyOfRange(blockS, from, from + BLOCK_SIZE);
        }
    }

    private final FirmwareUpdateToolMsg callback;
    private IDT_Device device;
    private FMStruct fmStruct;

    public FirmwareUpdateTool(FirmwareUpdateToolMsg callback) {
        this.callback = callback;
    }

    public void setIDT_Device(IDT_Device device) {
        this.device = device;
    }

    public void setFmFile(String[] commands) {
        // A later call replaces the earlier firmware; null clears it, so updateFirmware returns
        // false.
        fmStruct = (commands != null) ? new FMStruct(commands) : null;
    }

    public void setFmFile(byte[] image) {
        fmStruct = (image != null) ? new FMStruct(image) : null;
    }

    /**
     * Starts the update on the reader's transport: Bluetooth LE, classic Bluetooth, the audio jack
     * (UniPay) or USB. Returns false if no device or firmware is set, or the transport is absent
     * or refuses; the result of a started update comes through the callback.
     */
    public boolean updateFirmware() {
        if (device == null || fmStruct == null) {
            return false;
        }
        // Dispatch goes by device type alone, and any type not named below falls through to USB
        // HID.
        ReaderInfo.DEVICE_TYPE type = Common.getDeviceType();
        try {
            if (type == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || type == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
                    || type == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
                // A transport field that holds null gives false rather than an exception.
                IDTechBluetoothLE le = (IDTechBluetoothLE) transport("bluetoothLE");
                return le != null && le.updateFirmware(callback, fmStruct);
            }
            if (type == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY || type == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
                IDTechBluetooth bt = (IDTechBluetooth) transport("bluetooth");
                return bt != null && bt.updateFirmware(callback, fmStruct);
            }
            if (type == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) {
                TaskManager tm = (TaskManager) transport("taskManager");
                // Only a SUCCESS start counts as started; the UniPay task then reports through
                // callback.
                return tm != null && tm.task_start_fwUpdate(callback, fmStruct) == TaskManager.TaskStartRet.SUCCESS;
            }
            IDTechUsbHid usb = (IDTechUsbHid) transport("usbHid");
            return usb != null && usb.updateFirmware(callback, fmStruct);
        } catch (ReflectiveOperationException e) {
            UMLog.e(TAG, "no transport: " + e);
            return false;
        }
    }

    // IDT_Device keeps its transports private and offers no getter for them
    private Object transport(String name) throws ReflectiveOperationException {
        // getDeclaredField needs the exact private field name; a missing field throws
        // NoSuchFieldException, which updateFirmware turns into false.
        Field f = IDT_Device.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(device);
    }
}
