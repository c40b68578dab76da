package com.valrenia.platform.engine.values

/**
 * A stream prototype containing the actual prototype.
 *
 * @property sequence sequence in a set of streaming prototypes returned to the client.
 * @property prototype prototype returned to the client.
 */
public data class ClientStreamPrototype(
    val sequence: Long,
    val prototype: ClientPrototype,
) : ClientStreamPackage()
