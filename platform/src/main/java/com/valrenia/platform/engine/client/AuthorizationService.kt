/*
 * Obtains and renews OAuth2 tokens from a Keycloak realm through a scribejava service, using
 * either the password grant or a refresh token. Every token request runs through tryAuth, which
 * logs any failure and rethrows it as an AuthTokenException subtype, so callers only deal with one
 * exception family. refreshUserAuthorizationSync builds on that mapping: when a refresh fails
 * authorization it falls back to a fresh password login, while network errors propagate. The
 * public methods are thin wrappers that turn credentials, raw tokens or Authorization values into
 * these private paths.
 */
package com.valrenia.platform.engine.client

import com.github.scribejava.core.builder.ServiceBuilder
import com.github.scribejava.core.model.OAuth2AccessTokenErrorResponse
import com.github.scribejava.core.oauth.OAuth20Service
import mu.KotlinLogging
import java.net.ConnectException
import java.net.UnknownHostException

class AuthorizationService(private val service: OAuth20Service) {
    companion object {
        /**
         * A client secret is applied only when configured; without it the builder carries just the
         * client id.
         */
        private fun buildOAuth20Service(config: AuthConfig) =
            with(config) {
                (clientSecret?.let { ServiceBuilder(clientId).apiSecret(it) } ?: ServiceBuilder(clientId))
                    .build(KeycloakUserApi(authUrl, realm))
            }
    }

    constructor(config: AuthConfig) : this(buildOAuth20Service(config))

    private val logger = KotlinLogging.logger {}

    /**
     * Catch order matters: the OAuth error response and the two network exceptions are matched
     * before the catch-all Throwable, which would otherwise reduce them to a plain
     * AuthTokenException.
     */
    private fun <R> tryAuth(f: () -> R): R {
        try {
            return f()
        } catch (e: OAuth2AccessTokenErrorResponse) {
            // OAuth2 or Openid-Connect server responded with error
            // e.g. {"error": "invalid_grant", "error_description": "Invalid user credentials"}
            logger.debug(e) { "Authorization failed (${e.error}): ${e.errorDescription}" }
            // This subtype is what refreshUserAuthorizationSync catches to fall back to a password
            // login.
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

    private fun grantUserSync(
        username: String,
        password: String,
    ) = tryAuth {
        service.getAccessTokenPasswordGrant(username, password).toAuthorization()
    }

    private fun refreshSync(refreshToken: String) =
        tryAuth {
            service.refreshAccessToken(refreshToken).toAuthorization()
        }

    /**
     * Returns a copy of access with only the authorization replaced, so username and password
     * carry over to later refreshes.
     */
    internal fun refreshUserAuthorizationSync(access: UserAuthAccessData?): UserAuthAccessData {
        logger.debug { "Refreshing token for user ${access?.username}..." }

        val authorization =
            when {
                access == null -> {
                    logger.debug { "Impossible to refresh token without initial login" }
                    throw ImpossibleToRefreshAuthTokenException("user must make an initial login")
                }

                // Without a refresh token, the stored password is the only way to get a new token.
                access.authorization.refreshToken == null -> {
                    logger.debug { "There is no refresh-token. Doing full re-login..." }
                    grantUserSync(access.username, access.password).also {
                        logger.debug { "Successfully re-logged-in" }
                    }
                }

                else -> {
                    logger.debug { "Refreshing access-token using refresh-token" }
                    val refreshToken = access.authorization.refreshToken!!
                    val refreshedAuthorization =
                        try {
                            // Only AuthorizationFailedAuthTokenException is caught here; network
                            // and other errors from the refresh reach the caller without a
                            // re-login attempt.
                            refreshSync(refreshToken)
                        } catch (e: AuthorizationFailedAuthTokenException) {
                            // Probably the refresh-token is expired do full user-login
                            logger.debug {
                                "Unable to refresh access-token, refresh-token is probably expired. " +
                                    "Doing full re-login..."
                            }
                            grantUserSync(access.username, access.password)
                        }
                    logger.debug { "Token successfully refreshed" }
                    refreshedAuthorization
                }
            }
        return access.copy(authorization = authorization)
    }

    @Throws(AuthTokenException::class)
    fun grantUserAuthorization(
        username: String,
        password: String,
    ) = grantUserSync(username, password)

    @Throws(AuthTokenException::class)
    fun refreshUserAuthorization(
        username: String,
        password: String,
        authorization: Authorization,
    ) = refreshUserAuthorizationSync(UserAuthAccessData(username, password, authorization)).authorization

    /**
     * The token is wrapped without a refresh token, so this overload always takes the full
     * re-login branch and issues a password grant.
     */
    @Throws(AuthTokenException::class)
    fun refreshUserAuthorization(
        username: String,
        password: String,
        token: String,
    ) = refreshUserAuthorization(username, password, BearerAuthorization(token))

    @Throws(AuthTokenException::class)
    fun refreshAuthorization(refreshToken: String) = refreshSync(refreshToken)

    /**
     * Unlike the user variants, this has no credentials to fall back on, so a missing refresh
     * token throws instead of logging in.
     */
    @Throws(AuthTokenException::class, ImpossibleToRefreshAuthTokenException::class)
    fun refreshAuthorization(authorization: Authorization) =
        authorization.refreshToken?.let { refreshAuthorization(it) }
            ?: throw ImpossibleToRefreshAuthTokenException("refresh token not provided")
}
