// Stands in for the maker's NPL engine: the builtin types, each under its name as a type reference to its meta type.
package com.valrenia.npl.lang.runtime.builtins

import com.valrenia.npl.lang.BlobType
import com.valrenia.npl.lang.BooleanType
import com.valrenia.npl.lang.DateTimeType
import com.valrenia.npl.lang.DurationType
import com.valrenia.npl.lang.LocalDateType
import com.valrenia.npl.lang.MetaType
import com.valrenia.npl.lang.NumberType
import com.valrenia.npl.lang.PartyType
import com.valrenia.npl.lang.PeriodType
import com.valrenia.npl.lang.TextType
import com.valrenia.npl.lang.TypeRef
import com.valrenia.npl.lang.UnitType

object Builtins {
    class Builtin(val typeRef: TypeRef)

    val builtinTypes: Map<String, Builtin> =
        listOf(NumberType, TextType, BooleanType, DateTimeType, LocalDateType, DurationType, PeriodType, PartyType, UnitType, BlobType)
            .associate { it.name to Builtin(MetaType(it).typeInstanceRef()) }
}
