/*
 * Wraps a decimal number value under the "number" tag.
 */
package com.valrenia.platform.engine.values

import java.math.BigDecimal

@MustBePublic
data class ClientNumberValue(
    val value: BigDecimal
) : ClientValue("number")
