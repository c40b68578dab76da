/*
 * Singleton client value carrying the unit type tag and no data.
 */
package com.valrenia.platform.engine.values

public object ClientUnitValue : ClientValue(ClientTypes.unit)
