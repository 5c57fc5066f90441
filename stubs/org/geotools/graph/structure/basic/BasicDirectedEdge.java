// Stand-in for GeoTools' BasicDirectedEdge (GeoTools is served by no registry here): the called members only.
package org.geotools.graph.structure.basic;

import org.geotools.graph.structure.Edge;
import org.geotools.graph.structure.Node;

/**
 * An edge from node A to node B.
 */
public class BasicDirectedEdge extends BasicGraphable implements Edge {

    private final Node nodeA;
    private final Node nodeB;

    public BasicDirectedEdge(Node nodeA, Node nodeB) {
        this.nodeA = nodeA;
        this.nodeB = nodeB;
    }

    @Override
    public Node getNodeA() {
        return nodeA;
    }

    @Override
    public Node getNodeB() {
        return nodeB;
    }
}
