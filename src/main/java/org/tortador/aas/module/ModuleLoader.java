/*
 * Supplies the collaborators a web login uses; DefaultLoginModule instantiates it from the
 * ModuleLoader option.
 */
package org.tortador.aas.module;

public interface ModuleLoader {

    public RequireAuthenticationChecker getRequireAuthenticationChecker();

    public AuthenticatedChecker getAuthenticatedChecker();

    public Authenticator getAuthenticator();

    public UserCredentialPager getUserCredentialPager();

    public LogoutProcessor getLogoutProcessor();

}
