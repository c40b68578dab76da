/*
 * Wraps a client notification with its sequence number for sending as a stream package.
 */
package com.valrenia.platform.engine.values

data class ClientStreamNotification(val sequence: Long, val payload: ClientNotification) : ClientStreamPackage()
