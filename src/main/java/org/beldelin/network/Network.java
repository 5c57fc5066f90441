package org.beldelin.network;

/**
 * Un réseau de transport.
 */
public interface Network {

    /**
     * Mode de déplacement d'un réseau : MAP pour la marche à pied, TC pour les
     * transports en commun.
     */
    enum Mode {
        MAP, TC
    }

    String getName();

    Mode getMode();
}
