package com.borland.datastore;

/**
 * Resolver a TxManager hands pending transactions to (SessionBinding.open sets it).
 */
interface Tf {
}
