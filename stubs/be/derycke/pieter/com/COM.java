/*
 * Stand-in for the Windows MTP library (jmtp over COM), which runs on Windows only: here no COM object
 * is made, and the devices are the folders under the folder named by the jmtp.devices setting.
 */
package be.derycke.pieter.com;

/**
 * COM entry points.
 */
public final class COM {

	private COM() {
	}

	/**
	 * Creates an instance of a class for one interface. The stand-in only records the two ids in the reference.
	 */
	public static COMReference CoCreateInstance(final Guid clsid, final long pUnkOuter, final long dwClsContext, final Guid iid) throws COMException {
		return new COMReference(clsid, iid);
	}
}
