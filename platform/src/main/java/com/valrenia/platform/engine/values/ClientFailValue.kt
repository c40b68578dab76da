/*
 * Single shared ClientValue instance, made by passing the string fail to its parent.
 */
package com.valrenia.platform.engine.values

object ClientFailValue : ClientValue("fail")
