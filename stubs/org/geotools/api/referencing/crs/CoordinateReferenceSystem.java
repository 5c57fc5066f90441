// Stand-in for GeoTools' CoordinateReferenceSystem (GeoTools is served by no registry here):
// it holds the proj4j system that does the work.
package org.geotools.api.referencing.crs;

/**
 * A coordinate reference system, backed by proj4j.
 */
public class CoordinateReferenceSystem {

    private final org.locationtech.proj4j.CoordinateReferenceSystem proj;

    public CoordinateReferenceSystem(org.locationtech.proj4j.CoordinateReferenceSystem proj) {
        this.proj = proj;
    }

    public org.locationtech.proj4j.CoordinateReferenceSystem getProj() {
        return proj;
    }
}
