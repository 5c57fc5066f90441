// Stand-in for GeoTools' Edge (GeoTools is served by no registry here): the called members only.
package org.geotools.graph.structure;

/**
 * An edge of a graph, from node A to node B, holding an object of its user.
 */
public interface Edge {

    Node getNodeA();

    Node getNodeB();

    Object getObject();

    void setObject(Object object);
}
