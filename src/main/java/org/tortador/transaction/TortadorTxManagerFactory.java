/*
 * Each call opens a fresh InitialContext, looks up the UserTransaction under the standard
 * java:comp name, wraps it in a new manager and closes the context.
 */
package org.tortador.transaction;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.UserTransaction;

/**
 * Gives a TortadorTransactionManager over the container's UserTransaction, found in JNDI.
 */
public class TortadorTxManagerFactory {

    private static final String USER_TRANSACTION_NAME = "java:comp/UserTransaction";

    public static TortadorTransactionManager getInstance() {
        InitialContext context = null;
        try {
            context = new InitialContext();
            return new TortadorTransactionManager(
                    (UserTransaction) context.lookup(USER_TRANSACTION_NAME));
        } catch (NamingException e) {
            // A failed lookup becomes unchecked, so callers need no NamingException handling.
            throw new IllegalStateException(e);
        } finally {
            try {
                // Close failures are dropped so they cannot mask the result or the lookup error.
                if (context != null)
                    context.close();
            } catch (NamingException ignored) {
            }
        }
    }
}
