/*
 * Provides Authorization by lazily logging in once with the configured credentials and then
 * delegating each invoke to the AuthTokenService.
 */
package com.valrenia.platform.client.auth

import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.impl.client.HttpClients
import java.io.Closeable

public class TokenAuthorizationProvider(
    userConfiguration: UserConfiguration,
    authConfiguration: AuthConfiguration,
    httpClient: CloseableHttpClient = HttpClients.createSystem(),
) : AuthorizationProvider,
    Closeable {
    /**
     * The login runs on first access only, whether that access comes from invoke or close.
     */
    private val service by lazy {
        AuthTokenService(authConfiguration, httpClient).also {
            it.loginUser(userConfiguration.username, userConfiguration.password)
        }
    }

    override fun invoke(): Authorization = service.getAuthorization()

    /**
     * Calling close before any invoke first creates the service and performs the login.
     */
    override fun close() {
        service.close()
    }
}
