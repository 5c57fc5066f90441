package org.beldelin.graph;

import java.util.Collection;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.operation.linemerge.LineMerger;

public class Util {

    /**
     * @param geom une ligne, ou une multi-ligne formant une seule ligne
     * (les lignes des shapefiles sont des multi-lignes)
     * @return la ligne, ou null si la géométrie est vide
     * @throws IllegalArgumentException si la géométrie ne forme pas une
     * seule ligne
     */
    public static LineString geomToLineString(Geometry geom) {
        if (geom.isEmpty())
            return null;
        if (geom instanceof LineString)
            return (LineString) geom;
        LineMerger merger = new LineMerger();
        merger.add(geom);
        Collection<LineString> lines = merger.getMergedLineStrings();
        if (lines.size() != 1)
            throw new IllegalArgumentException("Geometry is not one line : " + geom);
        return lines.iterator().next();
    }
}
