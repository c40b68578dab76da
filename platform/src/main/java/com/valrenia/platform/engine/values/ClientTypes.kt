/*
 * Holds the type-tag strings that ClientValue subclasses pass to the base constructor, such as
 * text for ClientTextValue and struct for ClientStructValue.
 */
package com.valrenia.platform.engine.values

@Suppress("Unused")
internal object ClientTypes {
    const val protocolReference = "protocolReference"
    const val text = "text"
    const val number = "number"
    const val dateTime = "dateTime"
    const val identifier = "identifier"
    const val localDate = "localDate"
    const val list = "list"
    const val map = "map"
    const val set = "set"
    const val boolean = "boolean"
    const val struct = "struct"
    const val option = "option"
    const val unit = "unit"
    const val amount = "amount"
    const val duration = "duration"
    const val period = "period"
    const val blob = "blob"
    const val enum = "enum"
    const val test = "test"
    const val success = "success"
}
