// Stand-in for GeoTools' CRS (GeoTools is served by no registry here): decodes through proj4j and its EPSG table.
package org.geotools.referencing;

import org.geotools.api.referencing.FactoryException;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.Proj4jException;

public class CRS {

    /**
     * @param code an authority code such as "EPSG:2154"
     * @throws FactoryException for an unknown code
     */
    public static CoordinateReferenceSystem decode(String code) throws FactoryException {
        try {
            return new CoordinateReferenceSystem(new CRSFactory().createFromName(code));
        } catch (Proj4jException ex) {
            throw new FactoryException("Unknown coordinate reference system : " + code, ex);
        }
    }
}
