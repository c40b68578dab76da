/*
 * Adapts PartyAssignmentRulesStorage onto a MemoryPartyRules store that each instance creates and
 * keeps privately, so rules inserted through one instance are not visible through another. Every
 * read, truncate and insert call hands its transaction straight to that store.
 */
package com.valrenia.platform.storage.nonpersistent

import com.valrenia.npl.party.assignment.models.PartyAssignments
import com.valrenia.npl.party.assignment.models.PartyName
import com.valrenia.npl.party.assignment.models.RuleSet
import com.valrenia.npl.party.assignment.models.UntaggedPrototypeId
import com.valrenia.platform.storage.PartyAssignmentRulesStorage
import com.valrenia.platform.storage.Transaction
import com.valrenia.platform.storage.nonpersistent.stores.MemoryPartyRules

class MemoryKernelPartyRules : PartyAssignmentRulesStorage {
    private val partyRulesStore = MemoryPartyRules()

    override fun selectPartyAssignments(tx: Transaction): PartyAssignments = partyRulesStore.selectPartyAssignments(tx)

    /**
     * When the store has no rules for the prototype id, this returns an empty map instead of null.
     */
    override fun selectPartyAssignmentRulesById(
        tx: Transaction,
        untaggedPrototypeId: UntaggedPrototypeId,
    ): Map<PartyName, RuleSet> = partyRulesStore.selectPartyRulesById(tx, untaggedPrototypeId) ?: emptyMap()

    override fun truncate(tx: Transaction) {
        partyRulesStore.truncate(tx)
    }

    override fun insert(
        tx: Transaction,
        partyAssignments: PartyAssignments,
    ) {
        // Each entry in ruleSet is stored with a separate insert call; this method clears nothing
        // first, so truncate must be called to start from an empty store.
        partyAssignments.ruleSet.forEach { partyRules ->
            partyRulesStore.insert(tx, partyRules)
        }
    }
}
