package org.beldelin.data.feature;

import org.locationtech.jts.geom.Geometry;

/**
 * Un objet géographique : identifiant, géométrie et attributs.
 */
public interface Feature {

    Object getId();

    Geometry getGeometry();

    /**
     * @param name nom de l'attribut
     * @return la valeur de l'attribut, ou null
     */
    Object getAttribute(String name);
}
