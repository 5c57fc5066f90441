package org.beldelin.network.data;

import java.util.Map;
import org.beldelin.data.feature.DefaultFeature;
import org.locationtech.jts.geom.LineString;

/**
 * Propriétés d'un arc du graphe : sa ligne et son paramètre (la
 * ligne de PT, la durée en ms ou les valeurs des attributs).
 */
public class EdgeProperties extends DefaultFeature {

    private final Object param;

    public EdgeProperties(Object id, LineString line, Object param) {
        super(id, line, Map.of());
        this.param = param;
    }

    public Object getParam() {
        return param;
    }
}
