/*
 * Stand-in for the Windows MTP library (jmtp over COM), which runs on Windows only: here no COM object
 * is made, and the devices are the folders under the folder named by the jmtp.devices setting.
 */
package be.derycke.pieter.com;

import java.util.UUID;

/**
 * A COM class, interface or property set id, written {XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX}.
 */
public final class Guid {

	private final UUID value;

	public Guid(final String value) {
		this.value = UUID.fromString(value);
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof Guid && ((Guid) o).value.equals(this.value);
	}

	@Override
	public int hashCode() {
		return this.value.hashCode();
	}

	@Override
	public String toString() {
		return "{" + this.value.toString().toUpperCase() + "}";
	}
}
