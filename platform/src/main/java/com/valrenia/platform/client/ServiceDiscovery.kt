/*
 * Resolves a DNS SRV name into socket addresses through the JNDI DNS provider, querying the server
 * named by environment variables. discover reads the SRV records and splits each into a host and a
 * port. It resolves each distinct host once, to its first A record, and pairs that IP with the
 * record's port.
 */
package com.valrenia.platform.client

import java.net.InetSocketAddress
import java.util.Properties
import javax.naming.Context
import javax.naming.NamingException
import javax.naming.directory.InitialDirContext

object ServiceDiscovery {
    private val DNS_SERVER = System.getenv("DNS_SERVER") ?: "localhost:53"
    private val DNS_TIMEOUT = System.getenv("DNS_TIMEOUT") ?: "100"
    private val DNS_RETRIES = System.getenv("DNS_RETRIES") ?: "2"

    private val jndiProperties =
        Properties().apply {
            putAll(
                mapOf(
                    Context.INITIAL_CONTEXT_FACTORY to "com.sun.jndi.dns.DnsContextFactory",
                    Context.PROVIDER_URL to "dns://$DNS_SERVER",
                    "com.sun.jndi.dns.timeout.initial" to DNS_TIMEOUT,
                    "com.sun.jndi.dns.timeout.retries" to DNS_RETRIES,
                ),
            )
        }

    fun discover(address: String): List<InetSocketAddress> {
        try {
            val ctx = InitialDirContext(jndiProperties)
            val srvRecords =
                ctx
                    .getAttributes(address, arrayOf("SRV"))["srv"]
                    .all
                    .toList()
                    .map { it.toString() }
            // SRV record fields: priority weight port target
            val hostPorts =
                srvRecords
                    .map { it.split(" ") }
                    .map { it[3] to it[2] }
            // resolve each distinct hostname into its ip address
            val ips =
                hostPorts
                    .map { it.first }
                    .toSet()
                    .associateWith { ctx.getAttributes(it, arrayOf("A"))["a"][0].toString() }
            return hostPorts.map { (hostname, port) -> InetSocketAddress.createUnresolved(ips[hostname], port.toInt()) }
        } catch (e: NamingException) {
            // Only a NamingException is wrapped, with its cause kept; other exceptions, such as
            // one from a malformed record, pass through unchanged.
            throw ServiceDiscoveryException(address, DNS_SERVER).initCause(e)
        }
    }
}
