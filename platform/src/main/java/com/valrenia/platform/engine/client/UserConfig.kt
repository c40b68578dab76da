/*
 * Holds just a username and password pair as an immutable data class, without any Authorization
 * value.
 */
package com.valrenia.platform.engine.client

data class UserConfig(
    val username: String,
    val password: String,
)
