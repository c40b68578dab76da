/*
 * Deployment record of user, git path, commit and upload origin, where deployedAt alone may be
 * null.
 */
package com.valrenia.platform.engine.values

public data class ClientDeploymentMetadata(
    val userId: String,
    val deployedAt: String?,
    val gitPath: String,
    val gitCommit: String,
    val uploadOrigin: String,
)
