/*
 * Plain bean with a category slot and a logger slot, both null until callers or the handlers in
 * ConfigurationChoiceItemDescriptor set them.
 */
package net.almevan.frp.config.log;

public class ConfigurationChoiceItem implements java.io.Serializable {

    private Category _category;

    private Logger _logger;

    public ConfigurationChoiceItem() {
		super();
	}

    public Category getCategory() {
        return this._category;
    }

    public Logger getLogger() {
        return this._logger;
    }

    public void setCategory(Category category) {
        this._category = category;
    }

    public void setLogger(Logger logger) {
        this._logger = logger;
    }
}
