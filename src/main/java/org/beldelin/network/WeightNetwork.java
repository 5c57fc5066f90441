package org.beldelin.network;

/**
 * Un réseau routier ou de cheminement : ses arcs gardent les valeurs des
 * attributs choisis.
 */
public class WeightNetwork extends AbstractNetwork<Object, Object> {

    public WeightNetwork(String name, Mode mode) {
        super(name, mode);
    }
}
