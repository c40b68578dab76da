/*
 * Lists six identifier kinds: states, prototypes, debugging sessions, environments, functions and
 * steps.
 */
package com.valrenia.platform.engine.values

enum class IdType {
    StateId,
    PrototypeId,
    DebuggingSessionId,
    EnvironmentId,
    Function,
    Steps,
}
