/*
 * Keeps party assignment rules in memory as one map of party names to rule sets for each untagged
 * prototype id, read and written through the MemoryTransaction's map view. insert replaces any
 * earlier rules for the same id, selectPartyRulesById reads one entry, and selectPartyAssignments
 * wraps every entry into a PartyAssignments set.
 */
package com.valrenia.platform.storage.nonpersistent.stores

import com.valrenia.npl.party.assignment.models.PartyAssignmentRules
import com.valrenia.npl.party.assignment.models.PartyAssignments
import com.valrenia.npl.party.assignment.models.PartyName
import com.valrenia.npl.party.assignment.models.RuleSet
import com.valrenia.npl.party.assignment.models.UntaggedPrototypeId
import com.valrenia.platform.storage.Transaction
import com.valrenia.platform.storage.nonpersistent.KVStore
import com.valrenia.platform.storage.nonpersistent.MemoryTransaction

internal class MemoryPartyRules {
    private val store = KVStore<UntaggedPrototypeId, Map<PartyName, RuleSet>>()

    /**
     * Each entry becomes one PartyAssignmentRules, and an empty store yields an empty set.
     */
    @Suppress("UNCHECKED_CAST")
    fun selectPartyAssignments(tx: Transaction): PartyAssignments =
        (tx as MemoryTransaction).asMap(store)
            .map { PartyAssignmentRules(it.key, it.value) }
            .toSet().let { PartyAssignments(it) }

    @Suppress("UNCHECKED_CAST")
    fun selectPartyRulesById(
        tx: Transaction,
        untaggedPrototypeId: UntaggedPrototypeId,
    ): Map<PartyName, RuleSet>? = (tx as MemoryTransaction).asMap(store)[untaggedPrototypeId]

    @Suppress("UNCHECKED_CAST")
    fun truncate(tx: Transaction) {
        val currentRuleset = (tx as MemoryTransaction).asMap(store)
        currentRuleset.clear()
    }

    @Suppress("UNCHECKED_CAST")
    fun insert(
        tx: Transaction,
        rules: PartyAssignmentRules,
    ) {
        val partyRulesMap = (tx as MemoryTransaction).asMap(store)
        // The new map replaces the earlier rules for this id whole, without merging party entries.
        partyRulesMap[rules.untaggedPrototypeId] = rules.partyRuleSetMap
    }
}
