/*
 * Holds a 3D transform made of a position, a rotation quaternion, a per-axis scale applied along
 * axes given by a separate scale-rotation quaternion, and a flag that negates all axes. Position,
 * rotation and scale each have a validity flag so that unused parts can be skipped. Setters and
 * the matrix decompositions (setMatrix, setMatrixTRS, setLookAtMatrix) write the fields, and
 * getMatrix, rotate and multiply read them to build a Mat4x4 or move points. Composition uses
 * quaternion arithmetic when no scaling or inversion is involved and otherwise goes through Mat4x4
 * and setMatrix. Most methods borrow temporaries from MemoryAllocator and free them before
 * returning.
 */
package com.ixledex.math;

import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.util.IData;

import java.io.IOException;

import thirdparty.PolarDecomposition;

/**
 * 3D space transformation it includes rotation, scale and position using extra quaternion for scale rotation
 * @details Lookat doesn't support scale or axis inverse transform
 */
public final class Transform implements ITransformable, IData<Transform> {
    
    /**
     * The translation, added to points by multiply only while positionValid is true; getMatrix,
     * equals and hashCode use these values whatever the flag says.
     */
    protected float posX;
    protected float posY;
    protected float posZ;
    
    /**
     * The main rotation quaternion in x, y, z, w order; resets leave it at (0, 0, 0, 1).
     */
    protected float rotX;
    protected float rotY;
    protected float rotZ;
    protected float rotW;
    
    /**
     * Orientation of the axes along which sclX to sclZ apply; getMatrix and rotate turn into this
     * frame, scale, then turn back, and they do so only while scaleValid is true.
     */
    protected float srX;
    protected float srY;
    protected float srZ;
    protected float srW;
    
    protected float sclX;
    protected float sclY;
    protected float sclZ;
    
    /**
     * When true, every axis is negated after rotation; look-at methods reject it, and
     * resetRotation and most setters clear it.
     */
    protected boolean inverseAxis;
    
    /**
     * isIdentity tests only these flags and inverseAxis, not the stored numbers, and write packs
     * them into the trailing flag byte.
     */
    protected boolean positionValid;
    protected boolean rotationValid;
    protected boolean scaleValid;
    
    /**
     * Overwrites each transforms[i] in place with the interpolation from itself toward others[i];
     * this relies on interpolate accepting its own target as t1, and others must have at least as
     * many entries as transforms.
     */
    public final static void slerp(final Transform[] transforms, final Transform[] others, float alpha) {
        int len = transforms.length;
        for(int i = 0; i<len; ++i) {
            Transform tr = transforms[i];
            tr.interpolate(tr, others[i], alpha);
        }
    }
    
    /**
     * Starts as identity, with every validity flag false and inverseAxis false.
     */
    public Transform() {
        setIdentity();
    }
    
    /**
     * read the transform
     * @param input
     * @return the transform
     * @throws IOException
     */
    public final static Transform read(ByteInputStream input) throws IOException {
        // Reads the same order that write emits: three position floats, four rotation, four
        // scale-rotation, three scale, then one flag byte.
        float posX = input.readFloat();
        float posY = input.readFloat();
        float posZ = input.readFloat();
        float rotX = input.readFloat();
        float rotY = input.readFloat();
        float rotZ = input.readFloat();
        float rotW = input.readFloat();
        float srX = input.readFloat();
        float srY = input.readFloat();
        float srZ = input.readFloat();
        float srW = input.readFloat();
        float sclX = input.readFloat();
        float sclY = input.readFloat();
        float sclZ = input.readFloat();
        
        // Bit 1 is inverseAxis, 2 position, 4 rotation, 8 scale; for example a byte of 10 (2 | 8)
        // means position and scale are valid and rotation and inversion are not.
        int temp = input.readByte();
        boolean inverseAxis = (temp & 1) != 0;
        boolean positionValid = (temp & 2) != 0;
        boolean rotationValid = (temp & 4) != 0;
        boolean scaleValid = (temp & 8) != 0;
        
        Transform result = new Transform();
        result.set(posX, posY, posZ, 
                   rotX, rotY, rotZ, rotW,
                   srX,  srY,  srZ,  srW, 
                   sclX, sclY, sclZ,
                   inverseAxis, positionValid, rotationValid, scaleValid);
        return result;
    }
    
    public final void write(ByteOutputStream output) throws IOException {
        output.writeFloat(posX);
        output.writeFloat(posY);
        output.writeFloat(posZ);
        output.writeFloat(rotX);
        output.writeFloat(rotY);
        output.writeFloat(rotZ);
        output.writeFloat(rotW);
        
        output.writeFloat(srX);
        output.writeFloat(srY);
        output.writeFloat(srZ);
        output.writeFloat(srW);
        
        output.writeFloat(sclX);
        output.writeFloat(sclY);
        output.writeFloat(sclZ);
        
        // Packs the flags with the same bit values that read decodes, so the two methods must be
        // changed together.
        int temp = isInverseAxis()?1:0;
        temp = temp | (hasPosition()?2:0);
        temp = temp | (hasRotation()?4:0);
        temp = temp | (hasScale()?8:0);
        
        output.writeByte((byte)temp);
    }
    
    /**
     * set transform attributes
     */
    protected final void set(float posX, float posY, float posZ, 
                             float rotX, float rotY, float rotZ, float rotW, 
                             float srX, float srY, float srZ, float srW, 
                             float sclX, float sclY, float sclZ, 
                             boolean inverseAxis, boolean positionValid, boolean rotationValid, boolean scaleValid) {
        // Stores every value exactly as given; the validity flags are not recomputed from the
        // numbers, so callers must pass flags that match them.
        this.posX = posX;
        this.posY = posY;
        this.posZ = posZ;
        
        this.rotX = rotX;
        this.rotY = rotY;
        this.rotZ = rotZ;
        this.rotW = rotW;
        
        this.srX = srX;
        this.srY = srY;
        this.srZ = srZ;
        this.srW = srW;
        
        this.sclX = sclX;
        this.sclY = sclY;
        this.sclZ = sclZ;
        
        this.inverseAxis = inverseAxis;
        
        this.positionValid = positionValid;
        this.rotationValid = rotationValid;
        this.scaleValid = scaleValid;
    }
    
    @Override
    public final String toString() {
        // Prints position, inverseAxis, rotation, scale rotation and scale in that order; the
        // validity flags are not shown.
        return String.format("Transform(\n"
                           + "\t%.4f\t%.4f\t%.4f\n"
                           + "\t%s\n"
                           + "\t%.4f\t%.4f\t%.4f\t%.4f\n"
                           + "\t%.4f\t%.4f\t%.4f\t%.4f\n"
                           + "\t%.4f\t%.4f\t%.4f\n"
                           + ")", posX, posY, posZ, 
                                  Boolean.toString(inverseAxis),
                                  
                                  rotX, rotY, rotZ, rotW,
                                  
                                  srX, srY, srZ, srW,
                                  
                                  sclX, sclY, sclZ);
    }
    
    @Override
    public final Transform clone() {
        // Components whose flag is false are not copied, so the clone keeps the identity defaults
        // from its constructor for them instead of the source's stored values.
        Transform q = new Transform();
        if(positionValid) {
            q.posX = posX;
            q.posY = posY;
            q.posZ = posZ;
        }
        q.positionValid = positionValid;
        q.inverseAxis = inverseAxis;
        if(rotationValid) {
            q.rotX = rotX;
            q.rotY = rotY;
            q.rotZ = rotZ;
            q.rotW = rotW;
        }
        q.rotationValid = rotationValid;
        if(scaleValid) {
            q.srX  = srX;
            q.srY  = srY;
            q.srZ  = srZ;
            q.srW  = srW;
            
            q.sclX = sclX;
            q.sclY = sclY;
            q.sclZ = sclZ;
        }
        q.scaleValid = scaleValid;
        return q;
    }

    @Override
    public final boolean equals(Object o) {
        if(this == o)
            return true;
        // getClass comparison rather than instanceof; the class is final, so both amount to the
        // same test.
        if((o == null) || (getClass() != o.getClass()))
            return false;
        Transform t = (Transform)o;
        // Compares all fourteen floats and inverseAxis with !=, so 0.0f and -0.0f count as equal
        // and NaN never does; the three validity flags take no part.
        if((posX != t.posX) || (posY != t.posY) || (posZ != t.posZ) || (inverseAxis != t.inverseAxis))
            return false;
        if((rotX != t.rotX) || (rotY != t.rotY) || (rotZ != t.rotZ) || (rotW != t.rotW))
            return false;
        if((srX != t.srX) || (srY != t.srY) || (srZ != t.srZ) || (srW != t.srW))
            return false;
        if((sclX != t.sclX) || (sclY != t.sclY) || (sclZ != t.sclZ))
            return false;
        return true;
    }
    
    @Override
    public final int hashCode() {
        // Adding 0.0f folds -0.0f into 0.0f, matching equals.
        int h = inverseAxis ? 1 : 0;
        float[] v = {posX, posY, posZ, rotX, rotY, rotZ, rotW, srX, srY, srZ, srW, sclX, sclY, sclZ};
        for(float f : v)
            h = 31 * h + Float.floatToIntBits(f + 0.0f);
        return h;
    }
    
    /**
     * reset position, rotation and scale
     */
    public final Transform setIdentity() {
        // resetRotation also clears inverseAxis, so after this call isIdentity returns true.
        resetPosition();
        resetRotation();
        resetScale();
        return this;
    }
    
    /**
     * reset position
     */
    private final void resetPosition() {
        posX = posY = posZ = 0.0f;
        positionValid = false;
    }
    
    /**
     * reset rotation
     */
    private final void resetRotation() {
        rotX = rotY = rotZ = rotW = 0.0f;
        // The quaternion becomes identity (0, 0, 0, 1).
        rotW = 1.0f;
        rotationValid = false;
        inverseAxis = false;
    }
    
    /**
     * reset scaling
     */
    private final void resetScale() {
        srX = srY = srZ = srW = 0.0f;
        srW = 1.0f;
        // Scale goes to one on every axis and the scale rotation to identity, so the stored values
        // mean no scaling even if scaleValid were set again later.
        sclX = sclY = sclZ = 1.0f;
        scaleValid = false;
    }
    
    @Override
    public final Transform set(Transform t) {
        // Copies every field and flag, including values stored under a false flag, unlike clone.
        posX = t.posX;
        posY = t.posY;
        posZ = t.posZ;
        positionValid = t.positionValid;
        inverseAxis   = t.inverseAxis;
        rotX = t.rotX;
        rotY = t.rotY;
        rotZ = t.rotZ;
        rotW = t.rotW;
        rotationValid = t.rotationValid;
        srX = t.srX;
        srY = t.srY;
        srZ = t.srZ;
        srW = t.srW;
        
        sclX = t.sclX;
        sclY = t.sclY;
        sclZ = t.sclZ;
        scaleValid = t.scaleValid;
        return this;
    }
    
    /**
     * convert matrix into quaternion transform
     * @param transform
     * @return this
     */
    public final Transform setMatrix(Mat4x4 transform) {
        // decomp_affine receives this transform as its output, and resetScaleIfUnit then turns a
        // scale of one on every axis into the reset state with scaleValid false.
        PolarDecomposition.decomp_affine(transform, this);
        resetScaleIfUnit();
        return this;
    }
    
    /**
     * simple rebuilding of transformation with no scale rotation support
     * TRS
     * @param transform
     * @return this
     */
    public final Transform setMatrixTRS(Mat4x4 transform) {
        // temp first receives the translation and is then reused for the scale, so the position
        // has to be copied out before getRotationAndScale runs.
        Vec3 temp = MemoryAllocator.allocVec3();
        Quat tempQ = MemoryAllocator.allocQuat();
        
        //position
        transform.getTranslationWorld(temp);
        posX = temp.x;
        posY = temp.y;
        posZ = temp.z;
        // An exact zero translation leaves positionValid false, so multiply and isIdentity skip
        // it.
        positionValid = !temp.isZeroVector();
        
        //extract rotation
        transform.getRotationAndScale(tempQ, temp);
        rotX = tempQ.x;
        rotY = tempQ.y;
        rotZ = tempQ.z;
        rotW = tempQ.w;
        rotationValid = !tempQ.isIdentity();
        inverseAxis = false;
        
        //adjust the transform scale
        srX = srY = srZ = 0.0f;
        srW = 1.0f;
        sclX = temp.x;
        sclY = temp.y;
        sclZ = temp.z;
        // scaleValid is set from the exact unit test first, and resetScaleIfUnit then also clears
        // it when each factor passes MathFunc.isOneScale, which can happen for values near one.
        scaleValid = !temp.isUnitVector();
        resetScaleIfUnit();
        
        //release the variables
        MemoryAllocator.free(temp);
        MemoryAllocator.free(tempQ);
        return this;
    }
    
    /**
     * Used after both matrix decompositions, so scales that count as one never leave scaleValid
     * set.
     */
    private void resetScaleIfUnit() {
        //reset the transform scale if it is unit
        if(MathFunc.isOneScale(sclX) && 
           MathFunc.isOneScale(sclY) && 
           MathFunc.isOneScale(sclZ)) {
            resetScale();
        }
    }
    
    /**
     * convert matrix into look at quaternion transform
     * @param transform
     * @return this
     */
    public final Transform setLookAtMatrix(Mat4x4 transform) {
        Vec3 temp = MemoryAllocator.allocVec3();
        Quat tempQ = MemoryAllocator.allocQuat();
        // Takes rotation and position from the matrix through its look-at accessors rather than a
        // general decomposition; scale and inversion are cleared afterwards, so the getLookAt
        // methods accept the result.
        transform.getLookAtRotation(tempQ);
        transform.getLookAtPosition(temp);
        
        //position
        posX = temp.x;
        posY = temp.y;
        posZ = temp.z;
        positionValid = !temp.isZeroVector();
        
        //rotation
        inverseAxis = false;
        rotX = tempQ.x;
        rotY = tempQ.y;
        rotZ = tempQ.z;
        rotW = tempQ.w;
        rotationValid = !tempQ.isIdentity();
        resetScale();
        
        MemoryAllocator.free(temp);
        MemoryAllocator.free(tempQ);
        return this;
    }
    
    @Deprecated
    public final Transform setRotationAroundPivot(Vec3 pivot, Vec3 axis, float angleRad) {
        // Sets the rotation to the given axis and angle, and sets the position to the offset
        // between the pivot and its rotated image, computed by subtract, so that rotating about
        // the origin and then translating keeps the pivot in place.
        Vec3 temp = MemoryAllocator.allocVec3();
        Quat q = MemoryAllocator.allocQuat();
        q.setAxisAngle(axis, angleRad);
        
        rotX = q.x;
        rotY = q.y;
        rotZ = q.z;
        rotW = q.w;
        rotationValid = !q.isIdentity();
        inverseAxis   = false;
        
        //new pivot
        q.rotate(temp, pivot);
        temp.subtract(pivot, temp);
        posX = temp.x;
        posY = temp.y;
        posZ = temp.z;
        positionValid = !temp.isZeroVector();
        resetScale();
        
        MemoryAllocator.free(temp);
        MemoryAllocator.free(q);
        return this;
    }
    
    @Deprecated
    public final Transform setRotationAroundPivot(Quat prevRot, Vec3 pivot, Vec3 axis, float angleRad) {
        Vec3 temp = MemoryAllocator.allocVec3();
        Vec3 temp2 = MemoryAllocator.allocVec3();
        Quat q = MemoryAllocator.allocQuat();
        q.setAxisAngle(axis, angleRad);
        
        rotX = q.x;
        rotY = q.y;
        rotZ = q.z;
        rotW = q.w;
        rotationValid = !q.isIdentity();
        inverseAxis   = false;
        
        //new pivot
        prevRot.rotateTransposed(temp2, pivot);
        q.rotate(temp, temp2);
        temp2.subtract(temp);
        prevRot.rotate(temp2, temp2);
        
        posX = temp2.x;
        posY = temp2.y;
        posZ = temp2.z;
        positionValid = !temp2.isZeroVector();
        resetScale();
        
        MemoryAllocator.free(temp);
        MemoryAllocator.free(temp2);
        MemoryAllocator.free(q);
        return this;
    }
    
    @Deprecated
    public final Transform setRotationAroundPivot(Mat4x4 parent, Vec3 pivot, Vec3 axis, float angleRad) {
        Vec3 temp  = MemoryAllocator.allocVec3();
        Vec3 temp2 = MemoryAllocator.allocVec3();
        Quat q = MemoryAllocator.allocQuat();
        q.setAxisAngle(axis, angleRad);
        
        rotX = q.x;
        rotY = q.y;
        rotZ = q.z;
        rotW = q.w;
        rotationValid = !q.isIdentity();
        inverseAxis   = false;
        
        //new pivot
        parent.transformTransposed(temp2, pivot);
        q.rotate(temp, temp2);
        temp2.subtract(temp);
        parent.transform(temp2, temp2);
        
        posX = temp2.x;
        posY = temp2.y;
        posZ = temp2.z;
        positionValid = !temp2.isZeroVector();
        resetScale();
        
        MemoryAllocator.free(temp);
        MemoryAllocator.free(temp2);
        MemoryAllocator.free(q);
        return this;
    }
    
    /**
     * Interpolate two numeric transformation
     * @param t1
     * @param t2
     * @param alpha
     * @return this
     */
    @Override
    public final Transform interpolate(Transform t1, Transform t2, float alpha) {
        // Both flags are read before any field is written, so the result is the same when this is
        // t1 or t2, as in the static slerp; an endpoint whose flag is false still contributes its
        // stored fields.
        boolean isRot = t1.rotationValid || t2.rotationValid;
        boolean isScl = t1.scaleValid || t2.scaleValid;
        
        Quat q1 = MemoryAllocator.allocQuat();
        Quat q2 = MemoryAllocator.allocQuat();
        // positional interpolation
        if(t1.positionValid || t2.positionValid) {
            posX = Interpolator.interpolate(t1.posX, t2.posX, alpha);
            posY = Interpolator.interpolate(t1.posY, t2.posY, alpha);
            posZ = Interpolator.interpolate(t1.posZ, t2.posZ, alpha);
            positionValid = true;
        } else if(positionValid) {
            resetPosition();
        }
        // The flag cannot be blended, so it switches at the midpoint: alpha 0.5 still gives t1's
        // value and 0.51 gives t2's.
        inverseAxis = alpha <= 0.5f?t1.inverseAxis:t2.inverseAxis;
        // rotation interpolation
        if(isRot) {
            q1.set(t1.rotX, t1.rotY, t1.rotZ, t1.rotW);
            // q2 is set inside the call, after q1 has already been loaded from t1.
            q1.slerp(q1, q2.set(t2.rotX, t2.rotY, t2.rotZ, t2.rotW), alpha);
            rotX = q1.x;
            rotY = q1.y;
            rotZ = q1.z;
            rotW = q1.w;
            rotationValid = true;
        } else if(rotationValid) {
            // resetRotation also clears inverseAxis, so the value chosen above is restored.
            boolean inv = inverseAxis;
            resetRotation();
            inverseAxis = inv;
        }
        //scale interpolation
        if(isScl) {
            // The scale rotation is slerped like the main rotation, and the three scale factors
            // are interpolated one by one with the same alpha.
            q1.set(t1.srX, t1.srY, t1.srZ, t1.srW);
            q2.set(t2.srX, t2.srY, t2.srZ, t2.srW);
            q1.slerp(q1, q2, alpha);
            srX = q1.x;
            srY = q1.y;
            srZ = q1.z;
            srW = q1.w;
            
            sclX = Interpolator.interpolate(t1.sclX, t2.sclX, alpha);
            sclY = Interpolator.interpolate(t1.sclY, t2.sclY, alpha);
            sclZ = Interpolator.interpolate(t1.sclZ, t2.sclZ, alpha);
            scaleValid = true;
        } else if(scaleValid) {
            resetScale();
        }
        MemoryAllocator.free(q1);
        MemoryAllocator.free(q2);
        return this;
    }
    
    /**
     * transform a point
     * @param out
     * @param inPoint
     * @return transformed vector
     */
    public final Vec3 multiply(Vec3 out, Vec3 inPoint) {
        // scale and rotate the point
        rotate(out, inPoint);
        // additional position
        if(positionValid) {
            out.x += posX; 
            out.y += posY; 
            out.z += posZ;
        }
        return out;
    }
    
    /**
     * Scales the point along the scale-rotation axes (turn in, multiply per axis, turn back), then
     * applies the main rotation, then negates when inverseAxis is set; for scale (2, 1, 1) with
     * identity rotations and inversion, (1, 1, 1) becomes (-2, -1, -1). It uses new Quat and Vec3
     * objects rather than MemoryAllocator.
     */
    public final Vec3 rotate(Vec3 out, Vec3 inPoint) {
        // the current point
        out.set(inPoint);
        // scaling
        if(scaleValid) {
            Quat sri = new Quat(srX, srY, srZ, srW);
            Vec3 s = new Vec3(sclX, sclY, sclZ);
            sri.rotateTransposed(out, out);
            out.multiply(s);
            sri.rotate(out, out);
        }
        // rotation - final
        if(rotationValid) {
            new Quat(rotX, rotY, rotZ, rotW).rotate(out, out);
        }
        // inverter axis
        if(this.inverseAxis)
            out.multiply(-1.0f);
        return out;
    }
    
    /**
     * Adds positions component by component without rotating either one, multiplies the rotations
     * as t1 times t2, and multiplies the scales per axis, so scales (2, 1, 1) and (3, 1, 1) give
     * (6, 1, 1).
     */
    public final Transform add(Transform t1, Transform t2) {
        posX = t1.posX + t2.posX;
        posY = t1.posY + t2.posY;
        posZ = t1.posZ + t2.posZ;
        positionValid = t1.positionValid || t2.positionValid;
        
        Quat r = new Quat(t1.rotX, t1.rotY, t1.rotZ, t1.rotW);
        r.multiply(r, new Quat(t2.rotX, t2.rotY, t2.rotZ, t2.rotW));
        rotX = r.x;
        rotY = r.y;
        rotZ = r.z;
        rotW = r.w;
        rotationValid = t1.rotationValid || t2.rotationValid;
        
        inverseAxis = false;
        
        // scale rotations are reset, not combined
        sclX = t1.sclX *  t2.sclX;
        sclY = t1.sclY *  t2.sclY;
        sclZ = t1.sclZ *  t2.sclZ;
        scaleValid = t1.scaleValid || t2.scaleValid;
        srX = srY = srZ = 0.0f;
        srW = 1.0f;
        return this;
    }
    
    public final Transform multiply(Transform t1, Transform t2) {
        // Inversion or scaling on t1 cannot be expressed by the quaternion formulas below, so
        // those cases multiply the matrices and decompose the result; t2's scale alone can be
        // carried over, so it does not force this path.
        if(t1.inverseAxis || t1.scaleValid || t2.inverseAxis) {
            Mat4x4 mat = MemoryAllocator.allocMat();
            mat.setIdentity();
            
            t2.getMatrix(mat);
            multiply(t1, mat);
            
            MemoryAllocator.free(mat);
        } else {
            Quat r = MemoryAllocator.allocQuat();
            Quat sri = MemoryAllocator.allocQuat();
            Vec3 v = MemoryAllocator.allocVec3();
            r.set(t1.rotX, t1.rotY, t1.rotZ, t1.rotW);
            sri.set(t2.rotX, t2.rotY, t2.rotZ, t2.rotW);
            v.set(t2.posX, t2.posY, t2.posZ);
            r.rotate(v, v);
            // Position is t1's position plus t2's position rotated by t1's rotation; with identity
            // rotations, (1, 2, 3) and (4, 0, 0) give (5, 2, 3).
            posX = t1.posX + v.x;
            posY = t1.posY + v.y;
            posZ = t1.posZ + v.z;
            positionValid = t1.positionValid || t2.positionValid;
            r.multiply(r, sri);
            rotX = r.x;
            rotY = r.y;
            rotZ = r.z;
            rotW = r.w;
            rotationValid = t1.rotationValid || t2.rotationValid;
            
            inverseAxis = false;
            
            // scale is taken from the second transform
            sclX = t2.sclX;
            sclY = t2.sclY;
            sclZ = t2.sclZ;
            srX = t2.srX;
            srY = t2.srY;
            srZ = t2.srZ;
            srW = t2.srW;
            scaleValid = t2.scaleValid;
            
            MemoryAllocator.free(r);
            MemoryAllocator.free(sri);
            MemoryAllocator.free(v);
        }
        return this;
    }
    
    /**
     * Builds t's matrix, combines it with mat2 through multiply3x4, and decomposes the product
     * back into this transform, so any shear the product holds is left to setMatrix to handle.
     */
    public final Transform multiply(Transform t, Mat4x4 mat2) {
        Mat4x4 mat = MemoryAllocator.allocMat();
        t.getMatrix(mat);
        mat.multiply3x4(mat, mat2);
        setMatrix(mat);
        MemoryAllocator.free(mat);
        return this;
    }
    
    /**
     * Same as the overload above with the matrix on the left.
     */
    public final Transform multiply(Mat4x4 mat1, Transform t) {
        Mat4x4 mat = MemoryAllocator.allocMat();
        t.getMatrix(mat);
        mat.multiply3x4(mat1, mat);
        setMatrix(mat);
        MemoryAllocator.free(mat);
        return this;
    }
    
    public final Transform multiplyInverse(Transform t1, Transform t2) {
        // This computes t1 times the inverse of t2, and scaling on either side needs the full
        // matrix inverse, so any scale or inversion sends the work through Mat4x4.
        if(t1.inverseAxis || t1.scaleValid || t2.inverseAxis || t2.scaleValid) {
            Mat4x4 mat = MemoryAllocator.allocMat();
            Mat4x4 inv = MemoryAllocator.allocMat();
            t1.getMatrix(mat);
            t2.getMatrix(inv);
            inv.inverse(inv);
            mat.multiply3x4(mat, inv);
            setMatrix(mat);
            MemoryAllocator.free(mat);
            MemoryAllocator.free(inv);
        } else {
            Quat r = MemoryAllocator.allocQuat();
            Quat inv = MemoryAllocator.allocQuat();
            Vec3 v = MemoryAllocator.allocVec3();
            r.set(t1.rotX, t1.rotY, t1.rotZ, t1.rotW);
            inv.set(t2.rotX, t2.rotY, t2.rotZ, t2.rotW);
            // The inverse of t2 has rotation r2 inverse and position r2 inverse times -p2; that is
            // then carried through t1, so with identity rotations p1 (5, 0, 0) and p2 (2, 0, 0)
            // give (3, 0, 0).
            v.set(-t2.posX, -t2.posY, -t2.posZ);
            // inverse
            inv.invert();
            inv.rotate(v, v);
            // inverse operation
            r.rotate(v, v);
            posX = t1.posX + v.x;
            posY = t1.posY + v.y;
            posZ = t1.posZ + v.z;
            positionValid = t1.positionValid || t2.positionValid;
            r.multiply(r, inv);
            rotX = r.x;
            rotY = r.y;
            rotZ = r.z;
            rotW = r.w;
            rotationValid = t1.rotationValid || t2.rotationValid;
            
            inverseAxis = false;
            // The quaternion path produces no scale, because neither input had one.
            resetScale();
            
            MemoryAllocator.free(r);
            MemoryAllocator.free(inv);
            MemoryAllocator.free(v);
        }
        return this;
    }
    
    /**
     * Computes the inverse of t1 times t2; only t1's scale forces the matrix path, because t2's
     * scale is copied unchanged in the quaternion path.
     */
    public final Transform inverseMultiply(Transform t1, Transform t2) {
        if(t1.inverseAxis || t1.scaleValid || t2.inverseAxis) {
            Mat4x4 mat = MemoryAllocator.allocMat();
            Mat4x4 inv = MemoryAllocator.allocMat();
            t1.getMatrix(mat);
            t2.getMatrix(inv);
            mat.inverse(mat);
            mat.multiply3x4(mat, inv);
            setMatrix(mat);
            MemoryAllocator.free(mat);
            MemoryAllocator.free(inv);
        } else {
            Quat r = MemoryAllocator.allocQuat();
            Quat r2 = MemoryAllocator.allocQuat();
            Vec3 pos1 = MemoryAllocator.allocVec3();
            Vec3 pos2 = MemoryAllocator.allocVec3();
            
            r.set(t1.rotX, t1.rotY, t1.rotZ, t1.rotW);// B
            pos1.set(-t1.posX, -t1.posY, -t1.posZ);
            r.invert();// B'
            
            r2.set(t2.rotX, t2.rotY, t2.rotZ, t2.rotW);// A
            pos2.set(t2.posX, t2.posY, t2.posZ);
            
            // With identity rotations, p1 (1, 1, 0) and p2 (3, 1, 0) give a position of (2, 0, 0).
            pos1.add(pos1, pos2);// -B+A
            r.rotate(pos1, pos1);// B'(-B+A)
            posX = pos1.x;
            posY = pos1.y;
            posZ = pos1.z;
            positionValid = t1.positionValid || t2.positionValid;
            
            r.multiply(r, r2);
            
            rotX = r.x;
            rotY = r.y;
            rotZ = r.z;
            rotW = r.w;
            rotationValid = t1.rotationValid || t2.rotationValid;
            
            inverseAxis = false;
            
            // scale is taken from the second transform
            sclX = t2.sclX;
            sclY = t2.sclY;
            sclZ = t2.sclZ;
            srX = t2.srX;
            srY = t2.srY;
            srZ = t2.srZ;
            srW = t2.srW;
            scaleValid = t2.scaleValid;
            
            MemoryAllocator.free(r);
            MemoryAllocator.free(r2);
            MemoryAllocator.free(pos1);
            MemoryAllocator.free(pos2);
        }
        return this;
    }
    
    /**
     * Returns mat2 times t1's matrix in out; when t1 is null or identity it copies mat2 into out,
     * unless they are the same object; when mat2 is null it returns t1's matrix alone, or null if
     * t1 is also null or identity.
     */
    public final static Mat4x4 multiply(Mat4x4 out, Mat4x4 mat2, Transform t1) {
        if(t1 != null && !t1.isIdentity()) {
            if(mat2 != null) {
                Mat4x4 temp = MemoryAllocator.allocMat();
                t1.getMatrix(temp);
                out.multiply3x4(mat2, temp);
                MemoryAllocator.free(temp);
            } else {
                t1.getMatrix(out);
                return out;
            }
        } else if(mat2 == null) {
            return null;
        } else if(out != mat2) out.set(mat2);
        return out;
    }
    
    /**
     * check transform is empty
     * @return boolean is identity
     */
    public final boolean isIdentity() {
        return !positionValid && !rotationValid && !scaleValid && !inverseAxis;
    }
    
    /**
     * transform into matrix
     * @param out the output matrix
     * @return the matrix
     */
    public final Mat4x4 getMatrix(Mat4x4 out) {
        // The translation is written first, and the rotation and scale code below only changes the
        // 3x3 part and the entries set explicitly, so it survives.
        Vec3 temp = MemoryAllocator.allocVec3();
        Quat tq = MemoryAllocator.allocQuat();
        
        temp.set(posX, posY, posZ);
        out.setTranslationWorld(temp);
        
        // basic rotation transform
        tq.set(rotX, rotY, rotZ, rotW);
        
        // rotate is inverse
        if(inverseAxis) {
            // With inversion the 3x3 part starts as negative identity and the rotation is applied
            // onto it instead of replacing it.
            out.setIdentity3x3();
            out.scale3x3(Vec3.MINUS_ONE);
            
            out.rotate(tq);
        } else {
            // set the rotation
            out.setRotation(tq);
        }
        
        // Forces these entries to zero and m[15] to one, so whatever out held before does not leak
        // into the affine result.
        out.m[3] = out.m[7] = out.m[11] = 0.0f;
        out.m[15] = 1.0f;
        
        // scaling matrix
        if(scaleValid) {
            // Scale is applied between the scale rotation and its conjugate, matching the turn-in,
            // scale, turn-back order used by rotate.
            temp.set(sclX, sclY, sclZ);
            tq.set(srX, srY, srZ, srW);
            out.rotate(tq);
            out.scale3x3(temp);
            out.rotate(tq.conjugate());
        }
        
        MemoryAllocator.free(temp);
        MemoryAllocator.free(tq);
        return out;
    }
    
    /**
     * output matrix in look at transform
     * @param out
     * @return matrix in look at algorithm
     */
    public final Mat4x4 getLookAtMatrix(Mat4x4 out) {
        // Throws IllegalArgumentException when inversion or scaling is present, because a look-at
        // matrix carries only rotation and position.
        checkLookAtSupported();
        
        Vec3 temp = MemoryAllocator.allocVec3();
        Quat tq = MemoryAllocator.allocQuat();
        temp.set(posX, posY, posZ);
        tq.set(rotX, rotY, rotZ, rotW);
        
        out.lookAt(tq, temp);
        
        MemoryAllocator.free(temp);
        MemoryAllocator.free(tq);
        return out;
    }
    
    /**
     * Like the other look-at accessors, it hands the stored rotation to Quat to derive a basis
     * vector and throws under the same conditions as getLookAtMatrix.
     */
    public final Vec3 getLookAtLeft(Vec3 out) {
        checkLookAtSupported();
        Quat q = MemoryAllocator.allocQuat();
        q.set(rotX, rotY, rotZ, rotW);
        q.getLookAtLeft(out);
        MemoryAllocator.free(q);
        return out;
    }
    
    public final Vec3 getLookAtUp(Vec3 out) {
        checkLookAtSupported();
        Quat q = MemoryAllocator.allocQuat();
        q.set(rotX, rotY, rotZ, rotW);
        q.getLookAtUp(out);
        MemoryAllocator.free(q);
        return out;
    }
    
    public final Vec3 getLookAtForward(Vec3 out) {
        checkLookAtSupported();
        Quat q = MemoryAllocator.allocQuat();
        q.set(rotX, rotY, rotZ, rotW);
        q.getLookAtForward(out);
        MemoryAllocator.free(q);
        return out;
    }
    
    private final void checkLookAtSupported() {
        if(inverseAxis || scaleValid)
            throw new IllegalArgumentException("Look at don't support scaling or axis inversion");
    }
    
    /**
     * Passing null or an exact zero vector clears positionValid and zeroes the stored position.
     */
    public final Transform setPosition(Vec3 policy) {
        positionValid = policy != null && !policy.equals(Vec3.ZERO);
        if(positionValid) {
            posX = policy.x;
            posY = policy.y;
            posZ = policy.z;
        } else {
            posX = 0.0f;
            posY = 0.0f;
            posZ = 0.0f;
        }
        return this;
    }
    
    public final Transform setInverseAxis(boolean inverse) {
        inverseAxis = inverse;
        return this;
    }
    
    public final Transform setRotation(Quat quat) {
        // Passing null or an identity quaternion clears rotationValid and stores identity;
        // inverseAxis is left unchanged.
        rotationValid = quat != null && !quat.isIdentity();
        if(rotationValid) {
            rotX = quat.x;
            rotY = quat.y;
            rotZ = quat.z;
            rotW = quat.w;
        } else {
            rotX = 0.0f;
            rotY = 0.0f;
            rotZ = 0.0f;
            rotW = 1.0f;
        }
        return this;
    }
    
    /**
     * Does not touch scaleValid, so the stored value takes effect only once setScale stores a
     * scale other than one; setScale with one or null resets it to identity again, so call it
     * before this.
     */
    public final Transform setScaleRotate(Quat quat) {
        if(quat != null) {
            srX = quat.x;
            srY = quat.y;
            srZ = quat.z;
            srW = quat.w;
        } else {
            srX = 0.0f;
            srY = 0.0f;
            srZ = 0.0f;
            srW = 1.0f;
        }
        return this;
    }
    
    public final Transform setScale(Vec3 scale) {
        // Any scale other than exactly (1, 1, 1) is stored as given, with no isOneScale tolerance,
        // unlike the matrix setters.
        scaleValid = scale != null && !scale.equals(Vec3.ONE);
        if(scaleValid) {
            sclX = scale.x;
            sclY = scale.y;
            sclZ = scale.z;
        } else {
            resetScale();
        }
        return this;
    }
    
    public final Vec3 getPosition(Vec3 out) {
        out.set(posX, posY, posZ);
        return out;
    }
    
    public final boolean isInverseAxis() {
        return inverseAxis;
    }
    
    public final Quat getRotation(Quat out) {
        out.set(rotX, rotY, rotZ, rotW);
        return out;
    }
    
    public final Quat getScaleRotate(Quat out) {
        out.set(srX, srY, srZ, srW);
        return out;
    }
    
    public final Vec3 getScale(Vec3 out) {
        out.set(sclX, sclY, sclZ);
        return out;
    }
    
    public final boolean hasPosition() {
        return positionValid;
    }
    
    public final boolean hasRotation() {
        return rotationValid;
    }
    
    public final boolean hasScale() {
        return scaleValid;
    }
    
    /***************************** Interfaces ***************************/
    @Override
    public final Transform getTransform(Transform out) {
        // Copies this transform into out and returns it.
        return out.set(this);
    }

    @Override
    public final void setTransform(Transform out) {
        set(out);
    }
    
    @Override
    public final void transform(Transform p) {
        // Replaces this transform with this times p, using the rules of multiply(Transform,
        // Transform).
        multiply(this, p);
    }
}
