/*
 * Stand-in for the Windows MTP library (jmtp over COM), which runs on Windows only: here no COM object
 * is made, and the devices are the folders under the folder named by the jmtp.devices setting.
 */
package jmtp;

import java.io.File;
import java.util.Date;

/**
 * A file on a device.
 */
public class PortableDeviceObject {

	final PortableDevice device;
	private final String id;
	private final File file;

	PortableDeviceObject(final PortableDevice device, final String id, final File file) {
		this.device = device;
		this.id = id;
		this.file = file;
	}

	public String getID() {
		return this.id;
	}

	/**
	 * The object name; a folder device gives the file name, as getOriginalFileName.
	 */
	public String getName() {
		return this.file.getName();
	}

	public String getOriginalFileName() {
		return this.file.getName();
	}

	public Date getDateModified() {
		return new Date(this.file.lastModified());
	}

	/**
	 * Deletes the object, not recursively: false for a folder that is not empty.
	 */
	public boolean delete() {
		return this.file.delete();
	}
}
