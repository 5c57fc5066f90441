package org.beldelin.network;

/**
 * Un réseau de connexion entre les sommets des autres réseaux.
 */
public class InterNetwork extends AbstractNetwork<Object, Object> {

    private final double speed;

    /**
     * @param speed vitesse sur les arcs de connexion
     */
    public InterNetwork(String name, Mode mode, double speed) {
        super(name, mode);
        this.speed = speed;
    }
}
