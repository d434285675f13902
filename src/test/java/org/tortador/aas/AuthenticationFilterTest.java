/*
 * Starts the web application once on port 8088 for all tests and drives it with plain HTTP calls
 * that never follow redirects, carrying the session cookie by hand from call to call. Posting a
 * form sends the credentials with the request itself; results are judged by status, Location,
 * cookie and body text, and by CMN_LOG row counts read straight from the application's H2
 * database. Tests share that database, so log checks compare counts taken before and after a call.
 */
package org.tortador.aas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.tortador.aas.module.WebConfiguration;

/**
 * Guarding, signing in and out, and the login transaction: the web application from
 * src/main/webapp in embedded Jetty, as mvn jetty:run starts it.
 */
public class AuthenticationFilterTest {

    private static final String BASE = "http://localhost:8088/tortador_aas";

    // the URL of jetty-env.xml: the first connection may be the test's own
    private static final String DB_URL = "jdbc:h2:./target/db/tortador;MODE=Oracle;AUTO_SERVER=TRUE;INIT=RUNSCRIPT FROM 'classpath:schema.sql'";

    private static Server server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new Server(8088);
        // Inserts Jetty's env and plus configurations after fragment processing, so
        // WEB-INF/jetty-env.xml is read and its JNDI entries bound, which is where the database
        // settings come from.
        Configuration.ClassList.setServerDefault(server).addAfter(
                "org.eclipse.jetty.webapp.FragmentConfiguration",
                "org.eclipse.jetty.plus.webapp.EnvConfiguration",
                "org.eclipse.jetty.plus.webapp.PlusConfiguration");
        // Serves the application straight from its source folder under the context path that BASE
        // names.
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/tortador_aas");
        // reports getRemoteUser() of the request that passed the filter
        webapp.addServlet(new ServletHolder(new HttpServlet() {
            protected void service(HttpServletRequest request, HttpServletResponse response)
                    throws IOException {
                // Without a remote user this prints the text null.
                response.getWriter().print(request.getRemoteUser());
            }
        }), "/remote-user");
        server.setHandler(webapp);
        server.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void requestWithoutSessionIsForwardedToLoginPage() throws Exception {
        // No cookie and no form: the filter answers 200 with the login page in place of the
        // requested one, so the check looks for the password field and not for a redirect.
        Response response = send(BASE + "/index.html", null, null);
        assertEquals(200, response.code);
        assertTrue(response.body.contains("name=\"password\""));
    }

    @Test
    public void requestToAnotherHostIsRedirectedToLoginUrl() throws Exception {
        // Same path under a different host name, so the filter must send the client to the
        // localhost login URL.
        Response response = send("http://127.0.0.1:8088/tortador_aas/index.html", null, null);
        assertEquals(302, response.code);
        assertEquals("http://localhost:8088/tortador_aas/login.html", response.location);
    }

    @Test
    public void goodPasswordServesPageAndLogsSuccess() throws Exception {
        int before = logCount("admin", "Authenticate Success.");
        // Credentials travel on the request for the protected page itself, and the body shows that
        // page was served directly.
        Response response = send(BASE + "/index.html", null, "userid=admin&password=admin");
        assertTrue(response.body.contains("<h1>Welcome</h1>"));
        assertNotNull(response.cookie);
        assertEquals(before + 1, logCount("admin", "Authenticate Success."));
    }

    @Test
    public void badLoginsGetLoginPageAndNoSession() throws Exception {
        int failures = logCount("admin", "Authenticate Fail.");
        // A wrong password, an unknown user and an empty user id; the log count covers admin rows
        // only, so the wrong-password case is the one that must leave no row.
        String[] forms = { "userid=admin&password=wrong", "userid=nobody&password=admin", "userid=&password=admin" };
        for (int i = 0; i < forms.length; i++) {
            // Posted to /remote-user, so a login that wrongly passed would print a user name
            // instead of the login page.
            Response response = send(BASE + "/remote-user", null, forms[i]);
            assertTrue(forms[i], response.body.contains("name=\"password\""));
            assertNull(forms[i], response.cookie);
        }
        // DatabaseLoginModule rolls back the failure row on abort
        assertEquals(failures, logCount("admin", "Authenticate Fail."));
    }

    @Test
    public void inTxCommitsFailureRowOnAbort() throws Exception {
        // the shipped login module with the option inTx="true", for the filter's next LoginContext
        final AppConfigurationEntry shipped = WebConfiguration.getConfiguration().getAppConfigurationEntry("tortador_aas")[0];
        // Copies the shipped options so the replacement differs only in inTx.
        final Map options = new HashMap(shipped.getOptions());
        options.put("inTx", "true");
        // The replacement answers the same single entry for every application name.
        javax.security.auth.login.Configuration.setConfiguration(new javax.security.auth.login.Configuration() {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] { new AppConfigurationEntry(shipped.getLoginModuleName(), shipped.getControlFlag(), options) };
            }
        });
        try {
            int failures = logCount("admin", "Authenticate Fail.");
            send(BASE + "/index.html", null, "userid=admin&password=wrong");
            assertEquals(failures + 1, logCount("admin", "Authenticate Fail."));
        } finally {
            // Restores the shipped configuration even when the assertion fails, so later tests get
            // the default behaviour again.
            javax.security.auth.login.Configuration.setConfiguration(WebConfiguration.getConfiguration());
        }
    }

    @Test
    public void sessionKeepsUserWithoutCredentials() throws Exception {
        String cookie = send(BASE + "/index.html", null, "userid=admin&password=admin").cookie;
        // No form this time, so the user name can only come from the session.
        assertEquals("admin", send(BASE + "/remote-user", cookie, null).body);
    }

    @Test
    public void logoutClearsSessionUser() throws Exception {
        String cookie = send(BASE + "/index.html", null, "userid=admin&password=admin").cookie;
        // The logout parameter is sent without a value, and the cookie is kept to show the session
        // no longer names a user.
        send(BASE + "/index.html?logout", cookie, null);
        assertTrue(send(BASE + "/remote-user", cookie, null).body.contains("name=\"password\""));
    }

    @Test
    public void loginOnExistingSessionGivesItNewId() throws Exception {
        String cookie = send(BASE + "/index.html", null, "userid=admin&password=admin").cookie;
        send(BASE + "/index.html?logout", cookie, null);
        // Logging in again with the old cookie attached must still answer with a Set-Cookie.
        String renewed = send(BASE + "/index.html", cookie, "userid=admin&password=admin").cookie;
        assertNotNull(renewed);
        assertEquals("admin", send(BASE + "/remote-user", renewed, null).body);
        assertTrue(send(BASE + "/remote-user", cookie, null).body.contains("name=\"password\""));
    }

    static int logCount(String userId, String remark) throws Exception {
        // Opens its own connection per call with the application's URL; AUTO_SERVER lets both
        // processes share the file database while one holds it open.
        Connection conn = DriverManager.getConnection(DB_URL, "sa", "");
        try {
            PreparedStatement stmt = conn.prepareStatement("SELECT COUNT(*) FROM CMN_LOG WHERE USER_ID = ? AND REMARK = ?");
            stmt.setString(1, userId);
            stmt.setString(2, remark);
            ResultSet rs = stmt.executeQuery();
            rs.next();
            return rs.getInt(1);
        } finally {
            conn.close();
        }
    }

    static Response send(String url, String cookie, String form) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a 302 and its Location reach the caller.
        conn.setInstanceFollowRedirects(false);
        if (cookie != null) {
            conn.setRequestProperty("Cookie", cookie);
        }
        if (form != null) {
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
        }
        Response response = new Response();
        response.code = conn.getResponseCode();
        response.location = conn.getHeaderField("Location");
        String setCookie = conn.getHeaderField("Set-Cookie");
        // Keeps only the name=value pair, the form a Cookie request header takes; only the first
        // Set-Cookie header is read.
        response.cookie = setCookie == null ? null : setCookie.split(";")[0];
        // getInputStream throws IOException for 4xx and 5xx statuses, so send suits only calls
        // expecting 2xx or 3xx answers.
        InputStream in = conn.getInputStream();
        response.body = new String(in.readAllBytes(), "UTF-8");
        in.close();
        return response;
    }

    /**
     * Holds the parts of an answer the tests assert on; cookie and location stay null when the
     * header is absent.
     */
    static class Response {
        int code;
        String body;
        String cookie;
        String location;
    }
}
