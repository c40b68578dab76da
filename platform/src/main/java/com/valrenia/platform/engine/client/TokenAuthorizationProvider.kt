/*
 * Logs the configured user in once during construction; each invocation then returns the service's
 * current authorization.
 */
package com.valrenia.platform.engine.client

class TokenAuthorizationProvider(
    userConfig: UserConfig,
    authConfig: AuthConfig,
) : AuthorizationProvider {
    private val service = AuthTokenService(authConfig).apply { loginUser(userConfig.username, userConfig.password) }

    override fun invoke() = service.getAuthorization()
}
