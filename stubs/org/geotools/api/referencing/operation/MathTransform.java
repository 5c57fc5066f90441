// Stand-in for GeoTools' MathTransform (GeoTools is served by no registry here): the called members only.
package org.geotools.api.referencing.operation;

import org.geotools.geometry.Position2D;

/**
 * Transforms positions from one coordinate reference system to another.
 */
public interface MathTransform {

    /**
     * Writes the transformed src into dst, which may be src itself, and returns dst.
     */
    Position2D transform(Position2D src, Position2D dst) throws TransformException;
}
