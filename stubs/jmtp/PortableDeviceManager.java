/*
 * Stand-in for the Windows MTP library (jmtp over COM), which runs on Windows only: here no COM object
 * is made, and the devices are the folders under the folder named by the jmtp.devices setting.
 */
package jmtp;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

/**
 * Lists the connected devices: each subfolder of the folder named by the system property jmtp.devices
 * (default ~/.mtp-devices) is one device, named as the subfolder.
 */
public class PortableDeviceManager {

	private final File folder;
	private final Map<String, PortableDevice> devices = new TreeMap<>();

	public PortableDeviceManager() {
		this.folder = new File(System.getProperty("jmtp.devices", System.getProperty("user.home") + File.separator + ".mtp-devices"));
	}

	/**
	 * Takes the devices present now. A device still present keeps its instance, so it stays open.
	 */
	public synchronized void refreshDeviceList() {
		final File[] dirs = this.folder.listFiles(File::isDirectory);
		final Map<String, PortableDevice> found = new TreeMap<>();
		if (dirs != null) {
			for (final File dir : dirs) {
				final PortableDevice device = this.devices.get(dir.getName());
				found.put(dir.getName(), device != null ? device : new PortableDevice(dir));
			}
		}
		this.devices.clear();
		this.devices.putAll(found);
	}

	/**
	 * The devices found by the last refreshDeviceList, by name.
	 */
	public synchronized PortableDevice[] getDevices() {
		return this.devices.values().toArray(new PortableDevice[0]);
	}
}
