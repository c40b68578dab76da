package com.valrenia.platform.storage

import reactor.core.publisher.Flux

/**
 * What a Listener stream emits: the sequence of a new item on a channel, or the state of the
 * connection behind the stream.
 */
sealed class ListenerMessage {
    data class Item(val sequence: Long, val channel: MessageChannel) : ListenerMessage()

    object Connected : ListenerMessage()

    data class Error(val e: Throwable) : ListenerMessage()

    companion object {
        /**
         * Keeps the items of the given channel; Connected and Error pass on every channel.
         */
        fun filterByChannel(flux: Flux<ListenerMessage>, channel: MessageChannel): Flux<ListenerMessage> =
            flux.filter { it !is Item || it.channel == channel }

        @JvmName("filterFluxByChannel")
        fun Flux<ListenerMessage>.filterByChannel(channel: MessageChannel): Flux<ListenerMessage> =
            filterByChannel(this, channel)
    }
}
