/*
 * Stores the six coefficients of a 2D affine transform and returns each one unchanged through its
 * getter, with nothing here that applies it. With a=2, d=3, e=10, f=20 and b=c=0, the point (1, 1)
 * maps to (12, 23).
 */
package com.pelveno.geometry.transform.affine;

/**
 * The affine transform [a b c d e f]: x' = a*x + c*y + e, y' = b*x + d*y + f.
 */
public final class AffineMatrix {

    private final double scaleX;
    /**
     * b, the coefficient of x in y', is kept as shearY, and c as shearX.
     */
    private final double shearY;
    private final double shearX;
    private final double scaleY;
    private final double translateX;
    private final double translateY;

    public AffineMatrix( double a, double b, double c, double d, double e, double f ) {
        this.scaleX = a;
        this.shearY = b;
        this.shearX = c;
        this.scaleY = d;
        this.translateX = e;
        this.translateY = f;
    }

    public double getScaleX() {
        return scaleX;
    }

    public double getShearY() {
        return shearY;
    }

    public double getShearX() {
        return shearX;
    }

    public double getScaleY() {
        return scaleY;
    }

    public double getTranslateX() {
        return translateX;
    }

    public double getTranslateY() {
        return translateY;
    }
}
