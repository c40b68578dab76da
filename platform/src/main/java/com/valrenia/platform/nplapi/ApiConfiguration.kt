/*
 * Holds the base URI of the API and an optional auth URI, which defaults to null.
 */
package com.valrenia.platform.nplapi

import java.net.URI

data class ApiConfiguration(
    val baseURI: URI,
    public val authURI: URI? = null,
)
