/*
 * Mouse-driven camera controller that strafes, zooms and orbits around the center of a bounded
 * volume. Its state is an orientation, a translation and a pivot, and getLookAt composes them as
 * translate(translation+pivot), then rotate, then translate(-pivot), so rotations turn about the
 * pivot. processInput turns the pressed buttons and ctrl/shift into a bitmask and applies the one
 * action whose configured mask equals it exactly. Each mutator raises the changed flag, which
 * hasChanged reads and clears.
 */
package com.ixledex.camera;

import com.ixledex.io.input.IInput;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Point;
import com.ixledex.math.Quat;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.scene.SceneView;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

public class VolumeManipulator
implements ICameraController{

	private final Projection projection;
	private final Viewport viewport;
	private IBoundable volume;
	private final Quat orientation;
	private final Vec3 translation;
	/**
	 * Center of rotation, normally the center of the volume's axis-aligned box, as set by
	 * recenterOnVolume or setLookAt.
	 */
	private final Vec3 pivot;
	/**
	 * Reused only by getLookAt, so building a matrix allocates nothing.
	 */
	private final Vec3 scratch = new Vec3();
	private int strafeButtons;
	private int zoomButtons;
	private int rotateZButtons;
	private int rotateXYButtons;
	private int rotateXButtons;
	private float zoomOutFactor;
	private boolean limitDragDelta = true;
	private float minNearPlane;
	private float nearPlane;
	private float zoomScale;
	private float farPlane;
	private boolean editing;
	private boolean mouseControlledInEdition;
	private boolean changed;
	public VolumeManipulator(SceneView view) {
		this(view.getProjection(), view.getViewport());
	}
	public VolumeManipulator(View view) {
		this(view.projection, view.viewport);
	}
	public VolumeManipulator(Projection projection, Viewport viewport) {
		this.projection = projection;
		this.viewport = viewport;
		
		this.orientation = new Quat();
		this.translation = new Vec3();
		this.pivot = new Vec3();
		this.volume = null;
		
		// Default masks: strafe = buttons 0+2 (0x0A), zoom = button 2 (0x08), rotate Z = button
		// 0+shift (0x22), rotate XY = button 0 (0x02), rotate X = button 0+ctrl (0x12); exact
		// matching keeps button 0 with ctrl from also triggering rotate XY.
		this.setStrafeButtons(true, false, true, false, false);
		this.setZoomButtons(false, false, true, false, false);
		this.setRotateZButton(true, false, false, false, true);
		this.setRotateXYButton(true, false, false, false, false);
		this.setRotateXButton(true, false, false, true, false);
		
		this.zoomOutFactor = 0;
		
		this.setProjectionParameters(0.1F, 0.000001F, 10.0F, -1.0F);
		
	}
	public final Viewport getViewport() {
		return viewport;
	}
	public final Projection getProjection() {
		return projection;
	}
	/**
	 * Returns true only when the reference differs; the pivot is not moved here but on the next
	 * recentering call.
	 */
	public boolean setVolume(IBoundable boundable) {
		boolean changed = this.volume != boundable;
		this.volume = boundable;
		return changed;
	}
	public IBoundable getVolume() {
		return volume;
	}
	public final void setProjectionParameters(
			float nearPlane,
			float minNearPlane,
			float farPlane,
			float zoomScale) {
		this.nearPlane = nearPlane;
		this.minNearPlane = minNearPlane;
		this.farPlane = farPlane;
		this.zoomScale = zoomScale;
	}
	public void reset() {
		orientation.setIdentity();
		translation.setZero();
		pivot.setZero();
		this.changed = true;
	}
	public void moveToCenter() {
		this.recenterOnVolume(this.volume);
		// With translation = -pivot, translation+pivot is zero, so the volume center ends up at
		// the view origin.
		this.translation.multiply(pivot, -1.0F);
		this.changed = true;
	}
	public void setViewForward(
			Vec3 forward,
			Vec3 up) {
		this.recenterOnVolume(volume);
		Vec3 scale = new Vec3();
		Mat4x4 tmp = new Mat4x4();
		tmp.lookAt(Vec3.ZERO, forward, up);
		tmp.getRotationAndScale(orientation, scale);
		
		// Keeps the current distance |translation+pivot| but puts it straight down -z, so the
		// pivot sits directly ahead along the new forward direction.
		this.translation.add(pivot);
		float nlen = this.translation.magnitude();
		this.translation.set(0, 0, -nlen);
		this.translation.subtract(pivot);
		this.changed = true;
	}
	/**
	 * Forwards the stored near, minimum near, far and zoom-scale values (defaults 0.1, 0.000001,
	 * 10, -1) together with this controller and its volume.
	 */
	public final void adjustProjection() {
		this.projection.getPerspective().adjust(this,
				this.getVolume(),
				this.nearPlane,
				this.minNearPlane,
				this.farPlane,
				this.zoomScale);
		this.changed = true;
	}
	public boolean fitToFrustum() {
		return this.fitToFrustum(this.volume);
	}
	/**
	 * Returns false, with nothing allocated, when no box can be obtained.
	 */
	public boolean fitToFrustum(IBoundable boundable) {
		this.recenterOnVolume(boundable);
		
		Box box = getVolumeBox(boundable);
		if(box==null) return false;
		
		Vec3 size = MemoryAllocator.allocVec3();
		Mat4x4 trans = MemoryAllocator.allocMat();

		box.getSize(size);
		trans.setRotation(this.orientation);
		
		//project size into each camera axis
		trans.abs3x3();
		trans.transform(size, size);
		
		float width=size.x;
		float height=size.y;
		float length=size.z;

		MemoryAllocator.free(size);
		MemoryAllocator.free(trans);
		
		
		PerspectiveProjection persp = this.projection.getPerspective();
		float fovY = persp.getFovYInRadians();
		float fovX = persp.getFovXInRadians();
		// Distance at which the box fills the field of view; e.g. width 2 with a 90-degree
		// horizontal fov gives 2/(2*tan 45°) = 1, and the larger axis requirement wins.
		float maxDistance = MathFunc.max(
				width / (2.0F * MathFunc.tan(0.5F * fovX)),
				height/ (2.0F * MathFunc.tan(0.5F * fovY)));
		// Adding half the depth keeps the box's near face inside the frustum, not just its center.
		maxDistance += 0.5F * length;
		
		// Aliases the translation field, so the next lines write the box center straight into it.
		Vec3 center = this.translation;
		box.getCenter(center);
		center.multiply(-1.0F);
		// Since the pivot is the box center after recentering, translation+pivot becomes
		// (0,0,-maxDistance) and the center lies that far ahead on -z.
		center.z -= maxDistance;
		
		if(this.projection.isOrthographic()) {
			OrthographicProjection ortho = this.projection.getOrthographic();
			// Orthographic zoom is the ratio of box extent to view-window extent on whichever axis
			// needs more.
			float zoom = MathFunc.max(
					width /  (ortho.getRight()-ortho.getLeft()),
					height / (ortho.getTop()-ortho.getBottom()));
			ortho.setZoom(zoom);
		}
		
		this.changed = true;
		return true;
	}
	@Override
	public void processInput(SceneView sceneView, IInput input) {
		
		int buttonMask;
		
		boolean b0 = input.isButtonPressed(0) > 0;
		boolean b1 = input.isButtonPressed(1) > 0;
		boolean b2 = input.isButtonPressed(2) > 0;
		boolean ctrl = input.isKeyPressed(17)>0;
		boolean shift = input.isKeyPressed(16)>0;
		
		buttonMask = computeButtonMask(b0,b1,b2,ctrl,shift);
		
		// No pressed combination: leave editing and release any pointer lock.
		if(buttonMask == 0) {
			this.discardEdition(input);
			return;
		}
		
		// Drag is read from one button only, preferring 0, then 2, then 1.
		int button = 0;
		if(b0) {
			button = 0;
		}else if(b2) {
			button = 2;
		}else if(b1) {
			button = 1;
		}
		
		Point drag = input.getPointerDrag(button);
		int dx = -drag.x;
		int dy = drag.y;
		if(dx==0&&dy==0) return;
		this.changed = true;
		
		// Only buttons 0 or 2 start an edit; with mouseControlledInEdition the pointer is locked
		// at its current position until discardEdition.
		if(b0|b2) {
			if(!this.editing) {
				this.editing = true;
				if(this.mouseControlledInEdition) {
					input.lockPointer(input.getPointer().clone());
				}
			}
		}else {
			this.discardEdition(input);
		}
		
		
		PerspectiveProjection persp = this.projection.getPerspective();
		OrthographicProjection ortho = this.projection.getOrthographic();

		if(this.strafeButtons==buttonMask) {
			
			Box box = getVolumeBox(this.volume);
			
			Vec3 pivot = new Vec3();
			if(box!=null) {
				box.getCenter(pivot);
			}
			
			float propDistX = 1;
			float propDistY = 1;
			
			float width = viewport.width;
			float height = viewport.height;
			

			if(this.projection.isPerspective()) {
				float znear = persp.getZNear();
				// Depth of the volume center in camera space; add mutates the local pivot, not the
				// field.
				float dz = -MathFunc.abs(pivot.add(this.translation).z);
				float iz = persp.getPlaneSize(znear+dz).x;
				// World units per pixel at that depth; e.g. a plane width of 4 over 800 pixels
				// gives 0.005, so a 100-pixel drag moves 0.5.
				propDistX = iz / width;
				
				iz = persp.getPlaneSize(znear+dz).y;
				propDistY = iz / height;
				
				
				
			}else {
				float zoom = ortho.getZoom();
				float iwidth = ortho.getRight() - ortho.getLeft();
				float iheight = ortho.getTop()-ortho.getBottom();
				propDistX = -iwidth * zoom / width;
				propDistY = -iheight * zoom / height;
			}

			Vec3 delta = new Vec3(
				dx*propDistX,
				dy*propDistY,
				0);
			
			this.translate(delta);
			
		}else if(this.zoomButtons==buttonMask) {
			float dz = 1;
			Box box = getVolumeBox(volume);
			if(box!=null) {
				// The box diagonal sets a minimum step scale so zooming near the pivot still moves
				// noticeably.
				dz = box.getSize(new Vec3()).magnitude();
			}

			// Drag as a fraction of viewport height; e.g. dy 60 on 600 pixels gives 0.1, and with
			// distance 10 the step is 1.
			float zoom = (float)dy/viewport.height;
			
			Vec3 pos = new Vec3();
			pos.add(this.translation, this.pivot);
			float dist = pos.magnitude();
			dist = MathFunc.max(dist, dz);
			float tdist = dist * zoom;
			// A nonzero zoomOutFactor scales only positive steps.
			if(tdist>0&&zoomOutFactor!=0) {
				tdist *= zoomOutFactor;
			}
			
			if(this.projection.isPerspective()) {
				Vec3 translation = new Vec3(0, 0, tdist);
				this.translate(translation);
			}else {
				float iwidth = ortho.getRight() - ortho.getLeft();
				// Orthographic mode changes zoom instead of moving, by -1.5 times the step
				// relative to view-window width.
				zoom = ortho.getZoom() + (-1.5F * tdist / iwidth);
				ortho.setZoom(zoom);
			}
		}else if(this.rotateZButtons==buttonMask) {
			Vec3 rotation = new Vec3(0,0,MathFunc.toRadians(-dx));
			this.rotate(rotation);
		}else if(this.rotateXYButtons==buttonMask) {
			
			int deltaX = dx;
			int deltaY = dy;
			
			// Snaps near-axis drags to one axis; e.g. dx 10, dy 2: 10 > 6, so the vertical part is
			// dropped.
			if(this.limitDragDelta) {
				if(dy!=0 && Math.abs(dx)>Math.abs(3*dy)) {
					deltaY = 0;
				}else if(dx!=0 && Math.abs(dy)>Math.abs(3*dx)) {
					deltaX = 0;
				}
			}

			Vec3 rotation = new Vec3(
				MathFunc.toRadians(deltaY),
				MathFunc.toRadians(-deltaX),
				0
			);
			
			this.rotate(rotation);
		}else if(this.rotateXButtons==buttonMask) {
			Vec3 rotation = new Vec3(0,MathFunc.toRadians(-dx),0);
			this.rotate(rotation);
		}
		
	}
	/**
	 * Read-and-clear: a second call returns false until another change.
	 */
	public final boolean hasChanged(){
		boolean changed = this.changed;
		this.changed = false;
		return changed;
	}
	public void setStrafeButtons(
			boolean button0,
			boolean button1,
			boolean button2,
			boolean ctrl,
			boolean shift) {
		this.strafeButtons = computeButtonMask(
				button0,
				button1,
				button2,
				ctrl,
				shift
		);
	}
	public void setZoomButtons(
			boolean button0,
			boolean button1,
			boolean button2,
			boolean ctrl,
			boolean shift) {
		this.zoomButtons = computeButtonMask(
				button0,
				button1,
				button2,
				ctrl,
				shift
		);
	}
	public void setRotateZButton(
			boolean button0,
			boolean button1,
			boolean button2,
			boolean ctrl,
			boolean shift) {
		this.rotateZButtons = computeButtonMask(
				button0,
				button1,
				button2,
				ctrl,
				shift
		);
	}
	public void setRotateXYButton(
			boolean button0,
			boolean button1,
			boolean button2,
			boolean ctrl,
			boolean shift) {
		this.rotateXYButtons = computeButtonMask(
				button0,
				button1,
				button2,
				ctrl,
				shift
		);
	}
	public void setRotateXButton(
			boolean button0,
			boolean button1,
			boolean button2,
			boolean ctrl,
			boolean shift) {
		this.rotateXButtons = computeButtonMask(
				button0,
				button1,
				button2,
				ctrl,
				shift
		);
	}
	/**
	 * Bits: button0 0x02, button1 0x04, button2 0x08, ctrl 0x10, shift 0x20; zero means nothing
	 * pressed.
	 */
	private static int computeButtonMask(boolean button0, boolean button1, boolean button2, boolean ctrl, boolean shift) {
		int mask = 0;
		if(button0) mask = 0x02;
		if(button1) mask |= 0x04;
		if(button2) mask |= 0x08;
		if(ctrl) mask |= 0x10;
		if(shift) mask |= 0x20;
		return mask;
	}
	
	public final void setZoomOutFactor(float zoomOutFactor) {
		this.zoomOutFactor = zoomOutFactor;
	}
	
	public final float getZoomOutFactor() {
		return this.zoomOutFactor;
	}
	
	public final boolean isEditing() {
		return editing;
	}
	
	public final void discardEdition(IInput input) {
		if(this.editing) {
			this.editing = false;
			if(this.mouseControlledInEdition) {
				input.lockPointer(null);
			}
		}
	}
	
	public final void setMouseControlledInEdition(boolean state) {
		this.mouseControlledInEdition = state;
	}
	
	public final boolean isMouseControlledInEdition() {
		return this.mouseControlledInEdition;
	}
	@Override
	public void update(long tpf) {
	}
	/**
	 * Moves the pivot to the box center and shifts translation by the pivot change minus its
	 * rotated counterpart, so later rotations turn about the new center; without a box nothing
	 * changes.
	 */
	private void recenterOnVolume(IBoundable volume) {
		Box box = getVolumeBox(volume);
		if(box==null) return;
		// Pooled vector; it must be returned with MemoryAllocator.free before leaving.
		Vec3 scratch = MemoryAllocator.allocVec3();
		scratch.set(this.pivot);
		box.getCenter(this.pivot);
		Vec3 delta = scratch.subtract(this.pivot);
		this.translation.add(delta);
		this.translation.subtract(this.orientation.rotate(scratch, delta));
		
		this.changed = true;
		MemoryAllocator.free(scratch);
	}
	@Override
	public Mat4x4 getLookAt(Mat4x4 result) {
		result.setTranslationWorld(this.scratch.add(this.translation, this.pivot));
		result.setRotation(this.orientation);
		result.translateLocal(this.scratch.multiply(this.pivot, -1.0F));
		// Forces the homogeneous corner to 1 after the rotation and translation writes.
		result.m[15] = 1;
		return result;
	}
	@Override
	public void setLookAt(Mat4x4 lookat) {
		// Rebuilds pivot, translation and orientation from a given matrix, using the volume center
		// as pivot, or the origin without a volume.
		Box box = getVolumeBox(volume);
		if(box!=null) {
			box.getCenter(this.pivot);
		}else {
			this.pivot.setZero();
		}
		lookat.getTranslationWorld(this.translation);
		this.translation.subtract(this.pivot);
		this.translation.add(
				lookat.transform(new Vec3(), this.pivot)
		);
		lookat.getRotationAndScale(this.orientation, new Vec3());
		this.changed = true;
	}
	@Override
	public void translate(Vec3 translation) {
		this.translation.add(translation);
		this.changed = true;
	}
	@Override
	public void rotate(Vec3 rotation) {
		// Recentering first makes the increment turn about the current volume center.
		this.recenterOnVolume(volume);
		Quat orientation = this.orientation.clone();
		this.orientation.setAnglesXYZ(
				rotation.x,
				rotation.y,
				rotation.z);
		// Combines the new angle increment with the previous orientation saved in the clone.
		this.orientation.multiply(this.orientation, orientation);
		this.changed = true;
	}
	/**
	 * Unlike rotate, replaces the orientation with absolute angles.
	 */
	public void setRotation(Vec3 rotation) {
		this.recenterOnVolume(volume);
		this.orientation.setAnglesXYZ(
				rotation.x,
				rotation.y,
				rotation.z);
		this.changed = true;
	}
	/**
	 * Callers treat null as having no box and fall back to defaults or skip the operation.
	 */
	private static final Box getVolumeBox(IBoundable boundable) {
		if(boundable==null) return null;
		return Volumes.asBox(boundable.getVolume(
			VolumeOptions.axisAlignedVisible(
				VolumeType.BOX)));
	}

}
