/*
 * Declares a closeable client that deploys application sources from a directory path or an
 * InputStream archive, with or without migrations, and that clears contents, runs analysis and
 * reads deployment metadata, taking an AuthorizationProvider on every call.
 */
package com.valrenia.platform.client.engine

import com.valrenia.platform.client.auth.AuthorizationProvider
import com.valrenia.platform.engine.values.ClientAnalysisReport
import com.valrenia.platform.engine.values.ClientDeploymentMetadata
import java.io.InputStream

interface ManagementClient : AutoCloseable {
    fun deploySourcesWithMigrations(
        sourceDirectory: String,
        authorizationProvider: AuthorizationProvider,
    )

    fun deploySourcesWithMigrations(
        archive: InputStream,
        authorizationProvider: AuthorizationProvider,
    )

    fun deploySourcesWithoutMigrations(
        sourceDirectory: String,
        authorizationProvider: AuthorizationProvider,
        tag: String,
    )

    @Deprecated("Use deploySourcesWithoutMigrations(sourceDirectory: String, authorizationProvider: AuthorizationProvider, tag: String) instead")
    fun deploySourcesWithoutMigrations(
        sourceDirectory: String,
        authorizationProvider: AuthorizationProvider,
    )

    /**
     * For the archive overload, tag is optional and defaults to null, but the tagged path overload
     * requires it.
     */
    fun deploySourcesWithoutMigrations(
        archive: InputStream,
        authorizationProvider: AuthorizationProvider,
        tag: String? = null,
    )

    fun clearApplicationContents(authorizationProvider: AuthorizationProvider)

    /**
     * forceAnalysis has a default but comes before the provider, so a caller relying on that
     * default must pass authorizationProvider by name.
     */
    fun analysis(
        forceAnalysis: Boolean = false,
        authorizationProvider: AuthorizationProvider,
    ): ClientAnalysisReport

    fun getDeploymentMetadata(
        authorizationProvider: AuthorizationProvider,
    ): List<ClientDeploymentMetadata>

    fun getLatestDeploymentMetadata(
        authorizationProvider: AuthorizationProvider,
    ): ClientDeploymentMetadata
}
