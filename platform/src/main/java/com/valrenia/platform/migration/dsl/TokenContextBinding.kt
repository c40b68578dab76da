/*
 * Holds names linking a current action to a target action and a party caller.
 */
package com.valrenia.platform.migration.dsl

data class TokenContextBinding(
    val currentActionName: String,
    val targetActionName: String,
    val targetPartyCallerName: String,
) {
    /**
     * Labels each field and wraps its value in brackets.
     */
    override fun toString(): String {
        return "currentActionName[$currentActionName] targetActionName[$targetActionName] " +
            "targetPartyCallerName[$targetPartyCallerName]"
    }
}
