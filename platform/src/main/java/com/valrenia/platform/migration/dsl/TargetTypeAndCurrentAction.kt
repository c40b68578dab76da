/*
 * Pairs a target type id with an optional current action name.
 */
package com.valrenia.platform.migration.dsl

data class TargetTypeAndCurrentAction(
    val targetTypeId: String,
    val currentActionName: String? = null,
)
