package net.almevan.frp.engine.exception;

/**
 * Exception is thrown if an expected transferable source data is empty. So,
 * there is no sence to perform transfer.
 */
public class EmptySourceException extends JobValidationException
{
    /**
     * Subclass of JobValidationException, so handlers for validation failures also catch it.
     */
    public EmptySourceException()
    {
        super();
    }

    public EmptySourceException(String msg)
    {
        super(msg);
    }
}
