// Stands in for the maker's NPL engine: the compiled-type record its compiler hands to provisioning.
package com.valrenia.platform.values.serialization

import com.valrenia.npl.lang.Type

/** A type the compiler produced, under its type id. */
data class CompiledType(val typeId: String, val type: Type)
