package jmtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import be.derycke.pieter.com.Guid;
import jmtp.exception.DeviceAlreadyOpenedException;

public class MtpStandInTest {

	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	private PortableDevice device;

	@Before
	public void setUp() throws Exception {
		final File devices = this.tmp.newFolder("devices");
		final File phone = new File(devices, "Phone");
		new File(phone, "Books").mkdirs();
		Files.writeString(new File(phone, "Books/a.cbz").toPath(), "book");
		Files.writeString(new File(phone, "b.txt").toPath(), "bee");
		Files.writeString(new File(devices, "not-a-device.txt").toPath(), "");
		// The manager reads this property in its constructor, so it must be set before the manager
		// is made.
		System.setProperty("jmtp.devices", devices.getPath());
		final PortableDeviceManager manager = new PortableDeviceManager();
		// A new manager lists nothing until refreshDeviceList runs.
		assertEquals(0, manager.getDevices().length);
		manager.refreshDeviceList();
		final PortableDevice[] found = manager.getDevices();
		assertEquals(1, found.length);
		this.device = found[0];
		assertEquals("Phone", this.device.getFriendlyName());
		this.device.open();
		// A second refresh keeps the instance of a device still present, so the device stays open.
		manager.refreshDeviceList();
		assertSame(this.device, manager.getDevices()[0]);
	}

	@After
	public void tearDown() {
		System.clearProperty("jmtp.devices");
	}

	@Test
	public void listsFoldersAsContainersOnlyWhileOpen() throws Exception {
		final List<PortableDeviceObject> children = this.device.getChildObjects();
		assertEquals("Books", children.get(0).getOriginalFileName());
		assertTrue(children.get(0) instanceof PortableDeviceContainer);
		assertEquals("b.txt", children.get(1).getName());
		assertFalse(children.get(1) instanceof PortableDeviceContainer);
		final List<PortableDeviceObject> books = ((PortableDeviceFolderObject) children.get(0)).getChildObjects();
		assertEquals(1, books.size());
		// Ids are paths relative to the device folder, joined with a slash.
		assertEquals("Books/a.cbz", books.get(0).getID());
		assertThrows(DeviceAlreadyOpenedException.class, this.device::open);
		this.device.close();
		// Every content lookup goes through the device's open check, so after close listing
		// throws.
		assertThrows(IllegalStateException.class, this.device::getChildObjects);
	}

	@Test
	public void transfersBothWays() throws Exception {
		final File host = this.tmp.newFile("a.cbz");
		assertTrue(PortableDeviceTransfert.transfertToHost("Books/a.cbz", host, this.device));
		assertEquals("book", Files.readString(host.toPath()));
		// A folder id is not a file, so copying it to the host fails.
		assertFalse(PortableDeviceTransfert.transfertToHost("Books", host, this.device));

		final File local = this.tmp.newFile("c.txt");
		Files.writeString(local.toPath(), "sea");
		// A folder id takes the file under its own name, a file id is overwritten, and a missing
		// id fails.
		assertTrue(PortableDeviceTransfert.transfertFromHost("Books", local, this.device));
		assertTrue(PortableDeviceTransfert.transfertFromHost("b.txt", local, this.device));
		assertFalse(PortableDeviceTransfert.transfertFromHost("gone", local, this.device));
		final PortableDeviceFolderObject books = (PortableDeviceFolderObject) this.device.getChildObjects().get(0);
		// c.txt sorts after a.cbz, so it is the second child.
		assertEquals("Books/c.txt", books.getChildObjects().get(1).getID());
		assertTrue(PortableDeviceTransfert.transfertToHost("b.txt", host, this.device));
		assertEquals("sea", Files.readString(host.toPath()));
	}

	@Test
	public void createsFoldersAndDeletesNotRecursively() {
		final PortableDeviceFolderObject created = this.device.createFolderObject("New");
		assertEquals("New", created.getID());
		// mkdir fails on an existing folder, so the second create gives null.
		assertNull(this.device.createFolderObject("New"));
		assertEquals("New/Sub", created.createFolderObject("Sub").getID());
		// Delete is not recursive, and New still holds Sub.
		assertFalse(created.delete());
		final List<PortableDeviceObject> books = ((PortableDeviceFolderObject) this.device.getChildObjects().get(0)).getChildObjects();
		assertTrue(books.get(0).delete());
		assertTrue(((PortableDeviceFolderObject) this.device.getChildObjects().get(0)).getChildObjects().isEmpty());
	}

	@Test
	public void propertyKeysMatchOnGuidValueAndPid() {
		final String id = "ef6b490d-5cd8-437a-affc-da8b60ee4a3c";
		final PropertyKey key = new PropertyKey(new Guid(id), 1);
		assertEquals(key, new PropertyKey(new Guid(id), 1));
		assertEquals("{EF6B490D-5CD8-437A-AFFC-DA8B60EE4A3C}, 1", key.toString());
		final PropertyKey high = new PropertyKey(new Guid(id), 1L << 32);
		// 1L << 32 differs from 1 only above the low 32 bits; the hashes must match, yet equality
		// still tells the keys apart.
		assertEquals(key.hashCode(), high.hashCode());
		assertNotEquals(key, high);
	}
}
