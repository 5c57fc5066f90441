// Stand-in for GeoTools' BasicGraphable (GeoTools is served by no registry here): the called members only.
package org.geotools.graph.structure.basic;

/**
 * A part of a graph that holds an object of its user.
 */
public class BasicGraphable {

    private Object object;

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }
}
