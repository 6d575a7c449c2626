/*
 * Wraps a Windows Portable Devices key collection COM object. The constructor creates the object
 * through CoCreateInstance and keeps its reference, which getReference exposes. The native methods
 * use that reference to add, count, fetch and remove PropertyKey entries.
 */
package jmtp;

import be.derycke.pieter.com.COM;
import be.derycke.pieter.com.COMException;
import be.derycke.pieter.com.COMReference;
import be.derycke.pieter.com.COMReferenceable;

/**
 *
 * IPortableDeviceKeyCollection
 */
class PortableDeviceKeyCollection implements COMReferenceable {

    private COMReference pKeyCollection;

    PortableDeviceKeyCollection() throws COMException {
        // If creation fails, the COMException leaves the constructor, so no instance exists
        // without a reference.
        pKeyCollection = COM.CoCreateInstance(WPD.CLSID_PortableDeviceKeyCollection, 0L, 1L, WPD.IID_IPortableDeviceKeyCollection);
    }

    @Override
    public COMReference getReference() {
        return pKeyCollection;
    }
    // Methods

    native void add(PropertyKey key) throws COMException;

    native void clear() throws COMException;

    native long count() throws COMException;

    native PropertyKey getAt(long index) throws COMException;

    native void removeAt(long index) throws COMException;
}
