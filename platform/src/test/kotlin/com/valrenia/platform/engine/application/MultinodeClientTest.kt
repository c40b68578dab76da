package com.valrenia.platform.engine.application

import com.valrenia.platform.client.engine.MultinodeHttpClient
import com.valrenia.platform.engine.values.ClientException
import java.net.URL
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

/** The multinode client against the engine: create, revoke and bind a token. */
class MultinodeClientTest {
    private val engine = RunningEngine()
    private val multinode = MultinodeHttpClient(engine.url)

    @AfterTest
    fun stop() {
        multinode.close()
        engine.close()
    }

    @Test
    fun `create, revoke and bind a token`() {
        assertTrue(multinode.ready())
        val id = engine.iou()
        val alice = engine.user("alice")

        val revoked = multinode.createToken(id, "issuer", "pay", alice)
        multinode.revokeToken(revoked, alice)
        assertFailsWith<ClientException.NoSuchItemException> { multinode.revokeToken(revoked, alice) }
        // bob is not the issuer: the engine refuses him a token for the issuer's action.
        assertFailsWith<ClientException.AuthorizationException> { multinode.createToken(id, "issuer", "pay", engine.user("bob")) }

        val token = multinode.createToken(id, "issuer", "pay", alice)
        assertNotEquals(revoked, token)
        multinode.bindToken("Quote", id, token, URL("http://127.0.0.1:9/"), engine.user("bob"))
    }
}
