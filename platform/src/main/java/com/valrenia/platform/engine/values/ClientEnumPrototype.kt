/*
 * Describes an enum prototype by its name and its list of variant names.
 */
package com.valrenia.platform.engine.values

data class ClientEnumPrototype(
    override val name: String,
    val variants: List<String>,
) : ClientPrototype()
