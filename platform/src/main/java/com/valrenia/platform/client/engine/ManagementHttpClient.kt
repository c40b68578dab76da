/*
 * Sends an engine's management calls over HTTP: uploading zipped sources to one of two paths,
 * deleting the application contents, and reading the analysis report and deployment metadata. The
 * directory overloads zip the folder and pass the stream to the stream overloads. Both stream
 * overloads share the private deploy helper, which sends the multipart POST. Each JSON read
 * unmarshals the body into an API model and converts it to the client type through
 * ClientApiConverter. All calls share one CloseableHttpClient, and close shuts it down.
 */
package com.valrenia.platform.client.engine

import com.valrenia.platform.api.models.AnalysisReport
import com.valrenia.platform.api.models.ApiDeploymentMetadata
import com.valrenia.platform.client.Deployment.addMultipartFormBody
import com.valrenia.platform.client.Deployment.zip
import com.valrenia.platform.client.ServiceUrl
import com.valrenia.platform.client.addAuthHeader
import com.valrenia.platform.client.addHeaders
import com.valrenia.platform.client.auth.AuthorizationProvider
import com.valrenia.platform.client.clientsRequestTimed
import com.valrenia.platform.client.handle
import com.valrenia.platform.engine.values.ClientAnalysisReport
import com.valrenia.platform.engine.values.ClientApiConverter
import com.valrenia.platform.engine.values.ClientDeploymentMetadata
import com.valrenia.platform.json.mapper.Marshal
import java.io.File
import java.io.InputStream
import java.net.URI
import org.apache.http.client.methods.HttpDelete
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.methods.HttpPost
import org.apache.http.client.utils.URIBuilder
import org.apache.http.entity.ContentType
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.impl.client.HttpClients

/**
 * Paths are nested, e.g. LATEST_METADATA becomes
 * "/management/application/deployment-metadata/latest".
 */
private const val MANAGEMENT = "/management"
/**
 * ANALYSIS and SOURCES sit directly under MANAGEMENT, while CONTENTS and METADATA sit under
 * SOURCES, so the deploys with and without migrations go to different paths.
 */
private const val ANALYSIS = "$MANAGEMENT/analysis"
private const val SOURCES = "$MANAGEMENT/application"
private const val CONTENTS = "$SOURCES/contents"
private const val METADATA = "$SOURCES/deployment-metadata"
private const val LATEST_METADATA = "$METADATA/latest"

/**
 * Management client: deploys NPL sources as a zip archive (multipart part "archive"), clears the
 * application, and reads the analysis report and deployment metadata. Each call is timed under the
 * "management" and "engine" labels.
 */
class ManagementHttpClient(
    baseUrl: String,
    private val client: CloseableHttpClient = HttpClients.createSystem(),
) : ManagementClient {
    /**
     * Every path constant begins with a slash, so URI.resolve keeps only the scheme and authority
     * of this base and drops any path it carries; a base whose path is /x still yields
     * /management/analysis.
     */
    private val base: URI = URI(ServiceUrl.resolve(baseUrl))

    override fun deploySourcesWithMigrations(
        sourceDirectory: String,
        authorizationProvider: AuthorizationProvider,
    ) {
        // The use block closes the archive stream once the upload returns or throws, and the
        // zipping happens before the timed call starts.
        File(sourceDirectory).zip().inputStream().use { deploySourcesWithMigrations(it, authorizationProvider) }
    }

    /**
     * The archive holds the migration descriptor, which names the tags.
     */
    override fun deploySourcesWithMigrations(
        archive: InputStream,
        authorizationProvider: AuthorizationProvider,
    ) {
        clientsRequestTimed("management", "deploySourcesWithMigrations", "engine") {
            // Migrations are posted to the application root path rather than its contents path,
            // with no query parameters.
            deploy(URIBuilder(base.resolve(SOURCES)).build(), archive, authorizationProvider)
        }
    }

    override fun deploySourcesWithoutMigrations(
        sourceDirectory: String,
        authorizationProvider: AuthorizationProvider,
        tag: String,
    ) {
        // Takes the same zip-then-upload route as above and forwards the tag unchanged.
        File(sourceDirectory).zip().inputStream().use { deploySourcesWithoutMigrations(it, authorizationProvider, tag) }
    }

    @Deprecated("Use deploySourcesWithoutMigrations(sourceDirectory: String, authorizationProvider: AuthorizationProvider, tag: String) instead")
    override fun deploySourcesWithoutMigrations(
        sourceDirectory: String,
        authorizationProvider: AuthorizationProvider,
    ) {
        // Passing null makes the stream overload skip the tag parameter, so this deploy carries no
        // tag.
        File(sourceDirectory).zip().inputStream().use { deploySourcesWithoutMigrations(it, authorizationProvider, null) }
    }

    /**
     * The sources replace the application's contents; the tag, when given, is a query parameter.
     */
    override fun deploySourcesWithoutMigrations(
        archive: InputStream,
        authorizationProvider: AuthorizationProvider,
        tag: String?,
    ) {
        clientsRequestTimed("management", "deploySourcesWithoutMigrations", "engine") {
            // For tag "v1" this builds /management/application/contents?tag=v1; with a null tag
            // the let block never runs and the URI has no query.
            val uri =
                URIBuilder(base.resolve(CONTENTS))
                    .apply { tag?.let { addParameter("tag", it) } }
                    .build()
            deploy(uri, archive, authorizationProvider)
        }
    }

    override fun clearApplicationContents(authorizationProvider: AuthorizationProvider) {
        clientsRequestTimed("management", "clearApplicationContents", "engine") {
            // The DELETE targets the same contents path that the deploys without migrations write
            // to, and it has no body.
            val request = HttpDelete(URIBuilder(base.resolve(CONTENTS)).build())
            request.addHeaders(authorizationProvider)

            // The empty block returns Unit, so nothing is converted from the response.
            this.client.handle(request) { }
        }
    }

    override fun analysis(
        forceAnalysis: Boolean,
        authorizationProvider: AuthorizationProvider,
    ): ClientAnalysisReport =
        clientsRequestTimed("management", "analysis", "engine") {
            val uri =
                URIBuilder(base.resolve(ANALYSIS))
                    .apply { addParameter("forceAnalysis", forceAnalysis.toString()) }
                    .build()
            val request = HttpGet(uri)
            request.addHeaders(authorizationProvider)

            // The body is read as the API AnalysisReport model and then mapped to the client
            // report type.
            this.client.handle(request) { ClientApiConverter.fromAnalysisReport(Marshal.unmarshal<AnalysisReport>(it)) }
        }

    override fun getDeploymentMetadata(authorizationProvider: AuthorizationProvider): List<ClientDeploymentMetadata> =
        clientsRequestTimed("management", "getDeploymentMetadata", "engine") {
            val request = HttpGet(URIBuilder(base.resolve(METADATA)).build())
            request.addHeaders(authorizationProvider)

            this.client.handle(request) {
                // A JSON array is unmarshalled as a list of API metadata and converted as a whole.
                ClientApiConverter.fromApiDeploymentMetadatas(Marshal.unmarshal<List<ApiDeploymentMetadata>>(it))
            }
        }

    override fun getLatestDeploymentMetadata(authorizationProvider: AuthorizationProvider): ClientDeploymentMetadata =
        clientsRequestTimed("management", "getLatestDeploymentMetadata", "engine") {
            val request = HttpGet(URIBuilder(base.resolve(LATEST_METADATA)).build())
            request.addHeaders(authorizationProvider)

            // This works like the list read, but the latest path returns a single object instead
            // of an array.
            this.client.handle(request) { ClientApiConverter.fromApiDeploymentMetadata(Marshal.unmarshal<ApiDeploymentMetadata>(it)) }
        }

    override fun close() {
        // This also closes a client passed in by the caller.
        client.close()
    }

    /**
     * A multipart request gets only the Accept and Authorization headers: a Content-Type header
     * would replace the one carrying the multipart boundary.
     */
    private fun deploy(
        uri: URI,
        archive: InputStream,
        authorizationProvider: AuthorizationProvider,
    ) {
        val request = HttpPost(uri)
        // Accept is set by hand because this request does not go through addHeaders.
        request.addHeader("Accept", ContentType.APPLICATION_JSON.toString())
        request.addAuthHeader(authorizationProvider)
        request.addMultipartFormBody(archive)

        this.client.handle(request) { }
    }
}
