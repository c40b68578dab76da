/*
 * Keeps a possibly empty value and optional type name under the "option" tag.
 */
package com.valrenia.platform.engine.values

@MustBePublic
@Deprecated(
    """Language and compiler support for Options has been removed,
        but this class has been retained for backwards compatibility when accessing old protocol states."""
)
/**
 * Both value and typeName may be null.
 */
data class ClientOptionValue<T : ClientValue>(
    val value: T?,
    val typeName: String? = null
) : ClientValue("option")
