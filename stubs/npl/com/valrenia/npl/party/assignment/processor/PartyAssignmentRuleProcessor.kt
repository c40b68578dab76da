// Stands in for the maker's NPL engine: builds the parties of a new protocol from the party assignment rules.
package com.valrenia.npl.party.assignment.processor

import com.valrenia.npl.lang.Claims
import com.valrenia.npl.lang.PartyValue
import com.valrenia.npl.party.assignment.models.PartyName
import com.valrenia.npl.party.assignment.models.RuleSet

class PartyAssignmentRuleProcessor {
    /**
     * Walks the declared party names in order: a party with a construction rule is built from the
     * owner's claims it names, any other takes the next supplied party. Without rules the supplied
     * parties come back unchanged, in order (extra ones under "#<index>").
     */
    fun constructParties(
        ruleSet: Map<PartyName, RuleSet>,
        parties: List<PartyValue>,
        ownerClaims: Claims,
        declaredPartyNames: Set<String>,
    ): Map<PartyName, PartyValue> {
        val supplied = parties.iterator()
        val result = LinkedHashMap<PartyName, PartyValue>()
        declaredPartyNames.forEach { name ->
            val rule = ruleSet[PartyName(name)]
            when {
                rule != null && rule.hasAConstructionRule() ->
                    result[PartyName(name)] = PartyValue(Claims(ownerClaims.value.filterKeys { it in rule.constructionClaims }))
                supplied.hasNext() -> result[PartyName(name)] = supplied.next()
            }
        }
        var index = result.size
        supplied.forEach { result[PartyName("#${index++}")] = it }
        return result
    }
}
