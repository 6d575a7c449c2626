/*
 * Stand-in for the Windows MTP library (jmtp over COM), which runs on Windows only: here no COM object
 * is made, and the devices are the folders under the folder named by the jmtp.devices setting.
 */
package jmtp;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jmtp.exception.DeviceAlreadyOpenedException;

/**
 * A device whose storage is a folder. Its content is reached only while it is open. An object id is the
 * path of the object relative to the storage folder, "" being the storage itself.
 */
public class PortableDevice implements PortableDeviceContainer, AutoCloseable {

	private final File storage;
	private boolean opened;

	PortableDevice(final File storage) {
		this.storage = storage;
	}

	public synchronized void open() throws DeviceAlreadyOpenedException {
		if (this.opened) {
			throw new DeviceAlreadyOpenedException(getFriendlyName());
		}
		this.opened = true;
	}

	@Override
	public synchronized void close() {
		this.opened = false;
	}

	public String getFriendlyName() {
		return this.storage.getName();
	}

	@Override
	public List<PortableDeviceObject> getChildObjects() {
		return list("");
	}

	@Override
	public PortableDeviceFolderObject createFolderObject(final String name) {
		return createFolder("", name);
	}

	/**
	 * The file of an object id.
	 *
	 * @throws IllegalStateException if the device is not open
	 */
	synchronized File file(final String id) {
		if (!this.opened) {
			throw new IllegalStateException("Device not opened: " + getFriendlyName());
		}
		return new File(this.storage, id);
	}

	/**
	 * The objects in the folder id, by name; folders are PortableDeviceFolderObjects.
	 */
	List<PortableDeviceObject> list(final String id) {
		final File[] files = file(id).listFiles();
		final List<PortableDeviceObject> objects = new ArrayList<>();
		if (files != null) {
			Arrays.sort(files);
			for (final File file : files) {
				final String childId = child(id, file.getName());
				objects.add(file.isDirectory() ? new PortableDeviceFolderObject(this, childId, file) : new PortableDeviceObject(this, childId, file));
			}
		}
		return objects;
	}

	/**
	 * Makes the folder name in the folder id; null if it could not be made.
	 */
	PortableDeviceFolderObject createFolder(final String id, final String name) {
		final File dir = new File(file(id), name);
		return dir.mkdir() ? new PortableDeviceFolderObject(this, child(id, name), dir) : null;
	}

	private static String child(final String id, final String name) {
		return id.isEmpty() ? name : id + "/" + name;
	}
}
