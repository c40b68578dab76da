/*
 * Checks the shape and uniqueness of generated tokens and the notification name rule of
 * TokenBinding.
 */
package com.valrenia.platform.multinode.token

import com.valrenia.npl.lang.ProtocolId
import java.net.URL
import java.time.Instant
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class TokenTest {
    @Test
    fun `a generated token is 32 URL-safe characters and tokens differ`() {
        // A hundred tokens must each match the 32-character URL-safe pattern and be pairwise
        // distinct.
        val tokens = (1..100).map { Token.generate().toString() }
        tokens.forEach { assertTrue(Regex("[A-Za-z0-9_-]{32}").matches(it), it) }
        assertEquals(100, tokens.toSet().size)
    }

    @Test
    fun `a binding takes a simple notification name and refuses a qualified one`() {
        fun bind(name: String) = TokenBinding(name, ProtocolId(UUID.randomUUID()), Token.generate(), URL("http://127.0.0.1:8080"), Instant.now())

        assertEquals("Paid", bind("Paid").notificationName)
        // A name containing a path, as a qualified prototype id does, is refused with
        // IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { bind("/demo/Iou/Paid") }
    }
}
