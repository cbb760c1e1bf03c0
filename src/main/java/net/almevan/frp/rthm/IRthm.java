package net.almevan.frp.rthm;

/**
 * Calculate the current health of the FRP.
 * 
 * 
 */
public interface IRthm {

    /**
     * Adds this plugin monitor to the list of those plugins queried when measuring the rthm.
     * 
     * @param plugin the plugin monitor to add.
     */
    void addRthmMeasurePlugin(IRthmMeasurePlugin plugin);

    /**
     * Queries all Rthm plugins that are active (the plugins monitoring the FRP) about the current
     * health of one of its important components they monitor. If all components are healthy,
     * this method returns true, false otherwise.
     * 
     * @return true if healthy; false otherwise.
     */
    boolean isHealthy();    
}
