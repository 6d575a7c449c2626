/*
 * Stand-in for the Windows MTP library (jmtp over COM), which runs on Windows only: here no COM object
 * is made, and the devices are the folders under the folder named by the jmtp.devices setting.
 */
package jmtp;

import java.io.File;
import java.util.List;

/**
 * A folder on a device.
 */
public class PortableDeviceFolderObject extends PortableDeviceObject implements PortableDeviceContainer {

	PortableDeviceFolderObject(final PortableDevice device, final String id, final File file) {
		super(device, id, file);
	}

	@Override
	public List<PortableDeviceObject> getChildObjects() {
		return this.device.list(getID());
	}

	@Override
	public PortableDeviceFolderObject createFolderObject(final String name) {
		return this.device.createFolder(getID(), name);
	}
}
