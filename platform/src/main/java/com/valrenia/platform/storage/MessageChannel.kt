package com.valrenia.platform.storage

/**
 * The channel a ListenerMessage.Item was emitted on, one per Listener stream.
 */
enum class MessageChannel {
    NOTIFICATIONS,
    PROTOS,
    COMMANDS,
    STATES,
    TASK_STATE_CHANGES,
    MESSAGES,
}
