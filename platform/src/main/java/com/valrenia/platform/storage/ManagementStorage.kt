/*
 * Declares management operations that each run inside a caller-supplied Transaction: truncating
 * user tables, and reading or inserting deployment metadata keyed by user id.
 */
package com.valrenia.platform.storage

interface ManagementStorage {
    /**
     * Removes all entries from the user tables
     */
    fun truncateUserTables(tx: Transaction)

    fun getAllDeploymentMetadata(
        tx: Transaction,
        userId: String,
    ): List<DeploymentMetadata>

    /**
     * The nullable result means callers must handle a user without recorded metadata.
     */
    fun getLatestDeploymentMetadata(
        tx: Transaction,
        userId: String,
    ): DeploymentMetadata?

    fun insertDeploymentMetadata(
        tx: Transaction,
        userId: String,
        gitPath: String?,
        gitCommit: String?,
        uploadOrigin: String?,
    ): Unit
}
