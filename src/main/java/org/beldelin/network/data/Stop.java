/*
 * Holds a transit stop's fixed identifier and a name that stays null until setName is called.
 */
package org.beldelin.network.data;

/**
 * Un arrêt de PT.
 */
public class Stop {

    private final Object id;
    private String name;

    public Stop(Object id) {
        this.id = id;
    }

    public Object getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
