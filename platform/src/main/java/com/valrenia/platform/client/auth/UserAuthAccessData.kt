package com.valrenia.platform.client.auth

/**
 * Represents user access control data which includes the user's username,
 * password, and their corresponding authorization information.
 *
 * This class is intended for use in authentication and authorization processes.
 *
 * @property username The username of the user.
 * @property password The password associated with the user.
 * @property authorization The authorization details for the given user.
 */
data class UserAuthAccessData(
    val username: String,
    val password: String,
    val authorization: Authorization,
)
