/*
 * Stand-in for the Windows MTP library (jmtp over COM), which runs on Windows only: here no COM object
 * is made, and the devices are the folders under the folder named by the jmtp.devices setting.
 */
package jmtp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies files between the host and an open device; each copy replaces the file it writes.
 */
public final class PortableDeviceTransfert {

	private PortableDeviceTransfert() {
	}

	/**
	 * Copies the file id of the device to the host file.
	 *
	 * @return false if id is no file or the copy failed
	 */
	public static boolean transfertToHost(final String id, final File file, final PortableDevice device) {
		final File source = device.file(id);
		return source.isFile() && copy(source, file);
	}

	/**
	 * Copies the host file into the folder id of the device under its own name, or over the file id.
	 *
	 * @return false if id is missing or the copy failed
	 */
	public static boolean transfertFromHost(final String id, final File file, final PortableDevice device) {
		final File target = device.file(id);
		return target.exists() && copy(file, target.isDirectory() ? new File(target, file.getName()) : target);
	}

	private static boolean copy(final File from, final File to) {
		try {
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (final IOException e) {
			return false;
		}
	}
}
