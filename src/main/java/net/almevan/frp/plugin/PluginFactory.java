package net.almevan.frp.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Creates and maintains the plugins for the FRP.
 * 
 *
 */
public class PluginFactory {

    /**
     * This instance is created when the class initialises, so the plugins are loaded once, on
     * first use of the class.
     */
    private static final PluginFactory instance = new PluginFactory();
    
    private Map pluginMap = new HashMap();
    
    /**
     * This file is read from the classpath root. Each key is a plugin class name and each value is
     * its state.
     */
    private static final String PROPERTIES_FILE = "/frp_plugins.properties";

    /**
     * Get the singleton instance of this class.
     * @return This singleton instance.
     */
    public static PluginFactory getInstance() {
        return instance;
    }

    /**
     * Package-private constructor; use getInstance() instead. 
     */
    PluginFactory() {
        loadPlugins();
    }

    /**
     * Load the cached configuration that tells us which plugins to enable.
     */
    private void loadPlugins() {
        
        Properties properties = new Properties();
        try {            
            InputStream inStream = getClass().getResourceAsStream(PROPERTIES_FILE);
            properties.load(inStream);
            inStream.close();        
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        Iterator i = properties.keySet().iterator();
        while (i.hasNext()) {
            // A runtime failure for one entry is printed, and the loop goes on with the next
            // entry.
            try {
                String pluginClass = (String) i.next();
                String state = properties.getProperty(pluginClass);
                // Only the value "enabled", ignoring case, loads a plugin. Any other or empty
                // value skips it.
                if (!"enabled".equalsIgnoreCase(state)) {
                    continue; // Plugin is not enabled.
                }   
                loadPlugin(pluginClass);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }       
        }
    }

    /**
     * Attempts to instantiate a plugin class.
     * 
     * @param pluginClass the name of the plugin class to instantiate.
     * @return true if the plugin has been loaded, false otherwise.
     */
    private boolean loadPlugin(String pluginClass) {

        boolean isLoaded = false;
        try {
            // The class needs a public no-argument constructor and must implement IPlugin. Any
            // failure is printed and the plugin is skipped.
            IPlugin plugin = (IPlugin) Class.forName(pluginClass).newInstance();            
            // Only plugins whose load() returns true are cached.
            if (plugin.load()) {
            	this.cachePlugin(plugin);
            	isLoaded = true;
            	this.log("Plugin loaded " + plugin);            			
            } else {
            	this.log("Plugin not loaded  " + plugin);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isLoaded;
    }

    /**
     * Writes a String to System.out
     * @param mesg the String to log
     */
    private void log(String mesg) {
        System.out.println(mesg);

    }
    
    /**
     * Caches a plugin by type.
     * 
     * @param plugin the plugin to cache.
     */
    private void cachePlugin(IPlugin plugin) {
    	int type = plugin.getPluginType();
    	Integer key = new Integer(type);
    	// Plugins are grouped by type. The order within a list follows Properties key iteration,
    	// which is not defined.
    	List pluginList = (List) pluginMap.get(key);
    	if (pluginList == null) {
    		pluginList = new ArrayList();
    		pluginMap.put(key, pluginList);
    	}
    	pluginList.add(plugin);
    }

    /**
     * Retrieves a Collection of plugins of a certain type.
     * 
     * @param type one of the plugin type constants defined in {@link IPlugin}.
     * @return a Collection of plugins of the specified type; or an empty Collection.
     */
    public Collection getPluginsByType(int type) {
        Integer key = new Integer(type);
        List pluginList = (List) pluginMap.get(key);
        if (pluginList == null) {
            // An unknown type gets a new empty list that is not stored. For a known type, the
            // cached list itself is returned.
            pluginList = new ArrayList();
        }
        return pluginList;
    }
}
