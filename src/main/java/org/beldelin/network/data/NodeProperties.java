package org.beldelin.network.data;

import java.util.Map;
import org.beldelin.data.feature.DefaultFeature;
import org.geotools.graph.structure.Node;
import org.locationtech.jts.geom.Point;

/**
 * Propriétés d'un sommet du graphe : sa position, son sommet et son
 * paramètre (l'arrêt d'un réseau de PT).
 */
public class NodeProperties extends DefaultFeature {

    private final Node node;
    private final Object param;

    public NodeProperties(Object id, Node node, Point point, Object param) {
        super(id, point, Map.of());
        this.node = node;
        this.param = param;
    }

    public Point getPoint() {
        return (Point) getGeometry();
    }

    public Node getNode() {
        return node;
    }

    public Object getParam() {
        return param;
    }
}
