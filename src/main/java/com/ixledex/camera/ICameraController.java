package com.ixledex.camera;

import com.ixledex.io.input.IInput;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.scene.SceneView;

/**
 * A camera moved by user input.
 */
public interface ICameraController extends ICamera {
	void setLookAt(Mat4x4 lookAt);
	
	void translate(Vec3 translation);
	
	/**
	 * @param rotation angles in radians about x, y and z
	 */
	void rotate(Vec3 rotation);
	
	void processInput(SceneView sceneView, IInput input);
	
	void update(long timePassedMillis);
}
