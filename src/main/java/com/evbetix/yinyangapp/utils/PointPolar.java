/*
 * A mutable point given as an angle in degrees and a radius, with value equality and a
 * straight-line distance between two points. HiddenPlace uses it with longitude as the angle and
 * latitude as the radius.
 */
package com.evbetix.yinyangapp.utils;

public class PointPolar {
    double degrees;
    double radius;

    public PointPolar(double degrees, double radius) {
        this.degrees = degrees;
        this.radius = radius;
    }
    public boolean equals(Object o) {
        if (this == o) return true; if (o == null || getClass() != o.getClass()) return false;

        PointPolar that = (PointPolar) o;

        if (Double.compare(that.degrees, degrees) != 0) return false;
        return Double.compare(that.radius, radius) == 0;

    }
    /**
     * Mixes the bit pattern of each double the way Double.hashCode does, which matches equals
     * using Double.compare (NaN equals NaN, and 0.0 differs from -0.0).
     */
    public int hashCode() {
        int result;
        long temp;
        temp = Double.doubleToLongBits(degrees);
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(radius);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }
    /**
     * Adds the angle without wrapping, so degrees can go past 360; this changes equals but not
     * distanceFrom.
     */
    public void rotate(double deg) {
        degrees += deg;
    }
    
    public double getDegrees() {
        return degrees;
    }

    public double getRadius() {
        return radius;
    }

    public void setDegrees(double degrees) {
        this.degrees = degrees;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }


    public String toString() {
        return "PointPolar{" +
                "degrees=" + degrees +
                ", radius=" + radius +
                '}';
    }
    public double distanceFrom(PointPolar pp)
    {
        double x = degrees;
        double y = pp.getDegrees();
        double xminusy = y - x;
        double r = radius;
        double s = pp.getRadius();
        // Applies the law of cosines after converting the angle difference to radians. For
        // example, r = s = 1 and 90 degrees apart gives sqrt(2) ≈ 1.414; the order of subtraction
        // does not matter because cos is even.
        double dist = Math.sqrt(r*r + s*s - 2 * r * s * Math.cos(Math.PI * xminusy/180));
        return dist;
    }
    public PointPolar clone()
    {
        return new PointPolar(getDegrees(), getRadius());
    }
}
