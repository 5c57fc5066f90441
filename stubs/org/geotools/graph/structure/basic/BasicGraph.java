// Stand-in for GeoTools' BasicGraph (GeoTools is served by no registry here): the called members only.
package org.geotools.graph.structure.basic;

import java.util.Collection;
import org.geotools.graph.structure.Edge;
import org.geotools.graph.structure.Graph;
import org.geotools.graph.structure.Node;

/**
 * A graph over the given collections, which it keeps as they are.
 */
public class BasicGraph implements Graph {

    private final Collection<Node> nodes;
    private final Collection<Edge> edges;

    public BasicGraph(Collection<Node> nodes, Collection<Edge> edges) {
        this.nodes = nodes;
        this.edges = edges;
    }

    @Override
    public Collection<Node> getNodes() {
        return nodes;
    }

    @Override
    public Collection<Edge> getEdges() {
        return edges;
    }
}
