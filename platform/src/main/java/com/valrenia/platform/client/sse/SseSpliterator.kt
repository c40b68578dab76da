/*
 * Exposes an SseStreamReader as an ordered Spliterator that cannot be split, so event data can be
 * consumed as a stream of unmarshalled values. Each advance keeps reading until a message arrives
 * that has data and is not a tick.
 */
package com.valrenia.platform.client.sse

import org.apache.http.MalformedChunkCodingException
import java.io.EOFException
import java.util.Spliterator
import java.util.function.Consumer

class SseSpliterator<T>(val reader: SseStreamReader, val unmarshal: (String) -> T) : Spliterator<T> {
    override fun tryAdvance(action: Consumer<in T>?): Boolean {
        try {
            var sseData: String?

            do {
                val result = reader.next()
                // Mapping a tick to null makes the loop skip it just like a message without data.
                sseData = if (result.name == "tick") null else result.data
            } while (sseData == null) // skip ticks and messages without data

            val message = unmarshal(sseData)
            // With a null action the message is still read and counted as an advance.
            action?.accept(message)
            return true
        } catch (e: EOFException) {
            // ignore
        } catch (e: MalformedChunkCodingException) {
            // ignore - error in the input stream, simply assume that is the end of events
        }

        // Reached only after EOF or a malformed chunk, which ends the sequence.
        return false
    }

    override fun trySplit(): Spliterator<T>? {
        return null
    }

    /**
     * The total count is unknown, so the size is reported as unbounded.
     */
    override fun estimateSize() = Long.MAX_VALUE

    override fun characteristics() = Spliterator.ORDERED or Spliterator.NONNULL
}
