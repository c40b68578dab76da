/*
 * Wraps a date-based Period under the "period" tag.
 */
package com.valrenia.platform.engine.values

import java.time.Period

@MustBePublic
data class ClientPeriodValue(val value: Period) : ClientValue("period")
