// Stand-in for GeoTools' Filter (GeoTools is served by no registry here): the called members only.
package org.geotools.api.filter;

public interface Filter {

    boolean evaluate(Object feature);
}
