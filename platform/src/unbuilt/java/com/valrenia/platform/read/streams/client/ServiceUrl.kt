package com.valrenia.platform.read.streams.client

import com.valrenia.infra.ServiceDiscovery
import java.net.URI

object ServiceUrl {
    /**
     * Absolute URIs pass through unchanged; any other value is treated as a service name, and its
     * first discovered address is prefixed with http.
     */
    fun resolve(url: String): String =
        if (URI(url).isAbsolute) url else "http://" + ServiceDiscovery.discover(url).first()
}
