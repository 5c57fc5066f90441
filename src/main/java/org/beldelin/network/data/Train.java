package org.beldelin.network.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * Une rame d'une ligne : ses arrêts et leurs horaires.
 */
public class Train {

    private final Object id;
    private final Line line;
    private final String days;
    private final TreeMap<Long, Stop> stops = new TreeMap<>();

    /**
     * La rame est ajoutée aux rames de sa ligne.
     *
     * @param days jours de circulation
     */
    public Train(Object id, Line line, String days) {
        this.id = id;
        this.line = line;
        this.days = days;
        line.getTrains().add(this);
    }

    public void addStop(long time, Stop stop) {
        stops.put(time, stop);
    }

    public Object getId() {
        return id;
    }

    public Line getLine() {
        return line;
    }

    public String getDays() {
        return days;
    }

    /**
     * @return les horaires de passage, dans l'ordre
     */
    public Set<Long> getTimes() {
        return stops.keySet();
    }

    /**
     * @return les arrêts dans l'ordre des horaires
     */
    public List<Stop> getRoute() {
        return new ArrayList<>(stops.values());
    }
}
