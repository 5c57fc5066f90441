// Stand-in for GeoTools' IdentityTransform (GeoTools is served by no registry here): the called members only.
package org.geotools.referencing.operation.transform;

import org.geotools.api.referencing.operation.MathTransform;

public class IdentityTransform {

    /**
     * @return a transform that copies each position as it is
     */
    public static MathTransform create(int dimension) {
        return (src, dst) -> {
            dst.x = src.x;
            dst.y = src.y;
            return dst;
        };
    }
}
