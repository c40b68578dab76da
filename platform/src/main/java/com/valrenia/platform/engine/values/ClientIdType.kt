/*
 * Enumerates six kinds of identifier, from state and prototype ids to steps.
 */
package com.valrenia.platform.engine.values

enum class ClientIdType {
    StateId,
    PrototypeId,
    DebuggingSessionId,
    EnvironmentId,
    Function,
    Steps,
}
