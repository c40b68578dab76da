package com.valrenia.platform.nplapi.serialization

import com.valrenia.npl.lang.Value

/**
 * The message names only the value's type, not its contents.
 */
fun unsupported(v: Value): Nothing = error("unsupported value: ${v.type}")

fun missingField(v: Any, name: String): Nothing = error("field $name is missing from $v")
