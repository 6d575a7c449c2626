/*
 * Keeps a physics character upright on a rolling sphere. A capsule body that cannot rotate is
 * pinned by a point-to-point constraint to a sphere below it that can. The sphere's rolling, or
 * impulses on it, carry the capsule along. Each physics step, updateAction sweeps the sphere a
 * short way down and records the closest acceptable hit in the one-slot hit arrays. getGroundBody
 * and the isOn*, canJump and move methods all read that record. Turn requests are stored by
 * setTurnAngle and applied at the next step, which also damps sideways spin of the sphere.
 */
package com.ixledex.gamekit.util;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.physics.CollisionObject;
import com.ixledex.physics.CollisionShape;
import com.ixledex.physics.IAction;
import com.ixledex.physics.IController;
import com.ixledex.physics.ITestResultCallback;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.physics.RigidBody;
import com.ixledex.physics.TestResult;
import com.ixledex.physics.constraints.Point2PointConstraint;

import java.util.Arrays;

public final class CharacterControllerDynamic implements IAction, IController {

  /**
   * Cosine of 75 degrees, about 0.259. A sweep hit counts as ground only if the direction from the
   * sweep start to the hit point is within 75 degrees of the character's downward axis.
   */
  private final static float maxSlopeCos = MathFunc.cos(MathFunc.toRadians(75));
  private RigidBody characterBody;
  private RigidBody rollingBody;
  private Point2PointConstraint pointConstraint;
  private float halfHeight;
  private float radius;
  private boolean characterRolling;
  private final Vec3 up;
  private float turnAngle;
  private float lastTurnAngle;
  private boolean turnChanged;
  private final Vec3 rollDirection;
  private float angularDamping;
  private float jumpImpulse;
  private float jumpTimer;
  private float jumpDelay;
  /**
   * Inner-class instance, so addResult can skip this controller's own two bodies; it is reused for
   * every sweep and reset before each one.
   */
  private final ClosestHitCallback sweepCallback = this.new ClosestHitCallback();
  /**
   * The hit arrays have exactly one slot; every loop over them runs once, with l = 0. hitFraction
   * of 1 and a null hitObject mean no ground was found.
   */
  private final float[] hitFraction = new float[1];
  private final CollisionObject[] hitObject = new CollisionObject[1];
  private final Vec3[] hitPosition = new Vec3[1];
  private final Vec3[] sweepEnd = new Vec3[1];
  private float rayTestError;

  public CharacterControllerDynamic(PhysicWorld physicWorld, float height, float radius,
      float mass) {
    rayTestError = 0.025f;
    this.halfHeight = height * 0.5f;
    this.radius = radius;
    this.characterRolling = false;
    // The sphere takes the given mass minus the capsule's fixed 0.5, but never less than 0.5. For
    // example, mass 1 gives 0.5 and mass 3 gives 2.5.
    float rollingMass = MathFunc.max(mass - 0.5f, .5f);
    CollisionShape rollingBodyCollisionShape = physicWorld.createSphereCollisionShape(radius);
    // The sphere shape is shifted up by radius, so the rolling body's origin sits at the bottom of
    // the sphere.
    Transform rollingBodyCollisionShapeTransform =
        new Transform().setPosition(new Vec3(0, radius, 0));
    rollingBodyCollisionShape.setTransform(rollingBodyCollisionShapeTransform);
    final boolean WANT_ROTATION = true;
    rollingBody = physicWorld.createRigidBody(rollingBodyCollisionShape, new Transform(),
        rollingMass, WANT_ROTATION);
    rollingBody.setFriction(3f);
    rollingBody.setRollingFriction(1f);
    // The capsule's straight section is the height less both end caps, clamped at 0. For example,
    // height 1.8 and radius 0.3 give 1.2.
    CollisionShape characterBodyCollisionShape = physicWorld.createCapsuleCollisionShape(
        radius, MathFunc.max(height - radius * 2, 0));
    Transform transform = new Transform();
    transform.setPosition(new Vec3(0, halfHeight, 0));
    characterBodyCollisionShape.setTransform(transform);
    transform = new Transform();
    transform.setPosition(new Vec3(0, halfHeight, 0));
    characterBody = physicWorld.createRigidBody(characterBodyCollisionShape, transform, 0.5f,
        !WANT_ROTATION);
    // A zero angular factor keeps the capsule from tipping. Zero friction leaves all ground grip
    // to the sphere.
    characterBody.setAngularFactor(Vec3.ZERO);
    characterBody.setFriction(0);
    characterBody.setRollingFriction(0);
    // The pivot is the sphere body's origin on one side and a point halfHeight - radius below the
    // capsule's origin on the other. Disabling collision between the linked bodies stops the
    // overlapping shapes from pushing each other apart.
    pointConstraint = new Point2PointConstraint(rollingBody, characterBody, Vec3.ZERO, new Vec3(0,
        -(halfHeight - this.radius), 0));
    pointConstraint.setCollisionBetweenLinkedBodys(false);
    for (int i = 0, l = 1 - 1; i <= l; ++i) {
      hitFraction[i] = 1f;
      hitObject[i] = null;
      hitPosition[i] = new Vec3();
      sweepEnd[i] = new Vec3();
    }
    this.up = new Vec3(0f, 1f, 0f);
    turnAngle = 0f;
    this.rollDirection = new Vec3();
    this.angularDamping = 0.2f;
    this.jumpImpulse = 4f;
    this.jumpDelay = .35f;
  }

  @Override
  public final void add(PhysicWorld physicWorld) {
    // Bodies are added before the constraint that links them, and the action last, so updateAction
    // never runs without both bodies present.
    physicWorld.addCollisionObject(rollingBody);
    physicWorld.addCollisionObject(characterBody);
    physicWorld.addConstraint(pointConstraint);
    physicWorld.addAction(this);
  }

  @Override
  public final boolean remove(PhysicWorld physicWorld) {
    // Drops the stored ground reference so a removed controller holds no body from the world.
    // Removal runs in reverse order of add, and the return value reflects only the capsule's
    // removal.
    Arrays.fill(this.hitObject, null);
    physicWorld.removeAction(this);
    physicWorld.removeConstraint(pointConstraint);
    physicWorld.removeCollisionObject(rollingBody);
    return physicWorld.removeCollisionObject(characterBody);
  }

  public final CollisionObject[] getCollisionObjects() {
    if (characterBody != null && rollingBody != null) {
      return new CollisionObject[] {characterBody, rollingBody};
    } else {
      return new CollisionObject[] {};
    }
  }

  public final RigidBody getCharacterBody() {
    return characterBody;
  }

  public final RigidBody getRollingBody() {
    return rollingBody;
  }

  private final void activateRollingBody() {
    // Wakes the sphere only if it is not already active, so impulses and velocities set on a
    // sleeping body take effect.
    if (rollingBody.getActivationState() != CollisionObject.ActivationState.activeTag) {
      rollingBody.activate();
    }
  }

  @Override
  public final void updateAction(final PhysicWorld physicWorld, float deltaTime) {
    // Sweep the rolling sphere a short distance below the character to find walkable ground.
    {
      final PhysicWorld collisionWorld = physicWorld;
      Transform characterWorldTrans = MemoryAllocator.allocTransform();
      final Mat4x4 characterWorldMat = MemoryAllocator.allocMat();
      final Vec3 collisionPosition = MemoryAllocator.allocVec3();
      final Vec3 verticalAxis = MemoryAllocator.allocVec3();
      final Vec3 tmp = MemoryAllocator.allocVec3();
      final Transform rayFromTrans = MemoryAllocator.allocTransform();
      final Transform rayToTrans = MemoryAllocator.allocTransform();
      rayFromTrans.setIdentity();
      rayToTrans.setIdentity();
      this.characterBody.getTransform(characterWorldTrans);
      characterWorldTrans.getMatrix(characterWorldMat);
      characterWorldTrans.getPosition(collisionPosition);
      characterWorldMat.getAxisY(verticalAxis);
      verticalAxis.multiply(-1f);
      // Moves the start point by radius along the vertical axis. The end point is then
      // rayTestError (0.025 by default) beyond it in the downward direction, so only ground
      // touching or almost touching the sphere is found.
      collisionPosition.addScale(collisionPosition, verticalAxis, -this.radius);
      this.hitPosition[0].set(collisionPosition);
      this.sweepEnd[0].addScale(collisionPosition, verticalAxis, this.rayTestError);
      for (int i = 0, l = 1 - 1; i <= l; ++i) {

        {
          // The callback keeps only hits closer than its current fraction, so the fraction must go
          // back to 1 before each sweep or an earlier hit would block new ones.
          CharacterControllerDynamic.ClosestHitCallback sweepResult = this.sweepCallback;
          sweepResult.hitFraction = 1F;
          sweepResult.hitPoint.setZero();
        }
        rayFromTrans.setPosition(this.hitPosition[i]);
        rayToTrans.setPosition(this.sweepEnd[i]);

        collisionWorld.convexSweepTest(this.rollingBody.getCollisionShape(), rayFromTrans,
            rayToTrans, this.sweepCallback);
        // The previous record is cleared first, so a missed sweep or a too-steep hit leaves the
        // controller off the ground.
        this.hitFraction[i] = 1.0f;
        this.hitObject[i] = null;
        if (this.sweepCallback.hitFraction < 1.0f) {
          tmp.subtract(this.sweepCallback.hitPoint, collisionPosition);
          tmp.normalize();
          // Both vectors are unit length, so the dot product is the cosine of the angle between
          // them. A hit straight below gives 1 and is accepted; a hit to the side gives about 0
          // and is rejected, since 0 < 0.259.
          float cosAngle = verticalAxis.dot(tmp);
          if (cosAngle >= maxSlopeCos) {
            this.hitFraction[i] = this.sweepCallback.hitFraction;
            this.hitObject[i] = this.sweepCallback.hitObject;
          }
        }
      }
      MemoryAllocator.free(characterWorldTrans);
      MemoryAllocator.free(characterWorldMat);
      MemoryAllocator.free(collisionPosition);
      MemoryAllocator.free(verticalAxis);
      MemoryAllocator.free(tmp);
      MemoryAllocator.free(rayFromTrans);
      MemoryAllocator.free(rayToTrans);
    }
    Transform characterWorldTrans = null;
    Quat tmpRotQuat = null;
    Quat rotQuat = null;
    Vec3 vec = null;
    Vec3 w = null;
    Vec3 parVec3 = null;
    characterWorldTrans = MemoryAllocator.allocTransform();
    rotQuat = MemoryAllocator.allocQuat();
    tmpRotQuat = MemoryAllocator.allocQuat();
    vec = MemoryAllocator.allocVec3();
    parVec3 = MemoryAllocator.allocVec3();
    w = MemoryAllocator.allocVec3();
    // Counts the jump cooldown down by the step time and never below 0; canJump needs it to reach
    // 0.
    this.jumpTimer = MathFunc.max(this.jumpTimer - (deltaTime), 0);
    if (this.turnChanged) {
      this.turnChanged = false;
      this.characterBody.getWorldTransform(characterWorldTrans);
      // The capsule's rotation is set absolutely to turnAngle about up.
      characterWorldTrans.setRotation(rotQuat.setAxisAngle(this.up, this.turnAngle));
      this.characterBody.setWorldTransform(characterWorldTrans);
      // The sphere keeps its own rolling orientation, so it is only turned by the change since the
      // last applied angle. For example, going from 0.5 to 0.8 radians pre-multiplies a 0.3 radian
      // turn about up onto its current rotation.
      float relativeTurn = this.turnAngle - this.lastTurnAngle;
      this.lastTurnAngle = this.turnAngle;
      this.rollingBody.getWorldTransform(characterWorldTrans);
      rotQuat.setAxisAngle(this.up, relativeTurn);
      rotQuat.multiply(rotQuat, characterWorldTrans.getRotation(tmpRotQuat));
      characterWorldTrans.setRotation(rotQuat);
      this.rollingBody.setWorldTransform(characterWorldTrans);
    }
    // Damp the angular velocity component perpendicular to the rolling direction.
    this.rollingBody.getAngularVelocity(vec);
    // w is the angular velocity projected onto rollDirection (exact when rollDirection is unit
    // length). The remainder is scaled by angularDamping and added back. For example, with
    // rollDirection (1,0,0), spin (2,0,5) and damping 0.2, the result is (2,0,1). When
    // rollDirection is zero, as after move in the air, the whole spin is scaled by 0.2.
    w.multiply(this.rollDirection, vec.dot(this.rollDirection));
    parVec3.subtract(vec, w);
    vec.addScale(w, parVec3, this.angularDamping);
    this.rollingBody.setAngularVelocity(vec);

    MemoryAllocator.free(characterWorldTrans);
    MemoryAllocator.free(tmpRotQuat);
    MemoryAllocator.free(rotQuat);
    MemoryAllocator.free(vec);
    MemoryAllocator.free(parVec3);
    MemoryAllocator.free(w);
  }

  public final boolean isOnGround() {
    if (getGroundBody() != null) {
      return true;
    }
    return false;
  }

  public final boolean isOnStatic() {
    RigidBody groundBody;
    if ((groundBody = getGroundBody()) != null && groundBody.isStaticObject()) {
      return true;
    }
    return false;
  }

  public final boolean isOnKinematic() {
    RigidBody groundBody;
    if ((groundBody = getGroundBody()) != null && groundBody.isKinematicObject()) {
      return true;
    }
    return false;
  }

  public final boolean isOnDynamic() {
    RigidBody groundBody;
    // Any nonzero mass counts as dynamic ground.
    if ((groundBody = getGroundBody()) != null && groundBody.getMass() != 0) {
      return true;
    }
    return false;
  }

  private final RigidBody getGroundBody() {
    final CollisionObject obj = hitObject[0];
    // A fraction below 1 with a null object cannot occur after a sweep, but either check alone
    // would also reject the cleared state.
    if (hitFraction[0] >= 1.0 || obj == null) {
      return null;
    }
    // The exact class must be RigidBody, so subclasses of it do not count as ground, nor do
    // objects without contact response.
    if (obj.hasContactResponse() && obj.getClass() == RigidBody.class) {
      return (RigidBody) obj;
    }
    return null;
  }

  public final void teleport(Transform transform) {
    Transform transform2 = MemoryAllocator.allocTransform();
    Mat4x4 matrix = MemoryAllocator.allocMat();
    Vec3 xAxis = MemoryAllocator.allocVec3();
    transform.getMatrix(matrix);
    // The target's Z axis, with its component along up removed, gives the facing on the horizontal
    // plane. If that axis is parallel to up, the projection is zero and the current turn angle is
    // kept.
    matrix.getAxisZ(xAxis);
    xAxis.addScale(xAxis, this.up, -xAxis.dot(this.up));
    if (xAxis.magnitudeSqr() > 0) {
      final float turnAngle = Vec3.AXIS_Z.angleOriented(xAxis, this.up);
      this.setTurnAngle(turnAngle);
    }
    transform2.set(transform);
    // Rotation, inverse axis and scale are stripped, so only the position is applied to the
    // bodies; orientation comes from setTurnAngle.
    transform2.setRotation(null);
    transform2.setInverseAxis(false);
    transform2.setScale(null);
    // When rolling, the target is the sphere's position, and the capsule is raised by halfHeight -
    // radius so the constraint pivots line up. Otherwise both bodies get the same transform
    // through setTransform.
    if (this.characterRolling) {
      this.rollingBody.setWorldTransform(transform2);
      if (this.halfHeight != this.radius) {
        Vec3 origin = MemoryAllocator.allocVec3();
        transform2.getPosition(origin);
        origin.addScale(origin, this.up, this.halfHeight - this.radius);
        transform2.setPosition(origin);
        MemoryAllocator.free(origin);
      }
      this.characterBody.setWorldTransform(transform2);
    } else {
      this.rollingBody.setTransform(transform2);
      this.characterBody.setTransform(transform2);
    }
    // Both bodies are stopped so neither keeps its velocity from before the jump in position.
    this.rollingBody.stop();
    this.characterBody.stop();
    MemoryAllocator.free(transform2);
    MemoryAllocator.free(matrix);
    MemoryAllocator.free(xAxis);
  }

  public final void move(Vec3 direction, float deltaTime) {
    Vec3 localHorizontalDirection = MemoryAllocator.allocVec3();
    Vec3 angularVelocity = MemoryAllocator.allocVec3();
    Vec3 linearVelocityProjected = MemoryAllocator.allocVec3();
    Vec3 rollAngularDirection = MemoryAllocator.allocVec3();
    RigidBody groundBody = this.getGroundBody();
    boolean rolling = this.characterRolling;
    // Standing on a body that spins faster than 0.1 radians per second (squared magnitude above
    // 0.01) forces rolling mode, and any other ground forces it off. Only in the air does the
    // characterRolling flag decide.
    if (groundBody != null) {
      groundBody.getAngularVelocity(angularVelocity);
      rolling = angularVelocity.magnitudeSqr() > 0.01f ? true : false;
    }
    // This equals up crossed with direction. Spinning the sphere about it moves the sphere's
    // bottom contact point so the sphere rolls toward direction.
    rollAngularDirection.set(direction.z, 0, -direction.x);
    if (rolling) {
      // In rolling mode the spin is set directly to the axis scaled by deltaTime / radius. For
      // example, direction (0,0,2), deltaTime 0.5 and radius 0.5 give (2,0,0).
      angularVelocity
          .multiply(rollAngularDirection, deltaTime / this.radius);
      this.rollingBody.setAngularVelocity(angularVelocity);
      this.rollDirection.set(rollAngularDirection);
      if (angularVelocity.magnitudeSqr() != 0) {
        activateRollingBody();
      }
    } else if (this.isOnGround()) {
      localHorizontalDirection.set(direction.x, 0, direction.z);
      // The angularVelocity temporary now holds the sphere's linear velocity. On kinematic ground
      // the ground's velocity is subtracted, so speed is measured relative to a moving platform.
      rollingBody.getLinearVelocity(angularVelocity);
      if (groundBody != null && groundBody.isKinematicObject()) {
        groundBody.getLinearVelocity(linearVelocityProjected);
        angularVelocity.subtract(linearVelocityProjected);
      }
      // The impulse scale is (deltaTime - current speed along direction) times the sphere's mass.
      // For example, moving across direction (dot 0) with deltaTime 0.016 and mass 2 gives an
      // impulse of 0.032 along direction.
      localHorizontalDirection.multiply((deltaTime - angularVelocity.dot(localHorizontalDirection))
          * this.rollingBody.getMass());
      rollingBody.applyCentralImpulse(localHorizontalDirection);
      this.rollDirection.set(rollAngularDirection);
      if (localHorizontalDirection.magnitudeSqr() != 0) {
        activateRollingBody();
      }
    } else {
      // In the air the roll direction is cleared, so updateAction damps the sphere's spin on every
      // axis.
      this.rollDirection.set(0, 0, 0);
    }
    MemoryAllocator.free(localHorizontalDirection);
    MemoryAllocator.free(angularVelocity);
    MemoryAllocator.free(linearVelocityProjected);
    MemoryAllocator.free(rollAngularDirection);
  }

  public final boolean canJump() {
    if (isOnGround() && this.jumpTimer <= 0) {
      return true;
    }
    return false;
  }

  public final void jump() {
    if (this.canJump()) {
      // Restarts the cooldown, 0.35 seconds by default, so a second jump waits at least that long
      // after this one.
      this.jumpTimer = this.jumpDelay;
      {
        Transform characterWorldTrans = MemoryAllocator.allocTransform();
        final Mat4x4 characterWorldMat = MemoryAllocator.allocMat();
        Vec3 upVec = MemoryAllocator.allocVec3();
        this.characterBody.getWorldTransform(characterWorldTrans);
        characterWorldTrans.getMatrix(characterWorldMat);
        characterWorldMat.getAxisY(upVec);
        final RigidBody body = this.rollingBody;
        // jumpImpulse acts as a velocity change: it is multiplied by the sphere's mass and applied
        // along the capsule's current Y axis.
        final float jumpImpulse = this.jumpImpulse * body.getMass();
        body.applyCentralImpulse((new Vec3()).multiply(upVec, jumpImpulse));
        MemoryAllocator.free(characterWorldTrans);
        MemoryAllocator.free(characterWorldMat);
        MemoryAllocator.free(upVec);
        if (jumpImpulse != 0) {
          this.activateRollingBody();
        }
      }
    }
  }

  public final float getJumpImpulse() {
    return jumpImpulse;
  }

  public final void setJumpImpulse(final float jumpImpulse) {
    this.jumpImpulse = jumpImpulse;
  }

  public final float getJumpDelay() {
    return jumpDelay;
  }

  public final void setJumpDelay(final float jumpDelay) {
    this.jumpDelay = jumpDelay;
  }

  public final float getTurnAngle() {
    return turnAngle;
  }

  public final void setTurnAngle(final float turnAngle) {
    // Only a real change raises the flag, and the rotation itself is applied at the next
    // updateAction.
    if (this.turnAngle != turnAngle) {
      this.turnAngle = turnAngle;
      this.turnChanged = true;
    }
  }

  public final boolean isCharacterRolling() {
    return characterRolling;
  }

  public final void setCharacterRolling(final boolean characterRolling) {
    this.characterRolling = characterRolling;
  }

  public final void setRayTestError(final float rayTestError) {
    this.rayTestError = rayTestError;
  }

  public final float getRayTestError() {
    return rayTestError;
  }

  public final Transform getTransform(Transform transform) {
    // In rolling mode the sphere's world transform is reported. Otherwise it is the capsule's
    // transform.
    if (characterRolling) {
      rollingBody.getWorldTransform(transform);
    } else {
      characterBody.getTransform(transform);
    }
    return transform;
  }

  final class ClosestHitCallback implements ITestResultCallback {

    float hitFraction;
    CollisionObject hitObject;
    private CharacterControllerDynamic owner;

    ClosestHitCallback() {
      this.owner = CharacterControllerDynamic.this;
      this.hitFraction = 1;
      this.hitObject = null;
      this.hitPoint = new Vec3();
      this.hitNormal = new Vec3();
    }

    private Vec3 hitNormal;
    final Vec3 hitPoint;

    @Override
    public final float addResult(final TestResult result) {
      final CollisionObject hitCollisionObject;
      // Hits on either of this controller's bodies and on objects without contact response are
      // ignored. Of the rest, only a hit closer than the best so far replaces it.
      if ((hitCollisionObject = result.getHitCollisionObject()) != this.owner.rollingBody
          && hitCollisionObject != owner.characterBody && hitCollisionObject.hasContactResponse()
          && result.getHitFraction() < this.hitFraction) {
        this.hitFraction = result.getHitFraction();
        this.hitObject = hitCollisionObject;
        this.hitPoint.set(result.getHitPoint());
        this.hitNormal.set(result.getHitNormal());
      }
      // Returns the closest fraction found so far, whether or not this result was kept.
      return this.hitFraction;
    }
  }

}
