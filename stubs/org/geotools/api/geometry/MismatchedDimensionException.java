// Stand-in for GeoTools' MismatchedDimensionException (GeoTools is served by no registry here).
package org.geotools.api.geometry;

/**
 * A position whose dimension does not match the transformation's.
 */
public class MismatchedDimensionException extends IllegalArgumentException {
}
