/*
 * Carries counts of commands, states and notifications removed by one deletion.
 */
package com.valrenia.platform.storage

data class DeleteResult(val deletedCommands: Int, val deletedStates: Int, val deletedNotifications: Int)
