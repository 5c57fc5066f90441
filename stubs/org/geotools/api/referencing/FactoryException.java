// Stand-in for GeoTools' FactoryException (GeoTools is served by no registry here).
package org.geotools.api.referencing;

/**
 * A coordinate reference system or operation that cannot be made.
 */
public class FactoryException extends Exception {

    public FactoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
