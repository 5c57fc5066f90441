// Stand-in for GeoTools' ShapefileDataStore (GeoTools is served by no registry here): it reads the
// shapefile through h2gis's shapefile driver.
package org.geotools.data.shapefile;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.geotools.api.data.DataStore;
import org.geotools.api.data.SimpleFeatureSource;
import org.geotools.api.feature.simple.SimpleFeature;
import org.h2.value.ValueToObjectConverter;
import org.h2gis.functions.io.shp.internal.SHPDriver;
import org.locationtech.jts.geom.Geometry;

/**
 * A store of the one type of a shapefile, named by the file's base name.
 */
public class ShapefileDataStore implements DataStore {

    private final File file;

    public ShapefileDataStore(URL url) throws IOException {
        try {
            this.file = new File(url.toURI());
        } catch (URISyntaxException ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public String[] getTypeNames() {
        return new String[]{file.getName().replaceFirst("\\.[^.]*$", "")};
    }

    @Override
    public SimpleFeatureSource getFeatureSource(String typeName) throws IOException {
        if (!getTypeNames()[0].equals(typeName))
            throw new IOException("No type " + typeName + " in " + file);
        // Each call reads every row into a list at once, unlike GeoTools, which reads lazily while
        // iterating.
        return filter -> {
            SHPDriver driver = new SHPDriver();
            driver.initDriverFromFile(file);
            try {
                List<SimpleFeature> features = new ArrayList<>();
                int geomIndex = driver.getGeometryFieldIndex();
                for (long row = 0; row < driver.getRowCount(); row++) {
                    Geometry geom = null;
                    Map<String, Object> attrs = new LinkedHashMap<>();
                    for (int col = 0; col < driver.getFieldCount(); col++) {
                        Object value = ValueToObjectConverter.valueToDefaultObject(driver.getField(row, col), null, false);
                        if (col == geomIndex)
                            geom = (Geometry) value;
                        else
                            attrs.put(driver.getDbaseFileHeader().getFieldName(col < geomIndex ? col : col - 1), value);
                    }
                    SimpleFeature f = new SimpleFeature(typeName + "." + (row + 1), geom, attrs);
                    if (filter == null || filter.evaluate(f))
                        features.add(f);
                }
                return features;
            } finally {
                driver.close();
            }
        };
    }

    /**
     * Empty in this stub, as each read closes its own driver; GeoTools' ShapefileDataStore
     * releases its open resources here.
     */
    @Override
    public void dispose() {
    }
}
