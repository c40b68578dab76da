/*
 * Lists the kinds of history data, each with a human-readable name.
 */
package com.valrenia.platform.history.values

enum class HistoryDataType(val humanReadable: String) {
    STATES("states"),
    COMMANDS("commands"),
    NOTIFICATIONS("notifications"),
}
