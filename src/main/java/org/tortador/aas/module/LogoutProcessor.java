/*
 * A logout step on a request and response; DefaultLoginModule.logout reports false when it throws.
 */
package org.tortador.aas.module;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface LogoutProcessor {

    public void logout(HttpServletRequest request,
            HttpServletResponse response);

}
