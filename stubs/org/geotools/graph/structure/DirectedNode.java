// Stand-in for GeoTools' DirectedNode (GeoTools is served by no registry here): the called members only.
package org.geotools.graph.structure;

import java.util.List;

/**
 * A node whose edges have a direction.
 */
public interface DirectedNode extends Node {

    /**
     * @return the edges from this node to other
     */
    List<Edge> getOutEdges(DirectedNode other);
}
