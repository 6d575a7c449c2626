package com.ixledex.gamekit.component;

import com.ixledex.light.ILight;

/** A component of a game object that is itself a light. */
public interface ILightComponent extends ILight {
}
