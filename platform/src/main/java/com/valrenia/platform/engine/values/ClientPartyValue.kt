/*
 * Holds a party as claim names mapped to value sets.
 */
package com.valrenia.platform.engine.values

@MustBePublic
data class ClientPartyValue(val claims: Map<String, Set<String>>) {
    /**
     * Builds the single claim "party" mapped to the given name.
     */
    constructor(party: String) : this(mapOf("party" to setOf(party)))
}
