/*
 * BigDecimal amount that passes "amount" to ClientValue and supplies prototypeId for ClientMeta.
 */
package com.valrenia.platform.engine.values

import java.math.BigDecimal

data class ClientAmountValue(
    override val prototypeId: String,
    val value: BigDecimal,
) : ClientValue("amount"), ClientMeta
