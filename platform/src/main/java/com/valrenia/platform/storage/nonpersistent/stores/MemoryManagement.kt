package com.valrenia.platform.storage.nonpersistent.stores

import com.valrenia.platform.storage.DeploymentMetadata
import com.valrenia.platform.storage.Transaction
import com.valrenia.platform.storage.nonpersistent.KVStore
import com.valrenia.platform.storage.nonpersistent.MemoryTransaction

class MemoryManagement {

    /**
     * One list per user, in insertion order, so the latest entry is the last one. An insert replaces the list, so a transaction's copy shares none.
     */
    private val metadata = KVStore<String, List<DeploymentMetadata>>()

    fun getAllDeploymentMetadata(tx: Transaction, userId: String): List<DeploymentMetadata> {
        tx as MemoryTransaction
        return tx.asMap(metadata)[userId] ?: emptyList()
    }

    fun getLatestDeploymentMetadata(tx: Transaction, userId: String): DeploymentMetadata? {
        tx as MemoryTransaction
        // A list is only created together with an add, so last() never meets an empty list.
        return tx.asMap(metadata)[userId]?.last()
    }

    fun insertDeploymentMetadata(tx: Transaction, userId: String, gitPath: String?, gitCommit: String?, uploadOrigin: String?) {
        tx as MemoryTransaction

        tx.asMap(metadata).compute(userId) { _, list -> list.orEmpty() + DeploymentMetadata(userId, gitPath, gitCommit, uploadOrigin) }
    }

    fun truncate(tx: Transaction) = (tx as MemoryTransaction).asMap(metadata).clear()
}
