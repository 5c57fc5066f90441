// Stand-in for GeoTools' SimpleFeatureSource (GeoTools is served by no registry here): the called members only.
package org.geotools.api.data;

import java.io.IOException;
import java.util.List;
import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.filter.Filter;

/**
 * The features of one type of a store.
 */
public interface SimpleFeatureSource {

    /**
     * @param filter the features to keep, or null for all
     */
    List<SimpleFeature> getFeatures(Filter filter) throws IOException;
}
