package com.valrenia.platform.storage

import reactor.core.publisher.Flux

/**
 * Interface for listening to events that add notifications and commands to the runtime archive.
 */
interface Listener {
    /**
     * Returns a flux that emits the ids of all new notifications.
     */
    val notifications: Flux<ListenerMessage>

    /**
     * Returns a flux that emits the ids of all new protos.
     */
    val protos: Flux<ListenerMessage>

    /**
     * Returns a flux that emits the ids of all new commands.
     */
    val commands: Flux<ListenerMessage>

    /**
     * Returns a flux that emits the ids of all new internal states.
     */
    val states: Flux<ListenerMessage>

    /**
     * Returns a flux that emits the ids of all task state changes.
     */
    val taskStateChanges: Flux<ListenerMessage>

    /**
     * Emits ListenerMessage values like the other fluxes, so subscribers can handle every stream
     * the same way.
     */
    val notifyMessages: Flux<ListenerMessage>
}
