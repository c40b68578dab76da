/*
 * Fixed set of command kinds a ClientHistoryCommand can carry as its commandType.
 */
package com.valrenia.platform.client.history.values

enum class ClientHistoryCommandType {
    MIGRATE,
    CREATE,
    SELECT,
    EXECUTETASKS,
    EXTERNALOPERATION,
    ANONYMIZE,
}
