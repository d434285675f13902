/*
 * Wraps one UserTransaction and passes each call straight through, so begin, commit, rollback and
 * status behave and throw exactly as the container's transaction does.
 */
package org.tortador.transaction;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * Hands transaction demarcation to the container's UserTransaction.
 */
public class TortadorTransactionManager {

    private UserTransaction userTransaction;

    public TortadorTransactionManager(UserTransaction userTransaction) {
        this.userTransaction = userTransaction;
    }

    /**
     * The value is one of the javax.transaction.Status constants.
     */
    public int getStatus() throws SystemException {
        return userTransaction.getStatus();
    }

    public void begin() throws NotSupportedException, SystemException {
        // Under JTA this throws NotSupportedException when the thread already has a transaction
        // and nesting is unsupported.
        userTransaction.begin();
    }

    public void commit() throws RollbackException, HeuristicMixedException,
            HeuristicRollbackException, SystemException {
        userTransaction.commit();
    }

    public void rollback() throws SystemException {
        userTransaction.rollback();
    }
}
