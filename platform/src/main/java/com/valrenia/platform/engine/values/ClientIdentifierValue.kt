/*
 * Value tagged "identifier" that pairs a prototype id with a UUID.
 */
package com.valrenia.platform.engine.values

import java.util.UUID

data class ClientIdentifierValue(
    override val prototypeId: String,
    val value: UUID,
) : ClientValue("identifier"),
    ClientMeta
