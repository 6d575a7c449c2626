/*
 * Stand-in for the Windows MTP library (jmtp over COM), which runs on Windows only: here no COM object
 * is made, and the devices are the folders under the folder named by the jmtp.devices setting.
 */
package be.derycke.pieter.com;

/**
 * Failure of a COM call.
 */
public class COMException extends Exception {
}
