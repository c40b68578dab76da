/*
 * Exception whose message forbids using a KV store after commit.
 */
package com.valrenia.platform.storage.nonpersistent

class TransactionAlreadyCommittedException :
    Exception("Don't use a KV Store once a transaction has been committed")
