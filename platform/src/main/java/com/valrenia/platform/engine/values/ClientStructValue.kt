package com.valrenia.platform.engine.values

/**
 * A client value of a struct.
 *
 * @property prototypeId the prototype ID of the struct.
 * @property value the map of values in the struct.
 */
public data class ClientStructValue(
    override val prototypeId: String,
    val value: Map<String, ClientValue>,
) : ClientValue(ClientTypes.struct),
    ClientMeta
