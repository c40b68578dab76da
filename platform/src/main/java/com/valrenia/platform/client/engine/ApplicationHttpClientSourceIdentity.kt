/*
 * Passes each source string through unchanged, as a function-typed singleton object.
 */
package com.valrenia.platform.client.engine

internal object ApplicationHttpClientSourceIdentity : (String) -> String by { it }
