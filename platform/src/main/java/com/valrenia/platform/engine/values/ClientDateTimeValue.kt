/*
 * Wraps a ZonedDateTime as a ClientValue whose type tag is "dateTime".
 */
package com.valrenia.platform.engine.values

import java.time.ZonedDateTime

public data class ClientDateTimeValue(
    val value: ZonedDateTime,
) : ClientValue("dateTime")
