package com.valrenia.platform.client

import java.net.URI

object ServiceUrl {
    // an absolute url is used as is, anything else is a service name to be discovered via DNS

    fun resolve(url: String): String {
        val uri = URI(url)
        return if (uri.isAbsolute) {
            url
        } else {
            // Only the first record is used; an empty result throws NoSuchElementException.
            val service = ServiceDiscovery.discover(url).first()
            "http://${service.hostName}:${service.port}"
        }
    }
}
