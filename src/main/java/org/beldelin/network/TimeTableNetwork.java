package org.beldelin.network;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import org.beldelin.network.data.Line;
import org.beldelin.network.data.NodeProperties;

/**
 * Un réseau de PT à horaires : ses lignes, leurs rames et les arrêts.
 */
public class TimeTableNetwork extends PTNetwork {

    private final double distMaxCor;
    private final double timeCor;
    private final Map<String, Line> lignes = new LinkedHashMap<>();

    /**
     * @param distMaxCor distance maximale d'une correspondance à pied entre
     * deux arrêts, dans l'unité des coordonnées
     * @param timeCor temps de correspondance, en minutes
     */
    public TimeTableNetwork(String name, double distMaxCor, double timeCor) {
        super(name);
        this.distMaxCor = distMaxCor;
        this.timeCor = timeCor;
    }

    public void addLigne(Line l) {
        lignes.put(l.getId().toString(), l);
    }

    /**
     * @param id identifiant de la ligne, ou sa représentation textuelle
     */
    public Line getLigne(Object id) {
        return lignes.get(id.toString());
    }

    public Collection<Line> getLignes() {
        return lignes.values();
    }

    public double getDistMaxCor() {
        return distMaxCor;
    }

    public double getTimeCor() {
        return timeCor;
    }

    /**
     * @return le temps de correspondance timeCor, en ms
     */
    @Override
    public long getWaitingTime(NodeProperties node) {
        return (long) (timeCor * 60 * 1000.0);
    }
}
