/*
 * Keeps the graph's networks in a list, in addNetwork call order, with no check for duplicates or
 * null.
 */
package org.beldelin.network;

import java.util.ArrayList;
import java.util.List;

/**
 * L'ensemble des réseaux du graphe.
 */
public class MultiNetwork {

    private final List<AbstractNetwork> networks = new ArrayList<>();

    public void addNetwork(AbstractNetwork net) {
        networks.add(net);
    }

    public List<AbstractNetwork> getNetworks() {
        return networks;
    }
}
