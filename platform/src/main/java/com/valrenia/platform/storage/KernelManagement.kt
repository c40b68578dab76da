/*
 * Handles administrative storage tasks: it truncates user tables and records deployment metadata
 * per user. That metadata is read back either as a nullable latest entry or as the full list.
 */
package com.valrenia.platform.storage

interface KernelManagement {
    fun truncateUserTables(tx: Transaction)

    fun insertDeploymentMetadata(
        tx: Transaction,
        userId: String,
        gitPath: String?,
        gitCommit: String?,
        uploadOrigin: String?,
    )

    fun getLatestDeploymentMetadata(
        tx: Transaction,
        userId: String,
    ): DeploymentMetadata?

    fun getAllDeploymentMetadata(
        tx: Transaction,
        userId: String,
    ): List<DeploymentMetadata>
}
