package org.beldelin.network;

import java.util.ArrayList;
import java.util.List;
import org.beldelin.data.feature.Feature;
import org.beldelin.network.data.EdgeProperties;
import org.beldelin.network.data.NodeProperties;
import org.geotools.graph.structure.Edge;
import org.geotools.graph.structure.Node;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.index.strtree.STRtree;

/**
 * Un réseau : ses sommets, les propriétés de ses sommets et de ses arcs, et
 * un index spatial de ses sommets.
 *
 * @param <N> type des paramètres des sommets
 * @param <E> type des paramètres des arcs
 */
public abstract class AbstractNetwork<N, E> implements Network {

    private final String name;
    private final Mode mode;
    private final List<NodeProperties> nodes = new ArrayList<>();
    private STRtree index;

    public AbstractNetwork(String name, Mode mode) {
        this.name = name;
        this.mode = mode;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Mode getMode() {
        return mode;
    }

    /**
     * Crée les propriétés du sommet, qui deviennent son objet, et les ajoute
     * au réseau.
     *
     * @param params paramètre du sommet : un seul est gardé tel quel,
     * plusieurs dans leur tableau
     */
    public NodeProperties createAddNode(Object id, Node node, Point point, N... params) {
        NodeProperties np = new NodeProperties(id, node, point, param(params));
        node.setObject(np);
        nodes.add(np);
        return np;
    }

    /**
     * Crée les propriétés de l'arc, qui deviennent son objet.
     *
     * @param params paramètre de l'arc : un seul est gardé tel quel,
     * plusieurs dans leur tableau
     */
    public EdgeProperties createAddEdge(String id, Edge edge, LineString line, E... params) {
        EdgeProperties ep = new EdgeProperties(id, line, param(params));
        edge.setObject(ep);
        return ep;
    }

    /**
     * Crée les propriétés de l'arc inverse de celui de ep, avec son
     * identifiant et sa ligne.
     */
    public EdgeProperties createAddInverseEdge(EdgeProperties ep, Edge edge, E... params) {
        return createAddEdge(ep.getId().toString(), edge, (LineString) ep.getGeometry(), params);
    }

    private static Object param(Object[] params) {
        return params.length == 1 ? params[0] : params;
    }

    public List<NodeProperties> getNodes() {
        return nodes;
    }

    /**
     * Construit l'index spatial des sommets, une fois ceux-ci ajoutés.
     */
    public void buildIndex() {
        index = new STRtree();
        for (NodeProperties np : nodes)
            index.insert(np.getGeometry().getEnvelopeInternal(), np);
    }

    /**
     * @return le sommet le plus proche de p en premier, ou une liste vide si le
     * réseau n'a pas de sommet ou pas d'index
     */
    public List<Node> getNearestNodes(Point p) {
        if (index == null || nodes.isEmpty())
            return new ArrayList<>();
        NodeProperties nearest = (NodeProperties) index.nearestNeighbour(p.getEnvelopeInternal(), new NodeProperties(null, null, p, null),
                (a, b) -> ((Feature) a.getItem()).getGeometry().distance(((Feature) b.getItem()).getGeometry()));
        return List.of(nearest.getNode());
    }
}
