/*
 * Wraps a servlet request so that getRemoteUser reports the user id given at construction, while
 * every other call goes to the wrapped request.
 */
package org.tortador.aas.module;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class AuthRequest extends HttpServletRequestWrapper {

    private String userId;

    public AuthRequest(HttpServletRequest request, String userId) {
        super(request);
        this.userId = userId;
    }

    @Override
    public String getRemoteUser() {
        return userId;
    }

}
