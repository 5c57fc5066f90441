package org.beldelin.data;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.beldelin.data.feature.DefaultFeature;
import org.geotools.api.data.DataStore;
import org.geotools.api.data.SimpleFeatureSource;
import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.filter.Filter;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.locationtech.jts.geom.Geometry;

/**
 * Lecture d'objets géographiques.
 */
public class IOFeature {

    /**
     * @param params paramètres de connexion : "url" désigne le fichier .shp
     * (URL, File ou chemin)
     * @return la source de données
     */
    public static DataStore getDataStore(Map params) throws IOException {
        Object url = params.get("url");
        if (url == null)
            throw new IOException("No data store for " + params);
        return new ShapefileDataStore(url instanceof URL ? (URL) url : new File(url.toString()).toURI().toURL());
    }

    /**
     * @param source objets d'une couche
     * @param filter objets à garder, ou null pour tous
     * @return les objets, avec leur identifiant, leur géométrie et leurs
     * attributs par nom
     */
    public static List<DefaultFeature> loadFeatures(SimpleFeatureSource source, Filter filter) throws IOException {
        List<DefaultFeature> features = new ArrayList<>();
        for (SimpleFeature f : source.getFeatures(filter))
            features.add(new DefaultFeature(f.getID(), (Geometry) f.getDefaultGeometry(), new HashMap<>(f.getAttributes())));
        return features;
    }

    public static List<DefaultFeature> loadFeatures(File shapefile) throws IOException {
        DataStore dataStore = getDataStore(Map.of("url", shapefile));
        try {
            return loadFeatures(dataStore.getFeatureSource(dataStore.getTypeNames()[0]), null);
        } finally {
            dataStore.dispose();
        }
    }
}
