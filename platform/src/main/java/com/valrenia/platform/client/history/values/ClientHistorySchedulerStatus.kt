/*
 * Single-field value telling whether the scheduler is enabled.
 */
package com.valrenia.platform.client.history.values

data class ClientHistorySchedulerStatus(
    val enabled: Boolean,
)
