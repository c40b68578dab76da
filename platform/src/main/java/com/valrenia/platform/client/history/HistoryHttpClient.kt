/*
 * Checks whether the history service is ready by requesting its /actuator/health endpoint.
 */
package com.valrenia.platform.client.history

import com.valrenia.platform.client.ServiceUrl
import org.apache.http.client.methods.HttpGet
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.impl.client.HttpClients
import java.net.URI

class HistoryHttpClient(
    baseUrl: String,
    private val client: CloseableHttpClient = HttpClients.createSystem(),
) : HistoryClient {
    private val base = URI(ServiceUrl.resolve(baseUrl))

    /**
     * Returns true only for status 200. Any other status, or any exception such as a failed
     * connection, gives false through getOrDefault.
     */
    override fun ready(): Boolean =
        runCatching {
            client.execute(HttpGet(base.resolve("/actuator/health"))).use { res ->
                res.statusLine.statusCode == 200
            }
        }.getOrDefault(false)

    override fun close() {
        client.close()
    }
}
