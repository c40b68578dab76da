/*
 * Keeps absolute URLs as given; other strings are discovered as services, and the first result is
 * prefixed with http.
 */
package com.valrenia.platform.engine.client

import com.valrenia.infra.ServiceDiscovery
import java.net.URI

object ServiceUrl {
    fun resolve(url: String): String =
        if (URI(url).isAbsolute) {
            url
        } else {
            "http://${ServiceDiscovery.discover(url).first()}"
        }
}
