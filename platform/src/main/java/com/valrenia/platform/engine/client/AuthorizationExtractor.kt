/*
 * Splits an authorization header at its first space into a type and a token.
 */
package com.valrenia.platform.engine.client

public object AuthorizationExtractor {
    public operator fun invoke(header: String): Authorization? {
        return try {
            val type = header.split(" ")[0]
            // With no space, as in "abc" or "", this reads past the end and the catch returns
            // null. "Bearer a b" gives type Bearer and token "a b".
            val token = header.substring(type.length + 1)
            Authorization(type, token)
        } catch (e: IndexOutOfBoundsException) {
            null
        }
    }
}
