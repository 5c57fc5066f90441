// Stand-in for GeoTools' DataStore (GeoTools is served by no registry here): the called members only.
package org.geotools.api.data;

import java.io.IOException;

/**
 * A store of features, in one or more types.
 */
public interface DataStore {

    String[] getTypeNames();

    /**
     * @throws IOException when the store has no such type
     */
    SimpleFeatureSource getFeatureSource(String typeName) throws IOException;

    void dispose();
}
