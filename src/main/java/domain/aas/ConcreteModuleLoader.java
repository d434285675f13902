/*
 * A ModuleLoader whose getters all return the same DomainLoginModuleImpl, each typed as a
 * different hook interface, so login checks, authentication, logout and login-page lookup all act
 * on one shared module object.
 */
package domain.aas;

import org.tortador.aas.module.AuthenticatedChecker;
import org.tortador.aas.module.Authenticator;
import org.tortador.aas.module.LogoutProcessor;
import org.tortador.aas.module.ModuleLoader;
import org.tortador.aas.module.RequireAuthenticationChecker;
import org.tortador.aas.module.UserCredentialPager;

public class ConcreteModuleLoader implements ModuleLoader
{
    /**
     * One module instance per loader, shared by every request the loader serves; the module keeps
     * its per-user state in the HTTP session rather than in fields.
     */
    private DomainLoginModuleImpl domainLoginModuleImpl = new DomainLoginModuleImpl();

    public AuthenticatedChecker getAuthenticatedChecker()
    {
        return domainLoginModuleImpl;
    }

    public Authenticator getAuthenticator()
    {
        return domainLoginModuleImpl;
    }

    public RequireAuthenticationChecker getRequireAuthenticationChecker()
    {
        return domainLoginModuleImpl;
    }

    public UserCredentialPager getUserCredentialPager()
    {
        return domainLoginModuleImpl;
    }

    public LogoutProcessor getLogoutProcessor()
    {
        return domainLoginModuleImpl;
    }
}
