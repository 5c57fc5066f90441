/*
 * Holds a transit line's identifier and name and the mutable list of its trains. Train's
 * constructor appends each new train to this list itself.
 */
package org.beldelin.network.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Une ligne de PT et ses rames.
 */
public class Line {

    private final Object id;
    private final String name;
    private final List<Train> trains = new ArrayList<>();

    public Line(Object id, String name) {
        this.id = id;
        this.name = name;
    }

    public Object getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Train> getTrains() {
        return trains;
    }
}
