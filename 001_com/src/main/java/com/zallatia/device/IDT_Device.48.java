package com.zallatia.device;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.tasks.TaskManager;

public class IDT_Device {
	public class TaskExport {
		/**
		 * Private, so only IDT_Device can create one; switching readers starts allowed.
		 */
		private TaskExport() {
			device = IDT_Device.this;
			allowSwitchReaders = true;
		}

		/**
		 * 
		 * @return The device type.
		 */
		public ReaderInfo.DEVICE_TYPE getReaderType() {
			return deviceType;
		}

		/**
		 * Sets the device type, only if switching readers is allowed.
		 * 
		 * @param readerType
		 *            The device type.
		 */
		public void setReaderType(ReaderInfo.DEVICE_TYPE readerType) {
			// When switching is disallowed the call is silently ignored, with no error or return
			// value to show it.
			if (allowSwitchReaders) {
				deviceType = readerType;
				// Passes the same type to Common so both stay in step.
				Common.setDeviceType(readerType);
			}
		}

		/**
		 * 
		 * @return If true, the SDK is still allowed to switch reader types
		 *         arbitrarily.
		 */
		public boolean isAllowSwitchReaders() {
			return allowSwitchReaders;
		}

		/**
		 * 
		 * @param allow
		 *            If true, the SDK is still allowed to switch reader types
		 *            arbitrarily.
		 */
		public void setAllowSwitchReaders(boolean allow) {
			allowSwitchReaders = allow;
		}

		/**
		 * Stop any task under execution.
		 * 
		 */
		public void stopTasks() {
			device.taskManager.task_stop();
		}

		/**
		 * Returns the configuration parameters of the audio communication
		 * manager.
		 * 
		 * @return The configuration parameters.
		 */
		public StructConfigParameters getConfig() {
			return device.audioCommManager.getCfg_config();
		}

		/**
		 * Starts the device connect task.
		 * 
		 * @return True/False based on success.
		 */
		public boolean startConnectTask() {
			return device.device_connect();
		}

		private boolean allowSwitchReaders;
		private IDT_Device device;
	}

	private final CommManagerAudio audioCommManager;
	private final TaskManager taskManager;

	/**
	 * Static, so every IDT_Device and TaskExport reads and writes this one value.
	 */
	private static ReaderInfo.DEVICE_TYPE deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG; // default
																		// is
																		// UniMag

}
