/*
 * Guards requests with JAAS: init loads the authentication configuration and instantiates the
 * configured ModuleLoader, and doFilter runs a LoginContext per request under the configured
 * application name. Each request starts with a guest WebUserPrincipal in a fresh Subject. A logout
 * query string logs out, unprotected requests pass straight through, and protected ones attempt
 * login. The module's credential pager then decides the outcome. With no URL, an authenticated
 * request continues and any other fails with ServletException. Otherwise move forwards the request
 * inside the same host, port and context, or redirects elsewhere.
 */
package org.tortador.aas;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.tortador.aas.module.ModuleLoader;
import org.tortador.aas.module.WebCallbackHandler;
import org.tortador.aas.module.WebConfiguration;
import org.tortador.aas.module.WebUserPrincipal;

public class AuthenticationFilter implements Filter {
    private static final String LOGOUT_QUERYSTRING = "logout";
    public static final String MODULELOADER_PARAMETER_NAME = "ModuleLoader";
    /**
     * Init-parameter names read in init; the config file path may be absolute or relative to the
     * web application root.
     */
    protected static final String AUTHENTICATION_CONFIG_FILE_PATH = "authentication.config.file.path";
    protected static final String AUTHENTICATION_USERID_PARAMETER = "authentication.userid.parameter";
    protected static final String AUTHENTICATION_PASSWORD_PARAMETER = "authentication.password.parameter";
    protected static final String AUTHENTICATION_APPLICATION_NAME = "application.name";
    private FilterConfig config;
    private String userIdParameterName;
    private String passwordParameterName;
    private String applicationName;
    /**
     * doFilter uses it on every request except logout, so the configuration must name a loader
     * class for the application.
     */
    private ModuleLoader moduleLoader;

    public AuthenticationFilter() {
    }

    public void init(FilterConfig filterConfig) throws ServletException {
        this.config = filterConfig;

        String configFilePath = this.config.getInitParameter(AUTHENTICATION_CONFIG_FILE_PATH);

        // A path not found on the file system is taken as relative to the web application and
        // resolved through getRealPath.
        if (!(new File(configFilePath)).exists()) {
            configFilePath = this.config.getServletContext().getRealPath(configFilePath);
        }

        try {
            WebConfiguration.init(configFilePath);
        } catch (Exception e) {
            e.printStackTrace();
            // Unwraps one level of cause so the ServletException reports the underlying
            // configuration error rather than its wrapper.
            throw new ServletException(e.getCause() == null ? e : e.getCause());
        }

        this.userIdParameterName = this.config.getInitParameter(AUTHENTICATION_USERID_PARAMETER);
        this.passwordParameterName = this.config.getInitParameter(AUTHENTICATION_PASSWORD_PARAMETER);
        this.applicationName = this.config.getInitParameter(AUTHENTICATION_APPLICATION_NAME);
        String moduleLoaderClassName = ((WebConfiguration)WebConfiguration.getConfiguration()).getAppProperty(this.applicationName, MODULELOADER_PARAMETER_NAME);
        if (moduleLoaderClassName != null) {
            // The context class loader lets the module class come from the web application's own
            // classes.
            ClassLoader loader = Thread.currentThread().getContextClassLoader();

            try {
                // Initializing the class runs its static initializers; newInstance needs an
                // accessible no-argument constructor.
                Class moduleLoaderClass = Class.forName(moduleLoaderClassName, true, loader);
                this.moduleLoader = (ModuleLoader)moduleLoaderClass.newInstance();
            } catch (ClassNotFoundException e) {
                throw new ServletException(e);
            } catch (IllegalAccessException e) {
                throw new ServletException(e);
            } catch (InstantiationException e) {
                throw new ServletException(e);
            }
        }

    }

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws ServletException, IOException {
        HttpServletRequest request = (HttpServletRequest)servletRequest;
        HttpServletResponse response = (HttpServletResponse)servletResponse;
        CallbackHandler handler = this.createCallbackHandler(request);
        // Each request gets its own guest principal and Subject, so the filter keeps no login
        // state between requests; that state lives in the modules.
        WebUserPrincipal principal = WebUserPrincipal.createGuestPrincipal(request, response);
        Subject s = new Subject();
        s.getPrincipals().add(principal);

        try {
            LoginContext loginContext;
            // The whole query string must equal "logout", ignoring case, so "logout&x=1" does not
            // match; a failed logout is ignored and the request still continues down the chain.
            if (LOGOUT_QUERYSTRING.equalsIgnoreCase(request.getQueryString())) {
                loginContext = new LoginContext(this.applicationName, s, handler);

                try {
                    loginContext.logout();
                } catch (LoginException ignored) {
                }

                filterChain.doFilter(servletRequest, servletResponse);
            } else if (!this.moduleLoader.getRequireAuthenticationChecker().requireAuthentication(request)) {
                filterChain.doFilter(servletRequest, servletResponse);
            } else {
                loginContext = new LoginContext(this.applicationName, s, handler);

                try {
                    // A failed login is ignored here; the guest principal stays in place, and the
                    // credential pager below decides whether to show the login page.
                    loginContext.login();
                    Subject subject = loginContext.getSubject();
                    Set userPrincipals = subject.getPrincipals(WebUserPrincipal.class);

                    // the authenticated principal replaces the guest one
                    Iterator principalIterator = userPrincipals.iterator();
                    principal = (WebUserPrincipal)principalIterator.next();

                    // From here on, the principal's request object is used instead of the one the
                    // filter received.
                    request = principal.getRequest();
                } catch (LoginException ignored) {
                }

                URL url = this.moduleLoader.getUserCredentialPager().getUserCredentialPage(request, principal);
                // A null URL means no page is needed: authenticated requests continue and anything
                // else is rejected.
                if (url == null) {
                    if (principal.isAuthenticated()) {
                        filterChain.doFilter(request, response);
                    } else {
                        throw new ServletException(new LoginException("Authenticate Fail"));
                    }
                } else {
                    this.move(url, request, response, filterChain);
                }
            }
        } catch (LoginException e) {
            throw new ServletException(e);
        }
    }

    /**
     * The handler receives the request and the two parameter names configured in init; subclasses
     * can override this to supply another handler.
     */
    protected CallbackHandler createCallbackHandler(HttpServletRequest request) {
        return new WebCallbackHandler(request, this.userIdParameterName, this.passwordParameterName);
    }

    protected void move(URL url, HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        if (url.getHost().equals(request.getServerName()) && url.getPort() == request.getServerPort() && ("".equals(request.getContextPath().replaceAll("[/]", "")) || url.getFile().replaceAll("[/]", "").startsWith(request.getContextPath().replaceAll("[/]", "")))) {
            String forwardPath = url.getFile();
            if (!"".equals(request.getContextPath().replaceAll("[/]", ""))) {
                // Strips the context path because the dispatcher resolves paths relative to the
                // context.
                forwardPath = forwardPath.substring(request.getContextPath().length());
            }

            request.getRequestDispatcher(forwardPath).forward(request, response);
        } else {
            response.sendRedirect(url.toString());
        }

    }

    /**
     * Drops all references so a destroyed filter keeps no configuration or module reachable.
     */
    public void destroy() {
        this.config = null;
        this.userIdParameterName = null;
        this.passwordParameterName = null;
        this.applicationName = null;
        this.moduleLoader = null;
    }
}
