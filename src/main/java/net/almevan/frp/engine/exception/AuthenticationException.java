/*
 * Checked exception that carries only a message, passed unchanged to Exception.
 */
package net.almevan.frp.engine.exception;

/**
 * General purpose AuthenticationException
 */
public class AuthenticationException extends Exception
{
  public AuthenticationException (String message)
  {
    super (message);
  }
}
