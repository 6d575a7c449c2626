package jmtp;

import java.util.List;

/**
 *
 * Portable device container
 */
public interface PortableDeviceContainer {

    /**
     * Return all children objects in this container
     */
    public abstract List<PortableDeviceObject> getChildObjects();

    /**
     * Create a folder in this container
     *
     * @param name Name of the folder
     * @return The new folder
     */
    public abstract PortableDeviceFolderObject createFolderObject(String name);
}
