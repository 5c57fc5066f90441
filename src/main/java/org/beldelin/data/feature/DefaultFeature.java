/*
 * Holds an identifier, a geometry and a name-to-value attribute map given at construction, and
 * returns them through the Feature getters. NodeProperties and EdgeProperties extend it with an
 * empty map.
 */
package org.beldelin.data.feature;

import java.util.Map;
import org.locationtech.jts.geom.Geometry;

/**
 * Un objet géographique dont les attributs sont rangés par nom.
 */
public class DefaultFeature implements Feature {

    private final Object id;
    private final Geometry geometry;
    private final Map<String, Object> attributes;

    public DefaultFeature(Object id, Geometry geometry, Map<String, Object> attributes) {
        this.id = id;
        this.geometry = geometry;
        // The caller's map is stored by reference, so later changes to it show through
        // getAttribute.
        this.attributes = attributes;
    }

    @Override
    public Object getId() {
        return id;
    }

    @Override
    public Geometry getGeometry() {
        return geometry;
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }
}
