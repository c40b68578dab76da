package com.valrenia.platform.engine.values

/**
 * A Union prototype.
 *
 * @property name the name of the Union prototype.
 * @property types list of types defined for the Union prototype.
 */
public data class ClientUnionPrototype(
    override val name: String,
    val types: List<String>,
) : ClientPrototype()
