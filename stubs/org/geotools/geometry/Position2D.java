// Stand-in for GeoTools' Position2D (GeoTools is served by no registry here): the called members only.
package org.geotools.geometry;

/**
 * A two-dimensional position.
 */
public class Position2D {

    public double x;
    public double y;

    public Position2D(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
