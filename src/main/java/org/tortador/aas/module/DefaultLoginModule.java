/*
 * Implements the JAAS LoginModule protocol for web logins. initialize stores the JAAS arguments,
 * creates the ModuleLoader named by the "ModuleLoader" option and finds the WebUserPrincipal
 * already placed in the subject. login, commit, abort and logout then delegate to the checker,
 * authenticator and logout processor that loader supplies. login first accepts a user id the
 * AuthenticatedChecker finds on the request; otherwise it gathers a name and password through the
 * callback handler and passes them to the Authenticator. Both success paths swap the principal's
 * request for an AuthRequest, and the authenticated flag set there decides which hook commit
 * calls.
 */
package org.tortador.aas.module;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.tortador.aas.AuthenticationException;

public class DefaultLoginModule implements LoginModule {

    /**
     * Key under which login stores the submitted name in the shared state map, which JAAS shares
     * among the modules of one login.
     */
    final protected static String  USER_NAME                    = "javax.security.auth.username";

    /**
     * Option key whose value is the fully qualified class name of the ModuleLoader to instantiate.
     */
    public final static String     MODULELOADER_PARAMETER_NAME  = "ModuleLoader";

    protected Subject              subject;

    protected CallbackHandler      callbackHandler;

    protected Map                  sharedState;

    protected Map                  options;

    /**
     * Stays null when the option is absent, and login, logout, abort and commit all call through
     * it, so those calls need the option to be set.
     */
    protected ModuleLoader         moduleLoader;

    /**
     * Null if the subject holds no WebUserPrincipal; login and commit need it to be present.
     */
    protected WebUserPrincipal     webUserPrincipal;

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler,
            Map sharedState, Map options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.sharedState = sharedState;
        this.options = options;

        String moduleLoaderClassName = (String) this.options
                .get(MODULELOADER_PARAMETER_NAME);
        if (moduleLoaderClassName != null) {

            // Loading through the thread's context class loader lets the option name a class
            // visible to the calling code even if this class's own loader cannot see it.
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            try {
                // The class is initialized and needs an accessible no-argument constructor; any
                // load or instantiation failure becomes an unchecked AuthenticationException,
                // since initialize declares no checked exceptions.
                Class klass = Class.forName(moduleLoaderClassName, true, cl);
                moduleLoader = (ModuleLoader) klass.newInstance();
            } catch (ClassNotFoundException e) {
                throw new AuthenticationException(e);
            } catch (IllegalAccessException e) {
                throw new AuthenticationException(e);
            } catch (InstantiationException e) {
                throw new AuthenticationException(e);
            }
        }
        // Must follow the assignment of options, because getWebUserPrincipal hands that map to the
        // principal.
        webUserPrincipal = getWebUserPrincipal();
    }

    /**
     * Scans the subject's principals and returns the first WebUserPrincipal after giving it a
     * read-only view of this module's options, or null if there is none. logout calls it again
     * rather than using the field.
     */
    protected WebUserPrincipal getWebUserPrincipal() {
        WebUserPrincipal webPrincipal = null;
        Iterator itr = subject.getPrincipals().iterator();
        while (itr.hasNext()) {
            Object obj = itr.next();
            if (obj instanceof WebUserPrincipal) {
                webPrincipal = (WebUserPrincipal) obj;
                webPrincipal.setOptions(Collections.unmodifiableMap(options));
                break;
            }
        }
        return webPrincipal;
    }

    @Override
    public boolean login() throws LoginException {
        HttpServletRequest request = webUserPrincipal.getRequest();
        // A non-null, non-empty id means the request is already authenticated, so no callbacks run
        // and the Authenticator's authenticate is skipped.
        String userId = moduleLoader.getAuthenticatedChecker().isAuthenticated(
                request);
        if (userId != null && !"".equals(userId)) {
            AuthRequest authRequest = new AuthRequest(request,
                    userId);

            webUserPrincipal.setAuthenticated(true);
            // Replacing the principal's request makes later getRemoteUser calls on it return this
            // id.
            webUserPrincipal.setRequest(authRequest);
            return true;
        } else {
            // Index 0 is read below as the name and index 1 as the password, so the order must
            // match; "UserId" and "Password" are only prompts.
            Callback[] callbacks = new Callback[2];
            callbacks[0] = new NameCallback("UserId");
            callbacks[1] = new PasswordCallback("Password", false);
            try {
                callbackHandler.handle(callbacks);
                Authenticator nameAuthenticator = moduleLoader.getAuthenticator();
                String name = ((NameCallback) callbacks[0]).getName();
                // An empty or missing name returns false before the Authenticator is called or the
                // principal is changed; under the LoginModule contract false means this module is
                // ignored.
                if (name == null || name.length() == 0) {
                    return false;
                }
                // Stored before authenticate, so the shared state and the principal's name hold
                // the submitted name even when authentication then fails.
                sharedState.put(USER_NAME, name);

                webUserPrincipal.setName(name);
                // Returning normally counts as success; only a thrown exception marks failure.
                nameAuthenticator.authenticate(
                        ((NameCallback) callbacks[0]).getName(),
                        ((PasswordCallback) callbacks[1]).getPassword(),
                        request, webUserPrincipal);

                AuthRequest authRequest = new AuthRequest(
                        request, name);
                webUserPrincipal.setRequest(authRequest);
                webUserPrincipal.setAuthenticated(true);
                return true;
            } catch (WebLoginException e) {
                webUserPrincipal.setAuthenticated(false);
                webUserPrincipal.setException(e);
            } catch (IOException ioe) {
                webUserPrincipal.setAuthenticated(false);
                webUserPrincipal.setException(ioe);
                throw new LoginException(ioe.getMessage());
            } catch (UnsupportedCallbackException uce) {
                webUserPrincipal.setAuthenticated(false);
                webUserPrincipal.setException(uce);
                throw new LoginException(uce.getMessage());
            } catch (Exception e) {
                webUserPrincipal.setAuthenticated(false);
                webUserPrincipal.setException(e);
                throw new LoginException(e.getMessage());
            } catch (Throwable t) {
                webUserPrincipal.setAuthenticated(false);
                webUserPrincipal.setException(new Exception(t));
                throw new LoginException(t.getMessage());
            }
        }
        // Reached only after a WebLoginException.
        return false;
    }

    @Override
    public boolean logout() throws LoginException {
        // Any Exception from the logout processor turns the result into false instead of
        // propagating. The response comes from the principal and is only ever set by
        // createGuestPrincipal.
        LogoutProcessor logoutProcessor = moduleLoader.getLogoutProcessor();
        WebUserPrincipal principal = getWebUserPrincipal();
        HttpServletRequest request = principal.getRequest();
        HttpServletResponse response = principal.getResponse();
        boolean logoutResult = true;
        try {
            logoutProcessor.logout(request, response);
        } catch (Exception e) {
            logoutResult = false;
        }
        return logoutResult;
    }

    @Override
    public boolean abort() throws LoginException {
        // Calls the failure hook and returns true whether or not login succeeded.
        Authenticator nameAuthenticator = moduleLoader.getAuthenticator();
        nameAuthenticator.processAuthenticateFail(webUserPrincipal);
        return true;
    }

    @Override
    public boolean commit() throws LoginException {
        Authenticator nameAuthenticator = moduleLoader.getAuthenticator();
        // The flag set during login selects the hook; commit returns true either way.
        if (webUserPrincipal.isAuthenticated())
            nameAuthenticator.processAuthenticateSuccess(webUserPrincipal);
        else
            nameAuthenticator.processAuthenticateFail(webUserPrincipal);
        return true;
    }

}
