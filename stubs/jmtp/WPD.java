/*
 * Stand-in for the Windows MTP library (jmtp over COM), which runs on Windows only: here no COM object
 * is made, and the devices are the folders under the folder named by the jmtp.devices setting.
 */
package jmtp;

import be.derycke.pieter.com.Guid;

/**
 * Class and interface ids of the Windows Portable Devices API.
 */
final class WPD {

	static final Guid CLSID_PortableDeviceKeyCollection = new Guid("de2d022d-2480-43be-97f0-d1fa2cf98f4f");
	static final Guid IID_IPortableDeviceKeyCollection = new Guid("dada2357-e0ad-492e-98db-dd61c53ba353");
	static final Guid CLSID_PortableDevicePropVariantCollection = new Guid("08a99e2f-6d6d-4b80-af5a-baf2bcbe4cb9");
	static final Guid IID_IPortableDevicePropVariantCollection = new Guid("89b2e422-4f1b-4316-bcef-a44afea83eb3");

	private WPD() {
	}
}
