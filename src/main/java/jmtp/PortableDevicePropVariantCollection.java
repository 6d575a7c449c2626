/*
 * Wraps a Windows Portable Devices PropVariant collection COM object, which native methods fill,
 * count, read and empty. One constructor creates a new object through CoCreateInstance, and the
 * other adopts an existing COM reference. Either way, getReference exposes the reference the
 * native calls use.
 */
package jmtp;

import be.derycke.pieter.com.COM;
import be.derycke.pieter.com.COMException;
import be.derycke.pieter.com.COMReference;
import be.derycke.pieter.com.COMReferenceable;

/**
 *
 * IPortableDevicePropVariantCollection
 */
class PortableDevicePropVariantCollection implements COMReferenceable {

    private COMReference pPropVariantCollection;

    PortableDevicePropVariantCollection() throws COMException {
        pPropVariantCollection = COM.CoCreateInstance(WPD.CLSID_PortableDevicePropVariantCollection, 0L, 1L, WPD.IID_IPortableDevicePropVariantCollection);
    }

    /**
     * Adopts a reference that was already created elsewhere instead of creating a new COM object.
     * The reference is stored exactly as given.
     */
    PortableDevicePropVariantCollection(COMReference pPropVariantCollection) {
        this.pPropVariantCollection = pPropVariantCollection;
    }

    @Override
    public COMReference getReference() {
        return pPropVariantCollection;
    }
    // Methods

    native void add(PropVariant value) throws COMException;

    native void clear() throws COMException;

    native long count() throws COMException;

    native PropVariant getAt(long index) throws COMException;

    native void removeAt(long index) throws COMException;
}
