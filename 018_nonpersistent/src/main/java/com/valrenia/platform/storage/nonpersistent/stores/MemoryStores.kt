package com.valrenia.platform.storage.nonpersistent.stores

/**
 * Root container for all in-memory stores.
 */
class MemoryStores(
    val sources: MemorySources = MemorySources(),
    val protos: MemoryProtos = MemoryProtos(),
    val commands: MemoryCommands = MemoryCommands(),
    val states: MemoryStates = MemoryStates(commands),
    val tasks: MemoryTasks = MemoryTasks(),
    val notifications: MemoryNotifications = MemoryNotifications(),
    val messages: MemoryMessages = MemoryMessages(),
    val multinodeTokens: MemoryMultinodeTokens = MemoryMultinodeTokens(),
    val mgmt: MemoryManagement = MemoryManagement(),
    val amqpMessages: MemoryAmqpMessages = MemoryAmqpMessages(),
)
