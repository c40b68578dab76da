/*
 * Runs password login, token refresh, logout and a wrong-password attempt through AuthTokenService
 * against a sign-in server started on a free port. That server reads its users and clients from a
 * temporary JSON file. A second AuthorizationService tries to reuse the first refresh token, and a
 * TokenAuthorizationProvider is invoked once to check the token type.
 */
package com.valrenia.platform.engine.client

import com.valrenia.platform.stubs.signin.SignInServer
import com.valrenia.platform.stubs.signin.SignInUsers
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals

/** Keycloak-style password login and refresh (scribejava) against the sign-in stand-in's realm paths. */
class AuthTokenServiceTest {
    @Test
    fun `login, refresh and logout through a realm, a wrong password is refused`() {
        val users = File.createTempFile("users", ".json")
        // A single user bob with his password and party claim, and a single client "cli" with its
        // secret, which the config below must match.
        users.writeText("""{"users": {"bob": {"password": "bob-pw", "claims": {"party": ["buyer"]}}}, "clients": {"cli": "cli-secret"}}""")
        SignInServer(SignInUsers.read(users)).use { server ->
            server.start(0)
            val config = AuthConfig(realm = "test", authUrl = server.url(), clientId = "cli", clientSecret = "cli-secret")
            val service = AuthTokenService(config)
            service.loginUser("bob", "bob-pw")
            val first = service.getAuthorization()

            service.refreshUserAuthorization()
            val second = service.getAuthorization()
            // A refresh must yield a different access token.
            assertNotEquals(first.token, second.token)
            // The refresh spent the first refresh token, so it was a refresh and not a new login.
            assertFailsWith<AuthorizationFailedAuthTokenException> { AuthorizationService(config).refreshAuthorization(first) }

            service.logout()
            // After logout the service holds no authorization to hand out.
            assertFailsWith<AuthTokenException> { service.getAuthorization() }
            assertFailsWith<AuthorizationFailedAuthTokenException> { service.loginUser("bob", "wrong") }
            // Invoking the provider logs in and returns the authorization, whose type is Bearer.
            assertEquals("Bearer", TokenAuthorizationProvider(UserConfig("bob", "bob-pw"), config)().type)
        }
        // Removed only after the server that read it is closed.
        users.delete()
    }
}
