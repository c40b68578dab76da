package com.valrenia.platform.storage.nonpersistent

import com.valrenia.platform.storage.DeploymentMetadata
import com.valrenia.platform.storage.KernelManagement
import com.valrenia.platform.storage.Transaction
import com.valrenia.platform.storage.nonpersistent.stores.MemoryManagement

/**
 * Forwards every call to the shared MemoryManagement store, passing the transaction through
 * unchanged.
 */
class MemoryKernelManagement(
    private val mgmt: MemoryManagement,
) : KernelManagement {
    override fun truncateUserTables(tx: Transaction) {
        error("Not implemented")
    }

    override fun getAllDeploymentMetadata(
        tx: Transaction,
        userId: String,
    ): List<DeploymentMetadata> = mgmt.getAllDeploymentMetadata(tx, userId)

    override fun getLatestDeploymentMetadata(
        tx: Transaction,
        userId: String,
    ): DeploymentMetadata? = mgmt.getLatestDeploymentMetadata(tx, userId)

    /**
     * Returns whatever the store's insert returns; gitPath, gitCommit and uploadOrigin may all be
     * null.
     */
    override fun insertDeploymentMetadata(
        tx: Transaction,
        userId: String,
        gitPath: String?,
        gitCommit: String?,
        uploadOrigin: String?,
    ) = mgmt.insertDeploymentMetadata(tx, userId, gitPath, gitCommit, uploadOrigin)
}
