package com.valrenia.platform.client.auth

/**
 * Represents a configuration for a user, including basic login credentials.
 *
 * @property username The username of the user.
 * @property password The password for the user's account.
 */
data class UserConfiguration(
    val username: String,
    val password: String,
)
