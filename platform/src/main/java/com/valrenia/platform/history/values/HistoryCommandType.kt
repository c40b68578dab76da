/*
 * Enumerates history command kinds, each constructed with a string label.
 */
package com.valrenia.platform.history.values

enum class HistoryCommandType(commandType: String) {
    M("migrate"),
    C("create"),
    S("select"),
    T("executeTasks"),
    E("externalOperation"),
    A("anonymize"),
}
