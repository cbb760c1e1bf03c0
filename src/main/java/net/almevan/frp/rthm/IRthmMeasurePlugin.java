package net.almevan.frp.rthm;

import net.almevan.frp.plugin.IPlugin;

/**
 * The type interface for plugins that aid in measuring the <i>health</i>
 * of the FRP (the Rthm).
 * 
 */
public interface IRthmMeasurePlugin extends IPlugin {

    /**
     * Returns whether the monitored component is healthy by measuring
     * on it.
     * 
     * @return true if the component is healthy (in all aspects); false otherwise.
     */
    public boolean isHealthy();
}
