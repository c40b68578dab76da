/*
 * Both helpers throw IllegalStateException naming the type, and return Nothing so they can be used
 * as expressions.
 */
package com.valrenia.platform.nplapi.openapi

import com.valrenia.npl.lang.Type

fun unsupported(t: Type): Nothing = throw IllegalStateException("unsupported type: $t")

fun unexpected(t: Type): Nothing = throw IllegalStateException("unexpected type: $t")
