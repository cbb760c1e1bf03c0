/*
 * Validation failure built on ApplicationException, created with no message or with a given one;
 * EmptySourceException extends it.
 */
package net.almevan.frp.engine.exception;

import net.almevan.ApplicationException;

/**
 * Job validation failed exception
 */
public class JobValidationException extends ApplicationException
{
    public JobValidationException()
    {
        super();
    }

    public JobValidationException(String msg)
    {
        super(msg);
    }
}
