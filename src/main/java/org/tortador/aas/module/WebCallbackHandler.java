/*
 * Fills JAAS callbacks from an HTTP request: the name and password come from request parameters
 * named at construction, and the language from the request's locale. handle walks the array in
 * order and throws UnsupportedCallbackException at the first choice, confirmation, text input or
 * text output callback, so any callbacks before it are already filled when it stops. Callback
 * types not tested here are passed over without error.
 */
package org.tortador.aas.module;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.ChoiceCallback;
import javax.security.auth.callback.ConfirmationCallback;
import javax.security.auth.callback.LanguageCallback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;

public class WebCallbackHandler implements CallbackHandler {

    private HttpServletRequest request;

    /**
     * The parameter names are fixed at construction; the callbacks' prompt texts are not used to
     * pick parameters.
     */
    private String             userIdParameterName;

    private String             passwordParameterName;

    public WebCallbackHandler(HttpServletRequest request,
            String userIdParameterName, String passwordParameterName) {
        this.request = request;
        this.userIdParameterName = userIdParameterName;
        this.passwordParameterName = passwordParameterName;
    }

    public void handle(Callback[] callbacks) throws IOException,
            UnsupportedCallbackException {
        for (int i = 0; i < callbacks.length; i++) {
            if (callbacks[i] instanceof ChoiceCallback)
                throw new UnsupportedCallbackException(callbacks[i]);
            else if (callbacks[i] instanceof ConfirmationCallback)
                throw new UnsupportedCallbackException(callbacks[i]);
            else if (callbacks[i] instanceof LanguageCallback) {
                LanguageCallback languageCallback = (LanguageCallback) callbacks[i];
                // A servlet request with no Accept-Language header reports the server's default
                // locale.
                languageCallback.setLocale(request.getLocale());
            } else if (callbacks[i] instanceof NameCallback) {
                NameCallback nameCallback = (NameCallback) callbacks[i];
                // When the parameter repeats, only the first value is used, so sending it twice as
                // a and b gives the name a; if it is absent the name stays null and
                // DefaultLoginModule.login returns false.
                String[] userIdArray = request
                        .getParameterValues(userIdParameterName);
                if (userIdArray != null && userIdArray.length > 0) {
                    nameCallback.setName(userIdArray[0]);
                }
            } else if (callbacks[i] instanceof PasswordCallback) {
                PasswordCallback passwordCallback = (PasswordCallback) callbacks[i];
                // Likewise only the first value is used; if the parameter is absent no password is
                // set and getPassword returns null.
                String[] passwordArray = request.getParameterValues(passwordParameterName);
                if (passwordArray != null && passwordArray.length > 0)
                    passwordCallback.setPassword(passwordArray[0].toCharArray());
            } else if (callbacks[i] instanceof TextInputCallback) {
                throw new UnsupportedCallbackException(callbacks[i]);
            } else if (callbacks[i] instanceof TextOutputCallback) {
                throw new UnsupportedCallbackException(callbacks[i]);
            }
        }
    }

}
