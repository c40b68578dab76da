/*
 * Drives AuthTokenService through login, refresh and logout against a sign-in server started on a
 * free port, using a users file with one user and one client. It checks the token's username and
 * party claims, that a refresh changes the token and spends the old refresh token, and that logout
 * and a wrong password both fail. It also checks that TokenAuthorizationProvider yields a Bearer
 * authorization.
 */
package com.valrenia.platform.client.auth

import com.nimbusds.jwt.SignedJWT
import com.valrenia.platform.stubs.signin.SignInServer
import com.valrenia.platform.stubs.signin.SignInUsers
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals

/** OpenID Connect login, refresh and logout against the sign-in stand-in. */
class AuthTokenServiceTest {
    @Test
    fun `login, refresh and logout, a wrong password is refused`() {
        val users = File.createTempFile("users", ".json")
        // The party claim for alice here is the list that the token's party claim is asserted
        // against.
        users.writeText("""{"users": {"alice": {"password": "alice-pw", "claims": {"party": ["seller"]}}}, "clients": {"cli": "cli-secret"}}""")
        SignInServer(SignInUsers.read(users)).use { server ->
            server.start(0)
            val config = AuthConfiguration(authUrl = server.url(), clientId = "cli", clientSecret = "cli-secret")
            AuthTokenService(config).use { service ->
                service.loginUser("alice", "alice-pw")
                val first = service.getAuthorization()
                // The token is only parsed, not verified, to read the claims the server copied
                // from the users file.
                val claims = SignedJWT.parse(first.token).jwtClaimsSet
                assertEquals("alice", claims.getStringClaim("preferred_username"))
                assertEquals(listOf("seller"), claims.getStringListClaim("party"))

                service.refreshUserAuthorization()
                val second = service.getAuthorization()
                assertNotEquals(first.token, second.token)
                // The refresh spent the first refresh token, so it was a refresh and not a new login.
                assertFailsWith<AuthorizationFailedAuthTokenException> { AuthorizationService(config).refreshAuthorization(first) }

                // After logout no authorization is held, so getAuthorization throws.
                service.logout()
                assertFailsWith<AuthTokenException> { service.getAuthorization() }
                assertFailsWith<AuthorizationFailedAuthTokenException> { service.loginUser("alice", "wrong") }
            }
            TokenAuthorizationProvider(UserConfiguration("alice", "alice-pw"), config).use {
                // The provider is invoked as a function, which logs in with the given user and
                // returns the authorization.
                assertEquals("Bearer", it().type)
            }
        }
        users.delete()
    }
}
