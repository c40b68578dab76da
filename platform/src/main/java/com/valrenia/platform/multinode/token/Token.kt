/*
 * Holds a 32-character token and creates random ones as URL-safe unpadded Base64; toString returns
 * the raw value.
 */
package com.valrenia.platform.multinode.token

import java.security.SecureRandom
import java.util.Base64

data class Token(private val value: String) {
    init {
        // Only the length is checked, so any 32-character string is accepted, not just generated
        // ones.
        require(value.length == 32) { "Tokens must be 32-character strings." }
    }

    companion object {
        // 24 random bytes encode to exactly 32 unpadded Base64 characters.
        private const val BYTES_LENGTH = 24
        fun generate(): Token {
            val random = SecureRandom()
            val token = ByteArray(BYTES_LENGTH)
            random.nextBytes(token)
            val base64 = Base64.getUrlEncoder().withoutPadding().encodeToString(token)
            return Token(base64)
        }
    }

    override fun toString(): String {
        return value
    }
}
