/*
 * Signals a failed SRV lookup, naming the address and the DNS server.
 */
package com.valrenia.platform.client

class ServiceDiscoveryException(address: String, dns: String) : RuntimeException("Failed to resolve $address using DNS $dns")
