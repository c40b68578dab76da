package com.valrenia.platform.storage.nonpersistent.stores

import java.util.concurrent.atomic.AtomicLong

/**
 * Root container for all in-memory stores. Protos, commands, states and notifications number their
 * entries from one `sequence`, as one event log, so a sequence orders an entry among all four.
 */
class MemoryStores(
    sequence: AtomicLong = AtomicLong(0),
    val sources: MemorySources = MemorySources(),
    val protos: MemoryProtos = MemoryProtos(sequence),
    val commands: MemoryCommands = MemoryCommands(sequence),
    val states: MemoryStates = MemoryStates(commands, sequence),
    val tasks: MemoryTasks = MemoryTasks(),
    val notifications: MemoryNotifications = MemoryNotifications(sequence),
    val messages: MemoryMessages = MemoryMessages(),
    val multinodeTokens: MemoryMultinodeTokens = MemoryMultinodeTokens(),
    val mgmt: MemoryManagement = MemoryManagement(),
    val amqpMessages: MemoryAmqpMessages = MemoryAmqpMessages(),
)
