// Stand-in for GeoTools' BasicDirectedGraphBuilder (GeoTools is served by no registry here): the called members only.
package org.geotools.graph.build.basic;

import java.util.ArrayList;
import java.util.List;
import org.geotools.graph.structure.Edge;
import org.geotools.graph.structure.Graph;
import org.geotools.graph.structure.Node;
import org.geotools.graph.structure.basic.BasicDirectedEdge;
import org.geotools.graph.structure.basic.BasicDirectedNode;
import org.geotools.graph.structure.basic.BasicGraph;

/**
 * Builds a directed graph: nodes and edges are built, then added to the graph, which stays live.
 */
public class BasicDirectedGraphBuilder {

    private final List<Node> nodes = new ArrayList<>();
    private final List<Edge> edges = new ArrayList<>();
    private final Graph graph = new BasicGraph(nodes, edges);
    private int nextId;

    public Node buildNode() {
        return new BasicDirectedNode(nextId++);
    }

    /**
     * @return a new edge from a to b, not yet added
     */
    public Edge buildEdge(Node a, Node b) {
        return new BasicDirectedEdge(a, b);
    }

    public void addNode(Node n) {
        nodes.add(n);
    }

    /**
     * Adds the edge to the graph and to its end nodes.
     */
    public void addEdge(Edge e) {
        edges.add(e);
        ((BasicDirectedNode) e.getNodeA()).add(e);
        if (e.getNodeB() != e.getNodeA())
            ((BasicDirectedNode) e.getNodeB()).add(e);
    }

    public Graph getGraph() {
        return graph;
    }
}
