package com.ixledex.gamekit.component.container;

import com.ixledex.light.ILight;

/** A component holding lights, e.g. the lights of a loaded scene. */
public interface ILightContainer {
	Iterable<ILight> getLights();
}
