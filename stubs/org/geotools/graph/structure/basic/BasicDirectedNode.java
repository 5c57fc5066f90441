// Stand-in for GeoTools' BasicDirectedNode (GeoTools is served by no registry here): the called members only.
package org.geotools.graph.structure.basic;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.geotools.graph.structure.DirectedNode;
import org.geotools.graph.structure.Edge;
import org.geotools.graph.structure.Node;

/**
 * A directed node that keeps the edges added to it, in and out.
 */
public class BasicDirectedNode extends BasicGraphable implements DirectedNode {

    private final int id;
    /**
     * Incoming and outgoing edges share one list, in the order they were added, whereas GeoTools
     * keeps separate in and out lists.
     */
    private final List<Edge> edges = new ArrayList<>();

    public BasicDirectedNode(int id) {
        this.id = id;
    }

    public void add(Edge e) {
        edges.add(e);
    }

    @Override
    public int getID() {
        return id;
    }

    @Override
    public List<Edge> getEdges() {
        return edges;
    }

    @Override
    public List<Edge> getEdges(Node other) {
        List<Edge> between = new ArrayList<>();
        for (Edge e : edges)
            if (otherEnd(e) == other)
                between.add(e);
        return between;
    }

    @Override
    public Edge getEdge(Node other) {
        List<Edge> out = getOutEdges((DirectedNode) other);
        return out.isEmpty() ? null : out.get(0);
    }

    @Override
    public List<Edge> getOutEdges(DirectedNode other) {
        List<Edge> out = new ArrayList<>();
        for (Edge e : edges)
            if (e.getNodeA() == this && e.getNodeB() == other)
                out.add(e);
        return out;
    }

    @Override
    public Iterator<Node> getRelated() {
        return edges.stream().map(this::otherEnd).iterator();
    }

    private Node otherEnd(Edge e) {
        return e.getNodeA() == this ? e.getNodeB() : e.getNodeA();
    }
}
