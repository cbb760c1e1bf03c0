package net.almevan.frp.engine.exception;

/**
 * Exception thrown when RPC calls fail
 */
public class RPCException extends Exception {
    /**
     * Checked exception that carries only a message; callers must catch or declare it.
     */
    public RPCException(String message) {
        super(message);
    }
}
