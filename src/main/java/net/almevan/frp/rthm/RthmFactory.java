package net.almevan.frp.rthm;

import java.util.Collection;
import java.util.Iterator;

import net.almevan.frp.plugin.IPlugin;
import net.almevan.frp.plugin.PluginFactory;

/**
 * Singleton implementation of the Factory pattern that generates
 * Rthm instances.
 *
 */
public class RthmFactory {

    /**
     * Creating this eagerly calls PluginFactory.getInstance(), so the plugins are loaded before
     * the rthm is built.
     */
    private static final RthmFactory instance = new RthmFactory();

    private IRthm rthm;

    /**
     * Package-private constructor; use getInstance() instead.
     */
    RthmFactory() {
        this.load();
    }
    
    /**
     * Loads the plugins of this rthm.
     */
    private void load() {
        
        this.rthm = new Rthm();
        
        // The plugins are read once, at construction.
        Collection plugins = PluginFactory.getInstance().getPluginsByType(
                IPlugin.PLUGIN_TYPE_RTHM);

        Iterator iter = plugins.iterator();
        while (iter.hasNext()) {
            
            try {
                // An RTHM-typed plugin that does not implement IRthmMeasurePlugin fails this cast.
                // The error is printed and the loop moves on, because next() has already advanced.
                IRthmMeasurePlugin rthmPlugin = (IRthmMeasurePlugin) iter.next();
                this.rthm.addRthmMeasurePlugin(rthmPlugin);
            } catch (RuntimeException e) {
                // Handle exception and continue loop.
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Get the singleton instance of this factory.
     * @return the singleton instance.
     */
    public static RthmFactory getInstance() {
        return instance;
    }

    /**
     * Retrieves the Rthm implementation for the FRP.
     * 
     * @return a Rthm instance (in an initiated state).
     */
    public IRthm getRthm() {

        return this.rthm;
    }
}
