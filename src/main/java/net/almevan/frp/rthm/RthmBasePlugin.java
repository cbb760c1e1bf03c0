package net.almevan.frp.rthm;

import net.almevan.frp.plugin.IPlugin;

/**
 * Base class for plugins measuring the rthm, the <i>health</i>, of this FRP.
 * 
 * 
 */
public abstract class RthmBasePlugin implements IRthmMeasurePlugin {

    /**
     * @see net.almevan.frp.plugin.IPlugin#getPluginType()
     */
    public int getPluginType() {
        // This fixed type is the key under which PluginFactory caches the plugin, and RthmFactory
        // reads that key.
        return IPlugin.PLUGIN_TYPE_RTHM;
    }

}
