/*
 * Declares a credential check that signals rejection only by throwing WebLoginException, and two
 * hooks DefaultLoginModule calls from commit or abort on success or failure.
 */
package org.tortador.aas.module;

import javax.servlet.http.HttpServletRequest;

public interface Authenticator {

    public void authenticate(String userId, char[] password,
            HttpServletRequest request, WebUserPrincipal webPrincipal)
            throws WebLoginException;

    public void processAuthenticateSuccess(WebUserPrincipal webPrincipal);

    public void processAuthenticateFail(WebUserPrincipal webPrincipal);

}
