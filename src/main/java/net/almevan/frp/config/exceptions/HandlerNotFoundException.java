/*
 * Checked exception with no message or fields, so callers can only act on its type.
 */
package net.almevan.frp.config.exceptions;

public class HandlerNotFoundException extends Exception {
}
