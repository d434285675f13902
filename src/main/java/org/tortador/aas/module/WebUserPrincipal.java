/*
 * Carries a web login's state between the servlet layer and DefaultLoginModule: the current
 * request and response, whether login succeeded, the user name and any exception raised. The login
 * module finds it in the subject, gives it the module options, and on success replaces its request
 * with an AuthRequest reporting the user id. equals and hashCode rest on the name alone.
 */
package org.tortador.aas.module;

import java.security.Principal;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebUserPrincipal implements Principal {

    public final static String  GUEST_NAME = "GUEST";

    private Exception           exception;

    private boolean             authenticated;

    private String              name;

    private Map                 options;

    private transient HttpServletRequest  request;

    private transient HttpServletResponse response;

    /**
     * The only place the response is set, so a principal made any other way returns null from
     * getResponse. The guest starts unauthenticated under GUEST_NAME.
     */
    static public final WebUserPrincipal createGuestPrincipal(HttpServletRequest request, HttpServletResponse response) {
        WebUserPrincipal webUserPrincipal = new WebUserPrincipal();
        webUserPrincipal.name = GUEST_NAME;
        webUserPrincipal.authenticated = false;
        webUserPrincipal.setRequest(request);
        webUserPrincipal.response = response;
        return webUserPrincipal;
    }

    public void setOptions(Map options) {
        this.options = options;
    }

    /**
     * Returns null both when no options were set and when the key is absent.
     */
    public String getOption(String optionKey) {
        if (options == null)
            return null;
        else
            return (String) options.get(optionKey);
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setRequest(HttpServletRequest request){
        this.request = request;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    /**
     * Principals with the same name are equal even when their requests or authentication state
     * differ, so two guest principals are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        WebUserPrincipal other = (WebUserPrincipal) obj;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Uses only the name, to match equals: the result is 31 plus the name's hash, or 31 for a
        // null name.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    /**
     * A null name gives "null Principal".
     */
    public String toString() {
        return name + " Principal";
    }

}
