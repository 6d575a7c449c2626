/*
 * Stand-in for the Windows MTP library (jmtp over COM), which runs on Windows only: here no COM object
 * is made, and the devices are the folders under the folder named by the jmtp.devices setting.
 */
package jmtp;

/**
 * A set of property values, as the native property methods hand it over.
 */
class PortableDeviceValues {
}
