/*
 * Keeps deployment metadata in memory as one list per user id, appended in insertion order and
 * read through the transaction's view of the store.
 */
package com.valrenia.platform.storage.nonpersistent

import com.valrenia.platform.storage.DeploymentMetadata
import com.valrenia.platform.storage.ManagementStorage
import com.valrenia.platform.storage.Transaction

class MemoryManagementStorage : ManagementStorage {

    private val metadata = KVStore<String, MutableList<DeploymentMetadata>>()

    override fun truncateUserTables(tx: Transaction) {
        error("Not implemented")
    }

    override fun getAllDeploymentMetadata(tx: Transaction, userId: String): List<DeploymentMetadata> {
        tx as MemoryTransaction
        return tx.asMap(metadata)[userId]
            ?: emptyList()
    }

    override fun getLatestDeploymentMetadata(tx: Transaction, userId: String): DeploymentMetadata? {
        tx as MemoryTransaction
        // The latest entry is the one appended last; a user with no entries gives null.
        return tx.asMap(metadata)[userId]?.last()
    }

    override fun insertDeploymentMetadata(
        tx: Transaction,
        userId: String,
        gitPath: String?,
        gitCommit: String?,
        uploadOrigin: String?,
    ) {
        tx as MemoryTransaction
        // The user's list is created on the first insert, and later inserts append to it.
        tx.asMap(metadata)
            .getOrPut(userId) { mutableListOf() }
            .add(DeploymentMetadata(userId, gitPath, gitCommit, uploadOrigin))
    }
}
