/*
 * Declares closeable admin operations on a protocol's stored history: streaming its states and
 * anonymizing them. Both take optional from and until times that default to null, and
 * anonymization has a dryRun flag that defaults to false.
 */
package com.valrenia.platform.client.history

import com.valrenia.platform.client.history.values.ClientHistoryDeleteResult
import com.valrenia.platform.client.history.values.ClientHistoryProtocolState
import java.time.ZonedDateTime
import java.util.UUID
import java.util.stream.Stream

interface HistoryAdminClient : AutoCloseable {
    fun states(
        protocolId: UUID,
        from: ZonedDateTime? = null,
        until: ZonedDateTime? = null,
    ): Stream<ClientHistoryProtocolState>

    fun anonymizeHistoricalProtocolStates(
        protocolId: UUID,
        from: ZonedDateTime? = null,
        until: ZonedDateTime? = null,
        dryRun: Boolean = false,
    ): ClientHistoryDeleteResult
}
