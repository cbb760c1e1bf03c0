package net.almevan.util;

/**
 * Sets bean properties of an object from their string values, e.g. the parameters of a file
 * filter. log4j's PropertySetter does the work: it finds the setter through the bean
 * introspector and converts the string to the setter's type; failures are reported in log4j's
 * own log and leave the property unset.
 */
public class PropertySetter extends org.apache.log4j.config.PropertySetter {
  public PropertySetter(Object obj) {
    super(obj);
  }
}
