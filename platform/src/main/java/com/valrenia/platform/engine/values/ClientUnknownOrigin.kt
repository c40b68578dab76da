/*
 * Origin whose code is fixed at zero for every instance.
 */
package com.valrenia.platform.engine.values

public class ClientUnknownOrigin : ClientOrigin() {
    public override val code: Int = 0
}
