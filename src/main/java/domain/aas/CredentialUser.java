/*
 * Holds a user's id, fixed by the constructor, with a name and a map of extra string details that
 * callers fill through the setters afterwards.
 */
package domain.aas;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The signed-in user that DomainLoginModuleImpl keeps in the HttpSession.
 */
public class CredentialUser implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String userId;

    private String userName;

    private Map userInfo = new HashMap();

    public CredentialUser(String userId)
    {
        this.userId = userId;
    }

    public String getUserId()
    {
        return userId;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public void setUserInfo(String key, String value)
    {
        // A repeated key replaces the value stored earlier.
        userInfo.put(key, value);
    }
}
