package net.almevan.frp.plugin;

/**
 * Defines the interface for all plugins group by type.
 * 
 *
 */
public interface IPlugin {

    /**
     * Type constant for RTHM plugins.
     */
    public static final int PLUGIN_TYPE_RTHM = 100;

    /**
     * Method called by PluginFactory directly after instantiation of this plugin.
     * 
     * @return true if the plugin has been loaded, false otherwise.
     */
    public boolean load();

    /**
     * Unloads this plugin.
     */
    public void unload();

    /**
     * Retrieves this plugin's type.
     * 
     * @return the type of this plugin
     */
    public int getPluginType();

}
