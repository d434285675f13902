/*
 * Checked exception an Authenticator throws to reject a login. DefaultLoginModule stores it on the
 * principal and returns false rather than failing with a LoginException. The constructors combine
 * a message and a cause with an optional error code.
 */
package org.tortador.aas.module;

public class WebLoginException extends Exception {

    static final long serialVersionUID = -2720808350274361115L;

    /**
     * Null unless a constructor taking an error code was used.
     */
    private String    errorCode;

    public WebLoginException() {
        super();
    }

    public WebLoginException(String message) {
        super(message);
    }

    public WebLoginException(String message, String errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public WebLoginException(Throwable t) {
        super(t);
    }

    public WebLoginException(Throwable t, String errorCode) {
        super(t);
        this.errorCode = errorCode;
    }

    public WebLoginException(String message, Throwable t) {
        super(message, t);
    }

    public WebLoginException(String message, Throwable t, String errorCode) {
        super(message, t);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

}
