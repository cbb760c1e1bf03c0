package net.almevan.frp.config.log;

/**
 * One category or logger of the logging configuration, held in a ConfigurationChoiceItem.
 */
public class ConfigurationChoice implements java.io.Serializable {

    private ConfigurationChoiceItem _configurationChoiceItem;

    public ConfigurationChoice() {
        super();
    }

    public ConfigurationChoiceItem getConfigurationChoiceItem() {
        return this._configurationChoiceItem;
    }

    public void setConfigurationChoiceItem(ConfigurationChoiceItem configurationChoiceItem) {
        this._configurationChoiceItem = configurationChoiceItem;
    }
}
