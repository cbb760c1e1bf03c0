package net.almevan.frp.rthm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of {@link IRthm}.
 *
 */
class Rthm implements IRthm {

    /**
     * The list of plugins used to measure the rthm of the system. 
     */
    List pluginList = new ArrayList();

    /**
     * Package-private constructor of this class.
     */
    Rthm() {
        super();
    }
    
    /**
     * Adds this plugin monitor to the list of those plugins queried when measuring the rthm.
     * 
     * @param plugin the plugin monitor to add.
     */
    public void addRthmMeasurePlugin(IRthmMeasurePlugin plugin) { 
        // Plugins are queried in the order they were added.
        pluginList.add(plugin);
    }

    /**
     * Queries all Rthm plugins that are active (the plugins monitoring
     * the FRP) about the current health of one of its important components
     * they monitor. If the components are healthy this method returns true,
     * false otherwise.
     *
     */
    public boolean isHealthy() {
        // Let's see if all plugins report an all-healthy state.
        Iterator iter = pluginList.iterator();
        // The loop stops at the first unhealthy plugin, so later plugins are not queried. With no
        // plugins the result is true.
        while (iter.hasNext()) {
            IRthmMeasurePlugin monitor = (IRthmMeasurePlugin) iter.next(); 
            if (!monitor.isHealthy()) {
                return false;
            }
        }
        return true;
    }

}
