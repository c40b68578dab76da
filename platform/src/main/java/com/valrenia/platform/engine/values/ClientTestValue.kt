/*
 * Singleton client value whose type string is the test tag.
 */
package com.valrenia.platform.engine.values

public object ClientTestValue : ClientValue(ClientTypes.test)
