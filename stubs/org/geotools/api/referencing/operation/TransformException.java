// Stand-in for GeoTools' TransformException (GeoTools is served by no registry here).
package org.geotools.api.referencing.operation;

/**
 * A position that cannot be transformed.
 */
public class TransformException extends Exception {

    public TransformException(String message, Throwable cause) {
        super(message, cause);
    }
}
