/*
 * Wraps a LocalDate as a client value tagged "localDate".
 */
package com.valrenia.platform.engine.values

import java.time.LocalDate

data class ClientLocalDateValue(
    val value: LocalDate,
) : ClientValue("localDate")
