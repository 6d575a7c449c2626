/*
 * Holds a device-properties COM reference supplied by the caller. Its native calls read property
 * attributes and get or set the values of an object named by its ID, and they return the results
 * as PortableDeviceValues.
 */
package jmtp;

import be.derycke.pieter.com.COMException;
import be.derycke.pieter.com.COMReference;

/**
 *
 * IPortableDeviceProperties
 */
class PortableDeviceProperties {

    private COMReference pDeviceProperties;

    PortableDeviceProperties(COMReference pDeviceProperties) {
        this.pDeviceProperties = pDeviceProperties;
    }
    // Methods

    native PortableDeviceValues getPropertyAttributes(String objectID, PropertyKey key) throws COMException;

    /**
     * The keys come as a PortableDeviceKeyCollection, so one call can ask for several properties
     * of the object.
     */
    native PortableDeviceValues getValues(String objectID, PortableDeviceKeyCollection keys) throws COMException;

    native PortableDeviceValues setValues(String objectID, PortableDeviceValues values) throws COMException;
}
