// Stand-in for GeoTools' Node (GeoTools is served by no registry here): the called members only.
package org.geotools.graph.structure;

import java.util.Iterator;
import java.util.List;

/**
 * A node of a graph, holding an object of its user.
 */
public interface Node {

    int getID();

    Object getObject();

    void setObject(Object object);

    /**
     * @return every edge of the node, whatever its direction
     */
    List<Edge> getEdges();

    /**
     * @return the edges between this node and other, whatever their direction
     */
    List<Edge> getEdges(Node other);

    /**
     * @return one edge from this node to other, or null
     */
    Edge getEdge(Node other);

    /**
     * @return the nodes joined to this one by an edge, whatever its direction
     */
    Iterator<Node> getRelated();
}
