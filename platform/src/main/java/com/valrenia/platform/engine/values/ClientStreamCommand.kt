/*
 * Wraps a client command with its sequence number for sending as a stream package.
 */
package com.valrenia.platform.engine.values

data class ClientStreamCommand(val sequence: Long, val payload: ClientCommand) : ClientStreamPackage()
