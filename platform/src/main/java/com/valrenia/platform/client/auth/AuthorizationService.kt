/*
 * Wraps an OpenIdConnectService to obtain and renew tokens, turning every failure into an
 * AuthTokenException or one of its subtypes. Public methods delegate to private sync helpers,
 * which run each service call inside tryAuth. A user refresh prefers the refresh token and falls
 * back to a password login when the server rejects it. Closing this object closes the wrapped
 * service.
 */
package com.valrenia.platform.client.auth

import java.io.Closeable
import java.net.ConnectException
import java.net.UnknownHostException
import mu.KotlinLogging
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.impl.client.HttpClients

class AuthorizationService(private val service: OpenIdConnectService) : Closeable {

    companion object {
        private fun buildOpenIdConnectService(
            configuration: AuthConfiguration,
            httpClient: CloseableHttpClient,
        ): OpenIdConnectService {
            return OpenIdConnectService(
                configuration,
                httpClient,
            )
        }
    }

    /**
     * Builds the wrapped service from the configuration and an HTTP client. The default client is
     * configured from system properties.
     */
    constructor(
        configuration: AuthConfiguration,
        httpClient: CloseableHttpClient = HttpClients.createSystem(),
    ) :
        this(buildOpenIdConnectService(configuration, httpClient))

    private val logger = KotlinLogging.logger { }
    /**
     * The order of the catch clauses matters. Server error responses and connection and DNS
     * failures map to specific subtypes, and the final Throwable clause wraps everything else,
     * including Errors, in a plain AuthTokenException.
     */
    private fun <R> tryAuth(f: () -> R): R {
        try {
            return f()
        } catch (e: OpenIdConnectErrorResponse) {
            logger.debug(e) { "Authorization failed (${e.error}): ${e.errorDescription}" }
            throw AuthorizationFailedAuthTokenException(e.errorDescription, e)
        } catch (e: ConnectException) {
            logger.debug(e) { "Connection refused" }
            throw NetworkAuthTokenException("connection refused", e)
        } catch (e: UnknownHostException) {
            logger.debug(e) { "Host ${e.message} is unknown" }
            throw NetworkAuthTokenException("host ${e.message} is unknown", e)

        } catch (e: Throwable) {
            logger.debug(e) { "Error: ${e.message ?: "Unknown error"}" }
            throw AuthTokenException(e.message ?: "Unknown error", e)
        }
    }

    private fun grantUserSync(username: String, password: String): Authorization {
        return tryAuth { service.getAccessTokenPasswordGrant(username, password) }
    }

    private fun refreshSync(refreshToken: String): Authorization {
        return tryAuth { service.refreshAccessToken(refreshToken) }
    }

    /**
     * A null access means there was no prior login, so it throws. With no refresh token it logs in
     * again with the stored password. Otherwise it refreshes, and only a server rejection of the
     * refresh triggers that login; network errors propagate. It returns a copy that keeps the
     * username and password and carries the new authorization.
     */
    internal fun refreshUserAuthorizationSync(access: UserAuthAccessData?): UserAuthAccessData {
        logger.debug { "Refreshing token for user ${access?.username}..." }
        return access?.let { ac ->
            val authorization = if (ac.authorization.refreshToken == null) {
                logger.debug { "There is no refresh-token. Doing full re-login..." }
                grantUserSync(ac.username, ac.password).also {
                    logger.debug { "Successfully re-logged-in" }
                }
            } else {
                logger.debug { "Refreshing access-token using refresh-token" }
                try {
                    refreshSync(ac.authorization.refreshToken)
                } catch (e: AuthorizationFailedAuthTokenException) {
                    // Refresh rejected: fall back to a full login with the stored credentials
                    logger.debug { "Unable to refresh access-token, refresh-token is probably expired. Doing full re-login..." }
                    grantUserSync(ac.username, ac.password)
                }.also {
                    logger.debug { "Token successfully refreshed" }
                }
            }
            ac.copy(authorization = authorization)
        } ?: run {
            logger.debug { "Impossible to refresh token without initial login" }
            throw ImpossibleToRefreshAuthTokenException("user must make an initial login")
        }
    }

    @Throws(AuthTokenException::class)
    fun grantUserAuthorization(username: String, password: String): Authorization {
        return grantUserSync(username, password)
    }

    @Throws(AuthTokenException::class)
    fun refreshUserAuthorization(username: String, password: String, authorization: Authorization): Authorization {
        // Bundles the credentials with the old authorization so the helper can fall back to a
        // password login.
        val responseData = refreshUserAuthorizationSync(UserAuthAccessData(username, password, authorization))
        return responseData.authorization
    }

    @Throws(AuthTokenException::class)
    fun refreshUserAuthorization(username: String, password: String, token: String): Authorization {
        // Wraps the raw token through BearerAuthorization, then follows the same refresh-or-login
        // path.
        return refreshUserAuthorization(
            username,
            password,
            BearerAuthorization(token),
        )
    }

    @Throws(AuthTokenException::class)
    fun refreshAuthorization(refreshToken: String): Authorization {
        return refreshSync(refreshToken)
    }

    @Throws(AuthTokenException::class, ImpossibleToRefreshAuthTokenException::class)
    fun refreshAuthorization(authorization: Authorization): Authorization {
        // Uses only the refresh token. Without one it throws rather than attempting a login,
        // because no credentials are available here.
        return authorization.refreshToken?.let {
            refreshAuthorization(it)
        } ?: run {
            throw ImpossibleToRefreshAuthTokenException("refresh token not provided")
        }
    }

    /**
     * Delegates to the close method of the wrapped service, so later token calls go through a
     * closed service.
     */
    override fun close() {
        service.close()
    }

}
