package com.valrenia.platform.engine.client

import com.github.scribejava.core.model.OAuth2AccessToken
import com.github.scribejava.core.oauth.OAuth20Service
import java.time.Instant
import mu.KLogger
import mu.KotlinLogging

/**
 * AuthTokenService is a service that handles user authentication and authorization via OAuth2. It stores the user's credentials and
 * provides them to other services.
 */
public class AuthTokenService internal constructor(
    private val service: AuthorizationService,
) {
    private val logger: KLogger = KotlinLogging.logger {}

    public constructor(config: AuthConfig) : this(AuthorizationService(config))
    public constructor(service: OAuth20Service) : this(AuthorizationService(service))

    /**
     * Null means no user is logged in.
     */
    private var access: UserAuthAccessData? = null

    /**
     * Logs out the user by forgetting the current access data.
     */
    public fun logout() {
        access?.let { logger.debug { "Logging out... We are going to forget user ${it.username}" } }
        access = null
    }

    /**
     * Refreshes the user's authorization synchronously.
     *
     * @throws AuthTokenException If there is an issue with the authorization token.
     * @throws ImpossibleToRefreshAuthTokenException If the authorization token cannot be refreshed.
     */
    @Throws(AuthTokenException::class, ImpossibleToRefreshAuthTokenException::class)
    public fun refreshUserAuthorization() {
        access = service.refreshUserAuthorizationSync(access)
    }

    /**
     * Log in the user by authenticating them with their username and password.
     *
     * @param username The username of the user.
     * @param password The password of the user.
     */
    @Throws(AuthTokenException::class)
    public fun loginUser(
        username: String,
        password: String,
    ) {
        // Clears the previous user first, so if the grant throws, no one stays logged in.
        logout()
        access =
            UserAuthAccessData(
                username,
                password,
                service.grantUserAuthorization(username, password),
            )
        logger.debug { "User $username was successfully authenticated" }
    }

    /**
     * Returns the stored authorization as is, with no expiry check or refresh; null when logged
     * out.
     */
    internal fun getAuthorizationOpt(): Authorization? {
        return access?.authorization
    }

    /**
     * Get the user's authorization token, refreshing it first if it is expired.
     *
     * @return The user's authorization token, or throws an [AuthTokenException] if the application is not authorized.
     */
    @Throws(AuthTokenException::class)
    public fun getAuthorization(): Authorization {
        var authorization = access?.authorization

        // isExpired is null when no expiry time is known, and such a token is never refreshed
        // here.
        if (authorization?.isExpired() == true) {
            logger.debug { "Token is expired. Expiration time was ${authorization?.expiresAt}, now is ${Instant.now()}. Refreshing the token..." }
            // access can't be null, otherwise, authorization should be null and the `if` should not be executed
            access = service.refreshUserAuthorizationSync(access)
            authorization = access!!.authorization
        }

        // Thrown when no user is logged in, either before loginUser or after logout.
        return authorization ?: throw AuthTokenException("Application must be authorized")
    }
}

internal fun OAuth2AccessToken.toAuthorization(): Authorization {
    // Expiry counts from when the token is converted: an expiresIn of 300 gives now plus 300
    // seconds. No expiresIn leaves it null.
    val expiresAt = expiresIn?.let { Instant.now().plusSeconds(it.toLong()) }
    return BearerAuthorization(accessToken, refreshToken, expiresAt)
}
