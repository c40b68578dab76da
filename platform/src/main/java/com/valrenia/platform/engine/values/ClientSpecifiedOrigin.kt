/*
 * An origin variant that carries an explicit integer code given by the caller.
 */
package com.valrenia.platform.engine.values

data class ClientSpecifiedOrigin(override val code: Int) : ClientOrigin()
