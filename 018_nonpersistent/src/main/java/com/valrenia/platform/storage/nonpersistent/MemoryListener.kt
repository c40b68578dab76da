package com.valrenia.platform.storage.nonpersistent

import com.valrenia.platform.storage.Listener
import com.valrenia.platform.storage.ListenerMessage
import reactor.core.publisher.Flux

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
