package com.valrenia.platform.storage.nonpersistent

import com.valrenia.platform.storage.Listener
import com.valrenia.platform.storage.ListenerMessage
import java.time.Duration
import reactor.core.publisher.Flux
import reactor.core.publisher.Sinks

/**
 * Holds the six message streams as given; this class creates, filters or transforms none of them.
 */
class MemoryListener(
    override val notifications: Flux<ListenerMessage>,
    override val protos: Flux<ListenerMessage>,
    override val commands: Flux<ListenerMessage>,
    override val states: Flux<ListenerMessage>,
    override val taskStateChanges: Flux<ListenerMessage>,
    override val notifyMessages: Flux<ListenerMessage>,
) : Listener

/**
 * The stores' handler for a listener emission after commit: one racing another commit's is retried
 * for up to a second. Its deadline starts when it is made, so each emission takes a new one.
 */
internal fun racingEmissionRetry(): Sinks.EmitFailureHandler = Sinks.EmitFailureHandler.busyLooping(Duration.ofSeconds(1))
