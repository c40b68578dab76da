/*
 * One dispatched server-sent event: event name, data text and optional numeric id.
 */
package com.valrenia.platform.client.sse

data class SseMessage(val name: String, val data: String?, val eventId: Long?)
