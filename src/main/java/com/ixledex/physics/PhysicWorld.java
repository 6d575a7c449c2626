package com.ixledex.physics;

import com.ixledex.io.log.Log;
import com.ixledex.math.Plane;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.asset.OnLoadListener;
import com.ixledex.util.Array;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Declares a physics environment. This allows the simulation of entities and their 3D interaction.
 */
public final class PhysicWorld implements INative {

	protected static final boolean LOG = false;

	private static boolean loaded;
	static {
		
		// Every 64-bit system except Mac loads bullet-jni64; Mac always loads bullet-jni.
		final String arch = System.getProperty("os.arch").toLowerCase();
		final boolean isMac = System.getProperty("os.name").toLowerCase().startsWith("mac");
		final boolean is64 = arch.indexOf("64") != -1 || arch.indexOf("sparcv9") != -1;
		 
		final String library = (is64 && !isMac) ? "bullet-jni64" : "bullet-jni"; 
		
		// Any load failure is logged and leaves loaded false instead of failing class
		// initialisation; isAvailable reports the result.
		try {
			System.loadLibrary(library);
			loaded = true;
		}catch(Throwable e){
			Log.printStack(e);
		}

	}

	/**
	 * Return true if the native library is loaded or not
	 * @return If the native library is loaded or not
	 */
	public static final boolean isAvailable() {
		return loaded;
	}

	private long dynamicsWorldId;

	private SoftBodyWorldInfo softBodyWorldInfo;
	/**
	 * Holds milliseconds not yet consumed by fixed steps, carried between update calls.
	 */
	private long accumulatedTime = 0L;;

	private int physicFixedFps = 60;

	private final Array<CollisionObject> collisionObjects;
	private final Array<CollisionObject> activeCollisionObjects;
	private final HashMap<IAction, ActionInterface> actions;
	private final Array<Constraint> constraints;
	private final Array<IController> controllers;

	private IStepListener stepListener;

	public PhysicWorld() {

		dynamicsWorldId  = nAlloc();// create the physics world
		softBodyWorldInfo = new SoftBodyWorldInfo(this);// declare all soft bodies properties

		collisionObjects = new Array<CollisionObject>(); // all collision objects
		activeCollisionObjects = new Array<CollisionObject>(); // active collision objects
		actions = new HashMap<>();// physics actions
		constraints = new Array<>(); // all constraints
		controllers = new Array<>();//all controllers

	}
	
	private static native long nAlloc();

	public final void setStepListener(IStepListener stepListener) {
		this.stepListener = stepListener;
	}

	/**
	 * Deallocates the native physics memory taken by this world.
	 */
	@Override
	public final void destroy() {

		// A world that was already destroyed returns at once.
		if(dynamicsWorldId == 0) return;

		// Teardown order matters: controllers, actions and constraints go first because
		// removeCollisionObject throws for a rigid body that still has constraints. Each loop
		// walks backwards so remove(i) never shifts an index still to be visited.
		for(int i = controllers.size()-1; i >= 0; i--) 
			removeController(controllers.remove(i));
			
		// Each removal takes its entry out of the map, so the first remaining key is always
		// fetched anew.
		while(!actions.isEmpty()) {
			removeAction(actions.keySet().iterator().next());
		}

		// Each constraint is removed from the world and then has its native memory freed.
		for(int i = constraints.size()-1; i >= 0; i--) {
			Constraint constraint = constraints.get(i);
			removeConstraint(constraint);
			constraint.destroy();
		}

		// Active objects are taken out of the native world before any of them is destroyed below.
		for(int i = activeCollisionObjects.size()-1; i >= 0; i--)
			removeCollisionObject(activeCollisionObjects.remove(i));

		// Remaining objects are destroyed from the end of the list, so remove(i) keeps earlier
		// indices valid.
		for(int i = collisionObjects.size()-1; i >= 0; i--)
			destroyCollisionObject(collisionObjects.remove(i));

		softBodyWorldInfo = null;

		nDelete(dynamicsWorldId);

		// Zeroing the handle makes a second destroy, such as the one from finalize, return at the
		// first line.
		dynamicsWorldId = 0;

	}

	@Override
	protected final void finalize() throws Throwable {
		super.finalize();
		destroy();
	}
	
	private static native void nDelete(long dynamicsWorldId);

	protected final long getDynamicsWorldId() {
		return dynamicsWorldId;
	}

	/**
	 * get all soft bodies properties
	 */
	public final SoftBodyWorldInfo getSoftBodyWorldInfo() {
		return softBodyWorldInfo;
	}

	/*
	* Creates native shapes
	*/
	public final CollisionShape createBoxCollisionShape(Vec3 size) {
		
		// The input is copied so the caller's size is left unchanged. The native box takes half
		// extents: a size of (2, 4, 6) becomes (1, 2, 3).
		Vec3 halfExtents = new Vec3(size.x, size.y, size.z);
		halfExtents.multiply(0.5f);
		
		long collisionShapeId = nAllocBoxShape(halfExtents);
		return new CollisionShape(CollisionShape.Type.box, collisionShapeId );

	}
	
	private static native long nAllocBoxShape(Vec3 halfExtends);

	public final CollisionShape createSphereCollisionShape(float radius) {
		
		long collisionShapeId = nAllocSphereShape(radius);
		return new CollisionShape(CollisionShape.Type.sphere, collisionShapeId);

	}
	
	private static native long nAllocSphereShape(float radius);

	public final CollisionShape createCylinderCollisionShape(float radius, float height) {
		
		long collisionShapeId = nAllocCylinderShape(radius, height);
		return new CollisionShape(CollisionShape.Type.cylinder, collisionShapeId);

	}
	
	private static native long nAllocCylinderShape(float radius, float height);

	public final CollisionShape createCapsuleCollisionShape(float radius, float height) {
		
		long collisionShapeId = nAllocCapsuleShape(radius, height);

		return new CollisionShape(CollisionShape.Type.capsule, collisionShapeId);

	}
	
	private static native long nAllocCapsuleShape(float radius, float height);

	public final CollisionShape createConvexHullCollisionShape(Vec3Array points) {
		
		long collisionShapeId = nAllocConvexHullShape(points.raw());
		return new CollisionShape(CollisionShape.Type.convexHull, collisionShapeId);

	}
	
	private static native long nAllocConvexHullShape(final float[] points);

	public final CollisionShape createBvhTriangleCollisionShape(GeometryData geomData) {
		
		Faces faces = geomData.getFaceData().faces;  

		int numFaces = faces.getNumFaces();
		int numVertices = geomData.getVertices().getNumVertices();

		long  collisionShapeId= nAllocBvhTriangleMeshShape(faceBuffer(faces), numFaces, vertex3Buffer(geomData.getVertices().positions), numVertices);

		return new CollisionShape(CollisionShape.Type.bvhTriangles, collisionShapeId);

	}
	
	private static native long nAllocBvhTriangleMeshShape(ByteBuffer faceDirectBuffer, int numFaces, ByteBuffer vertexDirectBuffer, int numVertices);

	// ##### plane collision shape
	
	public final CollisionShape createPlaneCollisionShape(Plane plane) {
		
		long collisionShapeId = nAllocStaticPlaneShape(plane.getA(), plane.getB(), plane.getC(), plane.getD());
		return new CollisionShape(CollisionShape.Type.plane, collisionShapeId);

	}
	
	private static native long nAllocStaticPlaneShape(float a, float b, float c, float d);

	// ##### Compound shape #####
	
	public final CollisionShape createCompoundShape() {
		
		long collisionShapeId = nAllocCompoundShape();
		return new CollisionShape(CollisionShape.Type.compound, collisionShapeId);

	}
	
	private static native long nAllocCompoundShape();
    
    public final void updateBoxCollisionShape(CollisionShape collisionShape, Vec3 size) {
		
		// The pooled vector is returned to the allocator right after the setter, before any body
		// is refreshed.
		Vec3 halfExtents = MemoryAllocator.allocVec3();
		halfExtents.multiply(size, 0.5f);
		
		boolean hasChanged = collisionShape.setBoxShapeHalfExtents(halfExtents);

		MemoryAllocator.free(halfExtents);

		// Bodies are re-registered only when the shape actually changed, which avoids removing and
		// re-adding on every call.
		if(hasChanged) //if change, refresh rigidbody using this shape.
			refreshObjectsUsingShape(collisionShape);
		
	}
    
	public final void updateSphereCollisionShape(CollisionShape collisionShape, float radius) {
		
		boolean hasChanged = collisionShape.setSphereShapeRadius(radius);
		
		if(hasChanged) //if change, refresh rigidbody using this shape.
			refreshObjectsUsingShape(collisionShape);
		
	}
	
	public final void updateCylinderCollisionShape(CollisionShape collisionShape, float radius, float height) {
	
		boolean hasChanged = collisionShape.setCylinderShapeSize(radius, height);
		
		if(hasChanged) //if change, refresh rigidbody using this shape.
			refreshObjectsUsingShape(collisionShape);
		
	}
	
	public final void updateCapsuleCollisionShape(CollisionShape collisionShape, float radius, float height) {
		
		boolean hasChanged = collisionShape.setCapsuleShapeSize(radius, height);
		
		if(hasChanged) //if change, refresh rigidbody using this shape.
			refreshObjectsUsingShape(collisionShape);
		
	}
	
	public final void updateChildTransform(CollisionShape compoundShape, int childIndex, Transform childTransform) {
		
		boolean hasChanged = compoundShape.setCompoundShapeChildTransform(childIndex, childTransform);
		
		if(hasChanged) 
			refreshObjectsUsingShape(compoundShape);
		
	}
	
	public final void updateChilds(CollisionShape compoundShape, ConvexDecomposition convexDecomposition) {
		
		boolean hasChanged = compoundShape.setCompoundShapeChilds(this, convexDecomposition);
		
		if(hasChanged) //if change, refresh rigidbody using this shape.
			refreshObjectsUsingShape(compoundShape);
		
	}
	
	private final void refreshObjectsUsingShape(CollisionShape collisionShape) {
		//refresh all rigidbody using this collision shape (compound shape check)
		for(int i = 0; i < collisionObjects.size(); i++)  {
			
			CollisionObject collisionObject = collisionObjects.get(i);
			CollisionShape bodyCollisionShape = collisionObject.getCollisionShape(); 
			
			boolean require = bodyCollisionShape == collisionShape ? true : false;
			
			/* if the rigidbody uses a compound shape, we check if this shape isn't a children of this compound shape.*/
			if(bodyCollisionShape != null) {
				// Only direct children of a compound are checked; a shape nested two levels deep
				// is not found.
				if(bodyCollisionShape.getType() == CollisionShape.Type.compound) {
					for(int j=0; j < bodyCollisionShape.getNumChildShapes(); j++) {
						if(collisionShape == bodyCollisionShape.getChildShape(j)) {
							require = true;
							break;
						}
					}
				}
			}
			
			if(!require) continue; //if not use, ignore
			
			//we need to refresh this body
			if(removeCollisionObject(collisionObject)) addCollisionObject(collisionObject);
			
		}
	}
	
	/**
	 * Creates a rigid body with the calculated inertia.
	 * @param collisionShape The collision shape that is used to simulate the collisions of the rigid body
	 * @param transform start transform
	 * @param bodyMass  Mass of the body
	 */
	public final RigidBody createRigidBody(CollisionShape collisionShape, Transform transform, float bodyMass) {
		return createRigidBody(collisionShape, transform, bodyMass, true);
	}
	
	/**
	 * The body is tracked by this world but not yet simulated; addCollisionObject puts it into the
	 * native world.
	 */
	public final RigidBody createRigidBody(CollisionShape collisionShape, Transform transform, float bodyMass, boolean calculateInertia) {
		RigidBody rigidBody = new RigidBody(this, collisionShape, bodyMass, transform, calculateInertia);
		collisionObjects.add(rigidBody);
		return rigidBody;
	}
	
	/**
	 * Creates a soft body using the specified model.
	 * 
	 * @param model the model used for the soft body
	 * @param transform The initial position and orientation of the soft body. (optional)
	 * @param listener notified when the soft body is loaded
	 */
	public final SoftBody createSoftBody(AsyncModel model, Transform transform, OnLoadListener<SoftBody> listener) {
		// Like rigid bodies, the soft body is tracked here and must be added with
		// addCollisionObject to be simulated.
		SoftBody softBody = new SoftBody(this, model, transform, listener);
		collisionObjects.add(softBody);
		return softBody;
	}
	
	public final SoftBody createSoftBody(Model model) {
		// No initial transform and no load listener are given.
		return createSoftBody(new AsyncModel(model), null, null);
	}

	/**
	 * The ghost object is tracked here but is not in the simulation until addCollisionObject.
	 */
	public final GhostObject createGhostObject(CollisionShape collisionShape) {
		GhostObject ghostObject = new GhostObject(this, collisionShape);
		collisionObjects.add(ghostObject);
		ghostObject.setTransform(new Transform());
		return ghostObject;
	}

	/**
	 * Adds an object to collide with the simulation.
	 */
	public final boolean addCollisionObject(CollisionObject collisionObject) {
		
		// Soft bodies may have no collision shape; every other object must have one.
		if(!(collisionObject instanceof SoftBody)) assertNotNull(collisionObject.getCollisionShape());

		/* Check if this object is already active */
		if(activeCollisionObjects.contains(collisionObject))
			return false;
		
		activeCollisionObjects.add(collisionObject);
		
		  //get collision object address
        long collisionObjectId = collisionObject.getCollisionObjectId();
        
        assertNotNull(dynamicsWorldId);
        assertNotNull(collisionObjectId);
        
		nAddCollisionObject(dynamicsWorldId, collisionObjectId);
		
		return true;
	}
	
	private static native void nAddCollisionObject(long dynamicsWorldId, long collisionObjectId);

	/**
	 * Remove an object to collide with the simulation.
	 */
	public final boolean removeCollisionObject(CollisionObject collisionObject) {
		
		long collisionObjectId = collisionObject.getCollisionObjectId();
		
		// A zero id means there is no native object, so nothing is removed.
		if(collisionObjectId == 0) return false; //object is not active
		
		// The exact class is compared, so subclasses of RigidBody skip this constraint check.
		if(collisionObject.getClass() == RigidBody.class) {
			if(((RigidBody) collisionObject).getNumConstraints() != 0)
				throw new IllegalStateException(); /*A rigid body must be removed without other Constraints linked */
		}
		
		assertNotNull(dynamicsWorldId);
		
		final boolean res = nRemoveCollisionObject(dynamicsWorldId, collisionObjectId);
		// The Java list is changed only when the native world reports the removal; otherwise both
		// sides keep the object.
		if(res) activeCollisionObjects.remove(collisionObject);

		return res;
		
	}
	
	private static native boolean nRemoveCollisionObject(long dynamicsWorldId, long collisionObjectId);
	
	/**
	 * remove this object of the current world and dealloc all its memory.
	 * This can't be undo !
	 */
	public final void destroyCollisionObject(CollisionObject collisionObject) {
		// Removing an object that is not in the world has no effect, so destroying an inactive
		// object also works.
		removeCollisionObject(collisionObject);
		collisionObjects.remove(collisionObject);
		collisionObject.destroy();
	}
	
	/**
	 * Add one action
	 * @return true if action is added, false if action already added.
	 */
	public final boolean addAction(IAction action) throws IllegalArgumentException {
		
		// Duplicates are judged by the action's equals and hashCode, as keys of the map.
		if(actions.containsKey(action)) {
			return false;
		} else {
			
			ActionInterface actionInterface = new ActionInterface(this, action);
			actions.put(action, actionInterface);
			
			long actionId = actionInterface.actionId;
			
			assertNotNull(dynamicsWorldId);
			assertNotNull(actionId);
			
			nAddAction(dynamicsWorldId, actionId);
			
			return true;
		}
		
	}

	private static native void nAddAction(long dynamicsWorldId, long actionId);
	
	/**
	 * Remove one action
	 */
	public final boolean removeAction(IAction action) {

		ActionInterface actionInterface = actions.get(action);
		if(actionInterface == null) return false;// it isn't use
		
		long actionId = actionInterface.actionId;
		if(actionId == 0) return false;
		

		assertNotNull(dynamicsWorldId);
		
		final boolean res = nRemoveAction(dynamicsWorldId, actionId);
		// The action stays registered when the native world refuses the removal.
		if(res) {
			actions.remove(action);
			actionInterface.destroy();
		}
		
		return res;
		
	}
	
	private static native boolean nRemoveAction(long dynamicsWorldId, long actionId);
	
	/**
	 * Adds a native constraint to this physics world.
	 * The rigid bodies have to be in this simulation and be active.
	 * @return false If constraint already added
	 */
	public final boolean addConstraint(Constraint constraint) {

		RigidBody rigidBodyA = constraint.getRigidBodyA();
		RigidBody rigidBodyB = constraint.getRigidBodyB();
		
		boolean activeA = activeCollisionObjects.contains(rigidBodyA);
		// A constraint with no second body only needs body A to be active.
		boolean activeB = rigidBodyB == null || activeCollisionObjects.contains(rigidBodyB);
		
		// This check runs before the duplicate check, so re-adding a known constraint whose body
		// is inactive throws instead of returning false.
		if(!(activeA && activeB)) {/* One of Constraint's rigid body isn't active */
			throw new IllegalStateException();
		}
		
		if(constraints.contains(constraint))
			return false;

		constraints.add(constraint);
		
		long constraintId = constraint.getTypedConstraintId();
			
		assertNotNull(dynamicsWorldId);
		assertNotNull(constraintId);
		
		nAddConstraint(dynamicsWorldId, constraintId, constraint.isCollisionBetweenLinkedBodies());

		return true;
	}
	
	private static native void nAddConstraint(long dynamicsWorldId, long constraintId, boolean collisionBetweenLinkedBodies);
	
	/**
	 * Removes the constraint from the world.
	 * 
	 * @return True if the constraint is removed.
	 */
	public final boolean removeConstraint(Constraint constraint) {
		
		long constraintId = constraint.getTypedConstraintId();
		
		if(constraintId == 0) return false; //constraint is not active
		
		boolean res = false;
		// A constraint not tracked by this world returns false even when it has a native id.
		if(constraints.contains(constraint)) {
			assertNotNull(dynamicsWorldId);

			res = nRemoveConstraint(dynamicsWorldId, constraintId);
			if(res) constraints.remove(constraint);

		}
		return res;
		
	}
	
	private static native boolean nRemoveConstraint(long dynamicsWorldId, long constraintId);
	
	/**
	 * Removes all constraints attached to this object, if it is a rigid body.
	 */
	public final void removeConstraints(CollisionObject collisionObject) {
		// The exact class is compared, so subclasses of RigidBody are skipped.
		if(collisionObject.getClass() != RigidBody.class) return;
		
		RigidBody rigidBody = (RigidBody) collisionObject;
		for(Constraint constraint : rigidBody.getConstraints())
			removeConstraint(constraint);
	}
	
	/**
	 * Get a list of constraint attached to the input rigidbody
	 */
	protected final Constraint[] getConstraints(RigidBody rigidBody) {

		Array<Constraint> constraints = new Array<Constraint>();
		
		for(Constraint constraint : this.constraints) {
			if(constraint.getRigidBodyA() == rigidBody || constraint.getRigidBodyB() == rigidBody) {
				constraints.add(constraint);
			}
		}
		
		// Checked only when assertions are enabled; the body's own constraint counter must match
		// this world's list.
		assert(constraints.size() == rigidBody.getNumConstraints());
		
		Constraint[] res = new Constraint[constraints.size()];
		constraints.toArray(res);
		
		return res;
	}
	
	/**
	 * Add one controller.
	 * @return true if controller is added, false if controller already added
	 */
	public final boolean addController(IController controller) {
		if(controllers.contains(controller)) return false;
		
		// The controller is recorded only after its own add returns, so if add throws it is not
		// listed.
		controller.add(this);
		controllers.add(controller);
		
		return true;
	}
	
	public final boolean removeController(IController controller) {
		final boolean res = controller.remove(this);
		// The list is updated only when the controller reports that it was removed.
		if(res) {
			controllers.remove(controller);
		}
		
		return res;
	}
	
	/*
	* Listener update method and fixed step physics
	*/
	
	/**
     * Retrieves the current physic simulation framerate.
     * @return the current physic fixed framerate
     */
    public final int getPhysicFixedFps() {
        return physicFixedFps;
    }

    /**
     * Sets the desired physic simulation framerate. The default value is 60.
     * @param physicFixedFps the physic fixed framerate
     */
    public final void setPhysicFixedFps(int physicFixedFps) {
        this.physicFixedFps = physicFixedFps;
    }

	/**
	 * Provide one fixed frame physics step loop according to elapsedFrameTime.
	 * @param elapsedFrameTime - real elapsed time since the last call.
	 */
	public final void update(long elapsedFrameTime/*milliseconds*/) {
		
		// A zero interval returns before anything is accumulated or stepped.
		if(elapsedFrameTime == 0) return;
		
		IStepListener listener = stepListener;
		
		boolean step = false;
		// With the default 60 fps this is 1000/60 = 16 ms per step by integer division, while the
		// native step below is given 1/60 s. A physicFixedFps of 0 throws ArithmeticException
		// here, and above 1000 the step becomes 0 ms and the loop below never ends, so keep it in
		// 1..1000.
		final int fixedMilliseconds = 1000/physicFixedFps;
		final float fixedSeconds = 1f/physicFixedFps;
		
        accumulatedTime += elapsedFrameTime;

        // The comparison is strict, so a remainder equal to one step is carried to the next call.
        // Example at 60 fps: 40 ms accumulated runs two steps (40 to 24 to 8) and keeps 8 ms.
        while (accumulatedTime > fixedMilliseconds) {
        	
            accumulatedTime -= fixedMilliseconds;
            
            if(listener != null) listener.onPreStep(fixedMilliseconds);
            
    		assertNotNull(dynamicsWorldId);
    		nStepSimulation(dynamicsWorldId, fixedSeconds, physicFixedFps); // step bullet loop
            
            if(listener != null) listener.onPostStep();
          
            step = true;
        }
        
        // Soft bodies are only refreshed on calls that ran at least one step, and they receive the
        // whole frame time, not the stepped time.
        if(step == false) return;
        
        //update auto-updated soft bodies
        for(int i = 0; i < collisionObjects.size(); i++) {
        	CollisionObject collisionObject = collisionObjects.get(i);
        	
        	if(collisionObject.getClass() == SoftBody.class) {
        		SoftBody softBody = (SoftBody) collisionObject;
        		if(softBody.isAutoUpdate()) {
        			softBody.update(elapsedFrameTime);
        		}
        	}
        }
		
	}
	
	 private static native void nStepSimulation(long dynamicsWorldId, float timeStep, int maxSubSteps);


	// #####

	/**
	 * Performs a ray test that calls the resultCallback for each collisionobject.
	 */
	public final void rayTest (Vec3 rayFrom, Vec3 rayTo, ITestResultCallback resultCallback) {
		
		assertNotNull(dynamicsWorldId);
		assertNotNull(rayFrom);
		assertNotNull(rayTo);
		assertNotNull(resultCallback);
		
		// A new TestResult is made on each call and handed to the native side along with the
		// callback.
		nRayTest(dynamicsWorldId, rayFrom, rayTo, resultCallback, new TestResult());
		
	}
	
	private static native void nRayTest (long dynamicsWorldId, Vec3 rayFrom, Vec3 rayTo, ITestResultCallback resultCallback, TestResult testResult);

	/**
	 * Performs a ray test and tests only for the closest collisionobject with a
	 * rigidbody.
	 * 
	 * @return Null If no object found
	 */
	public final TestResult closestRayTest(Vec3 rayFrom, Vec3 rayTo) {
		final TestResult testResult = new TestResult();
		
		assertNotNull(dynamicsWorldId);
		assertNotNull(rayFrom);
		assertNotNull(rayTo);
		
		// A false native result means nothing was hit, reported as null.
		if(nClosestRayTest(dynamicsWorldId, rayFrom, rayTo, testResult) == false)
			return null;
		
		return testResult;
	}
	
	private static native boolean nClosestRayTest (long dynamicsWorldId, Vec3 rayFrom, Vec3 rayTo, TestResult testResult);

	/**
	 * Performs a convex sweep test that calls the resultCallback for each collisionobject.
	 */
	public final void convexSweepTest(CollisionShape collisionShape, Transform rayFromTrans, Transform rayToTrans, ITestResultCallback resultCallback) {
		
		// Sweeps accept only convex shapes; any other shape throws before native code is reached.
		if(!collisionShape.isConvex()) throw new IllegalArgumentException("collisionShape must be convex");
		
		long collisionShapeId = collisionShape.getCollisionShapeId();
		
		assertNotNull(dynamicsWorldId);
		assertNotNull(collisionShapeId);
		assertNotNull(rayFromTrans);
		assertNotNull(rayToTrans);
		assertNotNull(resultCallback);
		
		nConvexSweepTest(dynamicsWorldId, collisionShapeId, rayFromTrans, rayToTrans, resultCallback, new TestResult());
	}
	
	private static native void nConvexSweepTest(long dynamicsWorldId, long collisionShapeId, Transform rayFromTrans, Transform rayToTrans, ITestResultCallback resultCallback, TestResult testResult);

	/**
	 * Performs a convex sweep test and tests only for the closest collisionobject
	 * with a rigidbody.
	 * @return Null If no object found
	 */
	public final TestResult closestConvexSweepTest (CollisionShape collisionShape, Transform rayFromTrans, Transform rayToTrans) {

		// Same convex rule as convexSweepTest.
		if(!collisionShape.isConvex()) throw new IllegalArgumentException("CollisionShape must be convex");
		
		long collisionShapeId = collisionShape.getCollisionShapeId();
		final TestResult testResult = new TestResult();
		
		assertNotNull(dynamicsWorldId);
		assertNotNull(collisionShapeId);
		assertNotNull(rayFromTrans);
		assertNotNull(rayToTrans);
		
		if(nClosestConvexSweepTest(dynamicsWorldId, collisionShapeId, rayFromTrans, rayToTrans, testResult) == false)
			return null;

		return testResult;

	}
	
	private static native boolean nClosestConvexSweepTest(long dynamicsWorldId, long collisionShapeId, Transform rayFromTrans, Transform rayToTrans, TestResult testResult);


	// ##### contact

	public final void contactTest(CollisionObject collisionObject, IContactPointCallback resultCallback) {
		long collisionObjectId = collisionObject.getCollisionObjectId();

		assertNotNull(dynamicsWorldId);
		assertNotNull(collisionObjectId);
		assertNotNull(resultCallback);

		// A new ContactPoints object is made on each call and handed to the native side along with
		// the callback.
		nContactTest(dynamicsWorldId, collisionObjectId, resultCallback, new ContactPoints());
	}
	
	private static native void nContactTest(long dynamicsWorldId, long collisionObjectId, IContactPointCallback resultCallback, ContactPoints contactPoints);

	public final void contactPairTest(CollisionObject collisionObjectA, CollisionObject collisionObjectB, IContactPointCallback resultCallback) {
		long collisionObjectIdA = collisionObjectA.getCollisionObjectId();
		long collisionObjectIdB = collisionObjectB.getCollisionObjectId();
		
		assertNotNull(dynamicsWorldId);
		assertNotNull(collisionObjectIdA);
		assertNotNull(collisionObjectIdB);
		assertNotNull(resultCallback);

		nContactPairTest(dynamicsWorldId, collisionObjectIdA, collisionObjectIdB, resultCallback, new ContactPoints());
	}
	
	private static native void nContactPairTest(long dynamicsWorldId, long collisionObjectIdA, long collisionObjectIdB, IContactPointCallback resultCallback, ContactPoints contactPoints);

	public final void contactPoints(IContactPointCallback resultCallback) {
		assertNotNull(dynamicsWorldId);
		assertNotNull(resultCallback);
		
		nContactPoints(dynamicsWorldId, resultCallback, new ContactPoints());
	}
	
	private static native void nContactPoints(long dynamicsWorldId, IContactPointCallback resultCallback, ContactPoints contactPoints);

	// #####
	
	public static final Vec3Array optimizeConvexHull(Vec3Array srcConvexHull, boolean useNormalPlane) {
		
		float[] convexHull = reduceConvexHull(srcConvexHull.raw(), useNormalPlane);
		// When no reduced hull comes back, the same input instance is returned rather than a copy.
		if(convexHull == null) return srcConvexHull;
		
		return new Vec3Array(convexHull);
		
	}
	
	private static native float[] reduceConvexHull(final float[] convexHull, boolean useNormalPlane);
	
	public static final GeometryData meshDecimator(GeometryData mesh, int targetNumTriangles) {
		
		// A target of zero or below, or at or above the current face count, leaves the mesh as it
		// is, and the same instance is returned.
		if(targetNumTriangles <= 0 || targetNumTriangles >= mesh.getFaceData().getNumFaces()) return mesh;
		
		Faces faces = mesh.getFaceData().faces;  

		int numFaces = faces.getNumFaces();
		int numVertices = mesh.getVertices().getNumVertices();
		
		GeometryData geomData = nMeshDecimator(faceBuffer(faces), numFaces, vertex3Buffer(mesh.getVertices().positions), numVertices, targetNumTriangles);
		// When decimation yields nothing, the input mesh is returned unchanged.
		if(geomData == null) return mesh;

		return geomData;
	}
	
	private static native GeometryData nMeshDecimator(ByteBuffer faceDirectBuffer, int numFaces, ByteBuffer vertexDirectBuffer, int numVertices, int targetNumTriangles);

	public static final ConvexDecomposition convexDecomposition(GeometryData mesh, ConvexDecomposition.HACD hacd) {
		
		// The mesh is decimated first; a target of 0 keeps it unchanged.
		mesh = meshDecimator(mesh, hacd.numTrianglesDecimatedMesh);

		Faces faces = mesh.getFaceData().faces;  

		int numFaces = faces.getNumFaces();
		int numVertices = mesh.getVertices().getNumVertices();
		
		ByteBuffer faceDirectBuffer = faceBuffer(faces);
		ByteBuffer vertexDirectBuffer = vertex3Buffer(mesh.getVertices().positions);
		
		ConvexDecomposition convexDecomposition = new ConvexDecomposition();
		
		nHACD(convexDecomposition, faceDirectBuffer, numFaces, vertexDirectBuffer, numVertices, 
				hacd.minNumClusters, hacd.maxConcavity, hacd.addExtraDistPoints, hacd.addFacePoints, hacd.connectDistance);
		
		// An empty decomposition is reported as null rather than as an object with no hulls.
		if(convexDecomposition.getNumConvexHulls() <= 0) return null;
		
		return convexDecomposition;
	}
	
	private static native void nHACD(ConvexDecomposition convexDecomposition, ByteBuffer faceDirectBuffer, int numFaces, ByteBuffer vertexDirectBuffer, int numVertices, 
			int minNumClusters, float maxConcavity, boolean addExtraDistPoints, boolean addFacePoints, float connectDistance);
	
	public static final ConvexDecomposition convexDecomposition(GeometryData mesh, ConvexDecomposition.VHACD vhacd) {
		
		// The mesh is decimated first; a target of 0 keeps it unchanged.
		mesh = meshDecimator(mesh, vhacd.numTrianglesDecimatedMesh);

		Faces faces = mesh.getFaceData().faces;  

		int numFaces = faces.getNumFaces();
		int numVertices = mesh.getVertices().getNumVertices();
		
		ByteBuffer faceDirectBuffer = faceBuffer(faces);
		ByteBuffer vertexDirectBuffer = vertex3Buffer(mesh.getVertices().positions);
		
		ConvexDecomposition convexDecomposition = new ConvexDecomposition();
		
		nVHACD(convexDecomposition, faceDirectBuffer, numFaces, vertexDirectBuffer, numVertices, 
				vhacd.maxConcavity, vhacd.alpha, vhacd.beta, vhacd.gamma, vhacd.delta, vhacd.minVolumePerConvexHull, 
				vhacd.resolution, vhacd.maxVerticesPerConvexHull,  vhacd.depth, vhacd.planeDownsampling, vhacd.convexHullDownsampling, vhacd.pca, vhacd.mode, vhacd.convexHullApproximation);
		
		// An empty decomposition is reported as null rather than as an object with no hulls.
		if(convexDecomposition.getNumConvexHulls() <= 0) return null;
		
		return convexDecomposition;
	}
	
	private static native void nVHACD(ConvexDecomposition convexDecomposition, ByteBuffer faceDirectBuffer, int numFaces, ByteBuffer vertexDirectBuffer, int numVertices, 
			float maxConcavity, float alpha, float beta, float gamma, float delta, float minVolumePerConvexHull, int resolution, int maxVerticesPerConvexHull, int depth, int planeDownsampling,
			int convexHullDownsampling, boolean pca, int mode, boolean convexHullApproximation);
	
	//buffers

	/**
	 * Returns an index direct buffer
	 * @return direct and native ordered buffer
	 */
	protected static final ByteBuffer faceBuffer(Faces faces) {
		// Three int indices of four bytes per face, since * binds before <<: 10 faces give (10*3)
		// << 2 = 120 bytes. Writing through the int view leaves the byte buffer's position at 0.
		ByteBuffer byteBuffer = MemoryAllocator.newByteBuffer(faces.getNumFaces()*3 << 2);
		byteBuffer.asIntBuffer().put(faces.raw());
		return byteBuffer;
	}

	/**
	 * Returns a vertices direct buffer
	 * @return direct and native ordered buffer
	 */
	protected static final ByteBuffer vertex3Buffer(Vec3Array vec3Array) {
		// Three floats of four bytes per vertex: 8 vertices give (8*3) << 2 = 96 bytes. Writing
		// through the float view leaves the byte buffer's position at 0.
		ByteBuffer byteBuffer = MemoryAllocator.newByteBuffer(vec3Array.length*3 << 2);
		byteBuffer.asFloatBuffer().put(vec3Array.raw());
		return byteBuffer;
	}

	/**
	 * A native handle of 0 is treated as null and throws NullPointerException.
	 */
	public static final void assertNotNull(long objectId) {
		if(objectId == 0) throw new NullPointerException();
	}

	public static final void assertNotNull(Object object) {
		if(object == null) throw new NullPointerException();
	}

	/**
	 * Valid indices are 0 to length - 1.
	 */
	public static final void assertIndex(int index, int length) {
		if(index <= -1 || index >= length) throw new IndexOutOfBoundsException();
	}

	/**
	 * Both bounds are inclusive.
	 */
	public static final void assertRange(int value, int min, int max) {
		if(value < min || value > max ) throw new IllegalArgumentException();
	}

	/**
	 * Both bounds are inclusive.
	 */
	public static final void assertRange(float value, float min, float max) {
		if(value < min || value > max ) throw new IllegalArgumentException();
	}

	protected static final void assertResult(Object res) throws RuntimeException  {
		// A null result from native code becomes a RuntimeException.
		if(res == null) throw new RuntimeException("Bullet native unknown error");
	}
	
}
