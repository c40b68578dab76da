/*
 * Serves stored commands, notifications, states and prototypes as Reactor streams for an API
 * layer. The commands, notifications, states, protos and all methods give InfiniteFluxManager.fuse
 * a listener flux, a kernel lookup by a list of sequences, a lookup from a sequence onward, and
 * the client's lastEventId, then map each Sequenced record to its API model. The getCurrent
 * methods instead run one kernel query in a caller-supplied transaction and convert the rows.
 * Every returned Flux goes through measureConcurrent, which keeps a subscriber gauge for each
 * stream label.
 */
package com.valrenia.platform.engine.services

import com.valrenia.npl.lang.Claims
import com.valrenia.npl.lang.Command
import com.valrenia.npl.lang.CommandId
import com.valrenia.npl.lang.HistoricalProtocolState
import com.valrenia.npl.lang.Notification
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.Proto
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.Sequenced
import com.valrenia.platform.api.models.ApiCommand
import com.valrenia.platform.api.models.ApiCommandPackageData
import com.valrenia.platform.api.models.ApiHistoricalProtocolState
import com.valrenia.platform.api.models.ApiNotificationPackageData
import com.valrenia.platform.api.models.ApiPackageData
import com.valrenia.platform.api.models.ApiProtocolState
import com.valrenia.platform.api.models.ApiProtocolStatePackageData
import com.valrenia.platform.api.models.ApiPrototypePackageData
import com.valrenia.platform.engine.api.values.ApiProtocolStatePackageData
import com.valrenia.platform.engine.api.values.ApiPrototypePackageData
import com.valrenia.platform.engine.api.values.ApiValueProducer
import com.valrenia.platform.monitoring.streamsConcurrentConsumersGauge
import com.valrenia.platform.storage.Kernel
import com.valrenia.platform.storage.Listener
import com.valrenia.platform.storage.Transaction
import reactor.core.publisher.Flux
import reactor.kotlin.core.publisher.toFlux
import java.time.ZonedDateTime
import java.util.stream.Stream

/**
 * Holds no mutable state of its own: kernel supplies stored rows, listener supplies the live
 * fluxes, and infiniteFluxManager joins them.
 */
class StreamServiceImpl(
    private val kernel: Kernel,
    private val listener: Listener,
    private val infiniteFluxManager: InfiniteFluxManager,
) : StreamService {

    /**
     * Private in the companion, so measureConcurrent can be used only inside this class.
     */
    companion object {
        // Generic wrapper that takes the stream name as a parameter
        private fun <T> Flux<T>.measureConcurrent(streamName: String): Flux<T> {
            // The labelled gauge child is fetched once, when the Flux is assembled, not once per
            // subscription.
            val counter = streamsConcurrentConsumersGauge.get(streamName)
            // doFinally runs on completion, error or cancellation, so each inc on subscribe is
            // matched by one dec and the gauge equals the open subscribers for this label.
            return this
                .doOnSubscribe { counter.inc() }
                .doFinally { counter.dec() }
        }
    }

    override fun commands(
        lastEventId: Long?,
        claims: Claims?,
    ): Flux<ApiCommandPackageData> {
        // Both kernel lookups capture claims, so commands from either path are filtered for the
        // caller, and lastEventId, even when null, goes to fuse unchanged.
        return infiniteFluxManager.fuse(
            listener.commands,
            { tx, seq -> kernel.getCommandsBySequences(tx, seq, claims) },
            { tx, seq -> kernel.getCommandsFromSequence(tx, seq, claims) },
            lastEventId,
        ).measureConcurrent("commands").map { commandPackage ->
            ApiValueProducer.toApiCommandPackage(commandPackage)
        }
    }

    override fun notifications(
        lastEventId: Long?,
        claims: Claims?,
    ): Flux<ApiNotificationPackageData> {
        return infiniteFluxManager.fuse(
            listener.notifications,
            { tx, seq -> kernel.getNotificationsBySequences(tx, seq, claims) },
            { tx, seq -> kernel.getNotificationsFromSequence(tx, seq, claims) },
            lastEventId,
        ).measureConcurrent("notifications").map { notificationPackage ->
            ApiValueProducer.toApiNotificationPackage(notificationPackage)
        }
    }

    override fun states(
        lastEventId: Long?,
        claims: Claims?,
    ): Flux<ApiProtocolStatePackageData> {
        return infiniteFluxManager.fuse(
            listener.states,
            { tx, seq -> kernel.getHistoricalStatesBySequences(tx, seq, claims) },
            { tx, seq -> kernel.getHistoricalStatesFromSequence(tx, seq, claims) },
            lastEventId,
        ).measureConcurrent("states").map { protocolStatePackage -> statePackage(protocolStatePackage) }
    }

    /**
     * Used by states and all. It passes false where getCurrentProtocolStates passes its metadata
     * flag, and takes the command id from the historical record, so a package holds the sequence,
     * the command UUID and the converted state.
     */
    private fun statePackage(protocolStatePackage: Sequenced<HistoricalProtocolState>) =
        ApiProtocolStatePackageData(
            protocolStatePackage.sequence,
            protocolStatePackage.value.commandId.uuid,
            ApiValueProducer.toApiProtocolState(
                protocolStatePackage.value.state,
                false,
            ),
        )

    /**
     * Takes no claims, so neither prototype lookup is filtered. The gauge label is "prototypes",
     * not the method name.
     */
    override fun protos(lastEventId: Long?): Flux<ApiPrototypePackageData> {
        return infiniteFluxManager.fuse(
            listener.protos,
            { tx, seq -> kernel.getProtosBySequences(tx, seq) },
            { tx, seq -> kernel.getProtosFromSequence(tx, seq) },
            lastEventId,
        )
            .measureConcurrent("prototypes")
            .handle { protoPackage, sink -> protoPackage(protoPackage)?.let { sink.next(it) } }
    }

    /**
     * Returns null when toApiPrototype yields null. protos and all then emit nothing for that
     * sequence, so subscribers can see gaps in sequence numbers.
     */
    private fun protoPackage(protoPackage: Sequenced<Proto<*>>) =
        ApiValueProducer.toApiPrototype(protoPackage.value)?.let { ApiPrototypePackageData(protoPackage.sequence, it) }

    /**
     * The four streams in one, in the order of the sequence that their stores share, so resuming
     * from the last sequence delivered gives exactly the later packages.
     */
    override fun all(
        lastEventId: Long?,
        claims: Claims?,
    ): Flux<Sequenced<ApiPackageData>> =
        infiniteFluxManager.fuse(
            Flux.merge(listener.commands, listener.notifications, listener.states, listener.protos),
            { tx, seq ->
                (kernel.getCommandsBySequences(tx, seq, claims) + kernel.getNotificationsBySequences(tx, seq, claims) +
                    kernel.getHistoricalStatesBySequences(tx, seq, claims) + kernel.getProtosBySequences(tx, seq)).sortedBy { it.sequence }
            },
            { tx, seq ->
                Stream.of<Stream<out Sequenced<Any>>>(
                    kernel.getCommandsFromSequence(tx, seq, claims),
                    kernel.getNotificationsFromSequence(tx, seq, claims),
                    kernel.getHistoricalStatesFromSequence(tx, seq, claims),
                    kernel.getProtosFromSequence(tx, seq),
                ).flatMap { it }.sorted(compareBy { it.sequence })
            },
            lastEventId,
        ).measureConcurrent("all").handle { item, sink ->
            val value = item.value
            // The lookups above merge the four kinds and sort them by sequence, and the Stream
            // version reads every row before it emits the first one. Here each record is converted
            // by its runtime type. Anything else is cast to Proto<*>, and a failed cast errors the
            // Flux. A null result is dropped.
            when (value) {
                is Command -> ApiValueProducer.toApiCommandPackage(Sequenced(item.sequence, value))
                is Notification -> ApiValueProducer.toApiNotificationPackage(Sequenced(item.sequence, value))
                is HistoricalProtocolState -> statePackage(Sequenced(item.sequence, value))
                else -> protoPackage(Sequenced(item.sequence, value as Proto<*>))
            }?.let { sink.next(Sequenced(item.sequence, it)) }
        }

    /**
     * All eight filters go to kernel.getStatesBy unchanged, and metadata also decides how each row
     * is converted.
     */
    override fun getCurrentProtocolStates(
        tx: Transaction,
        protoId: ProtoId?,
        protocolIds: List<ProtocolId>?,
        notCurrentState: String?,
        currentState: String?,
        commandId: CommandId?,
        metadata: Boolean,
        claims: Claims?,
    ): Flux<ApiProtocolState> {
        // getStatesBy is called as soon as this method runs, in the caller's tx, while the gauge
        // counts only the subscription that follows.
        return kernel
            .getStatesBy(tx, protoId, protocolIds, notCurrentState, currentState, commandId, metadata, claims)
            .toFlux()
            .measureConcurrent("currentStates").map {
                // Uses the same metadata flag the query got, whereas streamed states always pass
                // false.
                ApiValueProducer.toApiProtocolState(it, metadata)
            }
    }

    override fun getCurrentArchivedStates(
        tx: Transaction,
        userId: String?,
        from: ZonedDateTime?,
        until: ZonedDateTime?,
        protocolId: ProtocolId?,
        commandId: CommandId?,
        claims: Claims?,
    ): Flux<ApiHistoricalProtocolState> {
        return kernel
            .getHistoricalStatesBy(tx, userId, from, until, protocolId, commandId, claims)
            .toFlux()
            .measureConcurrent("currentArchivedStates").map { protocolState ->
                ApiValueProducer.toApiHistoricalProtocolState(protocolState)
            }
    }

    override fun getCurrentCommands(
        tx: Transaction,
        userId: String?,
        from: ZonedDateTime?,
        until: ZonedDateTime?,
        claims: Claims?,
    ): Flux<ApiCommand> {
        // getCommandsBy takes instants, so the zoned bounds lose their zone, and a null bound
        // stays null through ?. and means no bound is passed.
        return kernel
            .getCommandsBy(tx, userId, from?.toInstant(), until?.toInstant(), claims)
            .toFlux()
            .measureConcurrent("currentCommands").map { command ->
                ApiValueProducer.toApiCommand(command)
            }
    }
}
