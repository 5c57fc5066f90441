package org.beldelin.network;

import org.beldelin.network.data.NodeProperties;
import org.beldelin.network.data.Stop;

/**
 * Un réseau de transport en commun : ses sommets sont des arrêts.
 */
public abstract class PTNetwork extends AbstractNetwork<Stop, Object> {

    public PTNetwork(String name) {
        super(name, Mode.TC);
    }

    /**
     * @return le temps d'attente à l'arrêt, en ms
     */
    public abstract long getWaitingTime(NodeProperties node);
}
