package com.valrenia.platform.nplapi.serialization

import com.valrenia.npl.lang.Type

/**
 * Always throws IllegalStateException via error(); the Nothing return lets callers use it as an
 * expression.
 */
fun unsupported(t: Type): Nothing = error("unsupported type: $t")
