package net.almevan.frp.config.configuration;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;

import net.almevan.frp.config.Globals;
import net.almevan.log.Log;

/**
 * Loads and saves the local settings (etc/properties.xml, relative to the working directory).
 */
public class ConfigurationFactory {
    /**
     * Our logger
     */
    private Log log = Log.getLogFor(getClass());

    /**
     * The singleton
     */
    private static ConfigurationFactory configurationFactory;

    /**
     * The settings file, relative to the working directory
     */
    private String configFile = new StringBuffer().append("./etc/").append(Globals.CONFIG_FILE).toString();

    /**
     * The settings
     */
    private Configuration configuration = null;

    /**
     * Private constructor (singleton)
     */
    private ConfigurationFactory() {
        loadConfiguration();
    }

    /**
     * Load the settings. A file without a host name gets the canonical name of the local host.
     */
    private void loadConfiguration() {
        FileReader fr = null;

        try {
            fr = new FileReader(configFile);
            // If reading fails, configuration keeps what it held before (null on first load).
            Configuration loaded = Configuration.unmarshal(fr);

            Global global = loaded.getGlobal();
            if (global.getHostname() == null || global.getHostname().length() == 0) {
                global.setHostname(InetAddress.getLocalHost().getCanonicalHostName());
            }

            configuration = loaded;
            log.debug("Properties have been loaded");
        } catch (Exception e) {
            log.error(new StringBuffer().append("Cannot load ").append(configFile).append(": ").append(e.getMessage()).toString());
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException ie) {
                    log.error(ie.getMessage());
                }
            }
        }
    }

    /**
     * Returns the singleton of this factory
     */
    public static synchronized ConfigurationFactory getInstance() {
        if (configurationFactory == null) {
            configurationFactory = new ConfigurationFactory();
        }
        return configurationFactory;
    }

    /**
     * Returns the settings
     */
    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * Save the settings
     */
    public synchronized void save() {
        FileWriter fw = null;

        try {
            StringWriter sw = new StringWriter();
            configuration.marshal(sw);
            fw = new FileWriter(configFile);
            fw.write(sw.toString());
        } catch (Exception e) {
            // Errors are logged, not thrown; save has no result to report them.
            log.error(new StringBuffer().append("Cannot save ").append(configFile).append(": ").append(e.getMessage()).toString());
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException ie) {
                    log.error(ie.getMessage());
                }
            }
        }
    }

    /**
     * Reread the settings from the file
     */
    public synchronized void refresh() {
        loadConfiguration();
    }
}
