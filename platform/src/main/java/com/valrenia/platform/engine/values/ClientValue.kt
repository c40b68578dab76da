package com.valrenia.platform.engine.values

/**
 * Base class for all data types.
 *
 * @property type string value of the type.
 */
public sealed class ClientValue(public val type: String)
