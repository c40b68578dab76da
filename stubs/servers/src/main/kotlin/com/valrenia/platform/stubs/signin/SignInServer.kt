// Stand-in for the sign-in host (an OpenID Connect provider such as Keycloak) that 001's auth client
// and 004's scribejava client log in to: discovery, the token endpoint for the password and
// refresh_token grants, and the signing keys, at the root and under [/auth]/realms/{realm}. Users, their
// passwords and party claims come from a JSON file; tokens are JWTs signed RS256.
package com.valrenia.platform.stubs.signin

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.nimbusds.jose.JOSEObjectType
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.crypto.RSASSASigner
import com.nimbusds.jose.jwk.JWKSet
import com.nimbusds.jose.jwk.RSAKey
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/** A user: the password it logs in with and the claims its tokens carry, e.g. "party" to ["seller"]. */
data class SignInUser(val password: String, val claims: Map<String, List<String>> = emptyMap())

/**
 * The file's content: `{"users": {"alice": {"password": "pw", "claims": {"party": ["seller"]}}},
 * "clients": {"engine": "secret"}}`. With clients listed, only those client ids are served, and a
 * client with a secret must send it; a null secret marks a public client.
 */
data class SignInUsers(val users: Map<String, SignInUser>, val clients: Map<String, String?> = emptyMap()) {
    companion object {
        fun read(file: File): SignInUsers = mapper.readValue(file)
    }
}

private val mapper = jacksonObjectMapper()

/** A realm's paths, as Keycloak serves them: /realms/{realm}/..., and /auth/realms/{realm}/... (older Keycloak, scribejava's KeycloakApi). */
private val REALM = Regex("((?:/auth)?/realms/[^/]+)(/.*)")

class SignInServer(
    private val users: SignInUsers,
    private val host: String = "127.0.0.1",
    private val accessTokenSeconds: Long = 300,
    private val refreshTokenSeconds: Long = 1800,
) : AutoCloseable {
    private class Refresh(val username: String, val clientId: String, val issuer: String, val audience: String?, val expiresAt: Instant)

    private val key: RSAKey = RSAKeyGenerator(2048).keyID(UUID.randomUUID().toString()).generate()
    private val refreshTokens = ConcurrentHashMap<String, Refresh>()
    private var server: HttpServer? = null

    /** Starts on [port] (0 takes a free one) and returns the port. */
    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress(host, port), 0)
        s.createContext("/") { handle(it) }
        s.executor = Executors.newCachedThreadPool()
        s.start()
        server = s
        return s.address.port
    }

    /** The base URL of the root, or of [realm] (what Keycloak calls the issuer). */
    fun url(realm: String? = null): String = "http://$host:${server!!.address.port}" + (realm?.let { "/realms/$it" } ?: "")

    /** Forgets the refresh tokens of [username]: refreshing with them is refused from now on. */
    fun forgetRefreshTokens(username: String) {
        refreshTokens.values.removeIf { it.username == username }
    }

    override fun close() {
        server?.stop(0)
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            val realm = REALM.matchEntire(path)
            val prefix = realm?.groupValues?.get(1) ?: ""
            val rest = realm?.groupValues?.get(2) ?: path
            // Like Keycloak, the issuer follows the host name the caller used.
            val issuer = "http://" + (ex.requestHeaders.getFirst("Host") ?: "$host:${server!!.address.port}") + prefix
            when {
                ex.requestMethod == "GET" && rest == "/.well-known/openid-configuration" -> reply(ex, 200, discovery(issuer))
                ex.requestMethod == "GET" && rest == "/protocol/openid-connect/certs" -> reply(ex, 200, JWKSet(key.toPublicJWK()).toJSONObject())
                ex.requestMethod == "POST" && rest == "/protocol/openid-connect/token" -> token(ex, issuer)
                else -> reply(ex, 404, oauthError("not_found", "${ex.requestMethod} $path"))
            }
        } catch (e: Exception) {
            reply(ex, 400, oauthError("invalid_request", e.message ?: e.toString()))
        } finally {
            ex.close()
        }
    }

    private fun discovery(issuer: String) =
        mapOf(
            "issuer" to issuer,
            "token_endpoint" to "$issuer/protocol/openid-connect/token",
            "jwks_uri" to "$issuer/protocol/openid-connect/certs",
            "grant_types_supported" to listOf("password", "refresh_token"),
            "response_types_supported" to listOf("token"),
            "subject_types_supported" to listOf("public"),
            "id_token_signing_alg_values_supported" to listOf("RS256"),
            "token_endpoint_auth_methods_supported" to listOf("client_secret_post"),
        )

    private fun token(ex: HttpExchange, issuer: String) {
        val form = parseForm(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        val clientId = form["client_id"] ?: return reply(ex, 401, oauthError("invalid_client", "client_id is missing"))
        if (users.clients.isNotEmpty()) {
            if (clientId !in users.clients) return reply(ex, 401, oauthError("invalid_client", "Unknown client $clientId"))
            val secret = users.clients[clientId]
            if (secret != null && secret != form["client_secret"]) return reply(ex, 401, oauthError("invalid_client", "Invalid client credentials"))
        }
        when (form["grant_type"]) {
            "password" -> {
                val username = form["username"] ?: ""
                val user = users.users[username]
                if (user == null || user.password != form["password"]) {
                    return reply(ex, 400, oauthError("invalid_grant", "Invalid user credentials"))
                }
                reply(ex, 200, issue(username, clientId, issuer, form["audience"]))
            }
            "refresh_token" -> {
                // A refresh token is used once: refreshing hands out a new one.
                val refresh = form["refresh_token"]?.let { refreshTokens.remove(it) }
                if (refresh == null || refresh.expiresAt.isBefore(Instant.now()) || refresh.clientId != clientId ||
                    refresh.issuer != issuer || refresh.username !in users.users
                ) {
                    return reply(ex, 400, oauthError("invalid_grant", "Token is not active"))
                }
                reply(ex, 200, issue(refresh.username, clientId, issuer, form["audience"] ?: refresh.audience))
            }
            else -> reply(ex, 400, oauthError("unsupported_grant_type", "Unsupported grant type ${form["grant_type"]}"))
        }
    }

    private fun issue(username: String, clientId: String, issuer: String, audience: String?): Map<String, Any> {
        val now = Instant.now()
        val claims =
            JWTClaimsSet.Builder()
                .issuer(issuer)
                .subject(username)
                .claim("preferred_username", username)
                .claim("azp", clientId)
                .issueTime(Date.from(now))
                .expirationTime(Date.from(now.plusSeconds(accessTokenSeconds)))
                .jwtID(UUID.randomUUID().toString())
                .apply {
                    audience?.let { audience(it) }
                    users.users.getValue(username).claims.forEach { (name, values) -> claim(name, values) }
                }.build()
        val jwt = SignedJWT(JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.keyID).type(JOSEObjectType.JWT).build(), claims)
        jwt.sign(RSASSASigner(key))
        val refreshToken = UUID.randomUUID().toString()
        refreshTokens[refreshToken] = Refresh(username, clientId, issuer, audience, now.plusSeconds(refreshTokenSeconds))
        return mapOf(
            "access_token" to jwt.serialize(),
            "token_type" to "Bearer",
            "expires_in" to accessTokenSeconds,
            "refresh_token" to refreshToken,
            "refresh_expires_in" to refreshTokenSeconds,
            "scope" to "openid",
        )
    }
}

private fun oauthError(code: String, description: String) = mapOf("error" to code, "error_description" to description)

/** An empty value (e.g. a bare "client_secret") counts as absent. */
private fun parseForm(body: String): Map<String, String> =
    body.split("&").filter { it.isNotEmpty() }.mapNotNull {
        val (name, value) = (it.split("=", limit = 2) + "").take(2).map { part -> URLDecoder.decode(part, Charsets.UTF_8) }
        if (value.isEmpty()) null else name to value
    }.toMap()

private fun reply(ex: HttpExchange, status: Int, body: Any) {
    val bytes = mapper.writeValueAsBytes(body)
    ex.responseHeaders.add("Content-Type", "application/json")
    ex.sendResponseHeaders(status, bytes.size.toLong())
    ex.responseBody.write(bytes)
}

/** Arguments: port (0 = a free one) and the users file; or env SIGNIN_PORT, SIGNIN_USERS, SIGNIN_HOST. */
fun main(args: Array<String>) {
    val port = (args.getOrNull(0) ?: System.getenv("SIGNIN_PORT") ?: "0").toInt()
    val file = args.getOrNull(1) ?: System.getenv("SIGNIN_USERS") ?: error("users file: give it as the second argument or SIGNIN_USERS")
    val server = SignInServer(SignInUsers.read(File(file)), System.getenv("SIGNIN_HOST") ?: "127.0.0.1")
    server.start(port)
    println("sign-in stand-in at ${server.url()}")
}
