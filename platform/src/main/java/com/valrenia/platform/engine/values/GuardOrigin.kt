/*
 * Origin for a failed assertion, carrying its code, assertion message and require id.
 */
package com.valrenia.platform.engine.values

data class GuardOrigin(override val code: Int, val message: String, val id: String) : Origin()
