/*
 * Stand-in for the Windows MTP library (jmtp over COM), which runs on Windows only: here no COM object
 * is made, and the devices are the folders under the folder named by the jmtp.devices setting.
 */
package be.derycke.pieter.com;

/**
 * Reference to a COM object: the class it was made from and the interface it is reached through.
 */
public final class COMReference {

	private final Guid classId;
	private final Guid interfaceId;

	public COMReference(final Guid classId, final Guid interfaceId) {
		this.classId = classId;
		this.interfaceId = interfaceId;
	}
}
