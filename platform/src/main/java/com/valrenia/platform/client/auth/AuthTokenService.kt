/*
 * Keeps the logged-in user's credentials and current authorization in memory and hands out a
 * usable token on demand. loginUser must come first. getAuthorization then returns the cached
 * authorization and refreshes it through AuthorizationService when shouldRefresh says it is due.
 * Logout or a failed login clears the state.
 */
package com.valrenia.platform.client.auth

import java.io.Closeable
import mu.KLogger
import mu.KotlinLogging
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.impl.client.HttpClients

class AuthTokenService(
    private val service: AuthorizationService,
) : Closeable {
    constructor(
        configuration: AuthConfiguration,
        httpClient: CloseableHttpClient = HttpClients.createSystem(),
    ) : this(AuthorizationService(configuration, httpClient))

    constructor(service: OpenIdConnectService) : this(AuthorizationService(service))

    private var access: UserAuthAccessData? = null

    private val logger: KLogger = KotlinLogging.logger {}

    fun logout() {
        access?.let {
            logger.debug { "Logging out... We are going to forget user ${it.username}" }
        }
        access = null
    }

    @Throws(AuthTokenException::class, ImpossibleToRefreshAuthTokenException::class)
    fun refreshUserAuthorization() {
        access = service.refreshUserAuthorizationSync(access)
    }

    @Throws(AuthTokenException::class)
    fun loginUser(
        username: String,
        password: String,
    ) {
        // Clearing first means a failed grant leaves no user logged in, rather than the previous
        // one.
        logout()
        access =
            UserAuthAccessData(
                username = username,
                password = password,
                authorization = service.grantUserAuthorization(username, password),
            )
        logger.debug { "User $username was successfully authenticated" }
    }

    /**
     * Returns the cached authorization as it is, with no refresh and no exception when nobody is
     * logged in.
     */
    internal fun getAuthorizationOpt(): Authorization? = access?.authorization

    @Throws(AuthTokenException::class)
    fun getAuthorization(): Authorization =
        access
            ?.authorization
            ?.let {
                if (it.shouldRefresh()) {
                    // The field is replaced even when the refresh yields null, so after this
                    // throws, the next call reports Login required.
                    access = service.refreshUserAuthorizationSync(access)
                    access?.authorization ?: throw AuthTokenException("Could not refresh token")
                } else {
                    it
                }
            }
            ?: throw AuthTokenException("Login required")

    override fun close() {
        service.close()
    }
}
