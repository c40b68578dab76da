package com.valrenia.platform.storage

import com.valrenia.npl.party.assignment.models.PartyAssignments
import com.valrenia.npl.party.assignment.models.PartyName
import com.valrenia.npl.party.assignment.models.RuleSet
import com.valrenia.npl.party.assignment.models.UntaggedPrototypeId

/**
 * Party assignment rules per untagged prototype id, read and written in the caller's Transaction.
 */
interface PartyAssignmentRulesStorage {
    fun selectPartyAssignments(tx: Transaction): PartyAssignments

    /**
     * An id without rules gives an empty map.
     */
    fun selectPartyAssignmentRulesById(
        tx: Transaction,
        untaggedPrototypeId: UntaggedPrototypeId,
    ): Map<PartyName, RuleSet>

    fun truncate(tx: Transaction)

    fun insert(
        tx: Transaction,
        partyAssignments: PartyAssignments,
    )
}
