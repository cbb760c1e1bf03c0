/*
 * Checked exception that carries only a caller-supplied message, passed straight to Exception.
 */
package net.almevan.frp.config.exceptions;

public class ConfigException extends Exception {

    public ConfigException(String message) {
        super(message);
    }
}
