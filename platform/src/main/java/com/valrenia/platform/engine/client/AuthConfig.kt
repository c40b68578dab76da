/*
 * Holds OAuth client settings: a default realm and an optional client secret.
 */
package com.valrenia.platform.engine.client

public data class AuthConfig(
    val realm: String = "noumena",
    val authUrl: String,
    val clientId: String,
    val clientSecret: String? = null,
)
