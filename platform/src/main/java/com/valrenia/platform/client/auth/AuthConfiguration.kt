/*
 * Holds the token endpoint URL and client credentials; the secret and audience may be omitted.
 */
package com.valrenia.platform.client.auth

data class AuthConfiguration(
    val authUrl: String,
    val clientId: String,
    val clientSecret: String? = null,
    val audience: String? = null,
)
