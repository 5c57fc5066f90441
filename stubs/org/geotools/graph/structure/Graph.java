// Stand-in for GeoTools' Graph (GeoTools is served by no registry here): the called members only.
package org.geotools.graph.structure;

import java.util.Collection;

/**
 * A graph: its nodes and its edges.
 */
public interface Graph {

    Collection<Node> getNodes();

    Collection<Edge> getEdges();
}
