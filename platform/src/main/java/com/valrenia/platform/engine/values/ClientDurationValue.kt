/*
 * Wraps a java.time.Duration as a ClientValue, passing the tag "duration" to its superclass.
 */
package com.valrenia.platform.engine.values

import java.time.Duration

data class ClientDurationValue(
    val value: Duration,
) : ClientValue("duration")
