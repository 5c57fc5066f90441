// Stand-in for GeoTools' SimpleFeature (GeoTools is served by no registry here): the called members only.
package org.geotools.api.feature.simple;

import java.util.Map;
import org.locationtech.jts.geom.Geometry;

/**
 * A feature: its id, its geometry and its other attribute values by name.
 */
public class SimpleFeature {

    private final String id;
    private final Geometry geometry;
    private final Map<String, Object> attributes;

    public SimpleFeature(String id, Geometry geometry, Map<String, Object> attributes) {
        this.id = id;
        this.geometry = geometry;
        this.attributes = attributes;
    }

    public String getID() {
        return id;
    }

    public Object getDefaultGeometry() {
        return geometry;
    }

    /**
     * @return the values of the attributes other than the geometry, by name
     */
    public Map<String, Object> getAttributes() {
        return attributes;
    }
}
