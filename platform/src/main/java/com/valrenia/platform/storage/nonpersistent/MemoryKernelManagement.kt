/*
 * Backs the kernel's management calls with in-memory stores. Deployment metadata reads and writes
 * go straight to the shared management store. Truncation walks every store held by the shared
 * MemoryStores.
 */
package com.valrenia.platform.storage.nonpersistent

import com.valrenia.platform.storage.DeploymentMetadata
import com.valrenia.platform.storage.KernelManagement
import com.valrenia.platform.storage.Transaction
import com.valrenia.platform.storage.nonpersistent.stores.MemoryStores

/**
 * Forwards every deployment metadata call to the shared MemoryManagement store, passing the
 * transaction through unchanged.
 */
class MemoryKernelManagement(
    private val stores: MemoryStores,
) : KernelManagement {
    /**
     * Read once at construction, so metadata calls reach the same management store that
     * truncateUserTables empties.
     */
    private val mgmt = stores.mgmt

    /**
     * Empties every store of the kernel; sequence counters keep counting.
     */
    override fun truncateUserTables(tx: Transaction) {
        with(stores) {
            sources.truncate(tx)
            protos.truncate(tx)
            commands.truncate(tx)
            states.truncate(tx)
            tasks.truncate(tx)
            notifications.truncate(tx)
            messages.truncate(tx)
            multinodeTokens.truncate(tx)
            // Deployment metadata lives in this store, so truncation clears it along with the user
            // data stores.
            mgmt.truncate(tx)
            amqpMessages.truncate(tx)
        }
    }

    override fun getAllDeploymentMetadata(
        tx: Transaction,
        userId: String,
    ): List<DeploymentMetadata> = mgmt.getAllDeploymentMetadata(tx, userId)

    override fun getLatestDeploymentMetadata(
        tx: Transaction,
        userId: String,
    ): DeploymentMetadata? = mgmt.getLatestDeploymentMetadata(tx, userId)

    override fun insertDeploymentMetadata(
        tx: Transaction,
        userId: String,
        gitPath: String?,
        gitCommit: String?,
        uploadOrigin: String?,
    ) = mgmt.insertDeploymentMetadata(tx, userId, gitPath, gitCommit, uploadOrigin)
}
