// Stand-in for GeoTools' DefaultCoordinateOperationFactory (GeoTools is served by no registry here):
// the transformation is handed on to proj4j.
package org.geotools.referencing.operation;

import org.geotools.api.referencing.FactoryException;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.api.referencing.operation.CoordinateOperation;
import org.geotools.api.referencing.operation.TransformException;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.Proj4jException;
import org.locationtech.proj4j.ProjCoordinate;

public class DefaultCoordinateOperationFactory {

    public CoordinateOperation createOperation(CoordinateReferenceSystem source, CoordinateReferenceSystem target) throws FactoryException {
        CoordinateTransform transform;
        try {
            transform = new CoordinateTransformFactory().createTransform(source.getProj(), target.getProj());
        } catch (Proj4jException ex) {
            throw new FactoryException("No operation between the coordinate reference systems", ex);
        }
        return () -> (src, dst) -> {
            try {
                // Proj4j always takes x as easting or longitude, whereas GeoTools follows the axis
                // order of the decoded system.
                ProjCoordinate c = transform.transform(new ProjCoordinate(src.x, src.y), new ProjCoordinate());
                dst.x = c.x;
                dst.y = c.y;
                return dst;
            } catch (Proj4jException ex) {
                throw new TransformException("Position not transformed : " + src.x + " " + src.y, ex);
            }
        };
    }
}
