package com.valrenia.platform.client

import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

/**
 * Service names resolve through DNS SRV and A records. The DNS server is dnsmasq, started on
 * the loopback address and port that DNS_SERVER names (set for the tests in the pom).
 */
class ServiceDiscoveryTest {
    @Test
    fun `a name with SRV and A records resolves to its URL, an unknown name fails`() {
        val dns = System.getenv("DNS_SERVER") ?: error("DNS_SERVER (host:port of the test DNS server) is not set")
        val (host, port) = dns.split(":")
        val log = File.createTempFile("dnsmasq", ".log")
        val dnsmasq =
            ProcessBuilder(
                listOf("/usr/sbin/dnsmasq").filter { File(it).canExecute() }.ifEmpty { listOf("dnsmasq") } +
                    listOf(
                        "--no-daemon", "--port=$port", "--listen-address=$host", "--bind-interfaces",
                        "--no-resolv", "--no-hosts", "--conf-file=/dev/null", "--pid-file=", "--user=root",
                        "--local=/engine.test/",
                        "--srv-host=_engine._tcp.engine.test,node1.engine.test,8123",
                        "--host-record=node1.engine.test,127.0.0.1",
                    ),
            ).redirectErrorStream(true).redirectOutput(log).start()
        try {
            // dnsmasq says "started" once it listens.
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
            while (!log.readText().contains("started") && dnsmasq.isAlive && System.nanoTime() < deadline) Thread.sleep(50)

            assertEquals("http://127.0.0.1:8123", ServiceUrl.resolve("_engine._tcp.engine.test"))
            assertFailsWith<ServiceDiscoveryException> { ServiceDiscovery.discover("_unknown._tcp.engine.test") }
        } finally {
            dnsmasq.destroy()
            dnsmasq.waitFor(5, TimeUnit.SECONDS)
            log.delete()
        }
    }
}
