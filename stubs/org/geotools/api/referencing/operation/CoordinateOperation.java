// Stand-in for GeoTools' CoordinateOperation (GeoTools is served by no registry here): the called members only.
package org.geotools.api.referencing.operation;

/**
 * An operation between two coordinate reference systems.
 */
public interface CoordinateOperation {

    MathTransform getMathTransform();
}
