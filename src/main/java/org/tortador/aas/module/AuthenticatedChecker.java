/*
 * Returns a user id for a request; DefaultLoginModule treats null or empty as unauthenticated.
 */
package org.tortador.aas.module;

import javax.servlet.http.HttpServletRequest;

public interface AuthenticatedChecker {

    public String isAuthenticated(HttpServletRequest request);

}
