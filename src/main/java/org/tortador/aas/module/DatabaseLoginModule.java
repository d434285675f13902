/*
 * Extends DefaultLoginModule so that a login runs inside a transaction from the shared
 * TortadorTxManagerFactory manager. initialize may begin that transaction right after the parent
 * has set up its state. commit and abort first run the parent's logic and then end the transaction
 * through txClose. commit always commits, while abort commits or rolls back according to the
 * "inTx" module option. Manager failures surface as AuthenticationException in initialize and as
 * LoginException when closing.
 */
package org.tortador.aas.module;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;

import org.tortador.aas.AuthenticationException;
import org.tortador.transaction.TortadorTransactionManager;
import org.tortador.transaction.TortadorTxManagerFactory;

/**
 * Login module that runs its work inside the transaction from TortadorTxManagerFactory and ends it on
 * commit or abort.
 */
public class DatabaseLoginModule extends DefaultLoginModule {

    /**
     * Obtained in initialize; the other methods rely on initialize having run first.
     */
    private TortadorTransactionManager   userTransaction   = null;

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler,
            Map sharedState, Map options) {
        super.initialize(subject, callbackHandler, sharedState, options);
        userTransaction = TortadorTxManagerFactory.getInstance();
        try {
            // A transaction is begun only when the thread has none; any other status leaves the
            // current state untouched.
            if (userTransaction.getStatus() == Status.STATUS_NO_TRANSACTION) {
                userTransaction.begin();
            }
        } catch (SystemException e) {
            throw new AuthenticationException(e);
        } catch (NotSupportedException e) {
            throw new AuthenticationException(e);
        }
    }

    @Override
    public boolean abort() throws LoginException {
        boolean flag = super.abort();
        // Boolean.valueOf accepts only "true", in any case, so "TRUE" commits, while "yes", any
        // other text or a missing option rolls back.
        txClose(Boolean.valueOf((String) options.get("inTx")));
        return flag;
    }

    @Override
    public boolean commit() throws LoginException {
        // The parent's commit runs the authenticator's success or failure hook before the
        // transaction is committed, and the commit happens whichever hook ran.
        boolean flag = super.commit();
        txClose(true);
        return flag;
    }

    /**
     * Each checked exception from the manager becomes a LoginException carrying only its message;
     * the cause is not attached.
     */
    protected void txClose(boolean commit) throws LoginException {
        try {
            if (commit)
                userTransaction.commit();
            else
                userTransaction.rollback();
        } catch (SystemException e) {
            throw new LoginException(e.getMessage());
        } catch (HeuristicRollbackException e) {
            throw new LoginException(e.getMessage());
        } catch (HeuristicMixedException e) {
            throw new LoginException(e.getMessage());
        } catch (RollbackException e) {
            throw new LoginException(e.getMessage());
        }
    }

}
