package com.bt.util.logging;

/**
 * The name/value pairs of a slave {@link E2ETransaction}, with the same rules as its master's.
 */
class E2ETransactionSlaveE2ETransactionClosure extends E2ETransactionClosure
{
    E2ETransactionSlaveE2ETransactionClosure(E2ETransaction transaction)
    {
        super(transaction);
    }
}
