/*
 * Serves the admin engine routes by running each service call inside the TransactionManager and
 * converting the result to an API model with ApiValueProducer. Reads go through tm.read, writes
 * through tm.run, and the history deletion runs through either tm.run or tm.dryRun depending on
 * its query flag. Failures are not caught here: they propagate to ApiErrors, which picks the HTTP
 * status.
 */
package com.valrenia.platform.engine.application

import com.valrenia.npl.lang.CommandId
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.platform.api.models.ApiCommand
import com.valrenia.platform.api.models.ApiDeleteResult
import com.valrenia.platform.api.models.ApiMapValue
import com.valrenia.platform.api.models.ApiProtocolState
import com.valrenia.platform.api.models.ApiValue
import com.valrenia.platform.api.models.IdType
import com.valrenia.platform.engine.api.values.ApiValueProducer
import com.valrenia.platform.engine.services.ApiValueConsumer
import com.valrenia.platform.engine.services.ExecutionService
import com.valrenia.platform.engine.services.management.CodeStoreService
import com.valrenia.platform.storage.TransactionManager
import java.time.ZonedDateTime
import java.util.UUID
import org.springframework.format.annotation.DateTimeFormat
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

/** The `/admin/engine` routes (AdminHttpClient): reads without claims, anonymization, caches. Its streams are in StreamsController. */
@RestController
@RequestMapping("/admin/engine")
class AdminController(
    private val tm: TransactionManager,
    private val execution: ExecutionService,
    private val consumer: ApiValueConsumer,
    private val codeStore: CodeStoreService,
) {
    /**
     * When the service finds no command, the null becomes a NoSuchItemException carrying the
     * requested id, which ApiErrors answers with 404.
     */
    @GetMapping("/commands/{commandId}")
    fun command(@PathVariable commandId: UUID): ApiCommand =
        ApiValueProducer.toApiCommand(tm.read { execution.getCommand(it, CommandId(commandId), null) } ?: throw NoSuchItemException(IdType.STATEID, commandId.toString()))

    /**
     * The state is always converted with metadata set to false, so this route returns the
     * without-metadata shape even when auditable metadata is stored.
     */
    @GetMapping("/protocols/{protocolId}")
    fun state(@PathVariable protocolId: UUID): ApiProtocolState =
        ApiValueProducer.toApiProtocolState(tm.read { execution.getProtocolState(it, ProtocolId(protocolId), null, false) }, false)

    /** The body lists maps of values to replace (old to new). */
    @PostMapping("/anonymize/{protocolId}")
    fun anonymize(@PathVariable protocolId: UUID, @RequestBody replacements: List<ApiValue>) {
        // The body values are converted with the same transaction that runs the anonymization. An
        // element that is not an ApiMapValue fails the cast with ClassCastException, which
        // ApiErrors does not list and therefore answers with 500.
        tm.run { tx -> execution.anonymize(tx, ProtocolId(protocolId), replacements.map { consumer.toMapValue(tx, it as ApiMapValue) }) }
    }

    /**
     * The client always sends dryRun, but this route also accepts requests without it, and from
     * and until may each be absent.
     */
    @DeleteMapping("/anonymize/{protocolId}")
    fun deleteHistory(
        @PathVariable protocolId: UUID,
        @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) from: ZonedDateTime?,
        @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) until: ZonedDateTime?,
        @RequestParam(required = false) dryRun: Boolean?,
    ): ApiDeleteResult {
        // The deletion is built as a function of the transaction so that the same work can be
        // handed to either transaction mode below.
        val delete = { tx: com.valrenia.platform.storage.Transaction -> execution.anonymizeHistoricalProtocolStates(tx, ProtocolId(protocolId), from, until) }
        // Only an explicit true selects tm.dryRun. Both false and a missing flag go through
        // tm.run.
        val result = if (dryRun == true) tm.dryRun(delete) else tm.run(delete)
        // Both modes return a result, and its three counters are copied one by one into the
        // response model.
        return ApiDeleteResult().apply {
            deletedCommands = result.deletedCommands
            deletedStates = result.deletedStates
            deletedNotifications = result.deletedNotifications
        }
    }

    /**
     * The client that calls this route ignores the response body.
     */
    @DeleteMapping("/caches")
    fun clearCaches() = codeStore.clearCaches()
}
