/*
 * Implements the login hooks against a JNDI DataSource and the HTTP session. authenticate looks
 * the user up in CMN_USER_ID and compares a Base64 SHA digest of the submitted password with the
 * PASSWD column. On a match it stores a CredentialUser under USERINFO in a session whose id is
 * then changed. isAuthenticated reads that attribute back to report the login id, logout clears
 * it, and getUserCredentialPage points unauthenticated users to the login page. The success and
 * failure hooks each write one row to CMN_LOG through a fresh connection.
 */
package domain.aas;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import org.tortador.aas.crypto.CryptoFactory;
import org.tortador.aas.module.AuthenticatedChecker;
import org.tortador.aas.module.Authenticator;
import org.tortador.aas.module.LogoutProcessor;
import org.tortador.aas.module.RequireAuthenticationChecker;
import org.tortador.aas.module.UserCredentialPager;
import org.tortador.aas.module.WebLoginException;
import org.tortador.aas.module.WebUserPrincipal;
import org.tortador.io.BASE64;

public class DomainLoginModuleImpl implements AuthenticatedChecker, Authenticator, LogoutProcessor, RequireAuthenticationChecker, UserCredentialPager
{
    /**
     * Session attribute key for the CredentialUser: authenticate writes it, isAuthenticated reads
     * it and logout clears it.
     */
    public final static String USERINFO = "domain.auth.user.info";

    /**
     * One bind parameter, the user name; authenticate looks only at the first row returned.
     */
    private final static String USER_SELECT_SQL = "SELECT USER_ID, PASSWD, USER_DIV, PERSONAL_ID, USER_NM, SSN1, SSN2, M_PHONE, EMAIL, DEPT_CD, MENU_AUTO_HIDE, DEFAULT_MENU, REMARK, UPD_PGM_ID, UPD_USER_ID, UPD_DT FROM CMN_USER_ID WHERE USER_ID = ?";

    private final static String DATASOURCE_NAME = "java:/comp/env/ds";
    
    /**
     * TIME is filled by the database's SYSDATE, so log rows carry database time, not
     * application-server time.
     */
    private final static String LOG_INSERT_SQL = "INSERT INTO CMN_LOG(USER_ID, TIME, REMARK, USER_IP) VALUES(?, SYSDATE, ?, ?)";

    private final static String LOGIN_URL = "http://localhost:8088/tortador_aas/login.html";

    /**
     * Every request is treated as protected, so with this module the filter never takes its
     * pass-through branch.
     */
    public boolean requireAuthentication(HttpServletRequest request)
    {
        return true;
    }

    /**
     * Returns the stored user's id, or null when there is no existing session or no USERINFO
     * attribute; getSession(false) keeps this check from creating a session.
     */
    public String isAuthenticated(HttpServletRequest request)
    {
        String loginId = null;
        HttpSession session = request.getSession(false);
        if (session != null)
        {
            CredentialUser u = (CredentialUser)session.getAttribute(USERINFO);
            if (u != null)
            {
                loginId = u.getUserId();
            }
        }
        return loginId;
    }

    /**
     * Looks up the DataSource on each call and returns a new connection that the caller must
     * close; any lookup or connection failure is wrapped in WebLoginException.
     */
    protected Connection getConnection() throws WebLoginException
    {
        InitialContext context = null;
        Connection conn = null;
        try
        {
            context = new InitialContext();
            DataSource datasource = (DataSource)context.lookup(DATASOURCE_NAME);
            conn = datasource.getConnection();
        }
        catch (Exception e)
        {
            throw new WebLoginException(e);
        }
        finally
        {
            // A failure while closing the naming context is swallowed so it cannot replace the
            // connection result or the original exception.
            try
            {
                context.close();
            }
            catch (Exception ignored)
            {
            }
        }
        return conn;
    }

    /**
     * Returns normally on success and throws WebLoginException for an unknown user, a wrong
     * password or any SQLException, so callers tell success from failure by whether an exception
     * escaped.
     */
    public void authenticate(String userName, char[] password, HttpServletRequest request, WebUserPrincipal user) throws WebLoginException
    {

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            conn = getConnection();
            stmt = conn.prepareStatement(USER_SELECT_SQL);
            stmt.setString(1, userName);
            rs = stmt.executeQuery();
            if (rs.next())
            {
                // Hashes the password bytes with the SHA crypto and Base64-encodes the digest so
                // it can be compared as text with PASSWD; the bytes come from the platform default
                // charset.
                String encodedPWD = new BASE64().encode((CryptoFactory.createCrypto(CryptoFactory.createMetadata("SHA")).encrypt(new String(password).getBytes())));
                if (rs.getString("PASSWD").equals(encodedPWD))
                {
                    // Profile columns are stored as string entries keyed by their column names, so
                    // later readers must use those exact keys.
                    CredentialUser u = new CredentialUser(userName);
                    u.setUserName(rs.getString("USER_NM"));
                    u.setUserInfo("USER_DIV", rs.getString("USER_DIV"));
                    u.setUserInfo("PERSONAL_ID", rs.getString("PERSONAL_ID"));
                    u.setUserInfo("SSN1", rs.getString("SSN1"));
                    u.setUserInfo("SSN2", rs.getString("SSN2"));
                    u.setUserInfo("M_PHONE", rs.getString("M_PHONE"));
                    u.setUserInfo("EMAIL", rs.getString("EMAIL"));
                    u.setUserInfo("DEPT_CD", rs.getString("DEPT_CD"));
                    u.setUserInfo("MENU_AUTO_HIDE", rs.getString("MENU_AUTO_HIDE"));
                    u.setUserInfo("DEFAULT_MENU", rs.getString("DEFAULT_MENU"));
                    u.setUserInfo("REMARK", rs.getString("REMARK"));

                    // The session is created if needed and its id changed before the user is
                    // stored, so an id issued before login does not carry over to the
                    // authenticated session.
                    HttpSession session = request.getSession(true);
                    request.changeSessionId();
                    session.setAttribute(USERINFO, u);
                }
                else
                {
                    throw new WebLoginException("Unmatch Password");
                }
            }
            else
            {
                throw new WebLoginException("User Not Found");
            }
        }
        catch (SQLException e)
        {
            throw new WebLoginException(e);
        }
        finally
        {
            // Each close has its own try so one failing close cannot skip the others; the order
            // result set, statement, connection releases dependents first.
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (SQLException ignored)
            {
            }
            try
            {
                if (stmt != null)
                {
                    stmt.close();
                }
            }
            catch (SQLException ignored)
            {
            }
            try
            {
                if (conn != null)
                {
                    conn.close();
                }
            }
            catch (SQLException ignored)
            {
            }
        }
    }
    
    /**
     * Writes one CMN_LOG row; every failure, including the connection lookup, is printed and
     * swallowed, so logging cannot fail the login flow.
     */
    protected void log(String userName, String remark, String ip){
        Connection conn = null;
        PreparedStatement stmt = null;
        try
        {
            conn = getConnection();
            stmt = conn.prepareStatement(LOG_INSERT_SQL);
            stmt.setString(1, userName);
            stmt.setString(2, remark);
            stmt.setString(3, ip);
            stmt.executeUpdate();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (stmt != null)
                {
                    stmt.close();
                }
            }
            catch (SQLException ignored)
            {
            }
            try
            {
                if (conn != null)
                {
                    conn.close();
                }
            }
            catch (SQLException ignored)
            {
            }
        }
    }

    /**
     * Both hooks log the principal's name together with the client address taken from the
     * principal's request.
     */
    public void processAuthenticateFail(WebUserPrincipal userPrincipal)
    {
        log(userPrincipal.getName(), "Authenticate Fail.", userPrincipal.getRequest().getRemoteAddr());
    }

    public void processAuthenticateSuccess(WebUserPrincipal userPrincipal)
    {
        log(userPrincipal.getName(), "Authenticate Success.", userPrincipal.getRequest().getRemoteAddr());
    }

    /**
     * Removes only the USERINFO attribute and keeps the session alive, so other session data
     * survives logout.
     */
    public void logout(HttpServletRequest request, HttpServletResponse response)
    {
        HttpSession session = request.getSession();
        if (session != null)
        {
            session.setAttribute(USERINFO, null);
        }
    }

    /**
     * Returns the login page URL only while the principal is unauthenticated, otherwise null,
     * which the filter reads as no page needed; a malformed URL also yields null.
     */
    public URL getUserCredentialPage(HttpServletRequest request, WebUserPrincipal user)
    {
        URL url = null;
        try
        {
            if (!user.isAuthenticated())
            {
                url = new URL(LOGIN_URL);
            }
        }
        catch (MalformedURLException ignored)
        {
        }
        return url;
    }
}
