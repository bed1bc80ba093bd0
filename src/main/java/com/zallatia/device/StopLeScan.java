/*
 * A Runnable that stops the device's Bluetooth LE scan at most once: isScanStopped is set before
 * the stop call, so any later run returns at once.
 */
package com.zallatia.device;

final class StopLeScan implements Runnable {

	private IDT_Device device;
	
	StopLeScan(IDT_Device device)
	{
		 this.device = device;
	}
	
    @Override
    public final void run() {
    	// Returns early if isScanStopped is set; otherwise stops the LE scan on leScanCallback.
    	if(device.isScanStopped)
   		 	return;
			
		device.isScanStopped = true;
		device.bluetoothAdapter.stopLeScan(device.leScanCallback);    
    }
}
