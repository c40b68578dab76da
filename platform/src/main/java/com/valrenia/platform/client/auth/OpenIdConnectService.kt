/*
 * Gets access tokens from an OpenID Connect provider, either by password grant or by refresh-token
 * grant. Each grant first downloads the provider's discovery document to learn the token endpoint.
 * It then posts a form-encoded request there and turns the JSON reply into a Bearer Authorization
 * whose expiry is computed from the local clock. Token replies outside 2xx are read as error JSON
 * and thrown as OpenIdConnectErrorResponse. One HTTP client is shared by all calls and released by
 * close(), so the service cannot be used after closing.
 */
package com.valrenia.platform.client.auth

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.ObjectMapper
import org.apache.http.HttpException
import org.apache.http.client.config.CookieSpecs
import org.apache.http.client.config.RequestConfig
import org.apache.http.client.entity.UrlEncodedFormEntity
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.methods.HttpPost
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.impl.client.HttpClients
import org.apache.http.message.BasicNameValuePair
import java.io.Closeable
import java.time.Instant

class OpenIdConnectService(
    private val authConfiguration: AuthConfiguration,
    private val httpClient: CloseableHttpClient = HttpClients.createSystem(),
) : Closeable {
    private val objectMapper: ObjectMapper = ObjectMapper()

    private fun fetchOpenIdConfig(): OpenIdConfiguration {
        // Trimming one trailing slash avoids a double slash: an authUrl of "base/" and one of
        // "base" both become "base/.well-known/openid-configuration".
        val authUrl = authConfiguration.authUrl.removeSuffix("/") + "/.well-known/openid-configuration"

        val httpGet = HttpGet(authUrl)

        httpClient.execute(httpGet).use { response ->
            val statusCode = response.statusLine.statusCode
            // Only exactly 200 is accepted here, while the token endpoint accepts any 2xx status.
            if (statusCode != 200) {
                throw HttpException(
                    "Unable to get OpenID configuration from " +
                        "$authUrl: ${response.statusLine.reasonPhrase}",
                )
            }

            // Returning from inside both use blocks closes the content stream and then the
            // response before the value leaves the method.
            return response.entity.content.use { objectMapper.readValue(it, OpenIdConfiguration::class.java) }
        }
    }

    fun getAccessTokenPasswordGrant(
        username: String,
        password: String,
    ): Authorization {
        // Discovery is not cached, so every token request costs one extra GET before the POST.
        val openIdConfig = fetchOpenIdConfig()
        val tokenUrl = openIdConfig.tokenEndpoint

        // The audience entry is the only one that can be null here; listOfNotNull drops it, so the
        // field is omitted when no audience is configured.
        val pairs =
            listOfNotNull(
                BasicNameValuePair("grant_type", "password"),
                BasicNameValuePair("username", username),
                BasicNameValuePair("password", password),
                BasicNameValuePair("client_id", authConfiguration.clientId),
                BasicNameValuePair("client_secret", authConfiguration.clientSecret),
                authConfiguration.audience?.let { BasicNameValuePair("audience", it) },
            )

        val httpPost = createHttpPostRequest(tokenUrl, pairs)

        return executeRequestAndHandleResponse(httpPost)
    }

    fun refreshAccessToken(refreshToken: String): Authorization {
        val openIdConfig = fetchOpenIdConfig()
        val tokenUrl = openIdConfig.tokenEndpoint

        val pairs =
            listOfNotNull(
                BasicNameValuePair("grant_type", "refresh_token"),
                BasicNameValuePair("refresh_token", refreshToken),
                BasicNameValuePair("client_id", authConfiguration.clientId),
                BasicNameValuePair("client_secret", authConfiguration.clientSecret),
                authConfiguration.audience?.let { BasicNameValuePair("audience", it) },
            )

        val httpPost = createHttpPostRequest(tokenUrl, pairs)

        return executeRequestAndHandleResponse(httpPost)
    }

    private fun executeRequestAndHandleResponse(httpPost: HttpPost): Authorization {
        httpClient.execute(httpPost).use { response ->
            val statusCode = response.statusLine.statusCode

            // Any 2xx status counts as success; 199 and 300 both take the error path.
            if (statusCode < 200 || statusCode >= 300) {
                val errorResponse =
                    response.entity.content.use {
                        objectMapper.readValue(it, ErrorResponse::class.java)
                    }
                // A reply without an "error" field still yields a non-null code, "unknown_error".
                val error = errorResponse.error ?: "unknown_error"
                throw OpenIdConnectErrorResponse(error, errorResponse.errorDescription)
            }

            val tokenResponse =
                response.entity.content.use {
                    objectMapper.readValue(it, TokenResponse::class.java)
                }

            // Expiry is counted from when the reply is parsed: with expires_in 300, expiresAt is
            // five minutes after Instant.now() here. refreshToken stays null when the provider
            // omits it.
            return Authorization(
                type = "Bearer",
                token = tokenResponse.accessToken,
                refreshToken = tokenResponse.refreshToken,
                expiresAt = Instant.now().plusSeconds(tokenResponse.expiresIn.toLong()),
            )
        }
    }

    private fun createHttpPostRequest(
        tokenUrl: String,
        params: List<BasicNameValuePair>,
    ): HttpPost =
        HttpPost(tokenUrl).apply {
            // A strict cookie policy is applied to every token request.
            config = RequestConfig.custom().setCookieSpec(CookieSpecs.STANDARD_STRICT).build()
            setHeader("Content-type", "application/x-www-form-urlencoded")
            entity = UrlEncodedFormEntity(params)
        }

    /**
     * Unknown discovery fields are ignored, and token_endpoint is the only value read.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    internal data class OpenIdConfiguration(
        @param:JsonProperty("token_endpoint") val tokenEndpoint: String,
    )

    @JsonIgnoreProperties(ignoreUnknown = true)
    internal data class TokenResponse(
        @param:JsonProperty("access_token") val accessToken: String,
        @param:JsonProperty("expires_in") val expiresIn: Int,
        @param:JsonProperty(value = "refresh_token", required = false) val refreshToken: String?,
    )

    @JsonIgnoreProperties(ignoreUnknown = true)
    internal data class ErrorResponse(
        @param:JsonProperty("error") val error: String?,
        @param:JsonProperty("error_description") val errorDescription: String?,
    )

    /**
     * This closes the client even when the caller supplied it through the constructor.
     */
    override fun close() {
        httpClient.close()
    }
}
