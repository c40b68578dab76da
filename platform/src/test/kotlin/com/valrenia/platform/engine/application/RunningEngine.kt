package com.valrenia.platform.engine.application

import com.valrenia.npl.naming.TaggerUtils
import com.valrenia.platform.client.auth.AuthConfiguration
import com.valrenia.platform.client.auth.TokenAuthorizationProvider
import com.valrenia.platform.client.auth.UserConfiguration
import com.valrenia.platform.client.engine.ApplicationHttpClient
import com.valrenia.platform.client.engine.ManagementHttpClient
import com.valrenia.platform.engine.values.ClientNumberValue
import com.valrenia.platform.engine.values.ClientPartyValue
import com.valrenia.platform.engine.values.ClientProtocolReferenceValue
import com.valrenia.platform.stubs.signin.SignInServer
import com.valrenia.platform.stubs.signin.SignInUser
import com.valrenia.platform.stubs.signin.SignInUsers
import java.math.BigDecimal
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.springframework.boot.builder.SpringApplicationBuilder
import org.springframework.boot.web.context.WebServerApplicationContext
import org.springframework.context.ConfigurableApplicationContext

/** An IOU: paying notifies, `ask` sends a @multinode notification to another node. */
internal val IOU =
    """
    package demo;

    notification Paid(amount: Number);

    @multinode notification Quote(amount: Number) returns Number;

    @api
    protocol[issuer, payee] Iou(var amount: Number) {
        var paid: Number = 0;
        initial state unpaid;
        final state settled;

        @api permission[issuer] pay(x: Number) returns Number | unpaid {
            require(x > 0, "Amount must be positive");
            paid = paid + x;
            notify Paid(x);
            return amount - paid;
        }

        @api permission[payee] ask(x: Number) | unpaid {
            notify Quote(x) resume onQuote;
        }

        @api permission[payee] onQuote(r: Any) | unpaid {
            become settled;
        }
    }
    """.trimIndent()

/** The sign-in stand-in (users alice and bob, each the party of their name) and the engine on a free port, trusting it. */
internal class RunningEngine : AutoCloseable {
    val signIn = SignInServer(SignInUsers(listOf("alice", "bob").associateWith { SignInUser("pw", mapOf("party" to listOf(it))) }))
    private val context: ConfigurableApplicationContext
    val url: String

    init {
        signIn.start()
        context =
            SpringApplicationBuilder(EngineApplication::class.java).run(
                "--server.port=0",
                "--server.address=127.0.0.1",
                "--spring.security.oauth2.resourceserver.jwt.issuer-uri=${signIn.url()}",
            )
        url = "http://127.0.0.1:${(context as WebServerApplicationContext).webServer.port}"
    }

    private val users = ConcurrentHashMap<String, TokenAuthorizationProvider>()

    /** [name] logged in at the sign-in stand-in (once; the provider refreshes its token). */
    fun user(name: String): TokenAuthorizationProvider = users.getOrPut(name) { TokenAuthorizationProvider(UserConfiguration(name, "pw"), AuthConfiguration(signIn.url(), "engine")) }

    /** Deploys [files] (path in the archive to NPL text) under [tag] through the management client, as alice. */
    fun deploy(tag: String, vararg files: Pair<String, String>) =
        ManagementHttpClient(url).use { it.deploySourcesWithoutMigrations(directory(*files).toString(), user("alice"), tag) }

    /** Deploys [IOU] under [tag] and creates an Iou of [amount] between alice (issuer) and bob (payee), as alice. */
    fun iou(tag: String = "v1", amount: Int = 100): UUID {
        deploy(tag, "demo/iou.npl" to IOU)
        return ApplicationHttpClient(url).use { app ->
            val created = app.createProtocol(prototypeId(tag, "/demo/Iou"), listOf(ClientPartyValue("alice"), ClientPartyValue("bob")), listOf(ClientNumberValue(BigDecimal(amount))), user("alice"))
            (created.result as ClientProtocolReferenceValue).value
        }
    }

    override fun close() {
        users.values.forEach { it.close() }
        context.close()
        signIn.close()
    }
}

internal fun prototypeId(tag: String, name: String) = TaggerUtils.tagWith(name, tag)

internal fun directory(vararg files: Pair<String, String>) =
    Files.createTempDirectory("npl").also { dir ->
        files.forEach { (path, text) -> dir.resolve(path).also { Files.createDirectories(it.parent) }.toFile().writeText(text) }
    }
