package com.valrenia.platform.client.sse

import java.io.BufferedReader
import java.io.EOFException

/**
 * Reads server-sent events from a text/event-stream.
 */
class SseStreamReader(val reader: BufferedReader) : AutoCloseable {
    private var eventNameBuffer: String = ""
    private var dataBuffer: StringBuilder = StringBuilder()
    private var lastEventID: Long? = null

    fun next(): SseMessage {
        while (true) {
            // End of input is signalled as EOFException, which SseSpliterator treats as the end of
            // events.
            val line = reader.readLine() ?: throw EOFException()

            // A blank or whitespace-only line ends the current event.
            if (line.isBlank()) {
                val message = dispatch()
                if (message != null) {
                    return message
                }
            } else {
                // If the line starts with a U+003A COLON character (:)
                // Ignore the line.
                if (line.startsWith(":")) continue

                if (line.contains(":")) {
//                    Collect the characters on the line before the first U+003A COLON character (:), and let field be that string.
//                    Collect the characters on the line after the first U+003A COLON character (:), and let value be that string.
//                    If value starts with a U+0020 SPACE character, remove it from value.
//                    Process the field and value.
                    val fieldValue = line.split(":", limit = 2)
                    // limit = 2 keeps later colons in the value, e.g. "data: a:b" gives field
                    // "data" and value "a:b".
                    updateBuffer(fieldValue[0], fieldValue[1].removePrefix(" "))
                } else {
//                    Let field be the whole line.
//                    Process the field and the empty string.
                    updateBuffer(line, "")
                }
            }
        }
    }

    private fun updateBuffer(name: String, value: String) {
        when (name) {
            "event" -> eventNameBuffer = value
            "data" -> dataBuffer.append(value).append("\n")
            "id" -> lastEventID = try {
                value.toLong()
            } catch (e: NumberFormatException) {
                null
            }
            "retry" -> {}
        }
    }

    private fun dispatch(): SseMessage? {
        // An event with no data lines is dropped, and its name with it.
        if (dataBuffer.isEmpty()) {
            dataBuffer.clear()
            eventNameBuffer = ""
            return null
        }

        val result = SseMessage(eventNameBuffer, dataBuffer.removeSuffix("\n").toString(), lastEventID)
        dataBuffer.clear()
        eventNameBuffer = ""

        return result
    }

    override fun close() {
        reader.close()
    }
}
