package com.ixledex.opengl;

import com.ixledex.util.Array;

/**
 * The GL bindings a scene target can run on.
 */
public enum GLApiName {
	LWJGL("org.lwjgl.opengl.Display"),
	JOGAMP("com.jogamp.opengl.GLProfile");
	
	private final String probeClass;
	
	private GLApiName(final String probeClass) {
		this.probeClass = probeClass;
	}
	
	/** @return whether the binding's library is on the class path (its classes are not initialised) */
	public static boolean isSupported(final GLApiName api) {
		try {
			Class.forName(api.probeClass, false, GLApiName.class.getClassLoader());
			return true;
		} catch(final ClassNotFoundException | LinkageError e) {
			return false;
		}
	}
	
	/** @return the supported bindings, in declaration order */
	public static Array<GLApiName> getApiAvailables() {
		final Array<GLApiName> apis = new Array<GLApiName>();
		for(final GLApiName api : values())
			if(isSupported(api)) apis.add(api);
		return apis;
	}
}
