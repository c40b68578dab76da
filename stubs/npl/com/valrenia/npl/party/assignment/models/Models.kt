// Stands in for the maker's NPL engine: the rules that assign parties when a protocol is created.
package com.valrenia.npl.party.assignment.models

/** A prototype id without its tag, e.g. "/objects/iou/Iou". */
data class UntaggedPrototypeId(val id: String) {
    override fun toString() = id
}

data class PartyName(val name: String) {
    override fun toString() = name
}

/** With a construction rule, the party is built from the creator's claims named in `constructionClaims`. */
data class RuleSet(val constructionClaims: Set<String> = emptySet()) {
    fun hasAConstructionRule() = constructionClaims.isNotEmpty()
}

data class PartyAssignmentRules(val untaggedPrototypeId: UntaggedPrototypeId, val partyRuleSetMap: Map<PartyName, RuleSet>)

data class PartyAssignments(val ruleSet: Set<PartyAssignmentRules>)
