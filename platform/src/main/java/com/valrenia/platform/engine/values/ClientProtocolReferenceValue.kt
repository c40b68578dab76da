/*
 * Wraps a protocol's UUID as a client value; typeName defaults to null.
 */
package com.valrenia.platform.engine.values

import java.util.UUID

data class ClientProtocolReferenceValue(
    val value: UUID,
    val typeName: String? = null,
) : ClientValue("protocolReference")
