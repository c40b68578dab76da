/*
 * Records a user's deployment with an optional git path, commit and upload origin.
 */
package com.valrenia.platform.storage

data class DeploymentMetadata(val userId: String, val gitPath: String?, val gitCommit: String?, val uploadOrigin: String?)
