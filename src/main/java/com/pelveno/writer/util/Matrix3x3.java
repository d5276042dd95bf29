/*
 * A 2D affine transform stored as a row-major nine-float array laid out as a b 0 / c d 0 / e f 1.
 * The constructors fill the six free entries from raw values or from an AffineMatrix. toAffine
 * reads those entries back in the same order, and copy and clone return a matrix with its own
 * array.
 */
package com.pelveno.writer.util;

import com.pelveno.geometry.transform.affine.AffineMatrix;

public final class Matrix3x3 implements Cloneable {

    // set default matrix to identity
    static final float IDENTITY[] = new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 };

    private final float values[] = new float[IDENTITY.length];

    // a b 0
    // c d 0
    // e f 1
    /** Creates a new instance with identity matrix */
    public Matrix3x3() {
        // Starting from identity gives the fixed third column its 0, 0, 1.
        System.arraycopy( IDENTITY, 0, values, 0, IDENTITY.length );
    }

    /** Creates a new instance with given matrix */
    public Matrix3x3( float a, float b, float c, float d, float e, float f ) {
        this.values[0] = a;
        this.values[1] = b;

        this.values[3] = c;
        this.values[4] = d;

        this.values[6] = e;
        this.values[7] = f;
        // Entries 2 and 5 keep the array's default 0. Entry 8 must be set by hand because this
        // constructor does not copy IDENTITY.
        this.values[8] = 1;
    }

    /** Creates a new instance with given matrix */
    public Matrix3x3( AffineMatrix matrix ) {
        System.arraycopy( IDENTITY, 0, values, 0, IDENTITY.length );
        // Shear Y goes to b and shear X to c, matching the a b / c d layout; a pure scale of 2
        // stores 2,0,0,2,0,0.
        this.values[0] = (float) matrix.getScaleX();
        this.values[1] = (float) matrix.getShearY();
        this.values[3] = (float) matrix.getShearX();
        this.values[4] = (float) matrix.getScaleY();
        this.values[6] = (float) matrix.getTranslateX();
        this.values[7] = (float) matrix.getTranslateY();
    }

    /**
     * @return AffineMatrix the transformation
     */
    public AffineMatrix toAffine() {
        return new AffineMatrix( values[0], values[1], values[3], values[4], values[6], values[7] );
    }

    /** Copy this */
    public Matrix3x3 copy() {
        Matrix3x3 result = new Matrix3x3();
        // All nine entries are copied into the new matrix's own array, so changing the copy never
        // touches this one.
        System.arraycopy( values, 0, result.values, 0, 9 );
        return result;
    }

    @Override
    public Object clone() {
        return this.copy();
    }

    @Override
    public String toString() {
        // Prints only the six free entries in a,b,c,d,e,f order; identity prints
        // [1.0,0.0,0.0,1.0,0.0,0.0].
        StringBuffer result = new StringBuffer();
        result.append( "[" );
        result.append( values[0] + "," );
        result.append( values[1] + "," );
        result.append( values[3] + "," );
        result.append( values[4] + "," );
        result.append( values[6] + "," );
        result.append( values[7] + "]" );
        return result.toString();
    }
}
