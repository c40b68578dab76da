/*
 * Describes one stack-trace frame by element name, element type, protocol id and source location.
 */
package com.valrenia.platform.engine.values

import com.valrenia.npl.lang.ElementLocation
import com.valrenia.npl.lang.ElementType
import com.valrenia.npl.lang.Location
import java.util.UUID

data class ClientStackTraceEntry(
    val name: String,
    val elementType: ElementType,
    val protocolId: UUID?,
    val location: Location,
) {
    companion object {
        /**
         * Copies the fields out of an ElementLocation; a missing protocol id stays null instead of
         * failing.
         */
        fun from(e: ElementLocation) =
            ClientStackTraceEntry(e.element.elementName, e.element.elementType, e.element.protocolId?.uuid, e.location)
    }
}
