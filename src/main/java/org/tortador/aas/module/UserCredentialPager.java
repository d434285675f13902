/*
 * Gives, for a request and its WebUserPrincipal, the URL of the user credential page.
 */
package org.tortador.aas.module;

import java.net.URL;

import javax.servlet.http.HttpServletRequest;

public interface UserCredentialPager {

    public URL getUserCredentialPage(HttpServletRequest request,
            WebUserPrincipal webUserPrincipal);
}
