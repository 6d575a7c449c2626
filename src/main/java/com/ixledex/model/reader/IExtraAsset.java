package com.ixledex.model.reader;

import com.ixledex.light.Light;
import com.ixledex.math.Transform;
import com.ixledex.spline.Spline;

/**
 * Receives what a model file holds besides the model: cameras, lights and splines, each by its
 * name in the file.
 */
public interface IExtraAsset {
	void onReadCamera(String name, Transform transform);

	void onReadLight(String name, Light light);

	void onReadSpline(String name, Spline spline);
}
