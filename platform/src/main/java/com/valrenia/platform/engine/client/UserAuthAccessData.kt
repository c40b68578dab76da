/*
 * Bundles a username and password with an Authorization value as one immutable data class with
 * value-based equality and copy.
 */
package com.valrenia.platform.engine.client

data class UserAuthAccessData(
    val username: String,
    val password: String,
    val authorization: Authorization,
)
