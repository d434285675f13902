/*
 * An unchecked authentication error with the usual constructor forms for message and cause, so it
 * can propagate without being declared in throws clauses.
 */
package org.tortador.aas;

public class AuthenticationException extends RuntimeException
{
    private static final long serialVersionUID = -2330157219930738513L;

    public AuthenticationException()
    {
        super();
    }

    public AuthenticationException(String message)
    {
        super(message);
    }

    public AuthenticationException(Throwable t)
    {
        super(t);
    }

    public AuthenticationException(String message, Throwable t)
    {
        super(message, t);
    }
}
