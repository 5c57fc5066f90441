// Stand-in for GeoTools' DefaultGeographicCRS (GeoTools is served by no registry here): the called members only.
package org.geotools.referencing.crs;

import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.locationtech.proj4j.CRSFactory;

public class DefaultGeographicCRS {

    /**
     * WGS84 with x the longitude and y the latitude, in degrees.
     */
    public static final CoordinateReferenceSystem WGS84 = new CoordinateReferenceSystem(new CRSFactory().createFromName("EPSG:4326"));
}
