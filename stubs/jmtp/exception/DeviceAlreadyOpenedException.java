/*
 * Stand-in for the Windows MTP library (jmtp over COM), which runs on Windows only: here no COM object
 * is made, and the devices are the folders under the folder named by the jmtp.devices setting.
 */
package jmtp.exception;

/**
 * Thrown by opening a device that is open already.
 */
public class DeviceAlreadyOpenedException extends Exception {

	public DeviceAlreadyOpenedException(final String device) {
		super("Device already opened: " + device);
	}
}
